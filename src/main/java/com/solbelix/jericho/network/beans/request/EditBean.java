package com.solbelix.jericho.network.beans.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Editable profile fields. It is read from the same GET /user/{id} result as User, sent as the
 * body of the profile edit, and, built from a base64 photo alone, as the body of the picture
 * upload. Null fields are left out of the JSON.
 */
public class EditBean implements Parcelable {
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String ADDRESS = "location";
    public static final String PICTURE = "profile_picture";

    @Expose
    @SerializedName(value = FIRST_NAME)
    public String firstName;

    @Expose
    @SerializedName(value = LAST_NAME)
    public String lastName;

    @Expose
    @SerializedName(value = ADDRESS)
    public String address;

    /**
     * The picture URL when read from the server; the base64 JPEG when uploading a new picture.
     */
    @Expose
    @SerializedName(value = PICTURE)
    public String picture;

    public EditBean() {
    }

    public EditBean(String picture) {
        this.picture = picture;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.address);
        dest.writeString(this.picture);
    }

    private EditBean(Parcel in) {
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.address = in.readString();
        this.picture = in.readString();
    }

    public static final Parcelable.Creator<EditBean> CREATOR = new Parcelable.Creator<EditBean>() {
        public EditBean createFromParcel(Parcel source) {
            return new EditBean(source);
        }

        public EditBean[] newArray(int size) {
            return new EditBean[size];
        }
    };
}
