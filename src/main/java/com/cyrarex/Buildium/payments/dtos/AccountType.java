/*
 * Maps the integer account-type codes found in JSON to enum constants; fromJson reads the int
 * under the given key and hands it to fromValue. Codes run 0 to 5 in declaration order, so each
 * code equals its ordinal, which GLAccount's parcel code relies on.
 */
package com.cyrarex.Buildium.payments.dtos;

import org.json.JSONException;
import org.json.JSONObject;

public enum  AccountType {
    NONE(0),
    ASSET(1),
    LIABILITY(2),
    EQUITY(3),
    INCOME(4),
    EXPENSE(5);

    private final int value;

    private AccountType(int value) { this.value = value; }

    public int getValue() { return value; }

    public boolean matches(int checkValue) {
        return (getValue() == checkValue);
    }

    /**
     * Scans every constant in turn; an unmatched code such as 6 or -1 throws
     * IllegalArgumentException instead of returning null.
     */
    public static AccountType fromValue(int intValue) {
        for (AccountType e: AccountType.values()) {
            if (e.matches(intValue)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Integer value not a valid AccountType");
    }

    public static AccountType fromJson(JSONObject jsonObject, String key) throws JSONException {
        int intValue = jsonObject.getInt(key);
        return fromValue(intValue);
    }
}
