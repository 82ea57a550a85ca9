/*
 * Shows a paged task list scoped by a PersonRole and a target id that both come from the fragment
 * arguments, plus an optional filter and sort order. onResume calls reloadFrom(0), which clears
 * the adapter, tells the host activity, and restarts the loader. onCreateLoader then builds a
 * TasksLoader from the current offset, scope, filter and sort fields, and onLoadFinished appends
 * the rows and sets the empty text. A trailing page-loader row fetches the next page when clicked.
 * Between onStart and onStop the fragment listens on the event bus and enables the add-task header
 * only while no data sync is loading.
 */
package com.cyrarex.Buildium.tasks;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.TasksLoader;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker.AnalyticsEvent;
import com.cyrarex.Buildium.utils.ListFragment;
import com.cyrarex.Buildium.views.DetailAdapter;
import com.cyrarex.Buildium.views.DetailAdapter.ListItem;
import com.cyrarex.Buildium.views.DetailAdapter.PageLoadListener;

import java.util.HashMap;
import java.util.List;

public class TasksListFragment extends ListFragment implements android.slidingtabsbasic.TabTitleProvider,
		LoaderManager.LoaderCallbacks<List<ListItem>> {

	/**
	 * The id passed to restartLoader must match a case in onCreateLoader, or the loader is null.
	 */
	private interface LoaderIds {
		int TASKS = 0;
	}

	/**
	 * The host activity must implement this; onActivityCreated throws otherwise, and reloadFrom
	 * and onLoadFinished cast to it.
	 */
	public interface Callbacks {
		void onTasksReloading();

		void onTasksLoaded();
	}

	/**
	 * Offset handed to TasksLoader; zero means a fresh load that clears existing rows and
	 * pageToken.
	 */
	private int offset = 0;
	private PersonRole tasksFor = PersonRole.ALL;
	String pageToken = null;
	private DetailAdapter taskAdapter;
	private PageLoadListener pageListener;
	/**
	 * Default matches sort option 0 in setSortOption.
	 */
	private String sortOrder = "SortableDueDate,TaskPriority/Id+desc,LastUpdated+desc";

	private TaskListMode taskFilter = TaskListMode.MY_TASKS;
	private boolean filterEnabled = false;
	/**
	 * Only the keys "assignedToUserId" and "categoryId" are read, by getFilterValue.
	 */
	private final HashMap<String, String> filterValues = new HashMap<String, String>();
	private long targetId = -1;
	private PermissionLevels permissions;
	private boolean hideNewOwner = false;

	@Bind(R.id.header)
	View mHeader;

	@Bind(R.id.text_label_new)
	TextView mTextNew;

	@Bind(R.id.button_new)
	ImageButton mButtonNew;

	/**
	 * Returns a new instance of this fragment for the given type of list.
	 */
	public static TasksListFragment newInstance(PersonRole forType, long typeId,
			boolean hideNewOwner) {
		// A null role returns null instead of failing inside createArguments, which calls
		// ordinal().
		if (forType == null)
			return null;
		TasksListFragment result = new TasksListFragment();
		result.setArguments(createArguments(forType, typeId, hideNewOwner));
		return result;
	}

	public static Bundle createArguments(PersonRole forType, long typeId,
			boolean hideNewOwner) {
		Bundle args = new Bundle();
		args.putLong("arg_for_id", typeId);
		// The role is stored by ordinal and restored with values()[index], so reordering
		// PersonRole constants changes what existing bundles mean.
		args.putInt("arg_tasks_for", forType.ordinal());
		args.putBoolean("arg_hide_new_owner", hideNewOwner);
		return args;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A PROPERTY scope logs property analytics and any other scope except ALL logs person
		// analytics. ALL logs nothing.
		if (isVisibleToUser) {
			if (tasksFor == PersonRole.PROPERTY) {
				BuildiumApplication.getAnalyticsTracker().logEvent(
						AnalyticsEvent.PropertyOverviewTasks, "");
			} else if (tasksFor != PersonRole.ALL) {
				BuildiumApplication.getAnalyticsTracker().logEvent(
						AnalyticsEvent.PersonOverviewTasks, "");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page-loader row: clicking it calls reloadFrom(offset + 1). Because reloadFrom clears
		// only at offset 0, the loaded rows stay. For example, offset 0 becomes 1 and the next
		// results are appended.
		pageListener = new PageLoadListener("tasks") {

			@Override
			public synchronized void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				reloadFrom(offset + 1);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ButterKnife binds mHeader, mTextNew and mButtonNew to this root, so they are null before
		// this point.
		View root = inflater.inflate(
				R.layout.fragment_list_with_item_header_new, null);
		ButterKnife.bind(this, root);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTextNew.setText("Add task");
		mButtonNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OWNER, TENANT and VENDOR scopes open the creator directly. Other scopes first
				// ask a dialog for the type id.
				if (hasRequestorType()) {
					TaskCreatorActivity.start(getActivity(), getRequestorType(),
							buildQueryParams(), getEntityType());
				} else {
					final TaskTypeDialog taskTypeDialog = new TaskTypeDialog();
					taskTypeDialog.showWithListener(getFragmentManager(), "new-task",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int requestorType) {
									TaskCreatorActivity.start(
											taskTypeDialog.getActivity(), taskTypeDialog
													.getTypeId(requestorType),
											buildQueryParams(),
											getEntityType());
									dialog.dismiss();
								}
							});
				}

			}
		});

		// Runs before the arguments are read because it depends only on the sync state.
		updateNewButtonState();
		Bundle args = getArguments();
		if (args != null) {
			// If the key is absent, getInt returns 0, so the first PersonRole constant is used.
			tasksFor = PersonRole.values()[args.getInt("arg_tasks_for")];
			targetId = args.getLong("arg_for_id");
			hideNewOwner = args.getBoolean("arg_hide_new_owner", false);
		} else {
			tasksFor = PersonRole.ALL;
		}
		permissions = SignInPrefs.getPermissionMap();
		getListView().setItemsCanFocus(true);
		boolean canCreateNewTasks;
		// The header shows only for a scoped list whose user passes the edit-level check for 5030.
		canCreateNewTasks = tasksFor == PersonRole.ALL ? false
				: permissions.hasAllEditLevel(5030);
		mHeader.setVisibility(canCreateNewTasks ? View.VISIBLE : View.GONE);
		// The adapter is created here, so reloadFrom and onLoadFinished need onViewCreated to have
		// run first.
		taskAdapter = new DetailAdapter(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration starts here and stops in onStop, so events are missed while stopped; the
		// refresh below catches up.
		de.greenrobot.event.EventBus.getDefault().register(this);
		updateNewButtonState();
	}

	@Override
	public void onStop() {
		super.onStop();
		de.greenrobot.event.EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads from the start, discarding earlier pages.
		reloadFrom(0);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only detaches the adapter; taskAdapter and its rows are kept.
		setListAdapter((ListAdapter) null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!(getActivity() instanceof Callbacks)) {
			throw new RuntimeException();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BuildiumApplication.getWatcher().watch(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only rows that are click listeners themselves, such as the page loader, react to clicks.
		final Object item = l.getItemAtPosition(position);
		// items such as the page loader handle their own clicks
		if (item instanceof AdapterView.OnItemClickListener) {
			((AdapterView.OnItemClickListener) item).onItemClick(l, v,
					position, id);
		}
	}

	/**
	 * Indexes outside 0–2 leave the order unchanged. The new order takes effect only on the next
	 * reload, because onCreateLoader is the only reader.
	 */
	public void setSortOption(int optionIndex) {
		switch (optionIndex) {
		case 0: // due date
			sortOrder = "SortableDueDate,TaskPriority/Id+desc,LastUpdated+desc";
			break;
		case 1: // priority
			sortOrder = "TaskPriority/Id+desc,LastUpdated+desc";
			break;
		case 2: // status
			sortOrder = "TaskStatus/Text+desc,TaskPriority/Id+desc,SortableDueDate,LastUpdated+desc";
			break;
		default:
			break;
		}
	}

	/**
	 * Like the sort order, this is read only when the next loader is created.
	 */
	public void setFilter(TaskListMode filter, boolean enabled) {
		taskFilter = filter;
		filterEnabled = enabled;
	}

	public void setFilterValue(String key, String value) {
		// A null value removes the key, so getFilterValue then returns null.
		if (value == null) {
			filterValues.remove(key);
		} else {
			filterValues.put(key, value);
		}
	}

	/**
	 * Only ASSIGNED_TASKS and BY_CATEGORY have a value; every other mode yields null.
	 */
	private String getFilterValue(TaskListMode filter) {
		String value = null;
		switch (filter) {
		case ASSIGNED_TASKS:
			value = filterValues.get("assignedToUserId");
			break;

		case BY_CATEGORY:
			value = filterValues.get("categoryId");
			break;
		}
		return value;
	}

	/**
	 * STAFF maps to assigned_to, OWNER, TENANT and VENDOR to requested_by, and PROPERTY to
	 * property. ALL gives an empty bundle.
	 */
	private Bundle buildQueryParams() {
		Bundle queryParams = new Bundle();
		switch (tasksFor) {
		case STAFF:
			queryParams.putLong("assigned_to", targetId);
			break;
		case OWNER:
			queryParams.putLong("requested_by", targetId);
			break;
		case TENANT:
			queryParams.putLong("requested_by", targetId);
			break;
		case VENDOR:
			queryParams.putLong("requested_by", targetId);
			break;

		case PROPERTY:
			queryParams.putLong("property", targetId);
			break;

		}
		return queryParams;
	}

	/**
	 * True only for OWNER, TENANT and VENDOR, the scopes with a case in getRequestorType.
	 */
	private boolean hasRequestorType() {
		return getRequestorType() != -1;
	}

	private int getRequestorType() {
		switch (tasksFor) {
		case OWNER:
			return 4;
		case TENANT:
			return 2;
		case VENDOR:
			return 3;
		default:
			return -1;
		}
	}

	/**
	 * ALL yields an empty string.
	 */
	private String getEntityType() {
		switch (tasksFor) {
		case STAFF:
		case OWNER:
		case TENANT:
		case VENDOR:
			return "Person";

		case PROPERTY:
			return "Property";

		default:
			return "";
		}
	}

	public void reloadFrom(int offset) {
		// The list is detached while loading, and onLoadFinished reattaches it.
		setListAdapter((ListAdapter) null);
		this.offset = offset;
		if (this.offset == 0) {
			taskAdapter.clear();
			pageToken = null;
		}
		((Callbacks) getActivity()).onTasksReloading();
		// Restarting discards any running load and calls onCreateLoader with the fields as they
		// are now.
		getLoaderManager().restartLoader(LoaderIds.TASKS, null, this);
	}

	private void updateNewButtonState() {
		// The add-task controls are enabled exactly when no sync reports loading.
		final boolean isSyncing = BuildiumApplication.getDataSyncManager().isAnyLoading();
		final boolean newTasksAllowed = !isSyncing;
		// Null checks let this run before the views are bound.
		if (mButtonNew != null) {
			mButtonNew.setEnabled(newTasksAllowed);
		}
		if (mTextNew != null) {
			mTextNew.setEnabled(newTasksAllowed);
		}
	}

	/**
	 * Each load event on the bus, delivered on the main thread, re-checks the sync state.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(LoadStartedEvent event) {
		updateNewButtonState();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(LoadCompleteEvent event) {
		updateNewButtonState();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(LoadErrorEvent event) {
		updateNewButtonState();
	}

	@Override
	public Loader<List<ListItem>> onCreateLoader(
			int id, Bundle args) {
		// An unknown id leaves this null.
		Loader<List<ListItem>> result = null;
		switch (id) {
		case LoaderIds.TASKS:
			final TasksLoader loader = new TasksLoader(getActivity(), offset,
					tasksFor, targetId, taskFilter,
					getFilterValue(taskFilter), sortOrder, filterEnabled, getEntityType());
			result = loader;
			break;
		}
		return result;
	}

	@Override
	public void onLoadFinished(
			Loader<List<ListItem>> loader,
			List<ListItem> data) {
		((Callbacks) getActivity()).onTasksLoaded();

		// Taking the page-loader row out before appending keeps it last, and drops it when no
		// further page is expected.
		taskAdapter.remove(pageListener);
		if (data != null) {
			taskAdapter.addAll(data);
			// Counts only TaskItem rows, so other ListItem rows do not affect the empty text or
			// the 50-task paging threshold.
			int tasksCount = 0;
			for (ListItem item : data) {
				if (item instanceof TaskItem) {
					tasksCount++;
				}
			}
			// With no tasks, an unscoped list shows the clear-filters text, and a scoped list
			// shows the plain text.
			if (tasksCount == 0) {
				if (tasksFor == PersonRole.ALL) {
					setEmptyText(getResources().getText(R.string.no_tasks_clear_filters));
				} else {
					setEmptyText(getResources().getText(R.string.no_tasks));
				}
			} else if (tasksCount >= 50) {
				// a full page means more tasks may follow
				taskAdapter.add(pageListener);
			}
		} else {
			// A null result shows the loading-failure text, and the rows kept from earlier pages
			// stay in the adapter.
			setEmptyText(getResources().getText(R.string.failed_loading_tasks));
		}
		// Reattaches the adapter that reloadFrom detached.
		setListAdapter(taskAdapter);
	}

	@Override
	public void onLoaderReset(Loader<List<ListItem>> loader) {
	}

	@Override
	public CharSequence getTitle() {
		// Tab title used by the sliding tabs.
		return "Tasks";
	}

}
