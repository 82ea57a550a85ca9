/*
 * Shows one person: header texts, a paged set of contact, tasks and notes tabs, and a lease or
 * ledger panel. Two loaders, both keyed on the person id in the intent, are started in onResume
 * and again after a TOP_LEVEL or PEOPLE_SUMMARIES load completes: id 0 builds a PersonLoader and
 * id 1 builds an events.PersonLoader. onLoadFinished sends each result through showPerson,
 * setPersonDetails and setRelationships, and each of these re-runs updateViews. The tabs are
 * rebuilt only when the person changes between null and non-null. updateViews checks permissions
 * and closes the screen if they are missing.
 */
package com.cyrarex.Buildium.people;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.slidingtabsbasic.SlidingTabLayout;
import android.slidingtabsbasic.TaskPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.BuildiumFragmentActivity;
import com.cyrarex.Buildium.LedgerFragment;
import com.cyrarex.Buildium.LeaseFragment;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.AbstractPerson;
import com.cyrarex.Buildium.data.Lease;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PropertyInfo;
import com.cyrarex.Buildium.data.UnitInfo;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.cache.PersonLoader;
import com.cyrarex.Buildium.notes.EditNoteDialog;
import com.cyrarex.Buildium.notes.NotesListFragment;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.tasks.PersonRole;
import com.cyrarex.Buildium.tasks.TasksListFragment;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.TextHelper;

/**
 * Serves as the callbacks for both loader ids, because both loaders produce an AbstractPerson.
 */
