/*
 * Tests how JsonUtils unwraps the server's envelopes and returns null, rather than throwing, for
 * null input or a missing part.
 */
package com.cyrarex.Buildium.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's envelopes: {"d":{...}} for an entity, {"d":{"results":[...]}} for a collection. */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void envelopesAreUnwrappedAndMissingPartsGiveNull() throws Exception {
        JSONObject collection = new JSONObject("{'d':{'results':[{'Id':10},{'Id':11}]}}");
        assertEquals(2, JsonUtils.getNestedResultsArray(collection).length());
        assertEquals(10, JsonUtils.getFirstResult(collection).getLong("Id"));
        // Unwrapping in two steps, getDataObject then getResultsArray, gives the same array as
        // getNestedResultsArray.
        assertEquals(11, JsonUtils.getResultsArray(JsonUtils.getDataObject(collection)).getJSONObject(1).getLong("Id"));
        assertEquals(5, JsonUtils.getDataObject(new JSONObject("{'d':{'Id':5}}")).getLong("Id"));

        assertNull(JsonUtils.getDataObject(null));
        // Without a "d" key there is no data object.
        assertNull(JsonUtils.getDataObject(new JSONObject("{'results':[]}")));
        assertNull(JsonUtils.getResultsArray(null));
        // An entity envelope has no "results", so the nested array is null.
        assertNull(JsonUtils.getNestedResultsArray(new JSONObject("{'d':{'Id':5}}")));
        assertNull(JsonUtils.getNestedResultsArray(new JSONObject("{}")));
        // Empty results give null from getFirstResult instead of an index error.
        assertNull(JsonUtils.getFirstResult(new JSONObject("{'d':{'results':[]}}")));
        // A JSON null under "d" counts as missing.
        assertNull(JsonUtils.getFirstResult(new JSONObject("{'d':null}")));
    }
}
