/*
 * Shows one owner-type person's details as a header (name and type line) above a list of
 * label/value rows and, for owners, the properties they own. The person arrives as an intent extra
 * and is bound on every resume. It is replaced by a fresh copy whenever PersonLoader finishes, and
 * load-complete events of TOP_LEVEL or PEOPLE_SUMMARIES type restart that loader. Each bind clears
 * the adapter, rebuilds it by the first matching role, and closes the screen when the person is
 * missing or fails the permission check. Load start, completion and failure all refresh the
 * options menu, whose edit item hands the person to PersonEditorActivity.
 */
package com.cyrarex.Buildium.people;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.cyrarex.Buildium.data.AbstractPerson;
import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PersonPropertyRelation;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.events.PersonLoader;
import com.cyrarex.Buildium.properties.PropertyListItem;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.TextHelper;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A view that shows details of a Person.
 */
public class PersonDetailsActivity extends BuildiumListActivity
    implements LoaderManager.LoaderCallbacks<AbstractPerson> {

    /**
     * Extra: the Person sent from the caller, replaced once a full copy has been loaded.
     */
    private static final String EXTRA_PERSON = "extra_person";

    /**
     * Loader ID for the person being shown.
     */
    private static final int LOADER_PERSON = 0;

    /**
     * Header views filled by bindPerson; they live in the list header inflated in onCreate, not in
     * the activity layout.
     */
    private TextView nameView;
    private TextView typeView;
    private DetailAdapter adapter;

    /**
     * The person shown; null when the extra was missing or of another type, which makes bindPerson
     * close the screen. onLoadFinished swaps in the loaded copy.
     */
    private AbstractPerson.Owner person;

    /**
     * Permission map read once in onCreate and used both by the check in bindPerson and by the
     * edit menu item.
     */
    private PermissionLevels permissions;

    /**
     * Starts this screen for the given person, passed as a Parcelable extra under EXTRA_PERSON.
     */
    public static void launch(Context context, AbstractPerson.Owner person) {
        Intent intent = new Intent(context, PersonDetailsActivity.class);
        intent.putExtra(EXTRA_PERSON, (Parcelable) person);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);
        ButterKnife.bind(this);

        // Read back as a Serializable; anything that is not an Owner leaves person null, and that
        // null is handled on the first onResume, not here.
        Serializable incoming = getIntent().getSerializableExtra(EXTRA_PERSON);
        if(incoming instanceof AbstractPerson.Owner) {
            person = (AbstractPerson.Owner) incoming;
        }
        permissions = SignInPrefs.getPermissionMap();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Inflate the header view and add to list.
        View header = View.inflate(this, R.layout.item_property_detail_header, null);
        nameView = (TextView) header.findViewById(R.id.text_name);
        typeView = (TextView) header.findViewById(R.id.text_type);
        // The header is added before setListAdapter below, so it takes list position 0 and shifts
        // every adapter row down by one.
        getListView().addHeaderView(header);
        getListView().setItemsCanFocus(true);

        adapter = new DetailAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItemAtPosition accounts for the header, so position maps to the right row; rows that
        // implement OnItemClickListener handle their own clicks and all others, including the
        // header, are ignored.
        Object item = l.getItemAtPosition(position);
        if (item instanceof AdapterView.OnItemClickListener) {
            ((AdapterView.OnItemClickListener) item).onItemClick(l, v, position, id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds from the current person field, which a finished load may have replaced since the
        // last resume.
        bindPerson();

        // Kick this any time we're called.
        invalidateOptionsMenu();
    }

    /*---------------------------------- Information Display --------------------------------*/

    /**
     * Loading has started; refresh the menu.
     */
    @Override
    public void handleStart(LoadStartedEvent event) {
        invalidateOptionsMenu();
    }

    /**
     * Loading has finished; refresh the menu and reload the person for top-level or people data.
     */
    @Override
    public void handleComplete(LoadCompleteEvent event) {
        invalidateOptionsMenu();

        // Only these two load types restart the person loader; other completed loads only refresh
        // the menu.
        if ((event.getType() == LoadType.TOP_LEVEL) || (event.getType() == LoadType.PEOPLE_SUMMARIES)) {
            loadPerson();
        }
    }

    /**
     * Loading has failed; refresh the menu.
     */
    @Override
    public void handleError(LoadErrorEvent event) {
        invalidateOptionsMenu();
    }

    private void loadPerson() {
        // restartLoader drops any earlier PersonLoader, so each call runs a new load by the
        // person's id rather than reusing an old result.
        getSupportLoaderManager().restartLoader(LOADER_PERSON, null, this);
    }

    private void bindPerson() {
        // Missing person: shows an error toast and closes the screen before any view is touched.
        if (null == person) {
            Toast.makeText(getApplicationContext(), "Error getting Person", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        getActionBar().setTitle(PersonRoles.getRoleName(person) + " detail");

        boolean firstNameFirst = SignInPrefs.NameOrder.FIRST_NAME_FIRST == SignInPrefs.getPersonNameOrder();
        nameView.setText(person.getDisplayName(firstNameFirst));

        // Type line and rows are reset first because bindPerson runs on every resume and every
        // finished load; without clear() rows would pile up.
        typeView.setText("");
        adapter.clear();

        // Roles are tested in a fixed order and only the first match binds, e.g. a person with
        // both role 4 and role 2 gets only the owner rows. With no matching role only the name and
        // title are shown.
        if (person.hasFlag(32)) {
            bindEmployee();
        } else if (person.hasFlag(16)) {
            bindVendor();
        } else if (person.hasFlag(4)) {
            bindOwner();
        } else if (person.hasFlag(2)) {
            bindStaff();
        } else if (person.hasFlag(1)) {
            bindIndividual();
        }

        // Leave if the current user may not view this person.
        if (!PersonRoles.hasViewPermission(permissions, person)) {
            Toast
                    .makeText(getApplicationContext(), "You don't have permission to view this person", Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            // Refresh the menu so the edit item reflects the person just bound.
            invalidateOptionsMenu();
        }
    }

    /**
     * Additional handling for "Individual" persons.
     */
    private void bindIndividual() {
        String typeHeader = PersonRoles.getPersonNameById(this, person.getId());
        typeView.setText(typeHeader.toString());

        if (person.isAssociationOwner()) {
            adapter.add(new DetailAdapter.DetailRow("Board member", person.isBoardMember() ? "Yes" : "No"));
            adapter.add(new DetailAdapter.DetailRow("Occupies unit", person.isHomeOwnerOccupied() ? "Yes" : "No"));
        }
        String birthday = "";
        if(person.getDateOfBirth() != null)
        {
            // Date.getYear() returns the year minus 1900, so only dates after 1900 are shown; e.g.
            // a 1985 birthday gives 85 and is formatted, while a date in 1900 or earlier gives 0
            // or less and leaves the empty string for orDash.
            if(new Date(person.getDateOfBirth().getTimeMillis()).getYear() > 0) {
                Calendar bday = Calendar.getInstance();
                DebugLog.info("bday", "Time: " + person.getDateOfBirth().getTimeMillis());
                bday.setTimeInMillis(person.getDateOfBirth().getTimeMillis());
                // Converted through a Calendar in the default time zone, then formatted with the
                // application's date format 3.
                birthday = BuildiumApplication.getDateFormat(3).format(bday.getTime());
            }
        }
        adapter.add(new DetailAdapter.DetailRow("Date of birth", TextHelper.orDash(birthday)));
        adapter.add(new DetailAdapter.DetailRow("Comments", TextHelper.orDash(person.getComments())));
    }

    /**
     * Additional handling for "Owner" persons.
     */
    private void bindOwner() {
        // The type line chooses between first-plus-last name and company name on isCompany().
        typeView.setText(person.isCompany()?person.getFirstName() + " " + person.getLastName(): person.getCompanyName());

        // Summaries are looked up in local PropertyStorage by id; relations whose property is not
        // stored are skipped, so the list can be shorter than the relations.
        List<PersonPropertyRelation> propertyRelations = person.getPropertyIdsOwned().getItems();
        PropertyStorage storage = new PropertyStorage(this);
        ArrayList<PropertyListItem> propertyList = new ArrayList<PropertyListItem>(propertyRelations.size());
        for (PersonPropertyRelation relation: propertyRelations) {
            PropertySummary summary = storage.getById(relation.getPropertyId());
            if (null != summary) {
                propertyList.add(new PropertyListItem(summary));
            }
        }

        adapter.add(new DetailAdapter.DetailRow("Tax ID", TextHelper.orDash(person.getTaxId())));
        adapter.add(new DetailAdapter.DetailRow("1099-MISC eligible", person.isEligibleFor1099Misc() ? "Yes" : "No"));

        BDate dob = person.getDateOfBirth();
        String strBday = "";
        if(dob != null) {
            // Same after-1900 test as bindIndividual, but formatted with BDate.formatDefault()
            // instead of a Calendar.
            if(new Date(dob.getTimeMillis()).getYear() > 0) {
                strBday = dob.formatDefault();
            }
        }
        adapter.add(new DetailAdapter.DetailRow("Date of birth", TextHelper.orDash(strBday)));
        adapter.add(new DetailAdapter.DetailRow("Comments", TextHelper.orDash(person.getComments())));

        // The section header is added even when no owned property was found, so an owner with none
        // shows an empty section.
        adapter.add(new DetailAdapter.SectionHeaderItem("Properties owned"));
        for (PropertyListItem item: propertyList) {
            adapter.add(item);
        }
    }

    /**
     * Additional handling for "Vendor" persons.
     */
    private void bindVendor() {
        typeView.setText(person.getCompanyName());

        // getVendorCategory() must return non-null here; only its name goes through orDash.
        adapter.add(new DetailAdapter.DetailRow("Category", TextHelper.orDash(person.getVendorCategory().getName())));
        adapter.add(new DetailAdapter.DetailRow("Tax ID", TextHelper.orDash(person.getTaxId())));
        adapter.add(new DetailAdapter.DetailRow("1099-MISC eligible", person.isEligibleFor1099Misc() ? "Yes" : "No"));
        adapter.add(new DetailAdapter.DetailRow("Account number", TextHelper.orDash(person.getVendorAccountNumber())));
        adapter.add(new DetailAdapter.DetailRow("Expense account", TextHelper.orDash(person.getVendorExpenseAccountDescription())));
    }

    /**
     * Additional handling for "Employee" persons.
     */
    private void bindEmployee() {

    }

    /**
     * Additional handling for "Staff" persons.
     */
    private void bindStaff() {

    }

    /*---------------------------------- Action Bar --------------------------------*/
    private void updateEditAction(Menu menu) {
        // Null when the inflated menu lacks the edit item; then nothing is changed.
        MenuItem menuItem = menu.findItem(R.id.action_edit);
        if (null != menuItem) {
            // shown only with permission, disabled while the session is busy
            menuItem.setVisible(PersonRoles.hasEditPermission(permissions, person));
            // Visibility depends on the person and current user, while the enabled state depends
            // only on whether the session is busy, which is why every load event invalidates the
            // menu.
            menuItem.setEnabled(!BuildiumApplication.getDataSyncManager().isAnyLoading());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_person, menu);

        // Runs on each invalidateOptionsMenu(), so visibility and enabled state are recomputed
        // every time.
        updateEditAction(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            // Hands the current person to the editor and finishes this screen, so it is not left
            // behind the editor.
            case R.id.action_edit:
                PersonEditorActivity.start(this, person);
                finish();
                break;

            default:
                rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    @Override
    protected void onStart() {
        super.onStart();
        String TAG = "PersonDetailsActivity";
        Log.d(TAG, "onStart()");
        // Logs the screen view each time the activity becomes visible, not only on first creation.
        BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.PersonDetailScreen);
    }

    @Override
    protected void onStop() {
        String TAG = "PersonDetailsActivity";
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public Loader<AbstractPerson> onCreateLoader(int id, Bundle args) {
        Loader<AbstractPerson> loader = null;

        switch (id) {
            case LOADER_PERSON:
                // Uses person.getId(), so this loader must only be requested while person is
                // non-null.
                loader = new PersonLoader(this, person.getId());
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<AbstractPerson> loader, AbstractPerson result) {
        // Update the live reference and reload views.
        if(result != null && result.getOwner() != null) {
            // A null result, or one without an owner, keeps the previous person; the views are
            // rebound either way.
            person = result.getOwner();
        }
        bindPerson();
    }

    @Override
    public void onLoaderReset(Loader<AbstractPerson> loader) {
        // no special handling
    }
}
