/*
 * Shows one rental unit's details as a list: a header with the property and unit name plus city
 * and state, then address, size, market rent and description rows built by bindUnit. The unit
 * comes in as an intent extra from start and is bound on every resume. After a top-level data load
 * it is replaced by fresh details when the loader callback returns. The edit item in the options
 * menu depends on the property set during binding, so binding invalidates the menu. Users who have
 * neither of the checked view levels are turned away in onCreate.
 */
package com.cyrarex.Buildium.units;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.BuildiumListActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PropertyInfo;
import com.cyrarex.Buildium.data.Unit;
import com.cyrarex.Buildium.data.UnitInfo;
import com.cyrarex.Buildium.events.LeaseTransactionLoader;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.properties.PropertyPermissions;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.TextHelper;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.io.Serializable;
import java.util.Currency;
import java.util.Locale;

public class UnitDetailsActivity
    extends BuildiumListActivity
    implements LoaderManager.LoaderCallbacks<UnitInfo>
{
    private static final String TAG = "UnitDetailsActivity";

    /**
     * Intent key under which start stores the unit; onCreate reads it back with
     * getSerializableExtra.
     */
    public static final String EXTRA_UNIT = "extra_unit";

    /**
     * Current unit. It is set from the intent extra and replaced in onLoadFinished. It stays null
     * when the extra has another type, and then bindUnit closes the screen.
     */
    private UnitInfo.UnitDetails unit;
    /**
     * Property of the bound unit, assigned only in bindUnit; updateEditItem can run before that,
     * while it is still null.
     */
    private PropertyInfo property;
    private DetailAdapter adapter;
    private TextView nameView, typeView;
    /**
     * Permission map read once in onCreate and reused by updateEditItem.
     */
    private PermissionLevels session;

    /**
     * The unit travels inside the intent, so it must survive serialization into the extra.
     */
    public static void start(Context context, UnitInfo.UnitDetails unit)
    {
        Intent intent = new Intent(context, UnitDetailsActivity.class);
        intent.putExtra(EXTRA_UNIT, unit);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);
        ButterKnife.bind(this);

        Serializable extra = getIntent().getSerializableExtra(EXTRA_UNIT);
        if (extra instanceof UnitInfo)
        {
            this.unit = (Unit) extra;
        }

        session = SignInPrefs.getPermissionMap();
        // When the check fails, finish() only schedules the close, so the rest of onCreate still
        // runs and the views are still set up.
        if (!session.hasAnyViewLevel(new int[]{2010, 4050}))
        {
            Toast.makeText(getApplicationContext(), "You don't have permission to view properties", Toast.LENGTH_SHORT).show();
            finish();
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The header is added before setListAdapter because older ListView versions reject
        // addHeaderView once an adapter is set; it also shifts every row position by one.
        View header = View.inflate(this, R.layout.item_property_detail_header, null);
        nameView = (TextView) header.findViewById(R.id.text_name);
        typeView = (TextView) header.findViewById(R.id.text_type);

        getListView().addHeaderView(header);
        // Lets focusable views inside rows take focus instead of the row itself.
        getListView().setItemsCanFocus(true);

        adapter = new DetailAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id)
    {
        // getItemAtPosition accounts for the header, which carries no data object and so never
        // matches; rows that implement OnItemClickListener handle their own click.
        Object item = lv.getItemAtPosition(position);
        if (item instanceof AdapterView.OnItemClickListener)
        {
            ((AdapterView.OnItemClickListener) item).onItemClick(lv, v, position, id);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Binds on every resume, so the screen shows the unit last stored, whether it came from
        // the intent or from a completed load.
        bindUnit();
        invalidateOptionsMenu();
    }

    @Override
    public void handleStart(LoadStartedEvent event)
    {
        invalidateOptionsMenu();
    }

    @Override
    public void handleComplete(LoadCompleteEvent event)
    {
        invalidateOptionsMenu();
        // Only a top-level load refreshes the unit; other completions just update the menu.
        if (event.getType() == LoadType.TOP_LEVEL)
        {
            loadUnit();
        }
    }

    @Override
    public void handleError(LoadErrorEvent event)
    {
        invalidateOptionsMenu();
    }

    private void loadUnit()
    {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Rebuilds the whole list from unit. A null unit or null property shows a toast and closes the
     * screen instead.
     */
    private void bindUnit()
    {
        if (unit == null)
        {
            Toast.makeText(getApplicationContext(), "Error getting Unit", Toast.LENGTH_SHORT).show();
            finish();
        }
        else if (unit.getProperty() == null)
        {
            Toast.makeText(getApplicationContext(), "Error getting Property", Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            property = unit.getProperty();
            // The menu is invalidated now that property is known, so updateEditItem checks manage
            // permission against it.
            invalidateOptionsMenu();

            nameView.setText(property.getName() + " - " + unit.getName());

            // Bed and bath types appear only for non-commercial properties (type id below 10) and
            // when both ids are positive; for example, a bath type id of 0 hides the line.
            if (!property.getPropertyType().isHighId() && unit.getBedType().getId() > 0 && unit.getBathType().getId() > 0)
            {
                typeView.setText(unit.getBedType().getName() + ", " + unit.getBathType().getName());
                typeView.setVisibility(View.VISIBLE);
            }
            else
            {
                typeView.setVisibility(View.GONE);
            }


            // The currency symbol follows the app locale; Currency.getInstance requires that
            // locale to carry a country.
            Locale locale = BuildiumApplication.getLocale(this);

            Currency currency = Currency.getInstance(locale);
            String currencySymbol = currency.getSymbol(locale);

            // Cleared first because bindUnit runs on every resume and every load, and rows would
            // otherwise pile up.
            adapter.clear();

            adapter.add(new DetailAdapter.AddressItem(this, unit.getAddress()));

            // Null or non-positive square footage shows "--"; a value of 850 gives "850 sq ft".
            adapter.add(new DetailAdapter.DetailRow("Size", unit.getSize() != null && unit.getSize() > 0 ? (unit.getSize()
                + " sq ft") : "--"));

            // Starts as the raw string, so a value that fails to parse, including null, is kept
            // unchanged.
            String marketRent = unit.getMarketRent();
            try
            {
                double marketRentValue = Double.parseDouble(unit.getMarketRent());

                // Amounts under one cent count as missing and show "--".
                if (marketRentValue < 0.01)
                {
                    marketRent = "--";
                }
                else
                {
                    // Locale.US fixes the decimal point and two decimal places, while the symbol
                    // still comes from the app locale; with a "$" symbol, "1250.5" becomes
                    // "$1250.50".
                    marketRent = String.format(Locale.US,"%s%.2f", currencySymbol, marketRentValue);
                }
            }
            catch (Exception e)
            {
                // keep the raw value when it is not a number
            }

            // Association properties (type id 0) stop after the address and size rows, with no rent
            // or description section.
            if (!property.getPropertyType().isIdZero())
            {
                adapter.add(new DetailAdapter.DetailRow("Market rent", TextHelper.orDash(marketRent)));

                adapter.add(new DetailAdapter.SectionHeaderItem("Description"));

                SpannableStringBuilder builder = new SpannableStringBuilder();

                // A non-empty description is followed by a blank line before the amenities;
                // "Corner unit" with amenities Pool and Gym gives "Corner unit\n\nPool, Gym".
                if (!unit.getDescription().isEmpty())
                {
                    builder.append(unit.getDescription()).append("\n\n");
                }
                builder.append(TextUtils.join(", ", unit.getFeatures().getItems()));

                adapter.add(new DetailAdapter.DescriptionItem(TextHelper.orDash(builder.toString())));
            }
        }
    }

    /**
     * Edit is visible only with manage permission for the current property, and it stays disabled
     * while the session is read-only; a menu without the item is left alone.
     */
    public void updateEditItem(Menu menu)
    {
        MenuItem manage = menu.findItem(R.id.action_edit);
        if (manage != null)
        {
            manage.setVisible(PropertyPermissions.hasManagePermission(session, property));
            manage.setEnabled(!BuildiumApplication.getDataSyncManager().isAnyLoading());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_property, menu);
        updateEditItem(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            // Home (up) behaves like back.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onStart()
    {
        Log.d(TAG, "onStart()");
        super.onStart();

        // Recorded on every start, so returning to the screen counts as another view.
        BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.UnitDetailScreen);
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public Loader<UnitInfo> onCreateLoader(int id, Bundle args)
    {
        // Only id 0 gets a loader; any other id returns null. The loader is built from the current
        // unit's id, so unit must already be set.
        Loader<UnitInfo> loader = null;
        switch (id)
        {
            case 0:
                loader = new LeaseTransactionLoader(this, unit.getId());
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<UnitInfo> loader, UnitInfo data)
    {
        // Fresh details replace unit only when the loader delivered them; otherwise the existing
        // unit is bound again.
        if (data != null && data.getDetails() != null)
        {
            unit = data.getDetails();
        }
        bindUnit();
    }

    /**
     * Nothing to release, because the loaded details were already copied into unit.
     */
    @Override
    public void onLoaderReset(Loader<UnitInfo> loader)
    {

    }
}
