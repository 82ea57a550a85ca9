/*
 * Shows a task's work order as a list of detail rows, with a header button that creates or edits
 * it. The task and work order arrive through newArguments or setTaskAndWorkOrder. refreshDetails
 * rebuilds the DetailAdapter into vendor, entry, contact, parts, total, notes and email rows.
 * Clicks are passed to the row objects themselves through onListItemClick. Between onStart and
 * onStop the fragment is registered on EventBus, and the load events enable or disable the
 * new/edit controls while a data sync is loading.
 */
package com.cyrarex.Buildium.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.slidingtabsbasic.TabTitleProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.TaskApi;
import com.cyrarex.Buildium.data.NamedEntity;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.people.PersonActivity;
import com.cyrarex.Buildium.storage.LookupStore;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ListFragment;
import com.cyrarex.Buildium.utils.TextHelper;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.text.NumberFormat;
import java.util.Locale;

public class WorkOrderListFragment extends ListFragment implements TabTitleProvider {

    /**
     * Null means there is no work order: refreshDetails shows the empty text, and the header
     * offers creating one.
     */
    private Task.WorkOrder workOrder;
    private DetailAdapter detailAdapter;
    /**
     * Defaults only; onViewCreated replaces both with the application's locale and that locale's
     * currency symbol.
     */
    private Locale currencyLocale = Locale.US; //by default get US
    private String currencySymbol = "$";

    @Bind(R.id.header)
    View mHeader;

    @Bind(R.id.text_label_new)
    TextView mTextNewOrEdit;

    @Bind(R.id.button_new)
    ImageButton mButtonNewOrEdit;

    private Task task;

