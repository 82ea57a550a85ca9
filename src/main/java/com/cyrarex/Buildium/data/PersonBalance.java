/*
 * Parses a person's available balance and person id from JSON. A null source keeps personId -1 and
 * an empty balance string.
 */
package com.cyrarex.Buildium.data;

import org.json.JSONObject;

public class PersonBalance {
    public long personId = -1;
    public String availableBalance = "";

    public static PersonBalance fromJson(JSONObject src) {
        PersonBalance obj = new PersonBalance();
        if (src != null) {
            obj.availableBalance = src.optString("AvailableBalance");
            obj.personId = src.optLong("PersonId");
        }
        return obj;
    }
}
