/*
 * Gson writes the list under the EMAILS key for the request body, and the Parcel methods write and
 * rebuild the same single list so the bean can ride in an intent.
 */
package com.solbelix.jericho.network.beans.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Request body with the e-mail addresses of the device's contacts, keyed emails. It travels to
 * NetworkService as the "emails" extra.
 */
public class EmailsRequestBean implements Parcelable {

    public static final String EMAILS = "emails";
    @Expose
    @SerializedName(value = EMAILS)
    public ArrayList<String> emails;

    /**
     * The list is stored as given, not copied, so later changes by the caller show up in the bean.
     */
    public EmailsRequestBean(ArrayList<String> emails) {
        this.emails = emails;
    }

    public EmailsRequestBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list is the only field, so the private Parcel constructor must read back exactly
        // this one list.
        dest.writeStringList(this.emails);
    }

    private EmailsRequestBean(Parcel in) {
        this.emails = in.createStringArrayList();
    }

    /**
     * Android looks up CREATOR by name to rebuild the bean from a Parcel.
     */
    public static final Parcelable.Creator<EmailsRequestBean> CREATOR = new Parcelable.Creator<EmailsRequestBean>() {
        public EmailsRequestBean createFromParcel(Parcel source) {
            return new EmailsRequestBean(source);
        }

        public EmailsRequestBean[] newArray(int size) {
            return new EmailsRequestBean[size];
        }
    };
}
