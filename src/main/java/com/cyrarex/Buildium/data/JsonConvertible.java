package com.cyrarex.Buildium.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Convenience to enforce business object defines serialization back to json
 */
public interface JsonConvertible extends Serializable {
    JSONObject toJson();
}
