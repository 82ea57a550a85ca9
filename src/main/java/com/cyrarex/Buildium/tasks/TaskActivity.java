/*
 * Shows one task: a header with its subject, type, due date, age and priority, and a tab pager
 * with history, an optional work-order page and a people page. onCreate reads the task from the
 * launching intent and fills the header. onResume then starts loader 0, and its result reaches
 * onLoadFinished, which passes it to setTask to rebuild the pages and refresh the header. The
 * result returned to the caller starts as canceled and becomes RESULT_OK once a loaded task is
 * shown, the editor is opened, or a child screen reports a change. Child screen results can either
 * restart the loader or close this screen.
 */
package com.cyrarex.Buildium.tasks;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.BuildiumFragmentActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.TaskLoader;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker.AnalyticsScreen;
import com.cyrarex.Buildium.utils.DebugLog;

import java.util.Locale;

public class TaskActivity extends BuildiumFragmentActivity implements LoaderManager.LoaderCallbacks<Task> {

	/**
	 * A child screen returns this result code to make this screen finish as well, passing
	 * RESULT_OK on to its own caller.
	 */
	private static final int ACT_RESULT_OK = 100;

	private static final String EXTRA_TASK = "extra_task";
	private static final String EXTRA_INIT_TO_WORKORDER_FRAGMENT = "extra_init_workorder";
	private static final String EXTRA_ANALYTICS_CONTEXT = "extra_analytics_context";

	private TextView textName;
	private TextView textType;
	private TextView textPriorityHigh;
	private TextView textPriorityLow;
	private TextView textDate;
	private TextView textAge;
	private SlidingTabLayout slidingTabs;
	private ViewPager viewPager;
	private TaskPagerAdapter pagerAdapter;
	private TaskHistoryListFragment historyFragment = null;
	private WorkOrderListFragment workOrderFragment = null;
	private TaskPeopleFragment peopleFragment = null;

	private PermissionLevels permissions;

	private Task task = null;

	/**
	 * Starts with request code 1005. The task travels as a Serializable extra, so onCreate reads
	 * it back with getSerializableExtra.
	 */
	public static void start(Activity activity, Task task, boolean initWorkOrderTab, String analyticsContext) {
		Intent intent = new Intent(activity, TaskActivity.class);
		intent.putExtra(EXTRA_TASK, task);
		intent.putExtra(EXTRA_INIT_TO_WORKORDER_FRAGMENT, initWorkOrderTab);
		intent.putExtra(EXTRA_ANALYTICS_CONTEXT, analyticsContext);
		activity.startActivityForResult(intent, 1005);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);
		ButterKnife.bind(this);

		// Defaults to canceled, so the caller only sees RESULT_OK after a load, an edit or a child
		// screen's change marks it.
		setResult(Activity.RESULT_CANCELED);

		if (task == null) {
			task = (Task) getIntent().getSerializableExtra(EXTRA_TASK);
		}

