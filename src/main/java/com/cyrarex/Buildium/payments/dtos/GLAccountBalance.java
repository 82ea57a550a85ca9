/*
 * Holds one general-ledger account's id, name, balance and pending balance. It is built from a
 * JSON object by fromJson, or from each object of a JSON array by listFromJson, and passed between
 * Android components as a Parcelable. Amounts stay BigDecimal on both paths: JSON string fields
 * are parsed with the BigDecimal string constructor, and the parcel carries them as their toString
 * text, so no floating-point rounding happens in either direction.
 */
package com.cyrarex.Buildium.payments.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLAccountBalance implements Parcelable {
    private final long id;
    private final String name;
    private final BigDecimal balance;
    private final BigDecimal pendingBalance;

    /**
     * A missing key throws JSONException, and text that is not a decimal number makes the
     * BigDecimal constructor throw NumberFormatException.
     */
    public static GLAccountBalance fromJson(JSONObject jsonObject) throws JSONException {
        return new GLAccountBalance(
                jsonObject.getLong("GLAccountId"),
                jsonObject.getString("GLAccountName"),
                new BigDecimal(jsonObject.getString("Balance")),
                new BigDecimal(jsonObject.getString("PendingBalance"))
        );
    }

    public static List<GLAccountBalance> listFromJson(JSONArray jsonArray) throws JSONException {
        List<GLAccountBalance> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(fromJson(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    public GLAccountBalance(long id, String name, BigDecimal balance, BigDecimal pendingBalance) {
        this.id = id;
        this.name = name;
        this.balance = balance;
        this.pendingBalance = pendingBalance;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (id, name, balance, pending
     * balance); reordering either side shifts every later field.
     */
    protected GLAccountBalance(Parcel in) {
        id = in.readLong();
        name = in.readString();
        balance = new BigDecimal(in.readString());
        pendingBalance = new BigDecimal(in.readString());
    }

    public static final Creator<GLAccountBalance> CREATOR = new Creator<GLAccountBalance>() {
        @Override
        public GLAccountBalance createFromParcel(Parcel in) {
            return new GLAccountBalance(in);
        }

        @Override
        public GLAccountBalance[] newArray(int size) {
            return new GLAccountBalance[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(balance.toString());
        dest.writeString(pendingBalance.toString());
    }
}
