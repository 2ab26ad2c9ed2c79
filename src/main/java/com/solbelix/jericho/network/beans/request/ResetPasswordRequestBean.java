/*
 * Request body for a password reset that carries up to three values: pin, email and the new
 * password, sent under the JSON key new_password. Each constructor fills a different subset of the
 * fields, and the fields it does not set stay null. Parcel writing and reading use the same order.
 */
package com.solbelix.jericho.network.beans.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResetPasswordRequestBean implements Parcelable {
    public static final String PIN = "pin";
    public static final String PASSWORD = "new_password";
    public static final String EMAIL = "email";
    @Expose
    @SerializedName(value = PIN)
    public String pin;
    @Expose
    @SerializedName(value = PASSWORD)
    public String password;
    @Expose
    @SerializedName(value = EMAIL)
    public String email;

    /**
     * Parameters come as pin, email, password, which differs from the field declaration order;
     * swapping email and password would still compile.
     */
    public ResetPasswordRequestBean(String pin, String email, String password) {
        this.pin = pin;
        this.email = email;
        this.password = password;
    }

    public ResetPasswordRequestBean() {}

    /**
     * Sets only the email; pin and password stay null.
     */
    public ResetPasswordRequestBean(String email) {
        this.email = email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel order is pin, email, password, and the private constructor below must read in
        // that order.
        dest.writeString(this.pin);
        dest.writeString(this.email);
        dest.writeString(this.password);
    }

    private ResetPasswordRequestBean(Parcel in) {
        this.pin = in.readString();
        this.email = in.readString();
        this.password = in.readString();
    }

    public static final Parcelable.Creator<ResetPasswordRequestBean> CREATOR = new Parcelable
            .Creator<ResetPasswordRequestBean>() {
        public ResetPasswordRequestBean createFromParcel(Parcel source) {
            return new ResetPasswordRequestBean(source);
        }

        public ResetPasswordRequestBean[] newArray(int size) {
            return new ResetPasswordRequestBean[size];
        }
    };
}
