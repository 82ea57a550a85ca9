/*
 * Drives the screen where a payment against one tenant's lease is entered. It holds a single
 * Payment, pushes formatted values into the PaymentEntryView, and writes each edit from the view
 * back into that Payment. Accounts and balances arrive in two separate callbacks, and the balance
 * text is shown from whichever of them leaves the AccountAllocator ready. A single photo is
 * tracked by imageId in the UploadCache. Its upload progress, completion and failure come back as
 * EventBus events, which reach this object only between populateView and unregister.
 * PaymentDisplayValues derives every display string from the presenter's current fields on each
 * call.
 */
package com.cyrarex.Buildium.payments.presenters;

import android.view.View;

import com.cyrarex.Buildium.upload.model.UploadedFile;
import com.cyrarex.Buildium.upload.cache.TempFileStore;
import com.cyrarex.Buildium.upload.cache.UploadCache;
import com.cyrarex.Buildium.payments.allocation.AccountAllocator;
import com.cyrarex.Buildium.payments.dtos.AccountType;
import com.cyrarex.Buildium.payments.dtos.GLAccount;
import com.cyrarex.Buildium.payments.dtos.GLAccountBalance;
import com.cyrarex.Buildium.payments.dtos.Lease;
import com.cyrarex.Buildium.payments.dtos.Payment;
import com.cyrarex.Buildium.payments.dtos.PaymentMethod;
import com.cyrarex.Buildium.payments.dtos.ResidentProfile;
import com.cyrarex.Buildium.payments.dtos.TenantForPayment;
import com.cyrarex.Buildium.payments.dtos.Unit;
import com.cyrarex.Buildium.payments.messages.PaymentMessages;
import com.cyrarex.Buildium.payments.messages.PaymentMethodText;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ApiError;
import com.cyrarex.Buildium.utils.ListResult;
import com.cyrarex.Buildium.utils.QueuedTaskType;
import com.cyrarex.Buildium.utils.FailedTaskInfo;
import com.cyrarex.Buildium.utils.TaskTypeCount;
import com.cyrarex.Buildium.utils.TaskTypeTally;
import com.cyrarex.Buildium.utils.KeyValueJoiner;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class PaymentEntryPresenter {
    /**
     * Upper bound checked by isSubmittable and getOverLimitMessage against the parsed amount, so
     * with two fraction digits 99999999.00 passes and 99999999.01 does not.
     */
    private static final BigDecimal maxAmount = new BigDecimal("99999999");
    private final PaymentEntryView view;
	private final AccountPicker accountPicker;
    private final de.greenrobot.event.EventBus eventBus;
    private final PaymentMethodText paymentTypeNames;
    private final KeyValueJoiner rangeFormatter;
    private final PaymentMessages messages;
    private final NumberFormat currencyFormat;
    private final TempFileStore fileStore;
    private final UploadCache attachments;
    private final AnalyticsTracker analytics;
    /**
     * Uses the default date style and the default locale, not the currentLocale passed to the
     * constructor, which only drives currencyFormat.
     */
    private final DateFormat dateFormat = SimpleDateFormat.getDateInstance();
    /**
     * Filled by the two load callbacks; pickAccounts clears it before requesting account data
     * again.
     */
    private final AccountAllocator glAccounts = new AccountAllocator();
    /**
     * Smallest accepted amount, one minor unit of the currency, e.g. 0.01 when the currency has
     * two fraction digits.
     */
    private final BigDecimal minAmount;
    private final PaymentDisplayValues displayValues;
    /**
     * Every setter below changes this same object, setPayment replaces it as a whole, and submit
     * hands it to the view.
     */
    private Payment payment = new Payment();
    /**
     * Key into UploadCache for the current photo; -1 means no photo, which showPhotoSource and
     * refreshViews test with imageId >= 0.
     */
    private int imageId = -1;
    /**
     * Set to imageId when a matching FailedTaskInfo arrives, reset by a matching TaskTypeCount or
     * removeImage, and passed on to submitPayment.
     */
    private int failedImageId = -1;
    /**
     * Latest matching TaskTypeTally; while non-null the upload indicator shows, the remove control
     * is hidden and getMatchingImage returns null.
     */
    private TaskTypeTally pendingUpload = null;


    public PaymentEntryPresenter(PaymentEntryView view, AccountPicker accountPicker, de.greenrobot.event.EventBus eventBus,
                                 PaymentMethodText paymentTypeNames, TenantForPayment tenant,
                                 KeyValueJoiner rangeFormatter, PaymentMessages messages,
                                 TempFileStore fileStore, UploadCache attachments,
                                 AnalyticsTracker analytics, Locale currentLocale) {
        this.view = view;
		this.accountPicker = accountPicker;
		this.eventBus = eventBus;
        this.paymentTypeNames = paymentTypeNames;
        this.rangeFormatter = rangeFormatter;
        this.messages = messages;
        this.fileStore = fileStore;
        this.attachments = attachments;
        this.analytics = analytics;
        // Must be assigned before minAmount below, because parseAmount reads its fraction digits.
        this.currencyFormat = NumberFormat.getCurrencyInstance(currentLocale);
        this.minAmount = parseAmount("1");
        this.displayValues = new PaymentDisplayValues();
        // Runs last, so the tenant's fields land on the default Payment made by the field
        // initializer.
        applyTenant(tenant);
    }

    /**
     * Replaces the whole Payment, so the lease, payee and memo applied from the tenant in the
     * constructor survive only if previousPayment carries them; null keeps the current object.
     */
    public void setPayment(Payment previousPayment) {
        if (previousPayment != null) {
            this.payment = previousPayment;
        }
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getImageId() {
        return this.imageId;
    }

    public void setFailedImageId(int failedImageId) {
        this.failedImageId = failedImageId;
    }

    public int getFailedImageId() {
        return this.failedImageId;
    }

    public AccountAllocator getGlAccounts() {
		return this.glAccounts;
	}

    public PaymentDisplayValues getDisplayValues() {
        return displayValues;
	}

    /**
     * Authentication errors send the user to login and any other error shows a preparation error.
     * Balances may arrive before or after accounts, so the balance is shown only once the
     * allocator reports both present.
     */
    public void onGlAccountsLoaded(ListResult<List<GLAccount>> result) {
        if (result.getError() != null) {
            if (result.getError().isOneOf(ApiError.ErrorType.AUTHENTICATION)) {
                view.requireLogin();
            } else {
                showAccountsError(result.getError());
            }
        } else {
            glAccounts.setAccounts(result.getValue());

            if (glAccounts.isReady()) {
				showBalanceMessage();
			}
        }
	}

    /**
     * Mirror of onGlAccountsLoaded for balances; whichever callback completes the allocator shows
     * the balance.
     */
    public void onGlAccountBalancesLoaded(ListResult<List<GLAccountBalance>> result) {
        if (result.getError() != null) {
            if (result.getError().isOneOf(ApiError.ErrorType.AUTHENTICATION)) {
                view.requireLogin();
            } else {
                showAccountsError(result.getError());
            }
        } else {
            glAccounts.setBalances(result.getValue());

            if (glAccounts.isReady()) {
				showBalanceMessage();
			}
        }
	}

    public void populateView() {
        // Cleared before registerSticky, because EventBus redelivers the latest sticky events on
        // registration, so an upload still in progress sets it again through onEventMainThread.
        pendingUpload = null;
        eventBus.registerSticky(this);
        analytics.logScreen(AnalyticsTracker.AnalyticsScreen.EnterDetailsForPaymentScreen);
        view.moveAmountCursorToEnd();
        view.dismissDatePicker();
        view.setStatusText(displayValues.getSummary());
        view.setBalanceText("");
        view.setAmountText(displayValues.getAmountText());
        view.setDateLabel("required", displayValues.getDateText());
        view.setAmountLabel(displayValues.getCurrencyRequiredLabel(), displayValues.getAmountOrEmpty());
        // The spinner index is the enum ordinal, which setPaymentType maps back through
        // PaymentMethod.values().
        view.setTypeIndex(payment.getPaymentMethod().ordinal());
        // These limits of 30 and 65 match the truncation in setCheckNumber and setNotes and the
        // count in getRemainingNotes.
        view.setMaxCheckNumberLength(30);
        view.setCheckNumberRowVisibility(displayValues.getCashRowVisibility());
        view.setCheckNumberField("optional", payment.getCheckNumber());
        view.setMaxNotesLength(65);
        view.setNotesRemaining(displayValues.getRemainingNotes());
        view.setNotesField("optional", payment.getMemo());
        view.setEmailReceiptChecked(payment.isSendEmailReceipt());
    }

    /**
     * updateActions may start an account load; refreshViews then redraws the attachment controls.
     */
    public void refresh() {
        updateActions();
        refreshViews();
    }

    public void unregister() {
        this.eventBus.unregister(this);
    }

    public void discardImage() {
        deleteImageFiles();
    }

    public void showDate() {
        Calendar entryDate = payment.getEntryDate();
        view.showDatePicker(entryDate.get(Calendar.YEAR), entryDate.get(Calendar.MONTH), entryDate.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Does nothing unless accounts are ready and the amount lies between minAmount and maxAmount
     * inclusive.
     */
    public void submit() {
        if (displayValues.isSubmittable()) {
            view.submitPayment(displayValues.getPayment(), glAccounts.getAccounts(), glAccounts.getBalances(), imageId, failedImageId);
        }
    }

    /**
     * month is zero-based, as in Calendar, which is the same form showDate passes to the picker.
     */
    public void setDate(int year, int month, int day) {
        payment.setEntryDate(new GregorianCalendar(year, month, day));
        view.setDateLabel("required", displayValues.getDateText());
    }

    public void setAmount(String amountText) {
        BigDecimal originalAmount = payment.getTotalAmount();
        payment.setTotalAmount(parseAmount(amountText));
        // Null unless the amount exceeds maxAmount; amounts below minAmount get no warning here.
        view.setAmountWarning(displayValues.getOverLimitMessage());
        // Computed after the new amount is stored, so it is the new amount formatted, or "" when
        // the amount is zero.
        String originalText = displayValues.getAmountOrEmpty();

        // Rewrites the field whenever the typed text is not already the formatted amount. For
        // example, in a two-digit dollar locale the input "$12.345" parses to 123.45, is
        // redisplayed as "$123.45" and the cursor moves to the end. Once text and amount agree, no
        // view call is made.
        if (!originalText.equals(amountText) || originalAmount.compareTo(payment.getTotalAmount()) != 0) {
            view.setAmountText(displayValues.getAmountText());
            view.setAmountLabel(displayValues.getCurrencyRequiredLabel(), originalText);
            view.refreshMenu();
            view.moveAmountCursorToEnd();
        }
    }

    /**
     * index must be a valid ordinal, otherwise values()[index] throws
     * ArrayIndexOutOfBoundsException; the check number row is hidden only for CASH.
     */
    public void setPaymentType(int index) {
        payment.setPaymentMethod(PaymentMethod.values()[index]);
        view.setCheckNumberRowVisibility(displayValues.getCashRowVisibility());
    }

    /**
     * Input longer than 30 characters is cut to its first 30 and written back to the field;
     * shorter input is stored without touching the view.
     */
    public void setCheckNumber(String description) {
        if (!payment.getCheckNumber().equals(description)) {
            if (description.length() > 30) {
                payment.setCheckNumber(description.substring(0, 30));
                view.setCheckNumberField("optional", payment.getCheckNumber());
            } else {
                payment.setCheckNumber(description);
            }
        }
    }

    /**
     * Applies the same 65-character cut as the field limit, and refreshes the remaining count on
     * every real change.
     */
    public void setNotes(String memo) {
        if (!payment.getMemo().equals(memo)) {
            if (memo.length() > 65) {
                payment.setMemo(memo.substring(0, 65));
            view.setNotesField("optional", payment.getMemo());
            } else {
                payment.setMemo(memo);
            }

            view.setNotesRemaining(displayValues.getRemainingNotes());
        }
    }

    public void setSendEmailReceipt(boolean receiptEmail) {
        payment.setSendEmailReceipt(receiptEmail);
    }

    public void showPhotoSource() {
        // Lets the dialog know whether a photo already exists.
        view.showPhotoSourceDialog(imageId >= 0);
    }

    /**
     * Deletes the previous photo's local files unless from is one of them, which is the case when
     * loadImage re-adds the current file. It then stores the file, adopts the id returned by store
     * and starts its upload. The attachment path stays null until a matching TaskTypeCount
     * arrives.
     */
    public void addImage(File from) {
        if (!attachments.getFiles(imageId).contains(from)) {
            deleteImageFiles();
        }
        payment.setAttachmentPath(null);
        imageId = attachments.store(new File[]{from});
        attachments.upload(imageId);
    }

    /**
     * Restarts the upload of the first file held for imageId; with no files nothing happens.
     */
    public void loadImage() {
        List<File> result = attachments.getFiles(imageId);

        if (!result.isEmpty()) {
            addImage(result.get(0));
        }
    }

    /**
     * Resets both ids to -1, so later upload events for the old image no longer match.
     */
    public void removeImage() {
        payment.setAttachmentPath(null);
        deleteImageFiles();
        imageId = -1;
        failedImageId = -1;
        refreshViews();
    }

    public void cancelImage() {
        deleteImageFiles();
        view.close();
    }

    public void onResume() {
        updateActions();
    }

    public void onEventMainThread(TaskTypeTally event) {
        // Keeps only UPLOAD_IMAGE events whose getCount equals imageId; the event stays sticky
        // until a matching TaskTypeCount or failure removes it.
        if (event.getType() == QueuedTaskType.UPLOAD_IMAGE && imageId == event.getCount()) {
            pendingUpload = event;
            refreshViews();
        }
    }

    public void onEventMainThread(TaskTypeCount count) {
        // Removed before the type check, so every such event is consumed, even one for another
        // image.
        eventBus.removeStickyEvent(count);

        if (count.getType() == QueuedTaskType.UPLOAD_IMAGE && imageId == count.getCount()) {
            // Local copies are deleted here. The stored path is the uploaded file's physical name,
            // which getMatchingImage later compares against.
            deleteImageFiles();
            failedImageId = -1;
            List<UploadedFile> result = attachments.getUploadedFiles(imageId);

            if (!result.isEmpty()) {
                payment.setAttachmentPath(result.get(0).getPhysicalFileName());

                if (pendingUpload != null) {
                    eventBus.removeStickyEvent(pendingUpload);
                    pendingUpload = null;
                }

                refreshViews();
            }
        }
    }

    public void onEventMainThread(FailedTaskInfo failed) {
        // Consumed the same way as TaskTypeCount. A matching failure records failedImageId, shows
        // the mapped message and clears the progress marker, so the remove control returns.
        eventBus.removeStickyEvent(failed);

        if (failed.getType() == QueuedTaskType.UPLOAD_IMAGE && imageId == failed.getCount()) {
            failedImageId = imageId;
            view.showUploadError(messages.getPhotoUploadErrorMessage(failed.getError()));

            if (pendingUpload != null) {
                eventBus.removeStickyEvent(pendingUpload);
                pendingUpload = null;
            }

            refreshViews();
        }
    }

    private void updateActions() {
        // A lease id of 0 is reported before any account request, since pickAccounts passes the
        // lease id to the picker.
        if (payment.getLeaseId() == 0) {
            showLeaseMissing();
        } else if (glAccounts.isMissingData()) {
            pickAccounts();
        } else {
            showBalanceMessage();
        }
    }

    private void refreshViews() {
        // The upload indicator and the remove control are mutually exclusive and depend only on
        // pendingUpload.
        view.setUploadVisibility(pendingUpload != null ? View.VISIBLE : View.GONE);
        view.setRemoveVisibility(pendingUpload == null ? View.VISIBLE : View.GONE);
        // Passes 1 or 0, not View visibility constants.
        view.setAttachVisibility(imageId >= 0 ? 1 : 0);
        UploadedFile image = getDisplayValues().getMatchingImage();

        if (image != null) {
            view.setImageName(image.getPhysicalFileName());
        } else {
            view.clearImage();
        }
    }

    private void pickAccounts() {
        // Empties the allocator before asking the picker for liability and income account types
        // and the accounts of the payment's lease.
        glAccounts.clear();
        accountPicker.selectAccountTypes(AccountType.LIABILITY, AccountType.INCOME);
        accountPicker.selectAccount(payment.getLeaseId());
    }

    private void showBalanceMessage() {
        view.moveAmountCursorToEnd();
        view.setBalanceText(displayValues.getBalanceText());
    }

    // Reads the typed digits as minor currency units, e.g. "1234" becomes 12.34 with two fraction digits.
    private BigDecimal parseAmount(String unformatted) {
        // Drops every non-digit, including symbols and separators, so a formatted "$1,234.56"
        // reads back as 1234.56; an empty result counts as zero.
        String numericOnly = unformatted.replaceAll("[^\\d]", "");

        if (numericOnly.isEmpty()) {
            numericOnly = "0";
        }

        // Scaling first and then dividing by 10 to the number of fraction digits keeps that scale
        // and divides exactly, e.g. 1 becomes 1.00 and then 0.01.
        return new BigDecimal(numericOnly)
                .setScale(currencyFormat.getMaximumFractionDigits(), BigDecimal.ROUND_FLOOR)
                .divide(new BigDecimal(Math.pow(10, currencyFormat.getMaximumFractionDigits())), BigDecimal.ROUND_FLOOR);
    }

	private void showLeaseMissing() {
		view.showPreparationError(messages.getLeaseMessage(), false);
	}

	private void showAccountsError(ApiError error) {
		// Only network errors are offered a retry; the missing-lease message above never is.
		view.showPreparationError(messages.getAccountsErrorMessage(error), error.isNetworkError());
    }

    private void applyTenant(TenantForPayment tenant) {
        // A null tenant leaves the default Payment untouched. Otherwise the memo defaults to
        // "Payment", and the payee and bank account come from the resident and the unit.
        if (tenant != null) {
            Lease lease = tenant.getLease();
            ResidentProfile profile = tenant.getTenant();
            Unit unit = tenant.getUnit();
            payment.setMemo("Payment");
            payment.setLeaseId(lease.getId());
            payment.setPayee(profile.getId(), profile.getFirstName() + " " + profile.getLastName());
            payment.setBankAccount(unit.getBuildingId(), unit.getBuildingName() + " - " + unit.getUnitNumber());
        }
    }

    private void deleteImageFiles() {
        // Deletes, through fileStore, only the local files held for imageId; with none, nothing is
        // deleted.
        List<File> files = attachments.getFiles(imageId);

        if (!files.isEmpty()) {
            fileStore.deleteFiles(files.toArray(new File[files.size()]));
        }
    }

    public interface PaymentEntryView {
		void showPreparationError(String message, boolean canRetry);
		void setBalanceText(String balance);
		void setAmountText(String amountOrEmpty);
        void setAmountLabel(String label, String value);
        void refreshMenu();
        void dismissDatePicker();
        void moveAmountCursorToEnd();
        void clearImage();
        void showDatePicker(int year, int month, int day);

        void setTypeIndex(int typeIndex);

        void setCheckNumberField(String hint, String description);

        void setNotesField(String hint, String memo);

        void setCheckNumberRowVisibility(int visibility);

        void setMaxCheckNumberLength(int maxLength);

        void setNotesRemaining(int remainingNotes);

        void setMaxNotesLength(int notesLength);

        void setDateLabel(String dateHint, String date);

        void setEmailReceiptChecked(boolean checked);

        void setAmountWarning(String amountWarning);

        void showUploadError(String message);

        void setStatusText(String summary);

        void requireLogin();

        void showPhotoSourceDialog(boolean hasImage);

        void setUploadVisibility(int uploading);

        void setRemoveVisibility(int removing);

        void setAttachVisibility(int attaching);

        void setImageName(String fileName);

        /**
         * failedImageID is -1 unless the last upload of the current image failed.
         */
        void submitPayment(Payment payment, Collection<GLAccount> accounts, Collection<GLAccountBalance> accountBalances, int imageId, int failedImageID);
        void close();
    }

    public interface AccountPicker {
		void selectAccountTypes(AccountType... account);
		void selectAccount(long id);
    }

    /**
     * Inner class, so each getter reads the presenter's current payment, accounts and image state
     * rather than a snapshot.
     */
    public class PaymentDisplayValues {
        public boolean isSubmittable() {
            return glAccounts.isReady() && payment.getTotalAmount().compareTo(minAmount) >= 0 && payment.getTotalAmount().compareTo(maxAmount) <= 0;
        }

        public String[] getPaymentTypeNames() {
            PaymentMethod[] methods = PaymentMethod.values();
            String[] names = new String[methods.length];

            for (int index = 0; index < methods.length; index++) {
                names[index] = paymentTypeNames.getPaymentMethodText(methods[index]);
            }

            return names;
        }

        public String getSummary() {
            return payment.getPayeeName() + " | " + payment.getBankAccountName();
        }

        public String getBalanceText() {
            return currencyFormat.format(glAccounts.getTotalBalance());
        }

        public String getAmountText() {
            return currencyFormat.format(payment.getTotalAmount());
        }

        public String getOverLimitMessage() {
            // Null unless the amount is over maxAmount; otherwise rangeFormatter joins the
            // formatted min and max into the message.
            return payment.getTotalAmount().compareTo(maxAmount) > 0 ? rangeFormatter.join(currencyFormat.format(minAmount), currencyFormat.format(maxAmount)) : null;
        }

        public String getDateText() {
            return dateFormat.format(payment.getEntryDate().getTime());
        }

        public String getAmountOrEmpty() {
            // A zero amount becomes an empty string instead of a formatted zero.
            return payment.getTotalAmount().compareTo(BigDecimal.ZERO) > 0 ? currencyFormat.format(payment.getTotalAmount()) : "";
        }

        public String getCurrencyRequiredLabel() {
            return currencyFormat.getCurrency().getSymbol() + " required";
        }

        public int getCashRowVisibility() {
            return payment.getPaymentMethod() != PaymentMethod.CASH ? View.VISIBLE : View.GONE;
        }

        public int getRemainingNotes() {
            // Never below zero; e.g. the default memo "Payment" of 7 characters leaves 58.
            return Math.max(0, 65 - payment.getMemo().length());
        }

        public Payment getPayment() {
            return payment;
        }

        /**
         * Returns the first uploaded file only when no upload is in progress and its physical name
         * equals the payment's attachment path; otherwise null, which makes refreshViews clear the
         * image.
         */
        public UploadedFile getMatchingImage() {
            String filename = payment.getAttachmentPath();
            List<UploadedFile> uploadedFiles = attachments.getUploadedFiles(imageId);
            UploadedFile matchingFile = uploadedFiles.isEmpty() ? null : uploadedFiles.get(0);

            return pendingUpload != null || filename == null || matchingFile == null || !matchingFile.getPhysicalFileName().equals(filename) ?
                    null : matchingFile;
        }
    }
}
