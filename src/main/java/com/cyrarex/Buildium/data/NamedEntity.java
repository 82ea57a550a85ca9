/*
 * Id-and-name pair used as a generic reference. fromJson or listFromJson builds it from JSON, and
 * toJson writes it back under the same "Id" and "Name" keys, so a parsed entity serializes to the
 * shape it was read from.
 */
package com.cyrarex.Buildium.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class NamedEntity implements Labeled, JsonConvertible, Serializable {

    private long id = -1L;
    private String name = "";

    @SuppressWarnings("WeakerAccess")
    public NamedEntity() {
        // Nothing to do
    }

    public NamedEntity(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null object gives id -1 and name "", while an object that lacks "Id" gives id 0, because
     * optLong defaults to 0.
     */
    public static NamedEntity fromJson(JSONObject obj) {
        NamedEntity entity = new NamedEntity();
        if (obj != null) {
            entity.setId(obj.optLong("Id"));
            entity.setName(obj.optString("Name"));
        }
        return entity;
    }

    @Override
    public JSONObject toJson() {
        Map<String,Object> map = new HashMap<>();
        map.put("Id", id);
        map.put("Name", name);
        return new JSONObject(map);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName(boolean includeCode) {
        return name;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads the "results" array, which is the key ResultList.toJson writes. A null object or a
     * missing array yields an empty list, and a non-object element becomes a default entity with
     * id -1.
     */
    public static ResultList<NamedEntity> listFromJson(JSONObject obj) {
        ResultList<NamedEntity> list = new ResultList<>();
        if (obj != null) {
            JSONArray arr = obj.optJSONArray("results");
            for (int j = 0; arr != null && j < arr.length(); j++) {
                JSONObject item = arr.optJSONObject(j);
                list.getItems().add(NamedEntity.fromJson(item));
            }
        }
        return list;
    }

}
