package com.solbelix.jericho.network.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A badge as listed on a user's badges screen or sent in a badge notification. The id and the
 * points are kept as strings, like the counts in User; has tells whether the user earned it.
 */
public class BadgeBean implements Parcelable {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String POINTS = "points";
    public static final String IMAGE = "image";
    public static final String HAS = "has";

    @Expose
    @SerializedName(ID)
    public String id;

    @Expose
    @SerializedName(NAME)
    public String name;

    @Expose
    @SerializedName(DESCRIPTION)
    public String description;

    @Expose
    @SerializedName(POINTS)
    public String points;

    @Expose
    @SerializedName(IMAGE)
    public String image;

    /**
     * Must be a JSON boolean.
     */
    @Expose
    @SerializedName(HAS)
    public boolean has;

    public BadgeBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.points);
        dest.writeString(this.image);
        dest.writeInt(this.has ? 1 : 0);
    }

    private BadgeBean(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.points = in.readString();
        this.image = in.readString();
        this.has = in.readInt() != 0;
    }

    public static final Creator<BadgeBean> CREATOR = new Creator<BadgeBean>() {
        @Override
        public BadgeBean createFromParcel(Parcel source) {
            return new BadgeBean(source);
        }

        @Override
        public BadgeBean[] newArray(int size) {
            return new BadgeBean[size];
        }
    };
}
