/*
 * Parses an account balance record from a JSON object into read-only text fields. A null source
 * yields an instance that keeps its defaults: id -1 and empty strings.
 */
package com.cyrarex.Buildium.data;

import org.json.JSONObject;

public class AccountBalance {

    private long id = -1;
    private String balance = "";
    private String depositsHeld = "";

    public static AccountBalance fromJson(JSONObject src) {
        AccountBalance obj = new AccountBalance();
        if (src != null) {
            // optLong gives 0 when "Id" is absent, so an id of -1 comes only from a null source.
            obj.id = src.optLong("Id");
            obj.balance = src.optString("Balance");
            obj.depositsHeld = src.optString("DepositsHeld");
        }
        return obj;
    }

    public String getBalance() {
        return balance;
    }

    public String getDepositsHeld() {
        return depositsHeld;
    }

}
