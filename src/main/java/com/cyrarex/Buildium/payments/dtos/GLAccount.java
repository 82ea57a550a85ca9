package com.cyrarex.Buildium.payments.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLAccount implements Parcelable {
    private final long id;
    private final String name;
    private final String description;
    private final AccountType type;
    private final String sortName;
    private final int nestLevel;

    public static GLAccount fromJson(JSONObject jsonObject) throws JSONException {
        return new GLAccount(
                jsonObject.getLong("Id"),
                jsonObject.getString("Name"),
                jsonObject.getString("Description"),
                AccountType.fromJson(jsonObject, "Type"),
                jsonObject.getString("SortName"),
                jsonObject.getInt("NestLevel"));
    }

    public static List<GLAccount> listFromJson(JSONArray jsonArray) throws JSONException {
        List<GLAccount> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(fromJson(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    public GLAccount(long id, String name, String description, AccountType type, String sortName, int nestLevel) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.sortName = sortName;
        this.nestLevel = nestLevel;
    }


    protected GLAccount(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        type = AccountType.values()[in.readInt()];
        sortName = in.readString();
        nestLevel = in.readInt();
    }

    public static final Creator<GLAccount> CREATOR = new Creator<GLAccount>() {
        @Override
        public GLAccount createFromParcel(Parcel in) {
            return new GLAccount(in);
        }

        @Override
        public GLAccount[] newArray(int size) {
            return new GLAccount[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public AccountType getType() {
        return type;
    }

    public String getSortName() {
        return sortName;
    }

    public String getIndentedName() {
        // four spaces of indent for each nesting level below the top one
        String tabs = new String(new char[Math.max(nestLevel - 1, 0)]).replace("\u0000", "    ");
        return tabs.concat(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(type.ordinal());
        dest.writeString(sortName);
        dest.writeInt(nestLevel);
    }
}
