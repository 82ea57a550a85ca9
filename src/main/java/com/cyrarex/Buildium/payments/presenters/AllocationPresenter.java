/*
 * Edits one JournalPosting row of the allocation list: choosing an account, clearing it, and
 * typing an amount. Each change updates the shared posting object in place, redraws the attached
 * view and calls the Refreshable listener, so the parent screen recomputes its totals. Without an
 * attached view, account actions do nothing, while typed amounts still update the posting and
 * notify the listener.
 */
package com.cyrarex.Buildium.payments.presenters;

import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.payments.allocation.AccountAllocator;
import com.cyrarex.Buildium.payments.dtos.GLAccount;
import com.cyrarex.Buildium.payments.dtos.JournalPosting;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class AllocationPresenter {

    private final Refreshable listener;
    private final AccountAllocator allocator;
    private final JournalPosting posting;
    private final NumberFormat currencyFormat;
    private final AmountFormatter amountFormatter;

    public interface AllocationView {

        void moveCursorToEnd();

        void showEmptyAccount();

        void showSelectedAccount();

        void setBalance(String balance);

        void showAccount(String type, String name);

        void showAccounts(Collection<SortableEntry<GLAccount>> data);

        void setAmount(String amount);

        SortableEntry<GLAccount> getItem(int position);

        boolean isAccountEmpty();

        void showAccountPicker();
    }

    private AllocationView view = null;

    public AllocationPresenter(Refreshable listener, AccountAllocator allocator, JournalPosting posting, Locale locale) {
        this.listener = listener;
        this.allocator = allocator;
        this.currencyFormat = NumberFormat.getCurrencyInstance(locale);
        this.amountFormatter = new AmountFormatter();
        this.posting = posting;
    }

    /**
     * Fills the picker from allocator.getAccounts(), which must be set, because toListItems
     * iterates it directly.
     */
    public void attach(AllocationView view) {
        this.view = view;

        this.view.showAccounts(toListItems(allocator.getAccounts()));
        requestRefresh();
        updateView();
    }

    /**
     * On an empty row, the first clear opens the picker; on a filled row, it resets the account to
     * 0 and the amount to zero.
     */
    public void clearAllocation() {

        if (view != null) {

            if (view.isAccountEmpty()) {

                view.showAccountPicker();

            } else {

                posting.setGlAccount(0L, "");
                posting.setAmount(BigDecimal.ZERO);

                requestRefresh();
                updateView();
            }
        }
    }

    /**
     * Choosing an account resets the amount to zero, so a previous entry does not carry over to
     * another account.
     */
    public void onAccountSelected(int position) {

        if (view != null) {
            GLAccount account = view.getItem(position).getValue();
            posting.setGlAccount(account.getId(), account.getName());
            posting.setAmount(BigDecimal.ZERO);

            requestRefresh();
            updateView();
        }
    }

    /**
     * The view is redrawn when the value changed or the text differs from its formatted form: with
     * a two-digit currency, "$1,00" parses to 1.00, formats as "$1.00", and gets rewritten.
     */
    public void onAmountEntered(String amountText) {

        BigDecimal original = posting.getAmount();
        posting.setAmount(parseAmount(amountText));
        boolean toBeRefreshed = original.compareTo(posting.getAmount()) != 0;
        boolean formatMismatch = !amountFormatter.formatAmount().equals(amountText);

        //if amount text is not formatted then we want to update it regardless of whether amounts match
        //so that we format it when it's blank or it has odd divider signs and such
        if (formatMismatch || toBeRefreshed) {
            updateView();
            requestRefresh();
        }
    }

    private void requestRefresh() {
        listener.refresh();
    }

    private void updateView() {

        if (view != null) {
            if (posting.getGlAccountId() == 0) {
                view.showEmptyAccount();
            } else {
                view.showSelectedAccount();
            }

            view.showAccount("none", posting.getGlAccountName());
            view.setBalance(amountFormatter.formatSelected());
            view.setAmount(amountFormatter.formatAmount());

            view.moveCursorToEnd();
        }
    }

    /**
     * Keeps only digits and reads the last fraction-digit places as the decimal part: with two
     * fraction digits, "$12.34" becomes 1234.00 / 100 = 12.34, and empty text becomes 0. Signs are
     * dropped, so the result is never negative; division keeps the dividend's scale.
     */
    private BigDecimal parseAmount(String amount) {
        String digitsOnly = amount.replaceAll("[^\\d]", "");

        if (digitsOnly.isEmpty()) {
            digitsOnly = "0";
        }

        return new BigDecimal(digitsOnly).setScale(currencyFormat.getMaximumFractionDigits(), BigDecimal.ROUND_FLOOR)
                .divide(new BigDecimal(Math.pow(10, currencyFormat.getMaximumFractionDigits())), BigDecimal.ROUND_FLOOR);
    }

    /**
     * Wraps each account with its indented name, sort name and type name; the remaining arguments
     * are fixed as an empty string and 0.
     */
    public Collection<SortableEntry<GLAccount>> toListItems(Collection<GLAccount> results) {

        Collection<SortableEntry<GLAccount>> items = new ArrayList<>();

        for (GLAccount account : results) {
            items.add(SortableEntry.create(account, account.getIndentedName(),
                    "",
                    account.getSortName(),
                    account.getType().name(),
                    0));
        }

        return items;
    }

    public interface Refreshable {

        void refresh();
    }

    /**
     * Reads the posting live, so the formatted values follow account and amount changes.
     */
    public class AmountFormatter {

        /**
         * Ids with no balance, including 0 for an unassigned row, format as zero.
         */
        public String formatBalance(long accountId) {

            return currencyFormat.format(allocator.getBalance(accountId));
        }

        public String formatSelected() {

            return formatBalance(posting.getGlAccountId());
        }

        public String formatAmount() {
            return currencyFormat.format(posting.getAmount());
        }
    }
}
