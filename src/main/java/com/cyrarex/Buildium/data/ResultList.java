/*
 * Generic list wrapper whose toJson emits {"results": [...]}, calling toJson on each item in list
 * order. NamedEntity.listFromJson reads the same key back, and an empty list gives an empty array.
 */
package com.cyrarex.Buildium.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed container of JSON-convertible items, serialized under "results"
 */
public class ResultList<T extends JsonConvertible> implements JsonConvertible, Serializable {

    private List<T> items = new ArrayList<>();

    @SuppressWarnings("WeakerAccess")
    public ResultList() {
        // Nothing to do
    }

    /**
     * Stores the given list itself, so later changes made through either reference show up in
     * both.
     */
    public ResultList(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject toJson() {
        Map<String,Object> map = new HashMap<>(4);
        JSONArray array = new JSONArray();
        for(T item : items) {
            array.put(item.toJson());
        }
        map.put("results", array);
        return new JSONObject(map);
    }

}
