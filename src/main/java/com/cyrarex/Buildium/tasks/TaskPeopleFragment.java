/*
 * Shows the people involved in a task as a list tab titled People. newInstance stores the task in
 * the arguments; onActivityCreated reads it back together with the permission map and fills a
 * DetailAdapter with an optional contact section, the requester and the assignee. Taps go to
 * onListItemClick, which lets a person row handle the click itself when the user may edit that
 * person, and otherwise opens a dialog of that person's phone numbers and email. Other clickable
 * rows handle their own clicks. Because permissions is set in onActivityCreated, clicks depend on
 * that method having run first.
 */
package com.cyrarex.Buildium.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.slidingtabsbasic.TabTitleProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.people.PersonListItem;
import com.cyrarex.Buildium.people.PersonRoles;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ListFragment;
import com.cyrarex.Buildium.views.DetailAdapter;

/**
 * Display information about the people participating in a task, such as the task requester and assignee.
 */
public class TaskPeopleFragment extends ListFragment implements TabTitleProvider {
    
    /**
     * Backs the list shown by this fragment; it stays null when the arguments carry no task.
     */
    private DetailAdapter adapter;
    /**
     * Read in onListItemClick to decide whether a person row opens directly or shows a contact
     * dialog.
     */
    private PermissionLevels permissions;

