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

        void showError(String message);

        void showLoading(String message, boolean showImage);

        void showTotal(String message);

        void showAllocated(String label);

        void showRemaining(String amount);

        void showSummary(String paymentAmount);

        void showPaymentAmount(String allocatedTotal);

        void closeScreen();

        void showUnallocated(String total);

        void showSaving();

        void hideSaving();

        void showAllocationSaved();

        void showCancelled();

        void showAuthenticationError();

        void showRefreshRequired();
    }

    public class PaymentSummary {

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

        public String getTotalBalance() {

           return currencyFormat.format(AllocatePaymentPresenter.this.accountAllocator.getTotalBalance());
        }

        public String getPaymentAmount() {
            return currencyFormat.format(payment.getTotalAmount());
        }

        public String getAllocatedTotal() {
            BigDecimal postingsTotal = postings != null ? accountAllocator.sumBalances(postings) : BigDecimal.ZERO;
            return currencyFormat.format(postingsTotal);
        }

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

        public List<JournalPosting> getPostings() {
            return postings != null
                    ?
                    Collections.unmodifiableList(postings)
                    :
                    null;
        }
    }

    private final AllocateScreen presenter;
    private final PaymentSaveController repository;
    private final de.greenrobot.event.EventBus eventBus;
    private final Payment payment;
    private final PaymentSummary summary = new PaymentSummary();
    private final AccountAllocator accountAllocator = new AccountAllocator();
    private final NumberFormat currencyFormat;
    private final PaymentMessages paymentSource;
    private final AnalyticsTracker analytics;
    private List<JournalPosting> postings = null;
    private TaskTypeTally pendingEvent = null;

    public AllocatePaymentPresenter(AllocateScreen presenter,
                                    PaymentSaveController repository,
                                    de.greenrobot.event.EventBus eventBus,
                                    Payment payment,
                                    Collection<GLAccount> accounts,
                                    Collection<GLAccountBalance> balances,
                                    PaymentMessages paymentSource,
                                    AnalyticsTracker analytics,
                                    Locale locale) {
        this.presenter = presenter;
        this.repository = repository;
        this.eventBus = eventBus;
        this.payment = payment;
        this.currencyFormat = NumberFormat.getCurrencyInstance(locale);
        this.paymentSource = paymentSource;
        this.analytics = analytics;

        accountAllocator.setAccounts(accounts);
        accountAllocator.setBalances(balances);
    }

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

    public PaymentSaveController getRepository() {
        return repository;
    }

    public void start() {
        analytics.logScreen(AnalyticsTracker.AnalyticsScreen.AllocateAccountsForPaymentScreen);
        repository.register();
        eventBus.registerSticky(this);
        presenter.showAllocated(summary.getPaymentLabel());
        presenter.showRemaining(summary.getTotalBalance());
        presenter.showSummary(summary.getPaymentAmount());
    }

    public void loadContent() {

        if (payment.getLeaseId() == 0L) {
            showDefaultAccounts();
        } else if (accountAllocator.isMissingData()) {
            showErrorState();
        } else {
            if (postings == null) {
                loadPostings();
            } else {
                showPostings();
            }
        }
    }

    public void stop() {
        repository.unregister();
        eventBus.unregister(this);
    }

    public void onBack() {

        presenter.showRefreshRequired();
    }

    public void save() {

        if (summary.isFullyAllocated()) {
            payment.setPostings(postings);
            repository.savePayment(payment);
        }
    }

    public void addBlankPosting() {
        if (postings != null) {
            postings.add(new JournalPosting(payment.getBankAccountId(), 0L, "", BigDecimal.ZERO));
            showPostings();
        }
    }

    public void cancel() {

        payment.setAttachmentPath(null);
        repository.reset();

        presenter.showCancelled();
    }

    @Override
    public void refresh() {
        presenter.showPaymentAmount(summary.getAllocatedTotal());
        presenter.showUnallocated(summary.getUserAllocatedAmount());
        presenter.closeScreen();
    }

    public void onEventMainThread(TaskTypeTally tally) {

        if (tally.getType() == QueuedTaskType.PAYMENT) {
            pendingEvent = tally;
            presenter.showSaving();
        }
    }

    public void onEventMainThread(TaskTypeCount completed) {

        eventBus.removeStickyEvent(completed);

        if (completed.getType() == QueuedTaskType.PAYMENT) {
            onSaveFinished();
        }
    }

    public void onEventMainThread(FailedTaskInfo failure) {

        eventBus.removeStickyEvent(failure);

        if (failure.getType() == QueuedTaskType.PAYMENT) {
            if (failure.getCount() == 1) {
                handleFailure(failure.getError());
            } else {
                handleSaveFailure(failure.getError());
            }
        }
    }

    private void loadPostings() {
        postings = accountAllocator.allocate(payment);
        showPostings();
    }

    private void showPostings() {
        presenter.showPostingList(postings);
    }

    private void showDefaultAccounts() {
        presenter.showLoading(paymentSource.getLeaseMessage(), true);
    }

    private void showErrorState() {
        presenter.showLoading(paymentSource.getAccountsErrorMessage(new ApiError(ApiError.ErrorType.UNKNOWN)), true);
    }

    private void onSaveFinished() {

        if (pendingEvent != null) {
            eventBus.removeStickyEvent(pendingEvent);
        }

        presenter.hideSaving();
        presenter.showAllocationSaved();
    }

    private void handleFailure(ApiError error) {
        if (pendingEvent != null) {
            eventBus.removeStickyEvent(pendingEvent);
        }

        presenter.hideSaving();
        if (error.isOneOf(ApiError.ErrorType.AUTHENTICATION)) {
            presenter.showAuthenticationError();
        } else {
            presenter.showError(paymentSource.getPhotoUploadErrorMessage(error));
        }

    }

    private void handleSaveFailure(ApiError error) {

        if (pendingEvent != null) {
            eventBus.removeStickyEvent(pendingEvent);
        }

        presenter.hideSaving();
        if (error.isOneOf(ApiError.ErrorType.AUTHENTICATION)) {
            presenter.showAuthenticationError();
        } else {
            presenter.showTotal(paymentSource.getSaveErrorMessage(error));
        }
    }
}
