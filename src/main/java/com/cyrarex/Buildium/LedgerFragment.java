/*
 * Shows a rental owner's available balance in a bubble. onViewCreated finds the views and sets the
 * currency symbol for the user's locale. loadBalance then hides the bubble behind a spinner and
 * fetches the owner's financials through BuildiumApi. It shows the formatted balance on success
 * and hides everything on error.
 */
package com.cyrarex.Buildium;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrarex.Buildium.api.BuildiumApi;
import com.cyrarex.Buildium.data.PersonBalance;

import java.util.Currency;
import java.util.Locale;

/**
 * Shows the available balance of a rental owner.
 */
public class LedgerFragment extends Fragment {

    private View bubble;
    private View progress;

    private TextView balanceText;
    private TextView activeAccountText;

    private Locale locale = Locale.US;
    private String currencySymbol = "$";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ledger, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        locale = BuildiumApplication.getLocale(getActivity());
        // The symbol comes from the user's locale; the amount itself is formatted with Locale.US
        // in loadBalance.
        currencySymbol = Currency.getInstance(locale).getSymbol(locale);

        bubble = view.findViewById(R.id.bubble);
        progress = view.findViewById(R.id.progress);

        balanceText = (TextView) bubble.findViewById(R.id.text_balance);
        activeAccountText = (TextView) bubble.findViewById(R.id.text_active_account);

        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Must run after onViewCreated, since it uses the views found there. The account text is
     * hidden here, and nothing in this class shows it again.
     */
    public void loadBalance(long landlordId) {
        bubble.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        activeAccountText.setVisibility(View.GONE);

        BuildiumApi.loadOwnerFinancials(getActivity(), landlordId, new Response.Listener<PersonBalance>() {
            @Override
            public void onResponse(PersonBalance result) {
                try {
                    // Example: "250" becomes "$250.00" in a US locale. A value that is not a
                    // number lands in the catch and is shown as received.
                    double availableBalance = Double.parseDouble(result.availableBalance);
                    balanceText.setText(String.format(Locale.US, "%s%.2f", currencySymbol, availableBalance));
                } catch (Exception e) {
                    balanceText.setText(result.availableBalance);
                }
                bubble.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure both the bubble and the spinner are hidden, so the fragment shows
                // nothing.
                bubble.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
            }
        });
    }
}
