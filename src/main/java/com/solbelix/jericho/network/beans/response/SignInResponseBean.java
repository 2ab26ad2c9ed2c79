/*
 * Holds the sign-in reply: user id, token, first and last name, email, profile picture, and the
 * Facebook and Google access tokens and ids. Every field is a String decoded from JSON by the key
 * constants. The fields are parceled in one fixed order, which the private Parcel constructor
 * reads back the same way.
 */
package com.solbelix.jericho.network.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SignInResponseBean implements Parcelable{

    public static final String ID = "id";
    public static final String TOKEN = "token";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String EMAIL = "email";
    public static final String FACEBOOK_TOKEN = "facebook_access_token";
    public static final String GOOGLE_TOKEN = "google_access_token";
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String GOOGLE_ID = "google_id";
    public static final String PROFILE_PICTURE = "profile_picture";


    /**
     * id is a String here, unlike the int ids in ChallengeBean and SolutionBean.
     */
    @Expose
    @SerializedName(ID)
    public String id;

    @Expose
    @SerializedName(TOKEN)
    public String token;

    @Expose
    @SerializedName(FIRST_NAME)
    public String firstName;

    @Expose
    @SerializedName(LAST_NAME)
    public String lastName;

    @Expose
    @SerializedName(EMAIL)
    public String email;

    /**
     * The access tokens are copied into any Parcel this bean is written to, together with the
     * other fields.
     */
    @Expose
    @SerializedName(FACEBOOK_TOKEN)
    public String facebookToken;

    @Expose
    @SerializedName(GOOGLE_TOKEN)
    public String googleToken;

    @Expose
    @SerializedName(FACEBOOK_ID)
    public String facebookId;

    @Expose
    @SerializedName(GOOGLE_ID)
    public String googleId;

    @Expose
    @SerializedName(PROFILE_PICTURE)
    public String profilePicture;

    /**
     * Gson uses this no-argument constructor when one is present and then sets fields by key.
     */
    public SignInResponseBean(){
    }

    /**
     * The arguments follow the field order and the parcel layout. Since all ten are Strings,
     * swapping two still compiles but stores the wrong values.
     */
    public SignInResponseBean(String id, String token, String firstName, String lastName, String email, String facebookToken, String googleToken, String facebookId, String googleId, String profilePicture) {
        this.id = id;
        this.token = token;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.facebookToken = facebookToken;
        this.googleToken = googleToken;
        this.facebookId = facebookId;
        this.googleId = googleId;
        this.profilePicture = profilePicture;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The reader below makes ten readString calls in this same order, so any mismatch shifts
        // every later value; moving token after firstName here alone would load the token into
        // firstName.
        dest.writeString(this.id);
        dest.writeString(this.token);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.facebookToken);
        dest.writeString(this.googleToken);
        dest.writeString(this.facebookId);
        dest.writeString(this.googleId);
        dest.writeString(this.profilePicture);
    }

    /**
     * This must mirror writeToParcel one for one. A null written string is read back as null.
     */
    private SignInResponseBean(Parcel in) {
        this.id = in.readString();
        this.token = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.facebookToken = in.readString();
        this.googleToken = in.readString();
        this.facebookId = in.readString();
        this.googleId = in.readString();
        this.profilePicture = in.readString();
    }

    /**
     * Rebuilds the sign-in data from a Parcel; newArray only sizes an array of nulls.
     */
    public static final Creator<SignInResponseBean> CREATOR = new Creator<SignInResponseBean>() {
        @Override
        public SignInResponseBean createFromParcel(Parcel source) {
            return new SignInResponseBean(source);
        }

        @Override
        public SignInResponseBean[] newArray(int size) {
            return new SignInResponseBean[size];
        }
    };
}
