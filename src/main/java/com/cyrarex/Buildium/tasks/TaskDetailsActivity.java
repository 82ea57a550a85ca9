/*
 * Displays a read-only summary of one Task passed in through the launching Intent, as a header
 * with its name and type above a list of detail rows. Both onResume and onLoadFinished call
 * updateViews, which rebuilds every row from the current task field plus locally stored property
 * and unit records. Load events only refresh the options menu, except a completed top-level load,
 * which calls loadTask so a freshly loaded copy can replace the task. The edit action hands the
 * task to TaskEditorActivity; a saved edit reloads the task. A result code of 100 from a child
 * screen is passed up to this screen's own caller.
 */
package com.cyrarex.Buildium.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.BuildiumListActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.UnitSummary;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.events.TaskLoader;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.UnitStorage;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.TextHelper;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.io.Serializable;

/**
 * Show details of a Task
 */
public class TaskDetailsActivity extends BuildiumListActivity implements LoaderManager.LoaderCallbacks<Task> {
	/**
	 * onCreate and getAnalyticsContext read back both extra keys, so the names must stay in step;
	 * the task travels as a Serializable.
	 */
	public static void start(final Activity activity, Task task, final String analyticsContext) {
		Intent intent = new Intent(activity, TaskDetailsActivity.class);
		intent.putExtra("extra_task", task);
		intent.putExtra("extra_analytics_context", analyticsContext);
		activity.startActivityForResult(intent, 55);
	}

	// Views
	private TextView nameView;
	private TextView typeView;
	private DetailAdapter detailsAdapter;

	/**
	 * Current task. It is null if the Intent carried no Task, and it is replaced whenever the
	 * loader delivers a non-null result.
	 */
	private Task task;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		ButterKnife.bind(this);

		// A missing or wrong-typed extra leaves task null instead of throwing; updateViews then
		// shows a toast and closes the screen.
		Serializable extraData = getIntent().getSerializableExtra("extra_task");
		if (extraData instanceof Task) {
			task = (Task) extraData;
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);

		View header = View.inflate(this, R.layout.item_property_detail_header, null);
		nameView = (TextView) header.findViewById(R.id.text_name);
		typeView = (TextView) header.findViewById(R.id.text_type);
		// The header is added before setListAdapter, because older ListView versions reject
		// addHeaderView once an adapter is set.
		getListView().addHeaderView(header);
		getListView().setItemsCanFocus(true);

		detailsAdapter = new DetailAdapter(this);
		setListAdapter(detailsAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redrawing here keeps the rows current after returning from another screen.
		// invalidateOptionsMenu makes the platform rebuild the menu, so the edit item's visibility
		// and enabled state are checked again.
		updateViews();
		invalidateOptionsMenu();
	}

	@Override
	public void handleStart(final LoadStartedEvent event) {
		// The menu is rebuilt on every load event. The edit item is disabled while the session
		// reports a load in progress and enabled again once the load finishes or fails.
		invalidateOptionsMenu();
	}

	@Override
	public void handleComplete(final LoadCompleteEvent event) {
		invalidateOptionsMenu();
		// If this was the top-level, we have new information to load
		if (event.getType() == LoadType.TOP_LEVEL) {
			loadTask();
		}
	}

	@Override
	public void handleError(final LoadErrorEvent event) {
		invalidateOptionsMenu();
	}

	private void loadTask() {
		getSupportLoaderManager().restartLoader(TASK_LOADER, null, this);
	}

	/**
	 * Clears the adapter and re-adds every row, so repeated calls never duplicate rows.
	 */
	private void updateViews() {
		if (task == null) {
			Toast.makeText(getApplicationContext(), "Error transporting Task", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			nameView.setText(task.toString());
			typeView.setText(TaskUtils.getTypeName(task));

			detailsAdapter.clear();
			detailsAdapter.add(new DetailAdapter.DetailRow("Task number", TextHelper.toDisplayString(task.getId())));

			// Example: property "Elm Court" with unit "2B" gives "Elm Court - 2B". The unit is
			// looked up only when the property is found locally, and an unknown property leaves
			// "Unspecified".
			String name = "Unspecified";
			UnitStorage unitStorage = new UnitStorage(this);
			PropertyStorage propertyStorage = new PropertyStorage(this);
			PropertySummary property = propertyStorage.getById(task.getPropertyId());
			if (property != null) {
				name = property.getName();
				UnitSummary unit = unitStorage.getById(task.getUnitId());
				if (unit != null) {
					name += " - " + unit.getNumber();
				}
			}
			detailsAdapter.add(new DetailAdapter.DetailRow("Property", TextHelper.orDash(name)));

			// Category ids of 1 or less show as a dash instead of their text.
			String category = task.getCategory().getTextValue();
			if (task.getCategory().getId() <= 1) {
				category = ""; // Blank out the unselected category
			}
			detailsAdapter.add(new DetailAdapter.DetailRow("Category", TextHelper.orDash(category)));
		}
	}
        
        private void updateMenuItems(Menu menu) {
            MenuItem edit = menu.findItem(R.id.action_edit);
            if (edit != null) {
                // The item is visible only when TaskUtils.canManage allows it. While the session
                // is loading it is disabled, not hidden.
                edit.setVisible(TaskUtils.canManage(task));
                edit.setEnabled(!BuildiumApplication.getDataSyncManager().isAnyLoading());
            }
        }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_task, menu);
                updateMenuItems(menu);
                
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_edit:
                    // This screen stays open under the editor, so the editor's result reaches
                    // onActivityResult.
                    TaskEditorActivity.start(this, task, getAnalyticsContext());
		    break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// TaskEditorActivity returns 100 after a successful delete. Passing it on lets this
		// screen's caller react to the deletion as well.
		if (resultCode == 100) {
			// Report deletion to parent and finish activity
			setResult(100);
			finish();
			
			super.onActivityResult(requestCode, 100, data);
		} else {
			// A saved edit shows here as the task is now
			if (resultCode == RESULT_OK) {
				loadTask();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("TaskDetailsActivity", "onStart()");
		BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.TaskDetailScreen);
	}

	@Override
	protected void onStop() {
		Log.d("TaskDetailsActivity", "onStop()");
		super.onStop();
	}

	private String getAnalyticsContext() {
		String context = getIntent().getStringExtra("extra_analytics_context");
		// Returns an empty string when the extra is absent, so analytics calls never receive null.
		return (context == null ? "" : context);
	}







	/*
	 * Loaders
	 */
	private static final int TASK_LOADER = 0;

	/**
	 * Only TASK_LOADER is recognised, and any other id returns null. The loader is keyed on the
	 * current task's id, so task must already be set.
	 */
	@Override
	public Loader<Task> onCreateLoader(int id, Bundle args) {
		TaskLoader taskLoader = null;
		switch (id) {
		case TASK_LOADER:
			taskLoader = new TaskLoader(this, task.getId());
			break;
		}
		return taskLoader;
	}

	@Override
	public void onLoadFinished(Loader<Task> loader, Task taskResult) {
		// A null result keeps the task already shown instead of blanking the screen.
		if (taskResult != null) {
			task = taskResult;
		}
		updateViews();
	}

	@Override
	public void onLoaderReset(Loader<Task> loader) {
	}

}
