/*
 * Shows one rental unit's name, types, address, photo, lease and tabs for people and notes, with
 * the unit id taken from the launch intent. Loaders with ids 0 and 1 both return UnitInfo to
 * onLoadFinished, which passes its parts to setUnit, setProperty and setUnitDetails; each of these
 * calls refreshDetails, and the tabs are rebuilt once both the unit and the property are known.
 * Photos are handled by a UnitImagePresenter that calls back into this activity through the ImageCallback
 * and PropertyImageView methods, and loader id 2 supplies the unit's image list. The loaders are
 * started again on every resume and after each top-level load-complete event.
 */
package com.cyrarex.Buildium.units;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.slidingtabsbasic.SlidingTabLayout;
import android.slidingtabsbasic.TaskPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.BuildiumFragmentActivity;
import com.cyrarex.Buildium.LeaseFragment;
import com.cyrarex.Buildium.PhotosActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.ImageApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.cache.UnitLoader;
import com.cyrarex.Buildium.data.Lease;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PropertyInfo;
import com.cyrarex.Buildium.data.ResultList;
import com.cyrarex.Buildium.data.UnitInfo;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.events.LeaseTransactionLoader;
import com.cyrarex.Buildium.notes.EditNoteDialog;
import com.cyrarex.Buildium.notes.NotesListFragment;
import com.cyrarex.Buildium.people.PeopleListFragment;
import com.cyrarex.Buildium.properties.dtos.PropertyImage;
import com.cyrarex.Buildium.properties.images.BaseImagePresenter;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.units.images.UnitImagePresenter;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ListResult;

import java.util.List;

/**
 * Unit overview activity showing the unit's photo, lease, people and notes.
 */
