/*
 * Models a note attached to another entity, holding its text, who last updated it and when, and
 * converts it between API JSON, a JSON map and an Android Parcel. parse and parseList read the API
 * form, and toJson writes the same keys back. The Parcel constructor reads fields in the order
 * writeToParcel writes them. Notes are ordered by last-updated date through compareTo, which hands
 * off to compareByLastUpdated.
 */
package com.cyrarex.Buildium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrarex.Buildium.utils.JsonUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Note implements Parcelable, JsonConvertible, Serializable, Comparable {
    private long id = -1L;
    private BDate lastUpdated = null;
    private String updatedBy = "";
    private String description = "";
    private long associatedEntityId = -1L;
    private TypeIdText associatedEntityType = new TypeIdText();

    public Note() { }

    protected Note(Parcel in) {
        id = in.readLong();
        lastUpdated = in.readParcelable(BDate.class.getClassLoader());
        updatedBy = in.readString();
        description = in.readString();
        associatedEntityId = in.readLong();
        associatedEntityType = in.readParcelable(TypeIdText.class.getClassLoader());
    }

    /**
     * Notes with no date sort after dated ones, and two undated notes compare equal. For two dated
     * notes the sign of compareDate is flipped, so their order is the reverse of compareDate's.
     * Example: this note undated and another dated gives 1, which places this note later.
     */
    public int compareByLastUpdated(Note another) {
        BDate dateL = getLastUpdated();
        BDate dateR = another.getLastUpdated();
        return dateL == null ? (dateR == null ? 0 : 1) : dateR == null ? -1 : -dateL.compareDate(dateR);
    }

    public long getId() {
        return id;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public String getDescription() {
        return description;
    }

    public long getAssociatedEntityId() {
        return associatedEntityId;
    }

    public void setAssociatedEntityId(long associatedEntityId) {
        this.associatedEntityId = associatedEntityId;
    }

    public TypeIdText getAssociatedEntityType() {
        return associatedEntityType;
    }

    public void setAssociatedEntityType(TypeIdText associatedEntityType) {
        this.associatedEntityType = associatedEntityType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }

    public BDate getLastUpdated() {
        return lastUpdated;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setLastUpdated(BDate lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * A null lastUpdated is left out; every other field is written under the key parse reads.
     */
    @Override
    public JSONObject toJson() {
        Map<String, Object> map = new HashMap<>(4);
        map.put("Id", id);
        if (lastUpdated != null) map.put("LastUpdated", lastUpdated.toJsonDate());
        map.put("UpdatedBy", updatedBy);
        map.put("Description", description);
        map.put("AssociatedEntityId", associatedEntityId);
        map.put("AssociatedEntityType", associatedEntityType.toJson());
        return new JSONObject(map);
    }

    /**
     * The array comes from JsonUtils.getResultsArray. A null object or a null array yields an
     * empty list, and entries that are not objects become null items.
     */
    public static ResultList<Note> parseList(JSONObject json) {
        ResultList<Note> list = new ResultList<>();
        if (json != null) {
            JSONArray results = JsonUtils.getResultsArray(json);
            if (results != null) {
                for (int i = 0; i < results.length(); i++) {
                    Note note = parse(results.optJSONObject(i));
                    list.getItems().add(note);
                }
            }
        }
        return list;
    }

    /**
     * optLong and optString give 0 and empty text for missing keys, so a note parsed from sparse
     * JSON has id 0, not the -1 default.
     */
    public static Note parse(JSONObject json) {
        if (json == null) return null;
        Note note = new Note();
        note.setId(json.optLong("Id"));
        note.setAssociatedEntityId(json.optLong("AssociatedEntityId"));
        note.setAssociatedEntityType(TypeIdText.parse(json.optJSONObject("AssociatedEntityType")));
        note.setDescription(json.optString("Description"));
        note.setLastUpdated(BDate.fromString(json.optString("LastUpdated")));
        note.setUpdatedBy(json.optString("UpdatedBy"));
        return note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(lastUpdated, flags);
        dest.writeString(updatedBy);
        dest.writeString(description);
        dest.writeLong(associatedEntityId);
        dest.writeParcelable(associatedEntityType, flags);
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    /**
     * With the raw Comparable signature, an argument that is not a Note fails with
     * ClassCastException at the cast.
     */
    @Override
    public int compareTo(Object another) {
        return compareByLastUpdated((Note) another);
    }
}
