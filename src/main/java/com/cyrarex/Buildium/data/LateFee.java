/*
 * Builds a late fee entry from JSON, reading "Id" and "LateFeeDescription". A null source leaves
 * id -1 and an empty description.
 */
package com.cyrarex.Buildium.data;

import org.json.JSONObject;

public class LateFee {

    public long id = -1;
    public String description = "";

    public static LateFee fromJson(JSONObject src) {
        LateFee obj = new LateFee();
        if (src != null) {
            obj.id = src.optLong("Id");
            obj.description = src.optString("LateFeeDescription");
        }
        return obj;
    }

}
