/*
 * Wraps a server reply: the status text, error code, message and a generic result taken from the
 * result key. Gson fills result using the full generic type it is asked for. Parceling works only
 * when result is a Parcelable or null.
 */
package com.solbelix.jericho.network.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseBean<T> implements Parcelable {
    public static final String STATUS = "status";
    public static final String RESULT = "result";
    public static final String ERROR_CODE = "code";
    public static final String MESSAGE = "message";
    @Expose
    @SerializedName(STATUS)
    public String status;

    @Expose
    @SerializedName(RESULT)
    public T result;

    @Expose
    @SerializedName(ERROR_CODE)
    public int errorCode;

    @Expose
    @SerializedName(MESSAGE)
    public String message;

    public ResponseBean() {
    }

    /**
     * The cast is unchecked because T is erased, so a wrong type is not caught here but where the
     * result is later used as T.
     */
    public ResponseBean(Object result, String status, int errorCode, String message) {
        this.status = status;
        this.result = (T) result;
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Only result is set, so status and message stay null and errorCode stays 0.
     */
    public ResponseBean(Object result) {
        this.result = (T) result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.status);
        // This casts to Parcelable, so a result of any other type throws ClassCastException here.
        dest.writeParcelable((Parcelable) this.result, 0);
        dest.writeInt(this.errorCode);
        dest.writeString(this.message);
    }

    private ResponseBean(Parcel in, Class<T> cls) {
        this.status = in.readString();
        // The class loader comes from cls, which CREATOR passes as ResponseBean.class, so result's
        // class must be findable through that loader.
        this.result = in.readParcelable(cls.getClassLoader());
        this.errorCode = in.readInt();
        this.message = in.readString();
    }

    public static final Parcelable.Creator<ResponseBean> CREATOR = new Parcelable.Creator<ResponseBean>() {
        @Override
        public ResponseBean createFromParcel(Parcel source) {
            return new ResponseBean(source, ResponseBean.class);
        }

        @Override
        public ResponseBean[] newArray(int size) {
            return new ResponseBean[size];
        }
    };
}
