/*
 * Shows one lease in a dialog whose scrolling body is a ListView. The header holds the lease type,
 * dates, flag and money values, and the rows below it are the unit and its residents. newInstance
 * stores the lease as JSON and the details as a Serializable in the arguments; onCreate rebuilds
 * the Lease, onCreateView binds the header, and onResume sets the currency symbol and starts
 * loader 0. When loader 0 delivers a null unit, onLoadFinished starts loader 1 as a fallback.
 * Every result goes through showLeaseData, which rebinds the header and, when the unit has a
 * property, fills a fresh DetailAdapter.
 */
package com.cyrarex.Buildium.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.LeaseFragment;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.cache.UnitLoader;
import com.cyrarex.Buildium.data.AbstractPerson;
import com.cyrarex.Buildium.data.ContactRecord;
import com.cyrarex.Buildium.data.Lease;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.PropertyInfo;
import com.cyrarex.Buildium.data.TypeIdText;
import com.cyrarex.Buildium.data.UnitInfo;
import com.cyrarex.Buildium.events.LeaseTransactionLoader;
import com.cyrarex.Buildium.people.PersonActivity;
import com.cyrarex.Buildium.properties.PropertyActivity;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.units.UnitActivity;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.text.DateFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build up the dialog header views, but read details about the lease
 * for a ListView. Use a header layout based on whether it's lease with
 * no unit (i.e. ownership) or not
 */
public class ViewLeaseDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<UnitInfo> {
    /**
     * Rebuilt from the argument JSON in onCreate; every later method assumes it is non-null.
     */
    private Lease lease;
    /**
     * These defaults stay in effect until onResume replaces them, so the header bound in
     * onCreateView shows them until showLeaseData rebinds it.
     */
    private Locale locale = Locale.US;
    private String currencySymbol = "$";
    /**
     * Assigned in onCreateView before bindLeaseHeader runs, because bindLeaseHeader sets an
     * adapter on it.
     */
    ListView listView;
    @Bind(R.id.text_lease_active) TextView mTextLeaseActive;
    @Bind(R.id.text_lease_type) TextView mTextLeaseType;
    @Bind(R.id.text_lease_date) TextView mTextLeaseDate;
    @Bind(R.id.text_lease_flag) TextView mTextLeaseFlag;

    @Bind(R.id.text_lease_balance) TextView mTextLeaseBalance;
    @Bind(R.id.layout_lease_deposit) View mLayoutLeaseDeposit;
    @Bind(R.id.text_lease_deposit) TextView mTextLeaseDeposits;

    @Bind(R.id.layout_lease_rent) View mLayoutLeaseRent;
    @Bind(R.id.text_lease_rent) TextView mTextLeaseRent;
    @Bind(R.id.text_lease_late_fee) TextView mTextLeaseLateFees;

    @Bind(R.id.button_close_dialog) ImageButton mCloseButton;

    /**
     * The null checks throw different types: IllegalArgumentException for the lease and
     * NullPointerException for the details. The lease travels as a JSON string, so it must
     * round-trip through toJson and Lease.parse.
     */
    public static ViewLeaseDialogFragment newInstance(Lease lease, ContactRecord leaseDetails) {
        if (lease == null) throw new IllegalArgumentException("Lease object is null");
        if (leaseDetails == null) throw new NullPointerException("LeaseDetails object is null");

        ViewLeaseDialogFragment instance = new ViewLeaseDialogFragment();
        Bundle args = new Bundle(2);
        args.putString("com.cyrarex.Buildium.lease_data", lease.toJson().toString());
        args.putSerializable("com.cyrarex.Buildium.lease_details", leaseDetails);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A parse failure is rethrown unchecked, so a malformed argument crashes creation rather
        // than leaving lease null.
        String jsonValue = getArguments().getString("com.cyrarex.Buildium.lease_data");

        try {
            JSONObject json = new JSONObject(jsonValue);
            lease = Lease.parse(json);
        } catch (JSONException e) {
            throw new RuntimeException("Error parseing Lease JSON", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because it becomes a list header view, not a child of
        // container.
        View headerView = inflater.inflate(R.layout.dialog_lease_header, null);
        ButterKnife.bind(this, headerView);

        // Set up close buttons
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The main body is actually a ListView
        listView = (ListView) inflater.inflate(R.layout.list, container, false);
        // The header is added before bindLeaseHeader sets the first adapter, which is the order
        // older platform versions require for header views.
        listView.addHeaderView(headerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition counts the header, so positions match the items. Only items
                // that implement OnItemClickListener react, and here that is PersonItem; UnitItem
                // handles taps on its own buttons.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof AdapterView.OnItemClickListener) {
                    ((AdapterView.OnItemClickListener) item).onItemClick(parent, view, position, id);
                }
            }
        });

