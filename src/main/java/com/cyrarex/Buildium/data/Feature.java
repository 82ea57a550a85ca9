/*
 * A TypeIdText with an extra residential flag, read from and written to JSON under the keys Id,
 * Text and ForResidential. listFromJson reads the "results" array and converts each element with
 * fromJson.
 */
package com.cyrarex.Buildium.data;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Feature extends TypeIdText implements Serializable
{
    private boolean forResidential = false;
    public boolean getForResidential()
    {
        return forResidential;
    }
    public void setForResidential(boolean value)
    {
        forResidential = value;
    }

    @Override
    public JSONObject toJson()
    {
        HashMap<String, Object> data = new HashMap<String, Object>(4);
        data.put("Id", this.getId());
        data.put("Text", this.getTextValue());
        data.put("ForResidential", this.getForResidential());
        return new JSONObject(data);
    }

    public static Feature fromJson(JSONObject json)
    {
        // Missing keys fall back to 0, "" and false. A null object yields such a default Feature,
        // so listFromJson adds one for each array element that is not an object.
        Feature feature = new Feature();
        if (json != null)
        {
            feature.setId(json.optLong("Id"));
            feature.setText(json.optString("Text"));
            feature.setForResidential(json.optBoolean("ForResidential"));
        }
        return feature;
    }

    public static ResultList<Feature> listFromJson(JSONObject json)
    {
        ResultList<Feature> result = new ResultList<Feature>();
        if (json != null)
        {
            JSONArray items = json.optJSONArray("results");
            for (int i = 0; items != null && i < items.length(); i++)
            {
                result.getItems().add(fromJson(items.optJSONObject(i)));
            }
        }
        return result;
    }
}