    /**
     * The task travels as a Serializable argument, so the fragment can read it again in
     * onActivityCreated.
     */
    public static TaskPeopleFragment newInstance(Task task) {
        Bundle args = new Bundle();
        args.putSerializable("task", task);

        TaskPeopleFragment fragment = new TaskPeopleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);
        ButterKnife.bind(this, view);
        return view;
    }

    /*
     * When an item on the list is clicked, either call the item's click handler or
     * show a dialog of the person's contact details.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Only PersonListItem rows get the permission check; other rows that implement
        // OnItemClickListener are invoked unconditionally.
        super.onListItemClick(listView, view, position, id);
        
        Object item = listView.getItemAtPosition(position);
        
        if (item instanceof PersonListItem) {
            PersonSummary person = ((PersonListItem)item).getSummary();
            
            // With edit permission the person row handles the tap itself; without it the user only
            // sees contact methods.
            if(PersonRoles.hasEditPermission(permissions, person)) {
                ((PersonListItem)item).onItemClick(listView, view, position, id);
            } else {
                // A separate adapter built just for the dialog; the list's own adapter field is
                // left untouched.
                final DetailAdapter adapter = new DetailAdapter(getActivity());

                // phone numbers
                if (!TextUtils.isEmpty(person.getHomePhone())) {
                    // Only non-empty numbers get a row, so a person with just a mobile number
                    // shows a single entry.
                    adapter.add(new DetailAdapter.PhoneItem(getActivity(), "Home", person.getHomePhone()));
                }
                if (!TextUtils.isEmpty(person.getWorkPhone())) {
                    adapter.add(new DetailAdapter.PhoneItem(getActivity(), "Work", person.getWorkPhone()));
                }
                if (!TextUtils.isEmpty(person.getMobilePhone())) {
                    adapter.add(new DetailAdapter.PhoneItem(getActivity(), "Mobile", person.getMobilePhone()));
                }

                // email addresses
                if (!TextUtils.isEmpty(person.getEmail())) {
                    adapter.add(new DetailAdapter.EmailItem(getActivity(), person.getEmail()));
                }
                
                // show a dialog of contact methods
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle("Contact Requester")
                            .setNeutralButton("Close", null);
                
                // With no phone or email the dialog shows a message instead of an empty list,
                // keeping the Close button usable.
                if (adapter.getCount() > 0) {
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog row index maps back to the dialog adapter's row; handlers
                            // receive null parent and view, so they must not rely on those.
                            DetailAdapter.ListItem item = adapter.getRow(which);
                            if (item instanceof AdapterView.OnItemClickListener) {
                                ((AdapterView.OnItemClickListener) item).onItemClick(null, null, which, 0);
                            }
                        }
                    });
                } else {
                    builder.setMessage("No contact details available");
                }
                
                builder.show();
            }
            
        } else if (item instanceof AdapterView.OnItemClickListener) {
            ((AdapterView.OnItemClickListener) item).onItemClick(listView, view, position, id);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The analytics event is logged each time the tab becomes visible, not once per fragment.
        if (isVisibleToUser) {
            BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.TaskOverviewPeople, "");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Refreshed whenever the activity is created, so a changed sign-in is picked up on
        // recreation.
        permissions = SignInPrefs.getPermissionMap();
        
        Task task = (Task) this.getArguments().getSerializable("task");
        
        // Without a task no adapter is set and the list stays empty.
        if (task != null) {
            adapter = new DetailAdapter(getActivity());
            this.setListAdapter(adapter);

            PersonStorage personStorage = new PersonStorage(getActivity());
            // Either lookup may return null; the requester section is then skipped and the
            // assignee shows as not assigned.
            PersonSummary assignedTo = personStorage.getById(task.getAssignedToUserId());
            PersonSummary reqestedBy = personStorage.getById(task.getRequestedByUserId());
            
            // contact info
            if (task.getType().getId() == 1) {
                // Type 1, labeled Contact request by TaskUtils, gets a Contact section built from
                // contact fields stored on the task itself.
                adapter.add(new DetailAdapter.SectionHeaderItem("Contact"));

                // Counts phones and email but not the name, so a task with only a contact name
                // shows the name followed by No information given.
                int contactDetailsCount = 0;

                // name
                if (!task.getRequestedByContactName().isEmpty()) {
                    adapter.add(new DetailAdapter.DescriptionItem(task.getRequestedByContactName()));
                }

                // numbers
                if (!task.getRequestedByContactHomePhone().isEmpty()) {
                    contactDetailsCount += 1;
                    adapter.add(new DetailAdapter.PhoneItem(getActivity(), "Home", task.getRequestedByContactHomePhone()));
                }
                if (!task.getRequestedByContactWorkPhone().isEmpty()) {
                    contactDetailsCount += 1;
                    adapter.add(new DetailAdapter.PhoneItem(getActivity(), "Work", task.getRequestedByContactWorkPhone()));
                }
                if (!task.getRequestedByContactMobilePhone().isEmpty()) {
                    contactDetailsCount += 1;
                    adapter.add(new DetailAdapter.PhoneItem(getActivity(), "Mobile", task.getRequestedByContactMobilePhone()));
                }

                // email
                if (!task.getRequestedByContactEmail().isEmpty()) {
                    contactDetailsCount += 1;
                    adapter.add(new DetailAdapter.EmailItem(getActivity(), task.getRequestedByContactEmail()));
                }

                if (contactDetailsCount < 1) {
                    adapter.add(new DetailAdapter.DescriptionItem("No information given"));
                }
            }

            // requester
            if (reqestedBy != null) {
                adapter.add(new DetailAdapter.SectionHeaderItem("Requested by"));
                // The row text comes from PersonStorage.getDisplayText, with different second
                // arguments for the requester and the assignee.
                adapter.add(new PersonListItem(reqestedBy, personStorage.getDisplayText(reqestedBy, 5L)));
            }

            // assignee
            adapter.add(new DetailAdapter.SectionHeaderItem("Assigned to"));
            // The Assigned to header is always added, so an unassigned task still shows the
            // section, with a Not assigned line.
            if (assignedTo != null) {
                adapter.add(new PersonListItem(assignedTo, personStorage.getDisplayText(assignedTo, 14L)));
            } else {
                adapter.add(new DetailAdapter.DescriptionItem("Not assigned"));
            }
        }
    }

    @Override
    public CharSequence getTitle() {
        // Label for this fragment's tab.
        return "People";
    }
}
