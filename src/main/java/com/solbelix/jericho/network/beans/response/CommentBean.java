/*
 * Holds one comment, with its author, creation time, text and mentioned users, as Gson decodes
 * them from the key constants. writeToParcel and the private Parcel constructor are a matched pair
 * and must keep the same field order.
 */
package com.solbelix.jericho.network.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CommentBean implements Parcelable {

    public static final String USER = "user";
    public static final String TIME = "date_created";
    public static final String TEXT = "text";
    public static final String MENTIONED_USERS = "mentioned_users";
    @Expose
    @SerializedName(USER)
    public UserBean user;

    @Expose
    @SerializedName(TIME)
    public DateBean time;

    @Expose
    @SerializedName(TEXT)
    public String text;

    @Expose
    @SerializedName(MENTIONED_USERS)
    public ArrayList<UserBean> mentionedUsers;
    public CommentBean() {

    }

    /**
     * This constructor leaves mentionedUsers null, and a parcel round trip keeps it null because a
     * null typed list is read back as null.
     */
    public CommentBean(UserBean user, DateBean time, String text) {
        this.user = user;
        this.time = time;
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // user and time are written through their own Parcelable code, so readParcelable below
        // needs each class's loader to resolve them; a null one is restored as null.
        dest.writeParcelable(this.user, 0);
        dest.writeParcelable(this.time, 0);
        dest.writeString(this.text);
        dest.writeTypedList(this.mentionedUsers);
    }

    private CommentBean(Parcel in) {
        this.user = in.readParcelable(UserBean.class.getClassLoader());
        this.time = in.readParcelable(DateBean.class.getClassLoader());
        this.text = in.readString();
        this.mentionedUsers = in.createTypedArrayList(UserBean.CREATOR);
    }

    public static final Creator<CommentBean> CREATOR = new Creator<CommentBean>() {
        @Override
        public CommentBean createFromParcel(Parcel source) {
            return new CommentBean(source);
        }

        @Override
        public CommentBean[] newArray(int size) {
            return new CommentBean[size];
        }
    };
}