public class PersonActivity extends BuildiumFragmentActivity implements
        LoaderManager.LoaderCallbacks<AbstractPerson>, EditNoteDialog.NoteSavedListener,
        TasksListFragment.Callbacks {

    @Bind(R.id.text_name)
    TextView mTextName;
    @Bind(R.id.text_prop_type) TextView mTextOtherName;
    @Bind(R.id.text_type) TextView mTextCategory;
    @Bind(R.id.viewpager)
    ViewPager mViewPager;
    @Bind(R.id.sliding_tabs)
    SlidingTabLayout mSlidingTabLayout;
    @Bind(R.id.button_details)
    LinearLayout mDetailsCard;
    @Bind(R.id.image_arrow)
    ImageView mArrowImage;

    /**
     * Set once in onCreate and reattached to the pager on every rebuildTabs pass.
     */
    private TaskPagerAdapter tabsAdapter;
    /**
     * Each tab fragment is kept across rebuilds and reused, and is reset to null only when the
     * person is null.
     */
    private PersonContactFragment overviewFragment;
    private TasksListFragment tasksFragment;
    private NotesListFragment notesFragment;
    private PermissionLevels permissions;
    /**
     * Null until the first non-null loader result; showPerson compares against it to decide
     * whether the tabs need rebuilding.
     */
    private AbstractPerson person = null;
    /**
     * Taken from person.getOwner(); the details card, the edit action and the lease lookup all
     * do nothing until it is set.
     */
    private AbstractPerson.Owner personDetails = null;
    /**
     * Supplies the fallback lease id and the property and unit for the role-1 subtitle; may arrive
     * after the person does.
     */
    private AbstractPerson.Relationships relationships = null;
    /**
     * Copied from the person in updateViews before the lease panels read it, so those panels must
     * only run from there.
     */
    private boolean isAssociationOwner;

    /**
     * Open a person view
     * @param leaseId the ID of the lease to show for the person. When negative, the lease ID
     *                 from the person's relationships is used.
     */
    public static void open(Context context, long id, long leaseId) {
        // These extra keys must match the reads in onCreateLoader and findCurrentLease.
        Intent intent = new Intent(context, PersonActivity.class);
        intent.putExtra("extra_person_id", id);
        intent.putExtra("extra_lease_id", leaseId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        ButterKnife.bind(this);

        // Read once per creation; permission changes in prefs are not seen until the activity is
        // recreated.
        permissions = SignInPrefs.getPermissionMap();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A limit of 4 is more than the at most three tabs, so no tab fragment is torn down while
        // swiping.
        mViewPager.setOffscreenPageLimit(4);
        // Attached to the pager straight away so the tab layout has an adapter before any person
        // has loaded.
        tabsAdapter = new TaskPagerAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(tabsAdapter);

        mSlidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.primary_accent));
        mSlidingTabLayout.setViewPager(mViewPager);

        mDetailsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type-2 persons never open details, which matches the hidden arrow and the
                // missing notes tab for that type.
                if (person != null && person.getType() != 2 && personDetails != null) {
                    PersonDetailsActivity.launch(PersonActivity.this, personDetails);
                }
            }
        });
    }

    @Override
    public void handleStart(LoadStartedEvent event) {
        invalidateOptionsMenu();
    }

    @Override
    public void handleComplete(LoadCompleteEvent event) {
        invalidateOptionsMenu();
        // Only these two load types reload the person; other completions just refresh the menu.
        if (event.getType() == LoadType.TOP_LEVEL || event.getType() == LoadType.PEOPLE_SUMMARIES) {
            loadPerson();
            loadRelationships();
        }
    }

    @Override
    public void handleError(LoadErrorEvent event) {
        invalidateOptionsMenu();
    }

    private void showPerson(AbstractPerson person) {
        // Rebuild only when the old or new person is null. onLoadFinished never passes null, so in
        // practice this runs on the first load only; later reloads keep the existing tabs.
        boolean rebuildTabs = person == null ||  this.person == null;
        this.person = person;
        if (rebuildTabs) {
            rebuildTabs();
        }
        updateViews();
    }

    private void setPersonDetails(AbstractPerson.Owner details) {
        this.personDetails = details;
        updateViews();
    }

    private void setRelationships(AbstractPerson.Relationships relationships) {
        this.relationships = relationships;
        updateViews();
    }

    private void rebuildTabs() {
        // Clears the fragment references so the next person gets new instances; the pager is left
        // as it is.
        if (person == null) {
            overviewFragment = null;
            tasksFragment = null;
            notesFragment = null;
        } else {
            // The pager is detached while the adapter is changed, then reattached. The remembered
            // page is restored without animation, and ViewPager clamps it if fewer tabs remain.
            int pageToReselect = mViewPager.getCurrentItem();
            mViewPager.setAdapter(null);
            tabsAdapter.clearFragments();

            if (overviewFragment == null) {
                overviewFragment = new PersonContactFragment();
                // personDetails may still be null here because onLoadFinished calls showPerson
                // before setPersonDetails; updateViews passes the person to this fragment again
                // later.
                overviewFragment.setPerson(personDetails);
            }
            tabsAdapter.addFragment(overviewFragment);
            // The tasks tab needs a view level for either of the two permission codes.
            if (permissions.hasAnyViewLevel(new int[]{5010, 5030})) {
                if (tasksFragment == null) {
                    tasksFragment = TasksListFragment.newInstance(PersonRole.fromPerson(person),
                            person.getId(), false);
                }
                if (tasksFragment != null) {
                    tabsAdapter.addFragment(tasksFragment);
                }
            }
            // Type-2 persons get no notes tab, so notesFragment stays null for them.
            if (person.getType() != 2) {
                if (notesFragment == null) {
                    notesFragment = NotesListFragment.newInstance(person);
                }
                tabsAdapter.addFragment(notesFragment);
            }

            mViewPager.setAdapter(tabsAdapter);
            mSlidingTabLayout.setViewPager(mViewPager);

            mViewPager.setCurrentItem(pageToReselect, false);
        }
    }


    @Override
    public void onTasksLoaded() {
    }


    @Override
    public void onTasksReloading() {
    }

    @Override
    public void onNoteSaved(long noteId) {
        // Guarded because the notes tab is absent for type-2 persons or before a person loads.
        if (notesFragment != null) {
            notesFragment.refresh();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up edits made in PersonEditorActivity when the user
        // returns.
        loadPerson();
        loadRelationships();
        invalidateOptionsMenu();
    }

    private void loadRelationships() {
        // Id 1 maps to events.PersonLoader in onCreateLoader; id 0 below maps to
        // PersonLoader.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    private void loadPerson() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    private void updateViews() {
        // Called after each of the three setters, so it must cope with personDetails and
        // relationships still being null.
        if (person != null) {
            invalidateOptionsMenu();
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(PersonRoles.getRoleName(person));
            }
            SignInPrefs.NameOrder nameOrder = SignInPrefs.getPersonNameOrder();
            boolean firstNameFirst = nameOrder == SignInPrefs.NameOrder.FIRST_NAME_FIRST;
            mTextName.setText(person.getDisplayName(firstNameFirst));

            isAssociationOwner = person.isAssociationOwner();

            // Viewing needs hasViewPermission. On denial a toast is shown, the activity finishes,
            // and none of the header or panel updates below run.
            if (!PersonRoles.hasViewPermission(permissions, person)) {
                Toast.makeText(getApplicationContext(), "You don't have permission to view this person", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                mTextOtherName.setVisibility(View.VISIBLE);
                // Reset the text here, but we'll calculate it below.
                mTextOtherName.setText("");
                // Role 2 takes precedence over role 1. Role 2 shows the affiliation, role 1 shows
                // the account label, and any other role shows the alternate name, hidden when it
                // is empty.
                if (person.hasFlag(2)) {
                    mTextOtherName.setText(person.getRole().getName());
                } else if (person.hasFlag(1)) {
                    // Nulls are passed until relationships load; setRelationships re-runs
                    // updateViews to fill the label then.
                    PropertyInfo property = relationships != null ? relationships.getPropertyInfo() : null;
                    UnitInfo unit = relationships != null ? relationships.getUnitInfo() : null;
                    mTextOtherName.setText(TextHelper.propertyUnitLabel(
                            property,

                            unit));
                } else {
                    String otherName = person.getAltDisplayName(firstNameFirst);
                    if (otherName.isEmpty()) {
                        mTextOtherName.setVisibility(View.GONE);
                    } else {
                        mTextOtherName.setText(otherName);
                    }
                }

                mTextCategory.setVisibility(View.VISIBLE);
                if (person.hasFlag(16)) {
                    String category = person.getVendorCategory().getName();
                    // An "Uncategorized" category leaves the field empty but still visible, unlike
                    // the cases below that hide it.
                    if (category.trim().equals("Uncategorized")) {
                        category = "";
                    }
                    mTextCategory.setText(category);
                } else if (person.hasFlag(1) && person.isAssociationOwner()) {
                    // Among role-1 association owners, only a board member whose loaded details say
                    // they do not occupy the unit gets a label.
                    if (person.isBoardMember() && person.getOwner() != null && !person.getOwner().isHomeOwnerOccupied()) {
                        mTextCategory.setText(TextHelper.toSpanned("Board <i>(does not occupy unit)</i>"));
                    } else {
                        mTextCategory.setVisibility(View.GONE);
                    }
                } else {
                    mTextCategory.setVisibility(View.GONE);
                }

                mArrowImage.setVisibility(person.getType() == 2 ? View.GONE : View.VISIBLE);

                // Role 4 gets the ledger panel even when the person also has role 1.
                if (person.hasFlag(4)) {
                    showLeaseHistory();
                } else if (person.hasFlag(1)) {
                    showLeaseFragment();
                } else {
                    // Otherwise, remove any lease fragment.
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_lease);
                    if (fragment != null) {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                }
                if (overviewFragment != null) {
                    // Full details are preferred; until they load, the summary person is shown
                    // instead.
                    overviewFragment.setPerson(personDetails != null ? personDetails : person);
                }
            }
        }
    }

    private void showLeaseFragment() {
        boolean allowed = false;
        // The same rule appears in showLeaseHistory: association owners need view level 4040
        // and everyone else 991.
        if (isAssociationOwner) {
            allowed = permissions.hasAnyViewLevel(4040);
        } else {
            allowed = permissions.hasAnyViewLevel(991);
        }
        if (allowed) {
            Lease currentLease = findCurrentLease();
            // When no lease is found, nothing is replaced, so any fragment already in frame_lease
            // stays.
            if (currentLease != null) {
                // A new LeaseFragment is built on every updateViews pass that reaches here, which
                // can be up to three per load.
                LeaseFragment leaseFragment = new LeaseFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_lease, leaseFragment, "").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                leaseFragment.showLease(currentLease, isAssociationOwner);
            }
        }
    }

    private Lease findCurrentLease() {
        // Find the lease. It might have been on the intent, or we might have to look it up.
        long associatedLeaseId = getIntent().getLongExtra("extra_lease_id", -1L);
        // A non-negative id from the intent wins; the relationships' lease id is used only when
        // the intent had none.
        if (associatedLeaseId < 0 && relationships != null) {
            associatedLeaseId = relationships.getLeaseId();
        }
        Lease currentLease = null;
        if (personDetails != null) {
            // Defaults to the first lease, and the loop replaces it with the last lease whose id
            // matches. For leases [7, 9]: id 9 gives 9, id 12 gives 7, and an empty history gives
            // null.
            currentLease = personDetails.getCurrentLeases().getItems().isEmpty()
                    ? null
                    : personDetails.getCurrentLeases().getItems().get(0);
            for (Lease lease : personDetails.getCurrentLeases().getItems()) {
                if (lease.getId() == associatedLeaseId) {
                    currentLease = lease;
                }
            }
        }
        return currentLease;
    }

    private void showLeaseHistory() {
        boolean allowed = false;
        if (isAssociationOwner) {
            allowed = permissions.hasAnyViewLevel(4040);
        } else {
            allowed = permissions.hasAnyViewLevel(991);
        }
        if (allowed && person != null) {
            LedgerFragment ledgerFragment = new LedgerFragment();
            // commitAllowingStateLoss lets the replace go through even after state is saved.
            // executePendingTransactions then applies it at once, so loadBalance is called on a
            // fragment already placed in frame_lease.
            getFragmentManager().beginTransaction().replace(R.id.frame_lease, ledgerFragment, "").commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
            ledgerFragment.loadBalance(person.getId());
        }
    }

    private void updateMenu(Menu menu) {
        MenuItem editItem = menu.findItem(R.id.action_edit);
        if (editItem != null) {
            // The edit action is shown when hasEditPermission passes, but it is disabled while the
            // session is offline.
            boolean canEditPerson = PersonRoles.hasEditPermission(permissions, person);
            editItem.setVisible(canEditPerson);
            editItem.setEnabled(!BuildiumApplication.getDataSyncManager().isAnyLoading());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_person, menu);
        // Re-run on every invalidateOptionsMenu call, so visibility and enabled state follow the
        // latest person and session state.
        updateMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_edit:
                // Consumed even before details load, in which case the tap does nothing.
                if (personDetails != null) {
                    PersonEditorActivity.start(PersonActivity.this, personDetails);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onStart() {
        super.onStart();

        // Logged on every start, including each return from another screen.
        BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.PersonOverviewScreen);
    }

    @Override
    public Loader<AbstractPerson> onCreateLoader(int id, Bundle args) {
        CachedLoader<AbstractPerson> loader = null;
        // Any id other than 0 or 1 returns null.
        switch (id) {
            case 0:
                // A missing extra becomes -1, which is passed to the loader unchanged.
                loader = new PersonLoader(this, getIntent().getLongExtra("extra_person_id", -1L));
                break;
            case 1:
                loader = new com.cyrarex.Buildium.events.PersonLoader(this, getIntent().getLongExtra("extra_person_id", -1L));
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<AbstractPerson> loader, AbstractPerson person) {
        // Null results are ignored, so previously shown data stays. The order matters: the person
        // first decides the tab rebuild, then details and relationships each trigger another
        // updateViews pass.
        if (person != null) {
            showPerson(person);
            if (person.getOwner() != null) {
                setPersonDetails(person.getOwner());
            }
            if (person.getRelationships() != null) {
                setRelationships(person.getRelationships());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<AbstractPerson> loader) {

    }
}
