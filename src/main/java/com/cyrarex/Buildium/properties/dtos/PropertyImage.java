/*
 * Holds one property image record (id, caption, stored file name and a video provider code), built
 * from JSON and passed between Android components as a Parcelable. fromJson reads one object,
 * fromJsonArray applies it to each array element in order, and filterUnprovided narrows a list to
 * NONE entries. The Parcel constructor reads id, caption, file name and provider int in exactly
 * the order writeToParcel writes them, so the two must change together. Only the caption can
 * change after construction.
 */
package com.cyrarex.Buildium.properties.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyImage implements Parcelable {

    private final long id;
    private final String physicalFileName;
    private String caption;
    private final VideoProvider resourceProvider;

    public enum VideoProvider {
        UNKNOWN(-1),
        NONE(0),
        YOUTUBE(1),
        VIMEO(2);

        private final int value;

        VideoProvider(final int value) {
            this.value = value;
        }

        /**
         * Linear scan over the four constants. Any code with no match, such as 7, returns UNKNOWN
         * instead of throwing, so unexpected JSON or Parcel values still produce an object.
         */
        public static VideoProvider fromValue(final int value) {
            for (final VideoProvider provider : VideoProvider.values()) {
                if (provider.getValue() == value) {
                    return provider;
                }
            }

            return UNKNOWN;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Id, Caption and PhysicalFileName are required, and getLong and getString throw JSONException
     * when they are absent. A missing ResourceProviderId defaults to NONE's code 0, so such an
     * image is kept by filterUnprovided.
     */
    public static PropertyImage fromJson(final JSONObject object) throws JSONException {
        return new PropertyImage(
                object.getLong("Id"),
                object.getString("Caption"),
                object.getString("PhysicalFileName"),
                VideoProvider.fromValue(object.optInt("ResourceProviderId",
                        VideoProvider.NONE.getValue())));
    }

    /**
     * Builds the list in array order. The first element that fails in fromJson aborts the whole
     * call with JSONException, and no partial list is returned.
     */
    public static List<PropertyImage> fromJsonArray(final JSONArray jsonArray) throws JSONException {
        final List<PropertyImage> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(PropertyImage.fromJson(jsonArray.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Returns a new list and leaves the input unchanged. YOUTUBE, VIMEO and UNKNOWN entries are
     * dropped. For example, providers [NONE, VIMEO, UNKNOWN] give a one-element list.
     */
    public static List<PropertyImage> filterUnprovided(final List<PropertyImage> list) {
        final List<PropertyImage> result = new ArrayList<>();
        for (final PropertyImage image : list) {
            if (image.getResourceProvider() == VideoProvider.NONE) {
                result.add(image);
            }
        }

        return result;
    }

    public PropertyImage(
            final long id,
            final String caption,
            final String physicalFileName,
            final VideoProvider provider) {
        this.id = id;
        this.caption = caption;
        this.physicalFileName = physicalFileName;
        this.resourceProvider = provider;
    }

    protected PropertyImage(final Parcel in) {
        id = in.readLong();
        caption = in.readString();
        physicalFileName = in.readString();
        resourceProvider = VideoProvider.fromValue(in.readInt());
    }

    public static final Creator<PropertyImage> CREATOR = new Creator<PropertyImage>() {
        @Override
        public PropertyImage createFromParcel(final Parcel in) {
            return new PropertyImage(in);
        }

        @Override
        public PropertyImage[] newArray(final int size) {
            return new PropertyImage[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(final String caption) {
        this.caption = caption;
    }

    public String getPhysicalFileName() {
        return physicalFileName;
    }

    public VideoProvider getResourceProvider() {
        return resourceProvider;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(id);
        dest.writeString(caption);
        dest.writeString(physicalFileName);
        dest.writeInt(resourceProvider.getValue());
    }
}
