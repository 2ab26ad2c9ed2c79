package com.solbelix.jericho.network.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Short user record inside other replies (creators, solvers, voters, mentions, user lists). It is
 * Parcelable for intents and Serializable because the nominee lists are saved with
 * putSerializable.
 */
public class UserBean implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ID = "id";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String PROFILE_PICTURE = "profile_picture";
    public static final String FOLLOW = "follow";

    @Expose
    @SerializedName(ID)
    public String id;

    @Expose
    @SerializedName(FIRST_NAME)
    public String firstName;

    @Expose
    @SerializedName(LAST_NAME)
    public String lastName;

    @Expose
    @SerializedName(PROFILE_PICTURE)
    public String profilePicture;

    /**
     * As in User: "0" means the signed-in user does not follow this one. It may be null when the
     * reply does not carry it.
     */
    @Expose
    @SerializedName(FOLLOW)
    public String follow;

    public UserBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.profilePicture);
        dest.writeString(this.follow);
    }

    private UserBean(Parcel in) {
        this.id = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.profilePicture = in.readString();
        this.follow = in.readString();
    }

    public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
        @Override
        public UserBean createFromParcel(Parcel source) {
            return new UserBean(source);
        }

        @Override
        public UserBean[] newArray(int size) {
            return new UserBean[size];
        }
    };
}