public class UnitActivity extends BuildiumFragmentActivity implements
        LoaderManager.LoaderCallbacks<UnitInfo>, EditNoteDialog.NoteSavedListener,
        BaseImagePresenter.ImageCallback<UnitInfo>, BaseImagePresenter.PropertyImageView {
    /**
     * These fields are filled by the generated view binder when ButterKnife.bind runs in onCreate,
     * so they are null until then.
     */
    @Bind(R.id.text_name)
    TextView mTextName;
    @Bind(R.id.text_prop_type)
    TextView mTextType;
    @Bind(R.id.button_map)
    TextView mTextAddr;
    @Bind(R.id.image_photo)
    ImageView mPhoto;
    @Bind(R.id.image_photo_clipper)
    View mPhotoFrame;
    @Bind(R.id.button_details)
    View mDetailsButton;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabs;
    private TaskPagerAdapter mPagerAdapter;
    private NotesListFragment mNotesFragment;
    private PeopleListFragment mPeopleFragment;
    private PermissionLevels mUserPermissions;
    private LeaseFragment mLeaseFragment;
    /**
     * mUnit, mProperty and mUnitInfo all start null and are set only from load results; the click
     * handlers, tab building and refreshDetails each check the ones they need.
     */
    private PropertyInfo mProperty = null;
    private UnitInfo mUnit = null;
    private UnitImagePresenter mImagePresenter;
    private UnitInfo.UnitDetails mUnitInfo = null;

    /**
     * The extra key must match the one onCreateLoader reads, where a missing id falls back to -1.
     */
    public static void start(Context context, long unitId) {
        Intent i = new Intent(context, UnitActivity.class);
        i.putExtra("extra_unit_id", unitId);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);
        ButterKnife.bind(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mUserPermissions = SignInPrefs.getPermissionMap();
        // Showing this screen needs at least one of the two listed view levels; without them the
        // user gets a toast and the activity is finished.
        if (!mUserPermissions.hasAnyViewLevel(new int[]{2010, 4050})) {
            // Need at least one view level to show this screen.
            Toast.makeText(getApplicationContext(),
                    "You don't have permission to view properties",
                    Toast.LENGTH_SHORT).show();
            finish();
        }

        mTextAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnitInfo != null) {
                    final Intent mapIntent =
                            new Intent(Intent.ACTION_VIEW, mUnitInfo.getAddress().getMapUri());
                    // If no installed app can open the address's map URI, the user sees a toast
                    // instead of the app crashing.
                    try {
                        startActivity(mapIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.toast_no_activity,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the unit details and the property must have loaded before the details
                // screen can open.
                if (mUnitInfo != null && mProperty != null) {
                    UnitDetailsActivity.start(UnitActivity.this, mUnitInfo);
                }
            }
        });


        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnit != null) {
                    mImagePresenter.openPhotos();
                }
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // With a limit of 4, tab pages that are off screen keep their fragments instead of having
        // them rebuilt while the user swipes.
        mViewPager.setOffscreenPageLimit(4);
        mPagerAdapter = new TaskPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mSlidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabs.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.primary_accent));
        mSlidingTabs.setViewPager(mViewPager);

        // This activity is passed twice, once for the image callbacks and once for the image view,
        // along with the camera count and the placeholder drawables the adapter chooses among.
        mImagePresenter = new UnitImagePresenter(this, this,
                Camera.getNumberOfCameras(), R.drawable.photo_1, R.drawable.photo_2,
                R.drawable.photo_3, R.drawable.photo_empty_property_nocamera,
                R.drawable.photo_empty_property, SignInPrefs.getPermissionMap());

    }

    /**
     * Tabs are built only after both the unit and the property have loaded; until then the cached
     * fragments are dropped so they will be made again from the new data.
     */
    private void reloadTabs() {
        if (mUnit != null && mProperty != null) {
            final int activePage = mViewPager.getCurrentItem();
            // The adapter is detached before its fragment list is cleared and filled, then
            // attached again, and the page index saved before the detach is passed back
            // afterwards.
            mViewPager.setAdapter(null);
            mPagerAdapter.clearFragments();

            // The people tab appears only with one of these view levels, so the notes tab may be
            // the only page.
            if (mUserPermissions.hasAnyViewLevel(new int[]{3010, 2020, 4010})) {
                if (mPeopleFragment == null) {
                    mPeopleFragment = PeopleListFragment.newUnitInstance(mUnit.getPropertyId(),
                            mUnit.getId());
                }
                mPagerAdapter.addFragment(mPeopleFragment);
            }
            // Existing fragments are reused across rebuilds, so a later load does not create new
            // people or notes lists for the same unit.
            if (mNotesFragment == null) {
                mNotesFragment = NotesListFragment.newInstance(mUnit, mProperty);
            }

            mPagerAdapter.addFragment(mNotesFragment);

            mViewPager.setAdapter(mPagerAdapter);
            mSlidingTabs.setViewPager(mViewPager);

            mViewPager.setCurrentItem(activePage, false);
        } else {
            mPeopleFragment = null;
            mNotesFragment = null;
        }

    }

    @Override
    public void onNoteSaved(long localNoteId) {
        // The notes list is refreshed so a newly saved note shows without a reload.
        mNotesFragment.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loaders are started again on every resume, so returning to the screen picks up any
        // changed data.
        mImagePresenter.refresh();
        initUnitLoader();
        initPropertyLoader();
        invalidateOptionsMenu();
    }

    @Override
    public void handleStart(LoadStartedEvent event) {
        invalidateOptionsMenu();
    }

    @Override
    public void handleComplete(LoadCompleteEvent event) {
        invalidateOptionsMenu();
        // Only top-level loads restart the unit and property loaders; the other event types just
        // refresh the menu.
        if (event.getType() == LoadType.TOP_LEVEL) {
            initUnitLoader();
            initPropertyLoader();
        }
    }

    @Override
    public void handleError(LoadErrorEvent event) {
        invalidateOptionsMenu();
    }

    private void initPropertyLoader() {
        // Id 1 matches the LeaseTransactionLoader case in onCreateLoader, and this activity is
        // passed as the callbacks, so its result also arrives in onLoadFinished.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    private void initUnitLoader() {
        // Id 0 matches the UnitLoader case in onCreateLoader.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    public void refreshDetails() {
        // Nothing can be shown until the unit has loaded, because the unit's name is used below.
        if (mUnit == null) {
            return;
        }
        invalidateOptionsMenu();

        ResultList<Lease> leases = null;
        if (mUnitInfo != null) {
            leases = mUnitInfo.getLeases();
        }

        if (leases != null && leases.getItems() != null
                && leases.getItems().size() >= 1) {
            // Unit has leases.
            if (null != mProperty) {
                final List<Lease> items = leases.getItems();

                // A new LeaseFragment replaces mLeaseFragment each time this branch runs, and
                // R.id.frame_lease is passed along with it.
                mLeaseFragment = new LeaseFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_lease,
                        mLeaseFragment, "").commitAllowingStateLoss();

                getSupportFragmentManager().executePendingTransactions();

                // Show the first active lease, or the first lease if none is active.
                Lease toShow = items.get(0);
                for (Lease leaseCandidate : items) {
                    if (toShow.getStatus() != Lease.LeaseStatus.ACTIVE
                            && leaseCandidate.getStatus() == Lease.LeaseStatus.ACTIVE) {
                        toShow = leaseCandidate;
                    }
                }
                // Association (property type id 0) leases show as ownership accounts.
                mLeaseFragment.showLease(toShow, mProperty.getPropertyType().isIdZero());
            }
        } else {
            // No leases.
            if (mLeaseFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(mLeaseFragment).commitAllowingStateLoss();
            }
            getSupportFragmentManager().executePendingTransactions();
        }

        if (mProperty != null) {
            // For example, property "Maple Court" with unit "2B" shows as "Maple Court - 2B".
            mTextName.setText(mProperty.getName() + " - " + mUnit.getName());
        }
        // Both ids fall back to 0 when the unit details are missing, which hides the type line.
        long bedTypeId = mUnitInfo != null ? mUnitInfo.getBedType().getId() : 0;
        long bathTypeId = mUnitInfo != null ? mUnitInfo.getBathType().getId() : 0;
        // The bed/bath text shows only for non-commercial properties (type id below 10) when both ids are positive;
        // otherwise the view is GONE.
        if (mProperty != null && !mProperty.getPropertyType().isHighId()
                && bedTypeId > 0
                && bathTypeId > 0) {
            mTextType.setText(mUnitInfo.getBedType().getName() +
                    ", " + mUnitInfo.getBathType().getName());
            mTextType.setVisibility(View.VISIBLE);
        } else {
            mTextType.setVisibility(View.GONE);
        }

        if (mUnitInfo != null) {
            mTextAddr.setText(mUnitInfo.getAddress().toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_unit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The home button acts like the back button and counts as handled, so the superclass
            // gets only the other items.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        Log.d("UnitActivity", "onStart()");
        super.onStart();
        BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.UnitOverviewScreen);
    }

    @Override
    protected void onStop() {
        Log.d("UnitActivity", "onStop()");
        // This activity is passed to the request queue before the superclass stop runs.
        BuildiumApplication.getRequestQueue().cancelAll(this);
        super.onStop();
    }

    @Override
    public Loader<UnitInfo> onCreateLoader(int loaderId, Bundle args) {
        CachedLoader<UnitInfo> result = null;
        // Ids 0 and 1 both read the unit id from the launch intent, defaulting to -1; any other id
        // returns null.
        switch (loaderId) {
            case 0:
                result = new UnitLoader(this, getIntent().getLongExtra(
                        "extra_unit_id", -1));
                break;
            case 1:
                result = new LeaseTransactionLoader(this, getIntent().getLongExtra(
                        "extra_unit_id", -1));
                break;
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<UnitInfo> loader, UnitInfo info) {
        // A null result skips the setters, but the tabs and details are still refreshed from the
        // state already held.
        if (info != null) {
            setUnit(info);
            if (info.getProperty() != null) {
                setProperty(info.getProperty());
            }
            if (info.getDetails() != null) {
                setUnitDetails(info.getDetails());
            }
        }
        // Each setter above already calls refreshDetails, so one load refreshes the details
        // several times, with the tab rebuild placed before the last refresh.
        reloadTabs();
        refreshDetails();
    }


    @Override
    public void onLoaderReset(Loader<UnitInfo> loader) {
    }

    private void setUnit(UnitInfo info) {
        // Tabs are rebuilt unless both the previous and the new unit are set.
        boolean shouldReload = mUnit == null || info == null;
        mUnit = info;
        if (shouldReload) {
            reloadTabs();
        }
        refreshDetails();

        if (mUnit != null) {
            // Every non-null load hands the unit to the photo manager again.
            mImagePresenter.setItem(mUnit);
        }
    }

    private void setUnitDetails(UnitInfo.UnitDetails info) {
        mUnitInfo = info;

        refreshDetails();

        // The photo manager gets the details only when they are non-null, while the field itself
        // may be cleared to null.
        if (mUnitInfo != null) {
            mImagePresenter.setItem(mUnitInfo);
        }
    }


    private void setProperty(PropertyInfo info) {
        mProperty = info;
        refreshDetails();
    }

    @Override
    public void setVisibility(int visibility) {
        // The photo manager uses these view callbacks to show or hide the photo frame and to
        // choose its background and placeholder.
        mPhotoFrame.setVisibility(visibility);
    }

    @Override
    public void setFrameBackgroundRes(int descriptionRes) {
        mPhotoFrame.setBackgroundResource(descriptionRes);
    }

    @Override
    public void setPlaceholderRes(int placeholderRes) {
        mPhoto.setImageResource(placeholderRes);
    }

    @Override
    public void showImage(PropertyImage item) {
        // Any exception while setting the loaded bitmap is passed to the error logger rather than
        // crashing the activity.
        ImageApi.loadBitmap(item.getPhysicalFileName(), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                try {
                    UnitActivity.this.mPhoto.setImageBitmap(response);
                } catch (Exception e) {
                    BuildiumApplication.getCrashlyticsLogger().logException(e);
                }
            }
        });
    }

    @Override
    public void showPhotos() {
        PhotosActivity.launch(this, mUnit);
    }

    @Override
    public void onItemSelected(UnitInfo item) {
        loadUnitImages(item);
    }

    private void loadUnitImages(final UnitInfo unit) {
        // Id 2 keeps the image loader apart from the unit and property loaders, and it has its own
        // callbacks because its result is a ListResult rather than UnitInfo.
        getSupportLoaderManager().restartLoader(2, null, new LoaderManager.LoaderCallbacks<ListResult<List<PropertyImage>>>() {
            @Override
            public Loader<ListResult<List<PropertyImage>>> onCreateLoader(int id, Bundle args) {
                return new UnitImagesLoader(UnitActivity.this.getContext(), unit.getId());
            }

            @Override
            public void onLoadFinished(Loader<ListResult<List<PropertyImage>>> loader, ListResult<List<PropertyImage>> data) {
                // The whole ListResult goes to the photo manager as it arrived.
                mImagePresenter.setImages(data);
            }

            @Override
            public void onLoaderReset(Loader<ListResult<List<PropertyImage>>> loader) {

            }
        });
    }

}
