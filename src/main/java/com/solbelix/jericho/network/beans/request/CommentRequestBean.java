/*
 * Carries the text of a new comment as the single JSON key "text" for Gson, and as a Parcelable
 * between Android components: writeToParcel writes the one string, and CREATOR rebuilds the bean
 * through the private Parcel constructor, which reads that string back.
 */
package com.solbelix.jericho.network.beans.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body for a new comment, keyed text. Mentions are already in the {id:N} form.
 */
public class CommentRequestBean implements Parcelable {
    public static final String TEXT = "text";

    @Expose
    @SerializedName(value = TEXT)
    public String text;

    public CommentRequestBean(String text) {
        this.text = text;
    }

    /**
     * Leaves text null; Gson can build the bean through this constructor before it fills the
     * field.
     */
    public CommentRequestBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
    }

    private CommentRequestBean(Parcel in) {
        this.text = in.readString();
    }

    public static final Parcelable.Creator<CommentRequestBean> CREATOR = new Parcelable.Creator<CommentRequestBean>() {
        public CommentRequestBean createFromParcel(Parcel source) {
            return new CommentRequestBean(source);
        }

        public CommentRequestBean[] newArray(int size) {
            return new CommentRequestBean[size];
        }
    };
}
