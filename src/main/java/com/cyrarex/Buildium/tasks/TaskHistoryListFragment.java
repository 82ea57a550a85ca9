package com.cyrarex.Buildium.tasks;

import android.os.Bundle;
import android.slidingtabsbasic.TabTitleProvider;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.TaskUpdate;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.TaskUpdatesLoader;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker.AnalyticsEvent;
import com.cyrarex.Buildium.utils.ListFragment;
import com.cyrarex.Buildium.views.DetailAdapter;
import com.cyrarex.Buildium.views.DetailAdapter.ListItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * ListFragment showing the update history of a task
 */
public class TaskHistoryListFragment extends ListFragment implements TabTitleProvider, LoaderManager.LoaderCallbacks<List<TaskUpdate>> {

    @Bind(R.id.header)
    View mHeader;

    @Bind(R.id.text_label_new)
    TextView mTextNew;

    @Bind(R.id.button_new)
    ImageButton mButtonNew;

    private DetailAdapter adapter;

    private PermissionLevels permissions;
    private Task task;

    /**
     * Builds arguments for creating a new Bundle for instantiating a TaskHistoryListFragment
     *
     * @param task         Task to list updates for
     * @param isMyCategory whether the header for adding updates is shown
     * @return Bundle representing the arguments to instantiate this Fragment
     */
    public static Bundle newArguments(final Task task, final boolean isMyCategory) {
        final Bundle args = new Bundle();
        args.putSerializable("task", task);
        args.putBoolean("editable", isMyCategory);
        return args;
    }

    /**
     * Inflates the list layout with its header for adding updates.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_list_with_item_header_new, null);
        ButterKnife.bind(this, root);
        return root;
    }

    /**
     * Called immediately after {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     * onCreateView}.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTextNew.setText(R.string.text_task_add_update);
        mButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TaskHistoryEditorActivity.start(getActivity(), task);
            }
        });

        mHeader.setVisibility(getArguments().getBoolean("editable", false) ? View.VISIBLE : View.GONE);

        adapter = new DetailAdapter(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Logs an analytics event when the fragment becomes visible to the user.
     *
     * @param isVisibleToUser true if this fragment's UI is currently visible to the user,
     *                        false if it is not.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsEvent.TaskOverviewUpdates, "");
        }
    }

    /**
     * Registers for events and refreshes the button state.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        refreshButtonState();
    }

    /**
     * Unregisters from events.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        permissions = SignInPrefs.getPermissionMap();
        task = (Task) getArguments().getSerializable("task");
        if (task != null) {
            loadUpdates();
        }
    }

    /**
     * Refresh enabled state of buttons in this fragment
     */
    private void refreshButtonState() {
        final boolean isSyncing = BuildiumApplication.getDataSyncManager().isAnyLoading();
        if (mButtonNew != null) {
            mButtonNew.setEnabled(!isSyncing);
        }
        if (mTextNew != null) {
            mTextNew.setEnabled(!isSyncing);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Handle any sync actions that are starting
     */
    public void onEventMainThread(final LoadStartedEvent e) {
        refreshButtonState();
    }

    /**
     * Handle any sync events that are complete
     */
    public void onEventMainThread(final LoadCompleteEvent e) {
        refreshButtonState();
    }

    /**
     * Handle any sync error cases
     */
    public void onEventMainThread(final LoadErrorEvent e) {
        refreshButtonState();
    }

    /**
     * Invokes the updates loader
     */
    public void loadUpdates() {
        setListShown(false);
        setListAdapter(null);
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Gets the title of the fragment to be shown to the user
     *
     * @return CharSequence denoting the fragment's title displayed to the user.
     */
    @Override
    public CharSequence getTitle() {
        return "Updates";
    }

    @Override
    public Loader<List<TaskUpdate>> onCreateLoader(final int id, final Bundle args) {
        switch (id) {
            case 0:
                return new TaskUpdatesLoader(getActivity(), task);
        }
        return null;
    }

    @Override
    public void onLoadFinished(final Loader<List<TaskUpdate>> loader, final List<TaskUpdate> updates) {
        adapter.clear();
        if (updates == null) {
            setEmptyText(getResources().getText(R.string.failed_loading_updates));
        } else if (updates.isEmpty()) {
            setEmptyText(getResources().getText(R.string.no_updates));
        } else {
            adapter.setItems(buildItems(updates));
        }
        setListAdapter(adapter);
    }

    private List<ListItem> buildItems(final List<TaskUpdate> updates) {
        final List<ListItem> items = new ArrayList<ListItem>();
        final int size = updates.size();
        final boolean editable = getArguments().getBoolean("editable", false);
        final boolean canEdit = permissions.hasAnyViewLevel(new int[]{9020});
        for (int i = 0; i < size; i++) {
            items.add(new TaskUpdateItem(task, updates.get(i), (i == size - 1), editable, canEdit));
        }
        return items;
    }

    /**
     * Called when a previously created loader is being reset, and thus
     * making its data unavailable.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(final Loader<List<TaskUpdate>> loader) {

    }
}
