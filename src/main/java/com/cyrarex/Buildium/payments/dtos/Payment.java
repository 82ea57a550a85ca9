/*
 * Collects the fields of a payment being entered (payee, bank account, lease, method, date,
 * postings, total and an optional attachment) through setters, then turns them into the server's
 * JSON shape in toJson. It is also Parcelable so a partly filled payment can move between Android
 * components; the parcel constructor and writeToParcel must list the fields in the same order.
 * setPostings filters what it keeps, and the entry date is held as a BDate that the Calendar
 * setter and getters convert through epoch milliseconds.
 */
package com.cyrarex.Buildium.payments.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.JsonConvertible;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment implements Parcelable, JsonConvertible {
    private long payeeUserId = 0;
    private String payeeName = "";

    private long bankAccountId = 0;
    private String bankAccountName = "";

    private long leaseId = 0;
    private boolean sendEmailReceipt = false;
    private final boolean isCheckNumber = false;
    private String checkNumber = "";
    private String memo = "";

    /**
     * Sent unchanged as JournalCode in every toJson result and not parceled, since it never
     * varies.
     */
    private final int journalCode = 4;
    private PaymentMethod paymentMethodValue = PaymentMethod.CASH;

    /**
     * Defaults to the moment the Payment object is created.
     */
    private BDate entryDate = new BDate(Calendar.getInstance().getTimeInMillis());

    /**
     * The empty default cannot be added to; setPostings replaces it with a new list rather than
     * adding to it.
     */
    private List<JournalPosting> postings = Collections.emptyList();
    private BigDecimal totalAmount = BigDecimal.ZERO;

    private String attachmentPath = null;

    public Payment() {}

    /**
     * Reads every field in the order writeToParcel writes it. The payment method comes back by
     * ordinal, so reordering the PaymentMethod constants changes which method a parceled payment
     * restores to.
     */
    protected Payment(Parcel in) {
        payeeUserId = in.readLong();
        payeeName = in.readString();
        bankAccountId = in.readLong();
        bankAccountName = in.readString();
        leaseId = in.readLong();
        sendEmailReceipt = in.readByte() != 0;
        checkNumber = in.readString();
        memo = in.readString();
        paymentMethodValue = PaymentMethod.values()[in.readInt()];
        entryDate = in.readParcelable(BDate.class.getClassLoader());
        postings = in.createTypedArrayList(JournalPosting.CREATOR);
        totalAmount = new BigDecimal(in.readString());
        attachmentPath = in.readString();
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    public void setPayee(long payeeUserId, String payeeName) {
        this.payeeUserId = payeeUserId;
        this.payeeName = payeeName;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public void setBankAccount(long bankAccountId, String bankAccountName) {
        this.bankAccountId = bankAccountId;
        this.bankAccountName = bankAccountName;
    }

    public long getBankAccountId() {
        return bankAccountId;
    }

    public String getBankAccountName() {
        return bankAccountName;
    }

    public long getLeaseId() {
        return leaseId;
    }

    public void setLeaseId(long leaseId) {
        this.leaseId = leaseId;
    }

    public boolean isSendEmailReceipt() {
        return sendEmailReceipt;
    }

    public void setSendEmailReceipt(boolean sendEmailReceipt) {
        this.sendEmailReceipt = sendEmailReceipt;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getMemo() {
        return memo;
    }

    public void setPaymentMethod(PaymentMethod paymentMethodValue) {
        this.paymentMethodValue = paymentMethodValue;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethodValue;
    }

    public void setEntryDate(Calendar entryDate) {
        // Copies only the millisecond instant into the existing BDate, so the caller's Calendar is
        // not kept and later changes to it do not affect this payment.
        this.entryDate.setTimeMillis(entryDate.getTimeInMillis());
    }

    public Calendar getEntryDate() {
        return fillEntryDate(new GregorianCalendar());
    }

    /**
     * Sets the stored instant on the given Calendar and returns that same object, letting a caller
     * reuse one Calendar; getEntryDate passes a fresh GregorianCalendar.
     */
    public Calendar fillEntryDate(Calendar calendar) {
        calendar.setTimeInMillis(entryDate.getTimeMillis());
        return calendar;
    }

    /**
     * Keeps only postings with a nonzero account id and a nonzero amount. For example, from three
     * postings where one has account 0 and one has amount 0.00, only the third is stored. The
     * caller's list object is not kept, but the posting objects are shared with it.
     */
    public void setPostings(List<JournalPosting> postings) {
        this.postings = new ArrayList<>();
        for (JournalPosting journalPosting : postings) {
            if (journalPosting.getGlAccountId() != 0 && journalPosting.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                this.postings.add(journalPosting);
            }
        }
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(payeeUserId);
        dest.writeString(payeeName);
        dest.writeLong(bankAccountId);
        dest.writeString(bankAccountName);
        dest.writeLong(leaseId);
        dest.writeByte((byte) (sendEmailReceipt ? 1 : 0));
        dest.writeString(checkNumber);
        dest.writeString(memo);
        // The parcel stores the method's ordinal, not its server code.
        dest.writeInt(paymentMethodValue.ordinal());
        dest.writeParcelable(entryDate, flags);
        dest.writeTypedList(postings);
        dest.writeString(totalAmount.toString());
        dest.writeString(attachmentPath);
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            // Only the payee id goes into the JSON; payeeName, bankAccountId and bankAccountName
            // are held for the setters, getters and parcel but not written here.
            jsonObject.put("PayeeUserId", payeeUserId);
            jsonObject.put("LeaseId", leaseId);
            jsonObject.put("IsVoided", false);
            jsonObject.put("SendEmailReceipt", sendEmailReceipt);
            jsonObject.put("CheckNumber", checkNumber);
            jsonObject.put("Memo", memo);
            jsonObject.put("JournalCode", journalCode);
            // The server code from getValue, e.g. 4 for MONEY_ORDER, not the ordinal used in the
            // parcel.
            jsonObject.put("PaymentMethod", paymentMethodValue.getValue());
            jsonObject.put("EntryDate", entryDate.formatTime("yyyy-MM-dd"));

            JSONArray postingsArray = new JSONArray();
            for (JournalPosting journalPosting : postings) {
                postingsArray.put(journalPosting.toJson());
            }
            jsonObject.put("Postings", postingsArray);

            jsonObject.put("TotalAmount", totalAmount.toString());


            // An attachment entry is added only when a path has been set; with no path the
            // Attachments key is absent from the JSON.
            if (attachmentPath != null) {
                JSONObject attachmentObject = new JSONObject();
                attachmentObject.put("OriginalFileName", "Test File");
                attachmentObject.put("PhysicalFileName", attachmentPath);
                attachmentObject.put("FileType", "Image");

                JSONArray attachmentsArray = new JSONArray();
                attachmentsArray.put(attachmentObject);
                jsonObject.put("Attachments", attachmentsArray);

            }

            return jsonObject;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
