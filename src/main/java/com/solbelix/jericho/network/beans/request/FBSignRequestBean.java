/*
 * Request body that carries a Facebook user id and access token for sign-in. Gson maps it to
 * facebook_id and facebook_access_token, and it is Parcelable so it can be passed between
 * components.
 */
package com.solbelix.jericho.network.beans.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FBSignRequestBean implements Parcelable {

    public static final String FACEBOOK_ID = "facebook_id";
    public static final String FACEBOOK_TOKEN = "facebook_access_token";
    @Expose
    @SerializedName(value = FACEBOOK_ID)
    public String facebookId;
    @Expose
    @SerializedName(value = FACEBOOK_TOKEN)
    public String facebookToken;

    public FBSignRequestBean(String facebookId, String facebookToken) {
        this.facebookId = facebookId;
        this.facebookToken = facebookToken;
    }

    /**
     * Leaves both fields null; since they are public they can be assigned afterwards.
     */
    public FBSignRequestBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the id first and the token second; the private Parcel constructor reads them in
        // that same order.
        dest.writeString(this.facebookId);
        dest.writeString(this.facebookToken);
    }

    private FBSignRequestBean(Parcel in) {
        this.facebookId = in.readString();
        this.facebookToken = in.readString();
    }

    public static final Parcelable.Creator<FBSignRequestBean> CREATOR = new Parcelable.Creator<FBSignRequestBean>() {
        public FBSignRequestBean createFromParcel(Parcel source) {
            return new FBSignRequestBean(source);
        }

        public FBSignRequestBean[] newArray(int size) {
            return new FBSignRequestBean[size];
        }
    };
}