        // Bind up the header
        bindLeaseHeader();

        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The locale's currency supplies only the symbol; bindLeaseHeader still formats the digits
        // with Locale.US.
        locale = BuildiumApplication.getLocale(getActivity());
        Currency currency = Currency.getInstance(locale);
        currencySymbol = currency.getSymbol(locale);

        // initLoader reuses a loader that already exists for id 0, so returning to the dialog
        // redelivers that loader's last result instead of creating a new one.
        startDetailsLoader();
    }

    private void startDetailsLoader() {
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Id 1 maps to LeaseTransactionLoader in onCreateLoader.
     */
    private void startFallbackLoader() {
        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * The header is always rebound first, and that also installs an empty adapter. As a result, a
     * null unit or a unit without a property leaves the list empty rather than showing stale rows.
     */
    public void showLeaseData(UnitInfo unit) {
        // Refresh UI
        bindLeaseHeader();

        if (unit != null && unit.getProperty() != null) {
            PropertyInfo propertyInfo = unit.getProperty();
            TypeIdText type = propertyInfo.getPropertyType();

            String statusName = lease.getStatus().toString();
            // A property type with id zero is treated as an ownership account. For example, a
            // status that prints as Active gives "Active ownership account" and hides the rent
            // row; any other id gives "Active lease" and shows rent.
            String leaseName = type.isIdZero() ? "ownership account" : "lease";
            mTextLeaseActive.setText(String.format(Locale.US, "%s %s", statusName, leaseName));

            // Adjust style if no unit
            int leaseRentVisibility = type.isIdZero() ? View.GONE : View.VISIBLE;
            mLayoutLeaseRent.setVisibility(leaseRentVisibility);

            // Construct a new detail list
            DetailAdapter adapter = new DetailAdapter(getActivity());

            // Add the unit item
            adapter.add(new UnitItem(propertyInfo, unit));

            // Add all the people
            List<PersonSummary> people = unit.getResidents();
            // Residents follow the unit row, and each row carries the lease id so it can pass that
            // id on when opened.
            if (people != null) {
                for (AbstractPerson person : people) {
                    adapter.add(new PersonItem(person, lease.getId()));
                }
            }

            listView.setAdapter(adapter);
        }
    }

    /**
     * Called from onCreateView and from every showLeaseData, so it runs repeatedly. It rereads the
     * details from the arguments each time and ends by giving the list an empty adapter.
     */
    public void bindLeaseHeader() {
        ContactRecord leaseDetails = (ContactRecord) getArguments()
                .getSerializable("com.cyrarex.Buildium.lease_details");

        // Set up initial values
        long leaseType = lease.getLeaseType().getId();
        mTextLeaseType.setText(leaseTypeName(leaseType));

        DateFormat format = BuildiumApplication.getDateFormat(DateFormat.SHORT);
        // Shows the start date alone, or "start - end" when an end date exists, in the
        // application's short date format.
        String date = format.format(lease.getStartDate().getTimeMillis());
        if (lease.getEndDate() != null) {
            date += " - " + format.format(lease.getEndDate().getTimeMillis());
        }
        mTextLeaseDate.setText(date);

        LeaseFragment.styleLeaseFlag(mTextLeaseFlag, lease);

        // Money values
        try {
            // The text is parsed as a double and redrawn with the current symbol and two decimals
            // in Locale.US: with symbol "$", "1234.5" becomes "$1234.50". On any failure,
            // including unparseable text, the raw text is shown instead. The balance comes from
            // the details' first-name field and the deposits from its last-name field.
            String balance = String.format(Locale.US, "%s%.2f", currencySymbol,
                    Double.parseDouble(leaseDetails.getFirstName()));
            mTextLeaseBalance.setText(balance);
        } catch (Exception e) {
            mTextLeaseBalance.setText( leaseDetails.getFirstName() );
        }
        try {
            String deposits = String.format(Locale.US, "%s%.2f", currencySymbol,
                    Double.parseDouble(leaseDetails.getLastName()));
            mTextLeaseDeposits.setText(deposits);
        } catch (Exception e) {
            mTextLeaseDeposits.setText( leaseDetails.getLastName() );
        }
        try {
            String rent = String.format(Locale.US, "%s%.2f", currencySymbol,
                    Double.parseDouble(lease.getRent()));
            mTextLeaseRent.setText(rent);
        } catch (Exception e) {
            mTextLeaseRent.setText( lease.getRent() );
        }
        // Late fees are shown as the details' email text, without formatting.
        mTextLeaseLateFees.setText( leaseDetails.getEmail() );

        // Clear the adapter
        listView.setAdapter(new DetailAdapter(getActivity()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is dropped when the view is torn down, and onCreateView builds a new list
        // the next time.
        listView.setAdapter(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to come before the dialog's content is set, and DialogFragment sets
        // that content later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public Loader<UnitInfo> onCreateLoader(int id, Bundle args) {
        CachedLoader<UnitInfo> loader = null;

        // Id 0 loads the unit, and id 1 is the fallback started when that result is null. Both
        // receive the lease's unit id and the lease; any other id returns null.
        switch (id) {
            case 0:
                loader = new UnitLoader(getActivity(), lease.getUnitId(), lease);
                break;
            case 1:
                loader = new LeaseTransactionLoader(getActivity(), lease.getUnitId(), lease);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<UnitInfo> unitInfoLoader, UnitInfo unit) {
        showLeaseData(unit);
        // Only a null from loader 0 starts the fallback, so a null from loader 1 leaves an empty
        // list with no further retry.
        if (unit == null && unitInfoLoader.getId() == 0) {
            startFallbackLoader();
        }
    }

    @Override
    public void onLoaderReset(Loader<UnitInfo> loader) {
    }

    /**
     * Maps lease type ids 1, 2, 3 and 20 to labels. Any other id yields an empty string, which
     * leaves the type text blank.
     */
    public static String leaseTypeName(long leaseType) {
        String leaseName = "";
        if (leaseType == 1) {
            leaseName = "At-will";
        } else if (leaseType == 2) {
            leaseName = "Fixed";
        } else if (leaseType == 3) {
            leaseName = "Owner";
        } else if (leaseType == 20) {
            leaseName = "Fixed w/ rollover";
        }
        return leaseName;
    }

    /**
     * The unit row shows "property - unit". It opens the unit from its main button and the
     * property from the property icon, and since it is not an OnItemClickListener, a tap elsewhere
     * on the row does nothing.
     */
    private static class UnitItem implements DetailAdapter.ListItem {
        private final UnitInfo unit;
        private final PropertyInfo property;

        public UnitItem(PropertyInfo property, UnitInfo unit) {
            this.unit = unit;
            this.property = property;
        }

        @Override
        public int getViewType() {
            // Differs from PersonItem's 1. getView reuses convert without checking its layout, so
            // it relies on only views of this type being passed back.
            return 0;
        }

        @Override
        public View getView(LayoutInflater inflater, View convert) {
            if (convert == null) {
                convert = inflater.inflate(R.layout.item_lease_unit, null);
            }

            // Set text on the main button
            TextView textTitle = (TextView) convert.findViewById(R.id.text_title);
            textTitle.setText(property.getName() + " - " + unit.getName());

            // Set a listener on the button
            convert.findViewById(R.id.button_unit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UnitActivity.start(view.getContext(), unit.getId());
                }
            });

            // Change the icon
            ImageView imageView = (ImageView) convert.findViewById(R.id.image_unit);
            // A zero property type id picks the association icon, the same test showLeaseData uses
            // for ownership accounts.
            imageView.setImageResource(property.getPropertyType().isIdZero() ? R.drawable.icon_unit_association
                    : R.drawable.icon_unit_rental);

            // Set a secondary listener on the property icon
            ImageButton propertyButton = (ImageButton) convert.findViewById(R.id.button_property);
            propertyButton.setImageResource(Property.iconForType(property.getPropertyType().getId()));
            propertyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PropertyActivity.start(view.getContext(), unit.getPropertyId());
                }
            });

            return convert;
        }
    } // end UnitItem

    /**
     * A resident row; the list's item click listener set in onCreateView forwards taps to
     * onItemClick here.
     */
    private static class PersonItem implements DetailAdapter.ListItem, AdapterView.OnItemClickListener {

        private final AbstractPerson person;
        private final long leaseId;

        public PersonItem(AbstractPerson person, long leaseId) {
            this.person = person;
            this.leaseId = leaseId;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public View getView(LayoutInflater inflater, View convert) {
            if (convert == null) {
                convert = inflater.inflate(R.layout.item_lease_person, null);
            }

            TextView text = (TextView) convert.findViewById(android.R.id.text1);
            // The name order is read from preferences on every bind, so a changed setting takes
            // effect the next time rows are drawn.
            boolean firstFirst = SignInPrefs.getPersonNameOrder()
                    == SignInPrefs.NameOrder.FIRST_NAME_FIRST;
            text.setText(person.getDisplayName(firstFirst));

            return convert;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PersonActivity.open(view.getContext(), person.getId(), leaseId);
        }
    } // end PersonItem
}
