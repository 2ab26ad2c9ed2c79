/*
 * Holds one notification decoded from JSON: its id, numeric type and model, read state, sender,
 * related challenge id and name, solution id, badge and creation time. It is Parcelable through
 * writeToParcel and the private Parcel constructor, which must keep the same field order. The
 * three nested beans (user, badge and time) are parceled through their own code.
 */
package com.solbelix.jericho.network.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationBean implements Parcelable {

    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String CHALLENGE_ID = "challenge_id";
    public static final String CHALLENGE_NAME = "challenge_name";
    public static final String SOLUTION_ID = "solution_id";
    public static final String IS_READ = "read";
    public static final String USER = "from_user";
    public static final String MODEL = "model";
    public static final String BADGE = "badge";
    public static final String TIME = "date_created";


    /**
     * id is a String here while challengeId and solutionId are ints, so this id is kept as text
     * both in JSON and in the parcel.
     */
    @Expose
    @SerializedName(ID)
    public String id;

    @Expose
    @SerializedName(TYPE)
    public int type;

    @Expose
    @SerializedName(USER)
    public UserBean user;

    @Expose
    @SerializedName(CHALLENGE_ID)
    public int challengeId;

    @Expose
    @SerializedName(CHALLENGE_NAME)
    public String challengeName;

    @Expose
    @SerializedName(SOLUTION_ID)
    public int solutionId;

    @Expose
    @SerializedName(BADGE)
    public BadgeBean badge;

    /**
     * isRead is an int, not a boolean, so the read state is whatever number the key carries.
     */
    @Expose
    @SerializedName(IS_READ)
    public int isRead;

    @Expose
    @SerializedName(MODEL)
    public int model;

    @Expose
    @SerializedName(TIME)
    public DateBean time;

    public NotificationBean() {
    }

    /**
     * All ten fields are set from the arguments, and object references are stored as given rather
     * than copied.
     */
    public NotificationBean(String id, int type, UserBean user, int challengeId, String challengeName, int solutionId, BadgeBean badge, int isRead, int model, DateBean time) {
        this.id = id;
        this.type = type;
        this.user = user;
        this.challengeId = challengeId;
        this.challengeName = challengeName;
        this.solutionId = solutionId;
        this.badge = badge;
        this.isRead = isRead;
        this.model = model;
        this.time = time;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read side follows this exact order of strings, ints and Parcelables, so a change
        // here needs the same change in the Parcel constructor.
        dest.writeString(this.id);
        dest.writeInt(this.type);
        // user, badge and time are written with flags 0 and each is read back with its own class
        // loader; a null one is restored as null.
        dest.writeParcelable(this.user, 0);
        dest.writeInt(this.challengeId);
        dest.writeString(this.challengeName);
        dest.writeInt(this.solutionId);
        dest.writeParcelable(this.badge, 0);
        dest.writeInt(this.isRead);
        dest.writeInt(this.model);
        dest.writeParcelable(this.time, 0);
    }

    private NotificationBean(Parcel in) {
        this.id = in.readString();
        this.type = in.readInt();
        this.user = in.readParcelable(UserBean.class.getClassLoader());
        this.challengeId = in.readInt();
        this.challengeName = in.readString();
        this.solutionId = in.readInt();
        this.badge = in.readParcelable(BadgeBean.class.getClassLoader());
        this.isRead = in.readInt();
        this.model = in.readInt();
        this.time = in.readParcelable(DateBean.class.getClassLoader());
    }

    /**
     * Rebuilds notifications from a Parcel, for example when a list of them is passed in a Bundle.
     */
    public static final Creator<NotificationBean> CREATOR = new Creator<NotificationBean>() {
        @Override
        public NotificationBean createFromParcel(Parcel source) {
            return new NotificationBean(source);
        }

        @Override
        public NotificationBean[] newArray(int size) {
            return new NotificationBean[size];
        }
    };
}
