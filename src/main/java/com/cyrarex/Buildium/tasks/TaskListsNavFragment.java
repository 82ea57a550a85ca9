/*
 * Builds the navigation list for choosing a task list, with a working section and a completed
 * section. Each entry is added only when the signed-in user's permission map grants its view
 * level. The host activity must implement OnTaskListsChangeListener, and onCreate stores it as the
 * listener. Each entry is an anonymous NavItem that serves as both a list row and a click handler.
 * onListItemClick hands a tap to the tapped item, which reports a list mode, a completed flag and
 * a title string id to the listener.
 */
package com.cyrarex.Buildium.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.ListFragment;
import com.cyrarex.Buildium.views.DetailAdapter;
import com.cyrarex.Buildium.views.DetailAdapter.ListItem;
import com.cyrarex.Buildium.views.DetailAdapter.SectionHeaderItem;

/**
 * Renders the navigation list for choosing which
 * task list to show
 */
public class TaskListsNavFragment extends ListFragment {

    /**
     * Set in onCreate from the host activity, and called by every NavItem click handler.
     */
    private OnTaskListsChangeListener listener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws a RuntimeException with a readable message when the host lacks the callback,
        // instead of a ClassCastException at the cast.
        if (!(getActivity() instanceof OnTaskListsChangeListener)) {
            throw new RuntimeException("Activity needs to implement onTaskListsChangeListener");
        }
        listener = (OnTaskListsChangeListener) getActivity();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Permissions are read once, when the list is built; the entries are not rebuilt here if
        // permissions change later.
        final PermissionLevels permissions = SignInPrefs.getPermissionMap();

        final DetailAdapter adapter = new DetailAdapter(getActivity());
        // Both section headers are added whatever the permissions, so a user without levels 5010
        // and 5030 sees two empty sections.
        adapter.add(new SectionHeaderItem(getString(R.string.task_lists_working_tasks)));

        // Level 5010 guards the "my tasks" entry, here and again in the completed section.
        if (permissions.hasAllViewLevel(5010)) {
            adapter.add(new NavItem(getString(R.string.task_lists_my_tasks)) {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                        final long id) {
                    // false selects the working list, and the string id passed is also the title
                    // the listener receives.
                    listener.onTaskListChanged(TaskListMode.MY_TASKS, false, R.string.task_lists_my_tasks);
                }
            });
        }

        // Level 5030 guards incoming, assigned and by-category tasks. The completed section below
        // repeats only assigned and by-category under this level, so it has no incoming entry.
        if (permissions.hasAllViewLevel(5030)) {
            adapter.add(new NavItem(getString(R.string.task_lists_incoming_tasks)) {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                        final long id) {
                    listener.onTaskListChanged(TaskListMode.INCOMING_TASKS, false,
                            R.string.task_lists_incoming_tasks);
                }
            });
            adapter.add(new NavItem(getString(R.string.task_lists_assigned_tasks)) {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                        final long id) {
                    listener.onTaskListChanged(TaskListMode.ASSIGNED_TASKS, false,
                            R.string.task_lists_assigned_tasks);
                }
            });

            adapter.add(new NavItem(getString(R.string.task_lists_by_category)) {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                        final long id) {
                    listener.onTaskListChanged(TaskListMode.BY_CATEGORY, false,
                            R.string.task_lists_by_category);
                }
            });
        }

        adapter.add(new SectionHeaderItem(getString(R.string.task_lists_completed_tasks)));

        if (permissions.hasAllViewLevel(5010)) {

            adapter.add(new NavItem(getString(R.string.task_lists_comp_my_tasks)) {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                        final long id) {
                    // Same MY_TASKS mode as the working entry, but true asks for completed tasks.
                    listener.onTaskListChanged(TaskListMode.MY_TASKS, true, R.string.task_lists_comp_my_tasks);
                }
            });
        }

        if (permissions.hasAllViewLevel(5030)) {
            adapter.add(new NavItem(getString(R.string.task_lists_comp_assigned_tasks)) {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                        final long id) {
                    listener.onTaskListChanged(TaskListMode.ASSIGNED_TASKS, true,
                            R.string.task_lists_comp_assigned_tasks);
                }
            });
            adapter.add(new NavItem(getString(R.string.task_lists_comp_by_category)) {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                        final long id) {
                    listener.onTaskListChanged(TaskListMode.BY_CATEGORY, true, R.string.task_lists_comp_by_category);
                }
            });
        }

        // The adapter is attached only after all entries are added, so the list first appears
        // complete.
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        // The adapter also holds section headers. Only rows that implement OnItemClickListener,
        // such as NavItem, react to a tap, and other rows are ignored.
        final Object o = listView.getItemAtPosition(position);
        if (o instanceof AdapterView.OnItemClickListener) {
            ((AdapterView.OnItemClickListener) o).onItemClick(listView, view, position, id);
        }
    }

    public interface OnTaskListsChangeListener {
        /**
         * titleId is a string resource id that the listener can show as the selected list's title.
         */
        void onTaskListChanged(final TaskListMode listMode, final boolean isCompleted, final int titleId);
    }

    /**
     * Abstract, so each entry supplies its own onItemClick while sharing the same row rendering.
     */
    private abstract static class NavItem implements AdapterView.OnItemClickListener, ListItem {

        private final String text;

        public NavItem(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // String.valueOf returns "null" instead of throwing when text is null.
            return String.valueOf(text);
        }

        @Override
        public View getView(final LayoutInflater inflater, View view) {
            // A recycled view is reused when one is given, and only a null view inflates a new
            // item_one_line row.
            if (view == null) {
                // The text is set on every call, so a reused row never shows the previous entry's
                // label.
                view = inflater.inflate(R.layout.item_one_line, null);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(toString());
            return view;
        }

        @Override
        public int getViewType() {
            // Every nav row reports the same type 2, whatever its text.
            return 2;
        }
    }
}
