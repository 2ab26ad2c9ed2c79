/*
 * Request body that registers a device id for notifications. Gson serializes it under the keys
 * device_id and device_type, and it can also travel in a parcel. The public constructor always
 * sets type to 1, and the parcel holds deviceId and then type.
 */
package com.solbelix.jericho.network.beans.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceRegistrationBean implements Parcelable {
    public static final String NOTIFICATION_DEVICE_ID = "device_id";
    public static final String NOTIFICATION_TYPE = "device_type";
    @Expose
    @SerializedName(NOTIFICATION_DEVICE_ID)
    public String deviceId;
    @Expose
    @SerializedName(NOTIFICATION_TYPE)
    public int type;

    /**
     * Callers choose only the device id; type is fixed to 1 here.
     */
    public DeviceRegistrationBean(String deviceId) {
        this.deviceId = deviceId;
        this.type = 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceId);
        dest.writeInt(this.type);
    }

    /**
     * Reads the fields in the order writeToParcel writes them, the string before the int.
     */
    private DeviceRegistrationBean(Parcel in) {
        this.deviceId = in.readString();
        this.type = in.readInt();
    }

    public static final Parcelable.Creator<DeviceRegistrationBean> CREATOR = new Parcelable.Creator<DeviceRegistrationBean>() {
        public DeviceRegistrationBean createFromParcel(Parcel source) {
            return new DeviceRegistrationBean(source);
        }

        public DeviceRegistrationBean[] newArray(int size) {
            return new DeviceRegistrationBean[size];
        }
    };
}
