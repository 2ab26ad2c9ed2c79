package com.solbelix.jericho.network.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Creation time of a solution, comment or notification, e.g. "date_created": {"date": 1449000000}.
 * The value is in seconds since the epoch and is also the feeds' paging cursor.
 */
public class DateBean implements Parcelable {

    public static final String DATE = "date";

    @Expose
    @SerializedName(DATE)
    public long date;

    public DateBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.date);
    }

    private DateBean(Parcel in) {
        this.date = in.readLong();
    }

    public static final Creator<DateBean> CREATOR = new Creator<DateBean>() {
        @Override
        public DateBean createFromParcel(Parcel source) {
            return new DateBean(source);
        }

        @Override
        public DateBean[] newArray(int size) {
            return new DateBean[size];
        }
    };
}
