/*
 * Runs the payment allocation screen: it builds the first postings through AccountAllocator, shows
 * totals in the locale's currency format, and passes the payment to PaymentSaveController once it
 * is fully allocated. start registers with the save controller and the sticky event bus and shows
 * the header values; loadContent checks the lease and account data, then creates or reuses the
 * postings; stop unregisters both. Queued save progress arrives as TaskTypeTally, TaskTypeCount
 * and FailedTaskInfo events, and only PAYMENT tasks change the screen. The postings list and the
 * allocator are shared with the AllocationPresenter rows, which call refresh after each edit.
 */
package com.cyrarex.Buildium.payments.presenters;

import com.cyrarex.Buildium.payments.allocation.AccountAllocator;
import com.cyrarex.Buildium.payments.dtos.GLAccount;
import com.cyrarex.Buildium.payments.dtos.GLAccountBalance;
import com.cyrarex.Buildium.payments.dtos.JournalPosting;
import com.cyrarex.Buildium.payments.dtos.Payment;
import com.cyrarex.Buildium.payments.messages.PaymentMessages;
import com.cyrarex.Buildium.payments.save.PaymentSaveController;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ApiError;
import com.cyrarex.Buildium.utils.FailedTaskInfo;
import com.cyrarex.Buildium.utils.QueuedTaskType;
import com.cyrarex.Buildium.utils.TaskTypeCount;
import com.cyrarex.Buildium.utils.TaskTypeTally;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AllocatePaymentPresenter implements AllocationPresenter.Refreshable {

    public interface AllocateScreen {

        void showPostingList(List<JournalPosting> data);

        void showImageUploadError(String message);

        void showPreparationError(String message, boolean finishOnDismiss);

        void showSaveError(String message);

        void showPaymentLabel(String label);

        void showOutstandingBalance(String amount);

        void showAmountReceived(String paymentAmount);

        void showAllocatedTotal(String allocatedTotal);

        void refreshSaveAction();

        void showUserAllocatedAmount(String total);

        void showSaving();

        void hideSaving();

        void showAllocationSaved();

        void showAttachmentRemoved();

        void showAuthenticationError();

        void hideKeyboard();
    }

    /**
     * Inner class that reads the presenter's current postings, payment, allocator and format on
     * every call, so its values follow the user's edits.
     */
    public class PaymentSummary {

        /**
         * A positive amount on an unassigned posting (id 0) means money is still unplaced, so this
         * returns false at once. Otherwise the sum of all amounts must equal the payment total;
         * compareTo ignores scale, so 150.0 equals 150.00. With postings of 100, 50 and a blank 0
         * against a 150 payment, the result is true. With null postings, the result is true only
         * for a zero payment.
         */
        public boolean isFullyAllocated() {
            boolean allocated = false;

            BigDecimal postingsTotal = BigDecimal.ZERO;
            if (postings != null) {
                for (JournalPosting posting : postings) {

                    BigDecimal amount = posting.getAmount();

                    if (posting.getGlAccountId() == 0 && amount.compareTo(BigDecimal.ZERO) > 0) {
                        return allocated;
                    }

                    postingsTotal = postingsTotal.add(amount);
                }
            }

            allocated = postingsTotal.compareTo(payment.getTotalAmount()) == 0;

            return allocated;
        }

        public String getPaymentLabel() {
            return payment.getPayeeName() + " | " + payment.getBankAccountName();
        }

        /**
         * Formats the sum of the balances of all loaded accounts, whichever postings exist.
         */
        public String getTotalBalance() {

           return currencyFormat.format(AllocatePaymentPresenter.this.accountAllocator.getTotalBalance());
        }

        public String getPaymentAmount() {
            return currencyFormat.format(payment.getTotalAmount());
        }

        /**
         * Formats the summed current balances of the distinct accounts chosen in the postings, not
         * the entered amounts; see sumBalances.
         */
        public String getAllocatedTotal() {
            BigDecimal postingsTotal = postings != null ? accountAllocator.sumBalances(postings) : BigDecimal.ZERO;
            return currencyFormat.format(postingsTotal);
        }

        /**
         * Sums the entered amounts but skips positive amounts on unassigned postings, so the
         * leftover posting created by allocate is not counted as user-allocated.
         */
        public String getUserAllocatedAmount() {
            BigDecimal postingsTotal = BigDecimal.ZERO;
            if (postings != null) {
                for (JournalPosting posting : postings) {

                    BigDecimal amount = posting.getAmount();

                    if (posting.getGlAccountId() == 0 && amount.compareTo(BigDecimal.ZERO) > 0) {
                        continue;
                    }

                    postingsTotal = postingsTotal.add(amount);
                }
            }

            return currencyFormat.format(postingsTotal);
        }

        /**
         * Gives a read-only view of the live list, or null before any postings exist.
         */
        public List<JournalPosting> getPostings() {
            return postings != null
                    ?
                    Collections.unmodifiableList(postings)
                    :
                    null;
        }
    }

    private final AllocateScreen screen;
    private final PaymentSaveController saveController;
    private final de.greenrobot.event.EventBus eventBus;
    private final Payment payment;
    private final PaymentSummary summary = new PaymentSummary();
    private final AccountAllocator accountAllocator = new AccountAllocator();
    private final NumberFormat currencyFormat;
    private final PaymentMessages messages;
    private final AnalyticsTracker analytics;
    /**
     * Stays null until loadPostings or setPostings runs; loadContent uses null to decide whether
     * to allocate afresh. The JournalPosting objects inside are edited in place by the row
     * presenters.
     */
    private List<JournalPosting> postings = null;
    /**
     * Holds the last PAYMENT tally, so its sticky copy can be removed when the task completes or
     * fails.
     */
    private TaskTypeTally pendingEvent = null;

    public AllocatePaymentPresenter(AllocateScreen screen,
                                    PaymentSaveController saveController,
                                    de.greenrobot.event.EventBus eventBus,
                                    Payment payment,
                                    Collection<GLAccount> accounts,
                                    Collection<GLAccountBalance> balances,
                                    PaymentMessages messages,
                                    AnalyticsTracker analytics,
                                    Locale locale) {
        this.screen = screen;
        this.saveController = saveController;
        this.eventBus = eventBus;
        this.payment = payment;
        this.currencyFormat = NumberFormat.getCurrencyInstance(locale);
        this.messages = messages;
        this.analytics = analytics;

        // A null accounts or balances collection fails here, because indexing calls size() on it.
        accountAllocator.setAccounts(accounts);
        accountAllocator.setBalances(balances);
    }

    /**
     * Copies the list so addBlankPosting never changes the caller's list; null is ignored and any
     * current postings are kept.
     */
    public void setPostings(List<JournalPosting> postings) {
        if (postings != null) {
            this.postings = new ArrayList<>(postings);
        }
    }

    public PaymentSummary getSummary() {
        return summary;
    }

    public AccountAllocator getAccountAllocator() {
        return accountAllocator;
    }

    public PaymentSaveController getSaveController() {
        return saveController;
    }

    /**
     * registerSticky delivers the latest sticky events at once, so a payment save that is still
     * queued shows its progress when the screen starts.
     */
    public void start() {
        analytics.logScreen(AnalyticsTracker.AnalyticsScreen.AllocateAccountsForPaymentScreen);
        saveController.register();
        eventBus.registerSticky(this);
        screen.showPaymentLabel(summary.getPaymentLabel());
        screen.showOutstandingBalance(summary.getTotalBalance());
        screen.showAmountReceived(summary.getPaymentAmount());
    }

    /**
     * The lease check comes first, then the data check; both errors finish the screen when
     * dismissed. Reusing existing postings keeps user edits instead of rerunning allocate.
     */
    public void loadContent() {

        if (payment.getLeaseId() == 0L) {
            showLeaseMissing();
        } else if (accountAllocator.isMissingData()) {
            showAccountsError();
        } else {
            if (postings == null) {
                loadPostings();
            } else {
                showPostings();
            }
        }
    }

    public void stop() {
        saveController.unregister();
        eventBus.unregister(this);
    }

    public void onListDragged() {

        screen.hideKeyboard();
    }

    /**
     * Does nothing unless the amounts match the payment exactly and no positive amount is left
     * unassigned.
     */
    public void save() {

        if (summary.isFullyAllocated()) {
            payment.setPostings(postings);
            saveController.savePayment(payment);
        }
    }

    /**
     * A blank row has id 0 and a zero amount, so it does not block isFullyAllocated until an
     * amount is typed into it.
     */
    public void addBlankPosting() {
        if (postings != null) {
            postings.add(new JournalPosting(payment.getBankAccountId(), 0L, "", BigDecimal.ZERO));
            showPostings();
        }
    }

    /**
     * Resetting the save controller after dropping the attachment path lets the next save run
     * without the image.
     */
    public void removeAttachment() {

        payment.setAttachmentPath(null);
        saveController.reset();

        screen.showAttachmentRemoved();
    }

    /**
     * Called by each AllocationPresenter after an edit, so the totals and the save action follow
     * every change.
     */
    @Override
    public void refresh() {
        screen.showAllocatedTotal(summary.getAllocatedTotal());
        screen.showUserAllocatedAmount(summary.getUserAllocatedAmount());
        screen.refreshSaveAction();
    }

    public void onEventMainThread(TaskTypeTally tally) {

        if (tally.getType() == QueuedTaskType.PAYMENT) {
            pendingEvent = tally;
            screen.showSaving();
        }
    }

    public void onEventMainThread(TaskTypeCount completed) {

        // The sticky event is removed before the type check, so a later registerSticky never
        // replays a completion, even one for another task type.
        eventBus.removeStickyEvent(completed);

        if (completed.getType() == QueuedTaskType.PAYMENT) {
            onSaveFinished();
        }
    }

    public void onEventMainThread(FailedTaskInfo failure) {

        eventBus.removeStickyEvent(failure);

        if (failure.getType() == QueuedTaskType.PAYMENT) {
            // A failure count of 1 is routed to the image-upload error; any other count is routed
            // to the save error.
            if (failure.getCount() == 1) {
                handleImageUploadFailure(failure.getError());
            } else {
                handleSaveFailure(failure.getError());
            }
        }
    }

    private void loadPostings() {
        // allocate would throw on missing data, but loadContent checks isMissingData before
        // calling this.
        postings = accountAllocator.allocate(payment);
        showPostings();
    }

    private void showPostings() {
        screen.showPostingList(postings);
    }

    private void showLeaseMissing() {
        screen.showPreparationError(messages.getLeaseMessage(), true);
    }

    private void showAccountsError() {
        screen.showPreparationError(messages.getAccountsErrorMessage(new ApiError(ApiError.ErrorType.UNKNOWN)), true);
    }

    /**
     * Each outcome handler removes the stored tally first, so a restarted screen does not show
     * saving again.
     */
    private void onSaveFinished() {

        if (pendingEvent != null) {
            eventBus.removeStickyEvent(pendingEvent);
        }

        screen.hideSaving();
        screen.showAllocationSaved();
    }

    /**
     * Authentication errors get their own screen in both failure paths; other errors get the
     * path's own message.
     */
    private void handleImageUploadFailure(ApiError error) {
        if (pendingEvent != null) {
            eventBus.removeStickyEvent(pendingEvent);
        }

        screen.hideSaving();
        if (error.isOneOf(ApiError.ErrorType.AUTHENTICATION)) {
            screen.showAuthenticationError();
        } else {
            screen.showImageUploadError(messages.getPhotoUploadErrorMessage(error));
        }

    }

    private void handleSaveFailure(ApiError error) {

        if (pendingEvent != null) {
            eventBus.removeStickyEvent(pendingEvent);
        }

        screen.hideSaving();
        if (error.isOneOf(ApiError.ErrorType.AUTHENTICATION)) {
            screen.showAuthenticationError();
        } else {
            screen.showSaveError(messages.getSaveErrorMessage(error));
        }
    }
}
