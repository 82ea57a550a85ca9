/*
 * Shows one property as a header of name, type, address and photo, above swipeable tabs for units,
 * people, tasks and notes; the property id arrives in the "extra_property_id" intent extra. On
 * every resume, loaders 0 and 1 build a PropertyLoader and an events.PropertyLoader for that id.
 * Both deliver a PropertyInfo to onLoadFinished, which feeds setProperty and setPropertySummary.
 * Those setters keep property and propertySummary as shared state, read by the header, the tab
 * setup, the click handlers and PropertyImagePresenter. The presenter calls back through the
 * PropertyImageView methods to set frame visibility, placeholders and downloaded bitmaps, while
 * loader 2 supplies its image list.
 */
package com.cyrarex.Buildium.properties;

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
import com.cyrarex.Buildium.PhotosActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.ImageApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.cache.PropertyLoader;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PropertyInfo;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.notes.EditNoteDialog;
import com.cyrarex.Buildium.notes.NotesListFragment;
import com.cyrarex.Buildium.people.PeopleListFragment;
import com.cyrarex.Buildium.properties.dtos.PropertyImage;
import com.cyrarex.Buildium.properties.images.BaseImagePresenter;
import com.cyrarex.Buildium.properties.images.PropertyImagePresenter;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.tasks.PersonRole;
import com.cyrarex.Buildium.tasks.TasksListFragment;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ListResult;

import java.util.List;

public class PropertyActivity extends BuildiumFragmentActivity implements LoaderManager.LoaderCallbacks<PropertyInfo>, EditNoteDialog.NoteSavedListener, BaseImagePresenter.ImageCallback, BaseImagePresenter.PropertyImageView, TasksListFragment.Callbacks {
	private UnitListFragment unitsFragment;
	private PeopleListFragment peopleFragment;
	private TasksListFragment tasksFragment;
	private NotesListFragment notesFragment;
	private TaskPagerAdapter pagerAdapter;
	private ViewPager pager;
	private SlidingTabLayout tabLayout;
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
	/**
	 * Permission map read from SignInPrefs in onCreate; tab setup and the header both test it
	 * against the loaded property.
	 */
	private PermissionLevels session;

	private PropertyImagePresenter imagePresenter;

	/**
	 * Detail half of the property (address, accounts), set only from PropertyInfo.getDetails(); it
	 * stays null until a loader returns details, so the address and details click handlers do
	 * nothing before then.
	 */
	private PropertyInfo.PropertyDetails propertySummary = null;
	/**
	 * Last PropertyInfo delivered by a loader; a change between null and non-null decides whether
	 * the tabs are rebuilt.
	 */
	private PropertyInfo property = null;