    /**
     * The keys must match the ones onCreate reads back.
     */
    public static Bundle newArguments(Task task, Task.WorkOrder workOrder) {
        Bundle args = new Bundle();
        args.putSerializable("task", task);
        args.putSerializable("work_order", workOrder);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Null arguments leave task and workOrder null, which makes refreshDetails show the
        // failed-loading text.
        if (args != null) {
            workOrder = (Task.WorkOrder) args.getSerializable("work_order");
            task = (Task) args.getSerializable("task");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_with_item_header_new, null);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same button serves both creating and editing. workOrder may be null here, and it is
        // passed as it is.
        mButtonNewOrEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskWorkOrderEditorActivity.start(getActivity(), task, workOrder);
            }
        });

        PermissionLevels p = SignInPrefs.getPermissionMap();

        this.currencyLocale = BuildiumApplication.getLocale(this.getActivity());
        // Gives, for example, "$" for Locale.US. PartRow and TotalRow put this symbol in front of
        // every amount.
        this.currencySymbol = NumberFormat.getCurrencyInstance(currencyLocale).getCurrency().getSymbol(currencyLocale);

        // The header with the new/edit controls is shown only when the permission map reports
        // hasAllEditLevel(6070).
        mHeader.setVisibility((!p.hasAllEditLevel(6070)) ? View.GONE : View.VISIBLE);
        // refreshDetails clears and fills this adapter, so it can only rebuild rows after this
        // line has run.
        detailAdapter = new DetailAdapter(getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Object o = l.getItemAtPosition(position);

        // Each clicked row object handles its own click. OnItemSelectedListener is checked first,
        // then the two row classes that implement OnItemClickListener.
        if (o instanceof AdapterView.OnItemSelectedListener) {
            ((AdapterView.OnItemSelectedListener) o).onItemSelected(l, v, position, id);
        } else if (o instanceof ContactRow) {
            ((ContactRow) o).onItemClick(l, v, position, id);
        } else if (o instanceof EmailVendorRow) {
            ((EmailVendorRow) o).onItemClick(l, v, position, id);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Logs the analytics event every time this tab becomes visible to the user, not only the
        // first time.
        if (isVisibleToUser) {
            BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.TaskOverviewWorkOrder, "");
        }
    }

    public void setTaskAndWorkOrder(Task task, Task.WorkOrder workOrder) {
        this.workOrder = workOrder;
        this.task = task;
        refreshDetails();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means load events arrive only while the
        // fragment is started. Rows and button state are brought up to date on every start.
        de.greenrobot.event.EventBus.getDefault().register(this);
        refreshDetails();
        updateButtonState();
    }

    @Override
    public void onStop() {
        super.onStop();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    private void updateButtonState() {
        // The button and its label are disabled while any sync load is running; the three load
        // events below evaluate this again.
        boolean success = !BuildiumApplication.getDataSyncManager().isAnyLoading();

        // The null checks guard against calls that happen before ButterKnife has bound the views
        // in onCreateView.
        if (mButtonNewOrEdit != null)
            mButtonNewOrEdit.setEnabled(success);

        if (mTextNewOrEdit != null)
            mTextNewOrEdit.setEnabled(success);
    }

    /**
     * greenrobot EventBus 2 delivers events on the main thread to methods named onEventMainThread,
     * so the views can be touched directly.
     */
    public void onEventMainThread(LoadStartedEvent event) {
        updateButtonState();
    }

    public void onEventMainThread(LoadCompleteEvent event) {
        updateButtonState();
    }

    public void onEventMainThread(LoadErrorEvent event) {
        updateButtonState();
    }

    public void refreshDetails() {
        // Without an activity the storage classes cannot be built, so the list is left as it is.
        if (getActivity() == null)
            return;
        // The adapter is detached before it is cleared, and set again at the end of each branch.
        setListAdapter(null);
        detailAdapter.clear();

        if (workOrder != null) {
            mTextNewOrEdit.setText(R.string.text_label_edit_workorder);
            mButtonNewOrEdit.setImageResource(R.drawable.selector_icon_edit_inverse);

            PersonStorage personStorage = new PersonStorage(getActivity());
            PersonSummary ps = personStorage.getById(workOrder.getVendorUserId());

            if (ps != null) {
                // The vendor label joins the display name and the vendor category, with a comma
                // only when both are non-empty. A name "A B" with category "Plumbing" gives "A B,
                // Plumbing"; the category alone gives "Plumbing".
                boolean firstNameFirst = SignInPrefs.getPersonNameOrder() == SignInPrefs.NameOrder.FIRST_NAME_FIRST;
                boolean checkName = !TextUtils.isEmpty(ps.getDisplayName(firstNameFirst).trim());
                boolean checkNameCategory = !TextUtils.isEmpty(ps.getVendorCategory().getName().trim());
                StringBuilder vendorName = new StringBuilder();
                if (checkName)
                    vendorName.append(ps.getDisplayName(firstNameFirst));
                if (checkName && checkNameCategory)
                    vendorName.append(", ");
                if (checkNameCategory)
                    vendorName.append(ps.getVendorCategory().getName());

                detailAdapter.add(new DetailAdapter.DetailRow("Vendor", TextHelper.toDisplayString(vendorName)));
            } else {
                // No stored person for the vendor id shows an italic "None assigned".
                detailAdapter.add(new DetailAdapter.DetailRow("Vendor", Html.fromHtml("<i>None assigned</i>")));
            }

            detailAdapter.add(new DetailAdapter.DetailRow("Work to be performed", TextHelper.orDash(workOrder.getWorkDetails())));
            String entryAllowed;
            // Entry is three-state: null shows "Unknown". Non-blank notes are appended, so false
            // with notes "call first" shows "No: call first".
            Boolean allowed = workOrder.getEntryAllowed();
            if (allowed == null)
                entryAllowed = "Unknown";
            else
                entryAllowed = allowed ? "Yes" : "No";

            if (!workOrder.getEntryNotes().trim().isEmpty()) {
                entryAllowed += ": " + workOrder.getEntryNotes();
            }
            detailAdapter.add(new DetailAdapter.DetailRow("Entry allowed?", entryAllowed));

            // The contact row is added only when the entry contact id resolves to a stored person.
            PersonSummary entryContact = personStorage.getById(workOrder.getEntryContactUserId());
            if (entryContact != null)
                detailAdapter.add(new ContactRow(getActivity(), entryContact));

            detailAdapter.add(new DetailAdapter.DetailRow("Invoice number", TextHelper.orDash(workOrder.getInvoiceNumber())));
            detailAdapter.add(new DetailAdapter.DetailRow("Chargeable to", TextHelper.orDash(workOrder.getChargeableTo())));

            detailAdapter.add(new PartsTitleRow());

            LookupStore lookupStore = new LookupStore(getActivity());

            // The total adds unit price × quantity for each line, the same product each PartRow
            // shows. For example, 2 × 12.50 + 1 × 5.00 = 30.00.
            double total = 0;
            for (Task.WorkOrder.LineItem lineItem : workOrder.getDetails().getItems()) {
                NamedEntity e = lookupStore.getLookup(lineItem.getAccountId(), LookupStore.LookupType.EXPENSE_ACCOUNTS);
                detailAdapter.add(new PartRow(lineItem, e, currencySymbol));
                total += (lineItem.getUnitPrice() * lineItem.getQuantity());
            }

            detailAdapter.add(new TotalRow(total, currencySymbol));
            detailAdapter.add(new DetailAdapter.DetailRow("Vendor Notes", TextHelper.orDash(workOrder.getVendorNotes())));

            // The email row appears only when the vendor email is non-empty. task.getId() is
            // passed as the id that sendVendorEmail uses.
            if (workOrder.getVendorEmail() != null && !workOrder.getVendorEmail().isEmpty())
                detailAdapter.add(new EmailVendorRow(getActivity(), workOrder, task.getId()));
            setListAdapter(detailAdapter);
        } else {
            // With a task but no work order, the text says there is none; with neither, it shows
            // the failed-loading text.
            if (task != null) {
                setEmptyText(getResources().getText(R.string.no_work_order));
            } else {
                setEmptyText(getResources().getText(R.string.failed_loading_work_order));
            }
            mTextNewOrEdit.setText(R.string.text_label_new_workorder);
            mButtonNewOrEdit.setImageResource(R.drawable.selector_icon_new_inverse);
            setListAdapter(detailAdapter);
        }
    }

    @Override
    public CharSequence getTitle() {
        // Fixed tab title supplied through TabTitleProvider.
        return "Work order";
    }

    /**
     * Row that shows the vendor email and, when tapped, sends the work order to the vendor after a
     * confirmation dialog. workOrderId holds the task id passed from refreshDetails.
     */
    public static class EmailVendorRow implements AdapterView.OnItemClickListener, DetailAdapter.ListItem {
        private final Task.WorkOrder workOrder;
        private final long workOrderId;
        private final Context context;

        public EmailVendorRow(Context context, Task.WorkOrder workOrder, long workOrderId) {
            this.workOrder = workOrder;
            this.context = context;
            this.workOrderId = workOrderId;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_email, null);
            }

            ((TextView) convertView.findViewById(R.id.text_email_title)).setText("Email vendor work order");
            ((TextView) convertView.findViewById(R.id.text_email)).setText(workOrder.getVendorEmail());

            return convertView;
        }

        @Override
        public int getViewType() {
            // Each row class in this file returns a different constant: 10, 11, 12, 13 or 33.
            return 13;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The dialog names the vendor from local storage if found, and otherwise falls back to
            // the raw email address.
            PersonSummary vendor = new PersonStorage(context).getById(workOrder.getVendorUserId());
            new AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setMessage("Email work order to " + (vendor == null ? workOrder.getVendorEmail()
                            : vendor.getDisplayName(SignInPrefs.getPersonNameOrder() == SignInPrefs.NameOrder.FIRST_NAME_FIRST)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendWorkOrderEmail();
                        }
                    }).show();
        }

        private void sendWorkOrderEmail() {
            final ProgressDialog progress;
            // The progress dialog stays up until either callback runs. Any exception from dismiss
            // is swallowed, so the result toast still shows.
            progress = ProgressDialog.show(context, null, "Sending...");
            TaskApi.sendVendorEmail(workOrderId, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                    }
                    Toast.makeText(context, "Email Sent successful", Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                    }
                    Toast.makeText(context, "Error sending email", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static class ContactRow implements AdapterView.OnItemClickListener, DetailAdapter.ListItem {
        private final String name;
        private final PersonSummary person;
        private final int iconResId;

        private final Context context;

        /**
         * The name and icon are worked out once at construction; a later change to the name order
         * does not affect this row.
         */
        public ContactRow(Context context, PersonSummary person) {
            this.context = context;
            this.person = person;
            this.name = person.getDisplayName(SignInPrefs.getPersonNameOrder() == SignInPrefs.NameOrder.FIRST_NAME_FIRST);
            this.iconResId = person.getIconResId();
        }

        @Override
        public String toString() {
            // Concatenating with "" turns a null name into the text "null" instead of returning
            // null.
            return name + "";
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_work_order_contact, null);
            }

            // The tag holds the row object itself.
            convertView.setTag(this);

            ((TextView) convertView.findViewById(android.R.id.text1)).setText(name);
            ((ImageView) convertView.findViewById(android.R.id.icon)).setImageResource(iconResId);
            return convertView;
        }

        @Override
        public int getViewType() {
            return 33;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the person screen using both the person id and the person's lease id.
            PersonActivity.open(context, person.getId(), person.getLeaseId());
        }
    }

    /**
     * Static header row placed above the part rows; it has no data of its own.
     */
    private static class PartsTitleRow implements DetailAdapter.ListItem {

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_work_order_parts_title, null);
            }

            return convertView;
        }

        @Override
        public int getViewType() {
            return 10;
        }
    }

    protected static class PartRow implements DetailAdapter.ListItem {
        private final String quantityText;
        private final String priceText;
        private final String amountText;
        private final String accountText;
        private final String memoText;

        /**
         * All texts are formatted once here. Locale.US keeps the decimal point a dot whatever the
         * currency locale is. For quantity 3, unit price 4.5 and "$" it gives "Qty: 3", "$4.50"
         * and "$13.50". The account text is empty when the expense-account lookup found nothing.
         */
        public PartRow(Task.WorkOrder.LineItem lineItem, NamedEntity expenseAccount, String currencySymbol) {
            this.quantityText = "Qty: " + String.valueOf(lineItem.getQuantity());
            this.priceText = String.format(Locale.US, "%s%.2f", currencySymbol, lineItem.getUnitPrice());
            this.amountText = String.format(Locale.US, "%s%.2f", currencySymbol, (lineItem.getUnitPrice() * lineItem.getQuantity()));
            this.accountText = (expenseAccount == null) ? "" : expenseAccount.toString();
            this.memoText = lineItem.getMemo();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_work_order_part, null);
            }

            ((TextView) convertView.findViewById(R.id.text_quantity)).setText(quantityText);
            ((TextView) convertView.findViewById(R.id.text_price)).setText(priceText);
            ((TextView) convertView.findViewById(R.id.text_amount)).setText(amountText);
            ((TextView) convertView.findViewById(R.id.text_account)).setText(accountText);
            ((TextView) convertView.findViewById(R.id.text_memo)).setText(memoText);

            return convertView;
        }

        @Override
        public int getViewType() {
            return 11;
        }
    }

    protected static class TotalRow implements DetailAdapter.ListItem {
        private final String totalText;

        /**
         * Uses the same format as PartRow, so 30.0 with "$" gives "$30.00".
         */
        public TotalRow(double total, String currencySymbol) {
            this.totalText = String.format(Locale.US, "%s%.2f", currencySymbol, total);
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_work_order_total, null);
            }

            ((TextView) convertView.findViewById(R.id.text_total)).setText(totalText);

            return convertView;
        }

        @Override
        public int getViewType() {
            return 12;
        }
    }


}
