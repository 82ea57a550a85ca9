/*
 * Immutable record of one file as the server stores it after upload, read strictly from JSON and
 * written back under the same four keys.
 */
package com.cyrarex.Buildium.upload.model;

import com.cyrarex.Buildium.data.JsonConvertible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadedFile implements JsonConvertible
{
	static public UploadedFile fromJson(JSONObject json) throws JSONException {
		// getLong, getString and getInt throw JSONException on a missing or unconvertible key,
		// unlike the opt calls in other models, so one bad entry fails the whole parse.
		return new UploadedFile(
				json.getLong("Id"), json.getString("OriginalFileName"),
				json.getString("PhysicalFileName"), json.getInt("Size"));
	}

	static public List<UploadedFile> listFromJson(JSONArray json) throws JSONException {
		List<UploadedFile> result = new ArrayList<>();

		// No partial list is returned: the first bad element passes its exception to the caller.
		for (int i = 0; i < json.length(); i++)
			result.add(fromJson(json.getJSONObject(i)));

		return result;
	}

	private final Long id;
	private final String originalFileName;
	private final String physicalFileName;
	private final int size;


	public UploadedFile(Long id, String originalFileName, String physicalFileName, int size)
	{
		this.id = id;
		this.originalFileName = originalFileName;
		this.physicalFileName = physicalFileName;
		this.size = size;
	}

	public String getOriginalFileName()
	{
		return originalFileName;
	}

	public String getPhysicalFileName()
	{
		return physicalFileName;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public JSONObject toJson() {
		HashMap<String, Object> data = new HashMap<>();
		data.put("Id", id);
		data.put("OriginalFileName", originalFileName);
		data.put("PhysicalFileName", physicalFileName);
		data.put("Size", size);
		return new JSONObject(data);
	}
}
