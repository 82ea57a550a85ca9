/*
 * One debit or credit line of a payment: a building id, a general-ledger account and an amount.
 * The building id is fixed once built, while the account and amount can be changed afterwards
 * through setters. A posting is sent to the server through toJson, moved between Android
 * components by parceling, and compared field by field in equals, where amounts are compared by
 * numeric value.
 */
package com.cyrarex.Buildium.payments.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrarex.Buildium.data.JsonConvertible;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class JournalPosting implements Parcelable, JsonConvertible {
    private final long buildingId;
    private long glAccountId = 0;
    private String glAccountName = "";
    private BigDecimal amount = BigDecimal.ZERO;

    public JournalPosting(long buildingId, long glAccountId, String glAccountName, BigDecimal amount) {
        this.buildingId = buildingId;
        this.glAccountId = glAccountId;
        this.glAccountName = glAccountName;
        this.amount = amount;
    }

    protected JournalPosting(Parcel in) {
        buildingId = in.readLong();
        glAccountId = in.readLong();
        glAccountName = in.readString();
        // The amount travels as its toString text, so its exact digits and scale survive; the read
        // order must match writeToParcel.
        amount = new BigDecimal(in.readString());
    }

    public static final Creator<JournalPosting> CREATOR = new Creator<JournalPosting>() {
        @Override
        public JournalPosting createFromParcel(Parcel in) {
            return new JournalPosting(in);
        }

        @Override
        public JournalPosting[] newArray(int size) {
            return new JournalPosting[size];
        }
    };

    public long getGlAccountId() {
        return glAccountId;
    }

    public String getGlAccountName() {
        return glAccountName;
    }

    public void setGlAccount(long glAccountId, String glAccountName) {
        this.glAccountId = glAccountId;
        this.glAccountName = glAccountName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(buildingId);
        dest.writeLong(glAccountId);
        dest.writeString(glAccountName);
        dest.writeString(amount.toString());
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("BuildingId", buildingId);
            jsonObject.put("GLAccountId", glAccountId);
            jsonObject.put("GLAccountName", glAccountName);
            // Sent as a string, not a JSON number, so the exact decimal digits reach the server
            // unchanged.
            jsonObject.put("Amount", amount.toString());
            return jsonObject;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof  JournalPosting)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        JournalPosting other = (JournalPosting) o;
        // compareTo is used instead of BigDecimal.equals, which also compares scale, so amounts
        // 5.0 and 5.00 count as equal. A null glAccountName on the other posting, or a null amount
        // on either posting, throws NullPointerException here.
        return other.buildingId == buildingId &&
                other.glAccountId == glAccountId &&
                other.glAccountName.equals(glAccountName) &&
                other.amount.compareTo(amount) == 0;
    }
}
