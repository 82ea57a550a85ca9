/*
 * Shows a lease's status, a coloured flag for how long its term has left, and a balance fetched
 * from the server; tapping the balance bubble opens a detail dialog. onViewCreated finds the views
 * and reads the locale first. A caller then invokes showLease, which styles the flag through
 * styleLeaseFlag and fills the bubble when loadLeaseBalance answers. The lease and the loaded
 * balance are kept in fields so the click handler can pass them to the dialog.
 */
package com.cyrarex.Buildium;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.cyrarex.Buildium.api.BuildiumApi;
import com.cyrarex.Buildium.data.ContactRecord;
import com.cyrarex.Buildium.data.Lease;
import com.cyrarex.Buildium.dialogs.ViewLeaseDialogFragment;

import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Shows the balance of a lease together with a flag for its remaining term.
 */
public class LeaseFragment extends Fragment {

    private View bubble;
    private View progress;

    private TextView balanceText;
    private TextView activeLeaseText;
    private TextView leaseFlag;

    /**
     * Last lease given to showLease, null until then; it is passed to the dialog on click.
     */
    private Lease lease = null;
    /**
     * Record from loadLeaseBalance: its first name carries the balance text and its id is -1 when
     * the user may not view the balance. It stays null until the first response, so a tap before
     * then passes a null balance to the dialog.
     */
    private ContactRecord balance = null;
    private Locale locale = Locale.US;
    private String currencySymbol = "$";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lease, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The currency symbol follows the user's locale, while the amount itself is later
        // formatted with Locale.US.
        locale = BuildiumApplication.getLocale(getActivity());
        currencySymbol = Currency.getInstance(locale).getSymbol(locale);

        bubble = view.findViewById(R.id.bubble_lease);
        progress = view.findViewById(R.id.progress);

        balanceText = (TextView) bubble.findViewById(R.id.text_balance);
        activeLeaseText = (TextView) bubble.findViewById(R.id.text_active_lease);
        leaseFlag = (TextView) bubble.findViewById(R.id.text_lease_flag);

        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewLeaseDialogFragment.newInstance(lease, balance)
                        .show(getFragmentManager(), "view-lease");
            }
        });
    }

    /**
     * Must be called after onViewCreated, since it uses the views found there. It hides the bubble
     * and shows the spinner until the balance arrives; a null lease hides both and loads nothing.
     */
    public void showLease(Lease lease, boolean isOwner) {
        this.lease = lease;
        bubble.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        if (lease == null) {
            progress.setVisibility(View.GONE);
        } else {
            // The text is the status followed by "ownership account" for owners or "lease"
            // otherwise.
            activeLeaseText.setText(lease.getStatus() + ( isOwner ? " ownership account" : " lease"));
            styleLeaseFlag(leaseFlag, lease);

            BuildiumApi.loadLeaseBalance(getActivity(), lease.getId(), isOwner, new Response.Listener<ContactRecord>() {
                @Override
                public void onResponse(ContactRecord deposit) {
                    balance = deposit;
                    try {
                        // Example: a first name of "1234.5" becomes "$1234.50" in a US locale.
                        // Text that is not a number, or is null, lands in the catch and is shown
                        // as it stands.
                        double tenantBalance = Double.parseDouble(deposit.getFirstName());
                        balanceText.setText(String.format(Locale.US, "%s%.2f", currencySymbol, tenantBalance));
                    } catch (Exception e) {
                        balanceText.setText(deposit.getFirstName());
                    }
                    // An id of -1 means the permission check in loadLeaseBalance refused, so the
                    // bubble stays hidden. Otherwise it shows even when one of the requests
                    // failed.
                    bubble.setVisibility(deposit.getId() <= 0 ? View.GONE : View.VISIBLE);
                    progress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Static, so any TextView can be styled from a lease. Visibility is reset first because the
     * branches below may set GONE, which would otherwise persist on a reused view.
     */
    public static void styleLeaseFlag(TextView textView, Lease lease) {
        textView.setVisibility(View.VISIBLE);
        long leaseTypeId = lease.getLeaseType().getId();

        // Only lease types 2 and 20 show the days left until the end date
        if (lease.getStatus() == Lease.LeaseStatus.ACTIVE
                && lease.getEndDate() != null
                && (leaseTypeId == 2L || leaseTypeId == 20L)) {

            // Type 2 gets the calendar icon and type 20 the rollover icon; an expired lease
            // replaces the icon below.
            if (leaseTypeId == 2L)
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lease_icon_calendar, 0, 0, 0);
            else
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lease_icon_rollover, 0, 0, 0);

            Calendar today = Calendar.getInstance();
            // Moving today back one day means a lease ending today still counts 1 day remaining.
            // Zero or less is reached only once the end date has passed.
            today.add(Calendar.DATE, -1);
            final long MS_PER_DAY = 1000L * 60 * 60 * 24;

            // Calc the difference in days and display, do this by first getting the
            // number of days since the Epoch for each (and ignoring hours and minutes)
            long daysRemaining = lease.getEndDate().getTimeMillis() / MS_PER_DAY
                    - today.getTimeInMillis() / MS_PER_DAY;

            // Example: an end date on epoch day 19040 and today on 19000 gives 19040 - 18999 = 41,
            // so the 90-day flag reads "41 days". An end date on day 18999 gives 0, and the flag
            // reads "Expired".
            if (daysRemaining <= 0) {
                textView.setBackgroundResource(R.drawable.lease_flag_expired);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lease_icon_expired, 0, 0, 0);
                textView.setText("Expired");
                textView.setTextColor(Color.WHITE);
            } else if (daysRemaining <= 30) {
                textView.setBackgroundResource(R.drawable.lease_flag_30);
            } else if (daysRemaining <= 90) {
                textView.setBackgroundResource(R.drawable.lease_flag_90);
            } else {
                // Beyond 90 days the flag is hidden, though the day count below is still written
                // into it.
                textView.setVisibility(View.GONE);
            }

            if (daysRemaining > 0) {
                if (daysRemaining == 1)
                    textView.setText("1 day");
                else
                    textView.setText(daysRemaining + " days");

                textView.setTextColor(Color.BLACK);
            }

        } else if (lease.getStatus() == Lease.LeaseStatus.PAST) {
            // A past lease reads Expired regardless of its end date or type.
            textView.setBackgroundResource(R.drawable.lease_flag_expired);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lease_icon_expired, 0, 0, 0);
            textView.setText("Expired");
            textView.setTextColor(Color.WHITE);
        } else {
            // Any other status, or an active lease of another type or without an end date, shows
            // no flag.
            textView.setVisibility(View.GONE);
        }
    }
}