		// Without a task nothing below can render, so the screen closes at once with a short
		// toast.
		if (task == null) {
			Toast.makeText(getApplicationContext(), "Error transporting Task", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			permissions = SignInPrefs.getPermissionMap();

			ActionBar actionbar = getActionBar();
			actionbar.setDisplayHomeAsUpEnabled(true);

			textName = (TextView) findViewById(R.id.text_name);
			textType = (TextView) findViewById(R.id.text_type);
			textPriorityHigh = (TextView) findViewById(R.id.text_priority_high);
			textPriorityLow = (TextView) findViewById(R.id.text_priority_low);
			textDate = (TextView) findViewById(R.id.text_date);
			textAge = (TextView) findViewById(R.id.text_age);

			viewPager = (ViewPager) findViewById(R.id.viewpager);
			// Keeping up to four off-screen pages alive means all three tabs stay built while
			// swiping, so their fragments are not recreated.
			viewPager.setOffscreenPageLimit(4);
			pagerAdapter = new TaskPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);

			slidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			slidingTabs.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.primary_accent));
			slidingTabs.setViewPager(viewPager);

			findViewById(R.id.button_details).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TaskDetailsActivity.start(TaskActivity.this, task, getAnalyticsContext());
				}
			});

			// Passing false keeps the result canceled, because this first fill uses the intent's
			// copy rather than a loaded task.
			updateViews(false);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initLoader();
		invalidateOptionsMenu();
	}

	/**
	 * Loader id 0 is the only id onCreateLoader handles; the task it loads comes back through
	 * onLoadFinished.
	 */
	private void initLoader() {
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Pages are rebuilt before the header, so updateViews can hand the new task to a work-order
	 * fragment that rebuildPages has just created.
	 */
	public void setTask(Task task) {
		this.task = task;
		rebuildPages();
		updateViews(true);
	}

	private void updateViews(boolean isFromLoader) {

		if (isFromLoader) {
			setResult(Activity.RESULT_OK);
		}

		this.textName.setText(this.task.getSubject());
		this.textType.setText(TaskUtils.getTypeLabel(this, this.task));

		final BDate date = this.task.getDueDate();
		if (date != null) {
			this.textDate.setVisibility(View.VISIBLE);
			this.textDate.setText(date.formatDefault());
			// Whole days since the epoch are compared, so a due date counts as past only from the
			// next UTC day on. For example, due at 08:00 with now at 20:00 on the same UTC day
			// gives equal quotients, and the date stays black.
			final boolean isPastDate = (date.getTimeMillis() / (24 * 60 * 60 * 1000)) < (System.currentTimeMillis() / (24 * 60 * 60 * 1000));
			this.textDate.setTextColor(isPastDate ? ContextCompat.getColor(this, R.color.high_priority_highlight) : Color.BLACK);
		} else {
			this.textDate.setVisibility(View.GONE);
		}

		final int[] days_hours = toDaysAndHours(System.currentTimeMillis(), this.task.getDateCreated().getTimeMillis());
		// Both zero means less than an hour has passed; 59 minutes gives 0 days and 0 hours.
		if (days_hours[0] < 1 && days_hours[1] < 1) {
			this.textAge.setText("< 1 hour");
		} else {
			this.textAge.setText(String.format(Locale.US, "%d Days %d Hours", days_hours[0], days_hours[1]));
		}

		// Only values 3 and 1 show a badge; any other value hides both.
		final long priorityVal = this.task.getPriority().getId();
		this.textPriorityHigh.setVisibility(priorityVal == 3 ? View.VISIBLE : View.GONE);
		this.textPriorityLow.setVisibility(priorityVal == 1 ? View.VISIBLE : View.GONE);


		// This runs on every refresh, so each load jumps back to tab index 1 while the extra is
		// set. That page is the work-order tab only when the same 6070 view check passes.
		final boolean initToWorkOrderTab = getIntent().getBooleanExtra(EXTRA_INIT_TO_WORKORDER_FRAGMENT, false);
		if (initToWorkOrderTab && this.permissions.hasAllViewLevel(6070)) {
			viewPager.setCurrentItem(1, false);
		}

		if (this.workOrderFragment != null) {
			this.workOrderFragment.setTaskAndWorkOrder(this.task, this.task.getWorkOrder());
		}

	}

	/**
	 * The history and people pages are made anew from each loaded task, so they and the update
	 * editor work from the task as it is now; the work-order page is made once and gets the new
	 * task in updateViews. The page order is history, then work order (only when the 6070 check
	 * passes), then people.
	 */
	private void rebuildPages() {
		if (this.task == null) {
			this.historyFragment = null;
			this.workOrderFragment = null;
			this.peopleFragment = null;
		} else {
			// The current page is remembered and restored after re-attaching, so a reload does not
			// move the user. The adapter is detached first so the pager never reads it while it is
			// empty.
			final int curPage = viewPager.getCurrentItem();
			viewPager.setAdapter(null);

			pagerAdapter.clearFragments();

			this.historyFragment = new TaskHistoryListFragment();
			this.historyFragment.setArguments(TaskHistoryListFragment.newArguments(this.task, TaskUtils.canManage(this.task)));

			pagerAdapter.addFragment(this.historyFragment);
			if (this.permissions.hasAllViewLevel(6070)) {
				if (this.workOrderFragment == null) {
					this.workOrderFragment = new WorkOrderListFragment();
					this.workOrderFragment.setArguments(WorkOrderListFragment.newArguments(this.task, this.task.getWorkOrder()));
				}

				pagerAdapter.addFragment(this.workOrderFragment);
			}

			this.peopleFragment = TaskPeopleFragment.newInstance(this.task);

			pagerAdapter.addFragment(this.peopleFragment);

			viewPager.setAdapter(pagerAdapter);
			slidingTabs.setViewPager(viewPager);
			viewPager.setCurrentItem(curPage, false);
		}

	}

	private void updateEditMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.action_edit);
		if (item != null) {
			// The edit item appears only when TaskUtils.canManage allows it, and it is disabled
			// while isAnyLoading returns true.
			item.setVisible(TaskUtils.canManage(this.task));
			item.setEnabled(!BuildiumApplication.getDataSyncManager().isAnyLoading());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_task, menu);
		updateEditMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.action_edit:
				// run the task edit screen
				setResult(Activity.RESULT_OK);
				// The result is set to OK before the editor opens, so it stays OK whatever the
				// editor returns.
				TaskEditorActivity.start(TaskActivity.this, this.task, getAnalyticsContext());
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void handleStart(LoadStartedEvent event) {
		invalidateOptionsMenu();
	}

	@Override
	public void handleComplete(LoadCompleteEvent event) {
		invalidateOptionsMenu();
	}

	@Override
	public void handleError(LoadErrorEvent event) {
		invalidateOptionsMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		DebugLog.info("act-result", "Request: " + requestCode + "  Result: " + resultCode);

		// ACT_RESULT_OK from any child closes this screen too, whatever the request code.
		if (resultCode == ACT_RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			switch (requestCode) {

				// screens that may have changed the task
				case 55:
				case 11233:
				case 11243: {

					// Any of these requests marks the result OK before deciding whether to reload.
					setResult(Activity.RESULT_OK);

					if (data != null) {
						// A missing extra gives -1, which never matches a real user id, so only
						// the 5030 view check can then keep the screen open.
						final long newAssigneeId = data.getLongExtra("newAssigneeId", -1);
						final UserSession login = SignInPrefs.getLogin();
						final PermissionLevels permMap = SignInPrefs.getPermissionMap();
						// The screen stays and reloads when the task is now assigned to the
						// signed-in user or the 5030 check passes; otherwise it closes. With no
						// data intent it always reloads.
						if (newAssigneeId == login.getUserId() || permMap.hasAllViewLevel(5030)) {
							initLoader();
						} else {
							this.finish();
						}
					} else {
						initLoader();
					}
					break;
				}

				default:
					break;
			}
		}
	}

	private static int[] toDaysAndHours(long timeNow, long timeStartMillis) {
		// Whole hours elapsed, truncated. For example, 50.5 hours gives 2 days and 2 hours. A
		// start time in the future gives zero or negative parts, which the "< 1 hour" check in
		// updateViews also catches.
		final long timeMillis = (timeNow - timeStartMillis) / 1000 / 60 / 60;
		final int hours = (int) (timeMillis % 24);
		final int days = (int) (timeMillis / 24);
		return new int[] { days, hours };
	}

	@Override
	protected void onStart() {
		Log.d("TaskActivity", "onStart()");
		super.onStart();

		// The screen view is logged each time the screen becomes visible, including on return from
		// child screens.
		BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsScreen.TaskOverviewScreen);
	}

	@Override
	protected void onStop() {
		Log.d("TaskActivity", "onStop()");
		super.onStop();
	}

	/**
	 * Never returns null, so child screens always receive a string.
	 */
	private String getAnalyticsContext() {
		String context = getIntent().getStringExtra(EXTRA_ANALYTICS_CONTEXT);
		return context == null ? "" : context;
	}

	@Override
	public Loader<Task> onCreateLoader(int loaderId, Bundle loaderArgs) {
		switch (loaderId) {
			case 0:
				// Loads by the current task's id; the result replaces the task through setTask.
				return new TaskLoader(this, this.task.getId());
			default:
				return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Task> tLoader, Task task) {
		// A null result leaves the shown task and pages unchanged.
		if (task != null) {
			this.setTask(task);
		}
	}

	@Override
	public void onLoaderReset(Loader<Task> tLoader) {

	}
}
