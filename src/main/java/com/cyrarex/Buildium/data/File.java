/*
 * Client model of a stored file record, mapping server JSON and a Parcel onto the same set of
 * fields. listFromJson takes the results array through JsonUtils and builds each entry with
 * fromJson, and toJson writes the fields back under the same keys. writeToParcel and the Parcel
 * constructor move the object between components. Fields start as -1 ids, empty strings and empty
 * TypeIdText and BDate objects. mimeType is carried only by the Parcel form; JSON neither reads
 * nor writes it.
 */
package com.cyrarex.Buildium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrarex.Buildium.utils.JsonUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class File implements Parcelable, Labeled, JsonConvertible, Serializable
{
	/**
	 * -1 is the default for new objects; fromJson overwrites it, and optLong gives 0, not -1, when
	 * Id is absent.
	 */
	private long id = -1;
	private TypeIdText fileType = new TypeIdText();
	private BDate lastUpdated = new BDate();
	private String updatedBy = "";
	private String description = "";
	private long associatedEntityId = -1;
	private TypeIdText associatedEntityType = new TypeIdText();
	private String mimeType = "";
	private String title = "";
	private String size = "";
	private String physicalFileName = "";
	private String originalFileName = "";
	private int visibility;

	@Override
	public JSONObject toJson()
	{
		HashMap<String, Object> data = new HashMap<String, Object>(4);
		data.put("Id",                    this.id);
		// lastUpdated is null after fromJson meets a missing or unparsable LastUpdated, and the
		// key is then left out rather than written as null.
		if (this.lastUpdated != null)
			data.put("LastUpdated",           this.lastUpdated.toJsonDate());
		data.put("UpdatedBy",             this.updatedBy);
		data.put("Description",           this.description);
		data.put("AssociatedEntityId",    this.associatedEntityId);
		data.put("AssociatedEntityType",  this.associatedEntityType.toJson());
		data.put("FileType",              this.fileType.toJson());
		data.put("Visibility",            this.visibility);
		data.put("Title",                 this.title);
		data.put("PhysicalFileName",      this.physicalFileName);
		data.put("OriginalFileName",      this.originalFileName);
		data.put("Size",                  this.size);
		return new JSONObject(data);
	}

	static public ResultList<File> listFromJson(JSONObject json)
	{
		ResultList<File> result = new ResultList<File>();
		if (json != null)
		{
			JSONArray items = JsonUtils.getResultsArray(json);
			// A null array means no items and yields an empty list.
			if (items != null)
				for (int i = 0; i < items.length(); i++)
				{
					// optJSONObject returns null for an element that is not an object, and
					// fromJson then returns null, so the list can hold null entries.
					result.getItems().add(fromJson(items.optJSONObject(i)));
				}
		}
		return result;
	}

	private static File fromJson(JSONObject json)
	{
		File file = null;
		if (json != null)
		{
			file = new File();
			file.setId(                      json.optLong  ("Id"));
			file.setAssociatedEntityId(      json.optLong  ("AssociatedEntityId"));
			file.setAssociatedEntityType(TypeIdText.parse( json.optJSONObject("AssociatedEntityType")));
			file.setDescription(             json.optString("Description"));
			// optString gives "" for a missing key, which parseDate cannot parse, so lastUpdated
			// then becomes null instead of the default empty BDate.
			file.setLastUpdated(BDate.fromString(json.optString("LastUpdated")));
			file.setUpdatedBy(               json.optString("UpdatedBy"));
			file.setFileType(TypeIdText.parse( json.optJSONObject("FileType")));
			file.setVisibility(              json.optInt   ("Visibility"));
			file.setTitle(                   json.optString("Title"));
			file.setPhysicalFileName(        json.optString("PhysicalFileName"));
			file.setOriginalFileName(        json.optString("OriginalFileName"));
			file.setSize(                    json.optString("Size"));
		}
		return file;
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public String getDisplayName(boolean fullName)
	{
		// fullName has no effect; every display name is the title.
		return getName();
	}

	@Override
	public String getName()
	{
		// A null title, set through setTitle or read back from a Parcel, becomes the text "null"
		// here.
		return String.valueOf(title);
	}

	public TypeIdText getFileType()
	{
		return fileType;
	}

	public void setFileType(TypeIdText value)
	{
		fileType = value;
	}

	public BDate getLastUpdated()
	{
		return lastUpdated;
	}

	public void setLastUpdated(BDate value)
	{
		lastUpdated = value;
	}

	public String getUpdatedBy()
	{
		return updatedBy;
	}

	public void setUpdatedBy(String value)
	{
		updatedBy = value;
	}

	public String getDescription()
	{
		return description;
	}

	public long getAssociatedEntityId()
	{
		return associatedEntityId;
	}

	public void setAssociatedEntityId(long value)
	{
		associatedEntityId = value;
	}

	public TypeIdText getAssociatedEntityType()
	{
		return associatedEntityType;
	}

	public void setAssociatedEntityType(TypeIdText value)
	{
		associatedEntityType = value;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSize()
	{
		return size;
	}

	public String getPhysicalFileName()
	{
		return physicalFileName;
	}

	public void setPhysicalFileName(String value)
	{
		physicalFileName = value;
	}

	public String getOriginalFileName()
	{
		return originalFileName;
	}

	public void setOriginalFileName(String value)
	{
		originalFileName = value;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setVisibility(int visibility)
	{
		this.visibility = visibility;
	}

	// The sharing row shows the file's Visibility code as sent by the server
	public String getSharing()
	{
		return String.valueOf(visibility);
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setSize(String size)
	{
		this.size = size;
	}

	public File() { }

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the read order in the Parcel constructor field by field;
		// reordering or inserting on one side alone shifts every later value.
		dest.writeLong(this.id);
		// writeParcelable records the class name, so a null fileType or lastUpdated round-trips as
		// null.
		dest.writeParcelable(this.fileType, flags);
		dest.writeParcelable(this.lastUpdated, flags);
		dest.writeString(this.updatedBy);
		dest.writeString(this.description);

		dest.writeLong(this.associatedEntityId);
		dest.writeParcelable(this.associatedEntityType, flags);
		dest.writeInt(this.visibility);
		dest.writeString(this.mimeType);
		dest.writeString(this.title);
		dest.writeString(this.size);
		dest.writeString(this.physicalFileName);
		dest.writeString(this.originalFileName);
	}

	protected File(Parcel in)
	{
		this.id = in.readLong();
		// The class loaders let readParcelable find TypeIdText and BDate, which the default loader
		// may not resolve.
		this.fileType = in.readParcelable(TypeIdText.class.getClassLoader());
		this.lastUpdated = in.readParcelable(BDate.class.getClassLoader());
		this.updatedBy = in.readString();
		this.description = in.readString();
		this.associatedEntityId = in.readLong();
		this.associatedEntityType = in.readParcelable(TypeIdText.class.getClassLoader());
		this.visibility = in.readInt();
		this.mimeType = in.readString();
		this.title = in.readString();
		this.size = in.readString();
		this.physicalFileName = in.readString();
		this.originalFileName = in.readString();
	}

	/**
	 * Used by Parcel and by Intent extras to rebuild File objects and arrays of them.
	 */
	public static final Creator<File> CREATOR = new Creator<File>()
	{
		public File createFromParcel(Parcel source)
		{
			return new File(source);
		}

		public File[] newArray(int size)
		{
			return new File[size];
		}
	};
}
