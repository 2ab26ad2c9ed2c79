/*
 * Request body that carries a time zone string and a language string under the keys timezone and
 * language. It is Parcelable, and both fields are written and read in the same order.
 */
package com.solbelix.jericho.network.beans.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TimeZoneRequestBean implements Parcelable {
    public static final String TIME_ZONE = "timezone";
    public static final String LANGUAGE = "language";

    @Expose
    @SerializedName(value = TIME_ZONE)
    public String timeZone;

    @Expose
    @SerializedName(value = LANGUAGE)
    public String language;

    /**
     * Neither value is checked or normalized; both are sent exactly as passed.
     */
    public TimeZoneRequestBean(String timeZone, String language) {
        this.timeZone = timeZone;
        this.language = language;
    }

    public TimeZoneRequestBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes time zone and then language; the private constructor reads them in that order.
        dest.writeString(this.timeZone);
        dest.writeString(this.language);
    }

    private TimeZoneRequestBean(Parcel in) {
        this.timeZone = in.readString();
        this.language = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild the bean from a parcel.
     */
    public static final Parcelable.Creator<TimeZoneRequestBean> CREATOR = new Parcelable.Creator<TimeZoneRequestBean>() {
        public TimeZoneRequestBean createFromParcel(Parcel source) {
            return new TimeZoneRequestBean(source);
        }

        public TimeZoneRequestBean[] newArray(int size) {
            return new TimeZoneRequestBean[size];
        }
    };
}
