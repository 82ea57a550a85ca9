/*
 * Account-holder record that is parsed from and written to JSON under the same seven keys, with
 * field-by-field equality. The field defaults apply only to an instance made with the implicit
 * constructor, because fromJson overwrites every field.
 */
package com.cyrarex.Buildium.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subscriber implements JsonConvertible, Serializable {

    private long id = -1;
    private String name = "";
    private String contactLegalName = "";
    /**
     * Holds only for unparsed instances; fromJson stores "" when "Culture" is absent, because
     * optString defaults to empty text.
     */
    private String culture = "en-US";
    private String url = "";
    /**
     * Likewise, a parsed record without "CountryId" or "AddressFormatId" gets 0 here, not 244.
     */
    private long countryId = 244;
    private long addressFormatId = 244;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContactLegalName() {
        return contactLegalName;
    }

    public String getUrl() {
        return url;
    }

    public String getCulture() {
        return culture;
    }

    public long getCountryId() {
        return countryId;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }

    @Override
    public JSONObject toJson() {
        Map<String,Object> map = new HashMap<>();
        map.put("Id", id);
        map.put("Name", name);
        map.put("ContactLegalName", contactLegalName);
        map.put("Culture", culture);
        map.put("Url", url);
        map.put("CountryId", countryId);
        map.put("AddressFormatId", addressFormatId);
        return new JSONObject(map);
    }

    public static Subscriber fromJson(JSONObject obj) {
        // A null object returns null rather than a default instance, and UserSession keeps that
        // null when its "Subscriber" key is missing.
        Subscriber subscriber = null;
        if (obj != null) {
            subscriber = new Subscriber();
            subscriber.id = obj.optLong("Id");
            subscriber.name = obj.optString("Name");
            subscriber.contactLegalName = obj.optString("ContactLegalName");
            subscriber.culture = obj.optString("Culture");
            subscriber.url = obj.optString("Url");
            subscriber.countryId = obj.optLong("CountryId");
            subscriber.addressFormatId = obj.optLong("AddressFormatId");
        }
        return subscriber;
    }

    public static ResultList<Subscriber> listFromJson(JSONArray arr) {
        ResultList<Subscriber> list = new ResultList<>();
        // For each non-object element fromJson returns null, so a null entry is added at that
        // position. The list length therefore always equals the array length.
        for (int j = 0; j < arr.length(); j++) {
            JSONObject item = arr.optJSONObject(j);
            list.getItems().add(Subscriber.fromJson(item));
        }
        return list;
    }

    /**
     * Compares all seven serialized fields in turn and stops at the first difference. Strings are
     * compared with equals, so they must be non-null, which fromJson ensures through optString.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = true;
        if (this == obj) {
            isEqual = true;
        } else if (!(obj instanceof Subscriber)) {
            isEqual = false;
        } else {
            Subscriber rhs = (Subscriber)obj;
            if (this.id != rhs.id) isEqual = false;
            else if (!this.name.equals(rhs.name)) isEqual = false;
            else if (!this.contactLegalName.equals(rhs.contactLegalName)) isEqual = false;
            else if (!this.culture.equals(rhs.culture)) isEqual = false;
            else if (!this.url.equals(rhs.url)) isEqual = false;
            else if (this.countryId != rhs.countryId) isEqual = false;
            else if (this.addressFormatId != rhs.addressFormatId) isEqual = false;
        }
        return isEqual;
    }
}
