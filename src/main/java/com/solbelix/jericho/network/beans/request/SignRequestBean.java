/*
 * Request body for email and password sign-in. Gson maps it to the email and password keys, and it
 * is Parcelable so it can pass between components.
 */
package com.solbelix.jericho.network.beans.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SignRequestBean implements Parcelable {

    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    @Expose
    @SerializedName(value = EMAIL)
    public String email;
    @Expose
    @SerializedName(value = PASSWORD)
    public String password;

    public SignRequestBean(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * Leaves both fields null until they are assigned.
     */
    public SignRequestBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes email and then password; the private Parcel constructor reads them in the same
        // order.
        dest.writeString(this.email);
        dest.writeString(this.password);
    }

    private SignRequestBean(Parcel in) {
        this.email = in.readString();
        this.password = in.readString();
    }

    public static final Parcelable.Creator<SignRequestBean> CREATOR = new Parcelable.Creator<SignRequestBean>() {
        public SignRequestBean createFromParcel(Parcel source) {
            return new SignRequestBean(source);
        }

        public SignRequestBean[] newArray(int size) {
            return new SignRequestBean[size];
        }
    };
}