	/**
	 * Opens this screen for one property id; onCreateLoader reads it back, getting -1 when the
	 * extra is missing.
	 */
	public static void start(Context context, long id) {
		Intent intent = new Intent(context, PropertyActivity.class);
		intent.putExtra("extra_property_id", id);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_property);
		ButterKnife.bind(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		session = SignInPrefs.getPermissionMap();
		mTextAddr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A tap on the address before details have loaded is ignored, because the maps URI
				// comes from propertySummary.
				if (propertySummary != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, propertySummary.getAddress().getMapUri());
					try {
						BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.UseDirections, "Property");
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.toast_no_activity, Toast.LENGTH_SHORT).show();
					}
				}
			}


		});
		mDetailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (propertySummary != null) {
					PropertyDetailsActivity.start(PropertyActivity.this, propertySummary);
				}
			}
		});
		mPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (property != null) {
					imagePresenter.openPhotos();
				}
			}
		});

		pager = (ViewPager) findViewById(R.id.viewpager);
		// Keeps up to four pages on each side of the current one alive, which covers all four
		// tabs, so fragments are not destroyed while swiping.
		pager.setOffscreenPageLimit(4);
		pagerAdapter = new TaskPagerAdapter(this.getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

		// Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
		// it's PagerAdapter set.
		tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.primary_accent));
		tabLayout.setViewPager(pager);
		// The presenter receives the camera count, the placeholder drawables and its own
		// permission map, and calls back into this activity's view methods.
		imagePresenter = new PropertyImagePresenter(this, this, Camera.getNumberOfCameras(), R.drawable.photo_1, R.drawable.photo_2, R.drawable.photo_3, R.drawable.photo_empty_property_nocamera, R.drawable.photo_empty_property, SignInPrefs.getPermissionMap());
	}

	@Override
	public void onItemSelected(Object item) {
		// The item must be a PropertyInfo; any other type throws ClassCastException here.
		PropertyInfo property = (PropertyInfo) item;
		loadImages(property);

	}

	public void setProperty(PropertyInfo property) {
		// Tabs are rebuilt only when the stored property or the new one is null. Example: the
		// first loader result finds this.property null and builds the tabs; later non-null results
		// only refresh the header and image presenter and keep the existing fragments.
		boolean pushTabs = false;
		if (this.property == null || property == null) {
			pushTabs = true;
		}
		this.property = property;


		if (pushTabs) {
			setupTabs();
		}
		updateHeader();
		if(this.property != null)
			imagePresenter.setItem(this.property);

	}

	/**
	 * Stores the details and redraws the header so the address text appears; the image presenter
	 * receives only non-null details.
	 */
	public void setPropertySummary(PropertyInfo.PropertyDetails propertySummary) {
		this.propertySummary = propertySummary;
		updateHeader();
		if(this.propertySummary != null)
			imagePresenter.setItem(this.propertySummary);

	}

	@Override
	public void handleStart(LoadStartedEvent event) {
		invalidateOptionsMenu();
		if (event.getType() != LoadType.TOP_LEVEL && event.getType() == LoadType.PROPERTY_SUMMARIES) {
		}
	}

	@Override
	public void handleComplete(LoadCompleteEvent event) {
		invalidateOptionsMenu();
		// Only a top-level or property-summary load that completes re-runs both property loaders.
		if (event.getType() == LoadType.TOP_LEVEL || event.getType() == LoadType.PROPERTY_SUMMARIES) {
			loadPropertyDetails();
			loadPropertyOverview();
		}
	}

	@Override
	public void handleError(LoadErrorEvent event) {
		invalidateOptionsMenu();
	}


	private void setupTabs() {
		// With no property, all fragment references are dropped, so the next non-null property
		// creates fresh fragments.
		if (property == null) {
			unitsFragment = null;
			peopleFragment = null;
			tasksFragment = null;
			notesFragment = null;
		} else {
			int oldCurrentItem = pager.getCurrentItem();
			// The adapter is detached before its fragment list is cleared and refilled, and
			// reattached afterwards, so the pager never reads a half-built list; the tab strip
			// must be re-bound once the adapter is set again.
			pager.setAdapter(null);
			pagerAdapter.clearFragments();
			// Existing fragments are reused across rebuilds. The units and notes tabs are always
			// added, while people and tasks are added only when the session holds one of the
			// listed view levels, so there are two to four tabs.
			if (unitsFragment == null) {
				unitsFragment = UnitListFragment.newInstance(property.getId(), PropertyPermissions.hasManagePermission(session, property));
			}
			pagerAdapter.addFragment(unitsFragment);
			if (session.hasAnyViewLevel(new int[]{3010, 2020, 4010})) {
				if (peopleFragment == null) {
					peopleFragment = PeopleListFragment.newPropertyInstance(property.getId());
				}
				pagerAdapter.addFragment(peopleFragment);
			}
			if (session.hasAnyViewLevel(new int[]{5030, 5010})) {
				if (tasksFragment == null) {
					tasksFragment = TasksListFragment.newInstance(PersonRole.PROPERTY, property.getId(), property.getPropertyType().isIdZero());
				}
				pagerAdapter.addFragment(tasksFragment);
			}
			if (notesFragment == null) {
				notesFragment = NotesListFragment.newInstance(property);
			}
			pagerAdapter.addFragment(notesFragment);

			pager.setAdapter(pagerAdapter);
			tabLayout.setViewPager(pager);

			// Returns to the page that was showing before the rebuild, without animation.
			pager.setCurrentItem(oldCurrentItem, false);
		}
	}

	@Override
	public void onNoteSaved(long note) {
		// Refreshes the notes tab after a save; notesFragment is set only once setupTabs has run
		// with a property.
		notesFragment.refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume refreshes the image presenter and restarts both property loaders, so the
		// header and tabs are reloaded whenever this screen returns to the foreground.
		imagePresenter.refresh();
		loadPropertyDetails();
		loadPropertyOverview();
		invalidateOptionsMenu();
	}

	private void loadPropertyOverview() {
		// Loader id 1 maps to events.PropertyLoader in onCreateLoader.
		getSupportLoaderManager().restartLoader(1, null, this);
	}

	private void loadPropertyDetails() {
		// Loader id 0 maps to PropertyLoader in onCreateLoader.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	private void updateHeader() {
		if (property != null) {
			// If the session lacks view permission for the property, the screen closes with a
			// toast as soon as the property is shown. Otherwise the action bar title depends on
			// whether the type is an association, and the address line is filled only once details
			// exist.
			if (!PropertyPermissions.hasViewPermission(session, property)) {
				Toast.makeText(getApplicationContext(), "Insufficient Permissions", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				invalidateOptionsMenu();
				boolean isAssociation = property.getPropertyType().isIdZero();
				getActionBar().setTitle(isAssociation ? "Association" : "Rental property");
				mTextName.setText(property.getName());
				mTextType.setText(property.getPropertyType().getName());
				if (propertySummary != null) mTextAddr.setText(propertySummary.getAddress().toString());
			}
		}

	}

	@Override
	public void onTasksLoaded() {

	}

	@Override
	public void onTasksReloading() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_property, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onStart() {
		Log.d("PropertyActivity", "onStart()");
		super.onStart();

		BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.PropertyOverviewScreen);
	}

	@Override
	protected void onStop() {
		Log.d("PropertyActivity", "onStop()");
		// Cancels every request in the app's request queue that is tagged with this activity, so
		// no response is delivered after the screen stops.
		BuildiumApplication.getRequestQueue().cancelAll(this);
		super.onStop();
	}

	@Override
	public Loader<PropertyInfo> onCreateLoader(int id, Bundle args) {
		CachedLoader<PropertyInfo> loader;
		switch (id) {
			case 0:
				// Ids 0 and 1 read the same property id from the intent; any other id returns no
				// loader.
				loader = new PropertyLoader(this, getIntent().getLongExtra("extra_property_id", -1L));
				break;
			case 1:
				loader = new com.cyrarex.Buildium.events.PropertyLoader(this, getIntent().getLongExtra("extra_property_id", -1L));
				break;
			default:
				loader = null;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<PropertyInfo> loader, PropertyInfo data) {
		// A null result is ignored and the current header and tabs stay as they are; details are
		// applied only when the PropertyInfo carries them.
		if (data != null) {
			setProperty(data);
			if (data.getDetails() != null) {
				setPropertySummary(data.getDetails());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<PropertyInfo> loader) {

	}


	@Override
	public void setVisibility(int imageVisibility) {
		// The image presenter drives the photo area through these view methods: visibility and
		// background resource go to the frame, and placeholder images go to the photo view.
		mPhotoFrame.setVisibility(imageVisibility);
	}

	@Override
	public void setFrameBackgroundRes(int id) {
		mPhotoFrame.setBackgroundResource(id);
	}

	@Override
	public void setPlaceholderRes(int id) {
		mPhoto.setImageResource(id);
	}

	@Override
	public void showImage(PropertyImage image) {
		// The bitmap is fetched by URL and set on the photo when it arrives; any exception while
		// setting it is reported to the data manager instead of propagating.
		ImageApi.loadBitmap(image.getPhysicalFileName(), new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				try {
					mPhoto.setImageBitmap(response);
				} catch (Exception e) {
					BuildiumApplication.getCrashlyticsLogger().logException(e);
				}
			}

		});
	}

	@Override
	public void showPhotos() {
		// The presenter's openPhotos opens PhotosActivity for the current property.
		PhotosActivity.launch(this, property);
	}


	public void loadImages(final PropertyInfo selectedProperty) {
		// Loader id 2 holds the image list. The captured selectedProperty is read only inside
		// onCreateLoader, and each finished ListResult, including one that carries an error, goes
		// straight to the image presenter.
		getSupportLoaderManager().restartLoader(2, null,
				new LoaderManager.LoaderCallbacks<ListResult<List<PropertyImage>>>() {

					@Override
					public Loader<ListResult<List<PropertyImage>>> onCreateLoader(int id, Bundle args) {
						return new PropertyImagesLoader(PropertyActivity.this.getContext(), selectedProperty.getId());
					}

					@Override
					public void onLoadFinished(Loader<ListResult<List<PropertyImage>>> loader,
											   ListResult<List<PropertyImage>> data) {
						imagePresenter.setImages(data);

					}

					@Override
					public void onLoaderReset(Loader<ListResult<List<PropertyImage>>> loader) {

					}
				});
	}
}
