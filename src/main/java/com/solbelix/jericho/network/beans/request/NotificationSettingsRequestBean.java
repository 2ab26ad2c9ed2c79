/*
 * Holds eight on/off switches, one per notification type, as JSON booleans keyed by the constants
 * below, and moves them between components as a Parcelable. The eight-argument constructor sets
 * every switch, and the no-argument one leaves all of them false. writeToParcel stores each switch
 * as one byte, and the private Parcel constructor reads the bytes back in the same order. Adding a
 * switch therefore means adding a field, a key, a constructor argument, a write and a read, all in
 * matching positions.
 */
package com.solbelix.jericho.network.beans.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body with one on/off switch per notification type (GcmIntentService types 1 to 8).
 */
public class NotificationSettingsRequestBean implements Parcelable {

    /**
     * Each constant is the JSON key of the field with the same meaning, so the body carries these
     * names and not the Java field names.
     */
    public static final String FOLLOWING = "following";
    public static final String SOLVING = "solving";
    public static final String VOTING = "voting";
    public static final String COMMENTING = "commenting";
    public static final String BADGES = "badges";
    public static final String MENTIONS = "mentions";
    public static final String TODAYS_CHALLENGE = "todays_challenge";
    public static final String DARE_ZONE = "dare_zone";
    @Expose
    @SerializedName(value = FOLLOWING)
    public boolean following;
    @Expose
    @SerializedName(value = SOLVING)
    public boolean solving;
    @Expose
    @SerializedName(value = VOTING)
    public boolean voting;
    @Expose
    @SerializedName(value = COMMENTING)
    public boolean commenting;
    @Expose
    @SerializedName(value = BADGES)
    public boolean badges;
    @Expose
    @SerializedName(value = MENTIONS)
    public boolean mentions;
    @Expose
    @SerializedName(value = TODAYS_CHALLENGE)
    public boolean todaysChallenge;
    @Expose
    @SerializedName(value = DARE_ZONE)
    public boolean dareZone;

    /**
     * The arguments follow the notification type numbers, 1 (following) to 8 (dare zone).
     */
    public NotificationSettingsRequestBean(boolean following, boolean solving, boolean voting,
                                           boolean commenting, boolean badges, boolean mentions,
                                           boolean todaysChallenge, boolean dareZone) {
        // All eight arguments are booleans, so a call that swaps two of them still compiles but
        // sets the wrong switches.
        this.following = following;
        this.solving = solving;
        this.voting = voting;
        this.commenting = commenting;
        this.badges = badges;
        this.mentions = mentions;
        this.todaysChallenge = todaysChallenge;
        this.dareZone = dareZone;
    }

    /**
     * Every switch starts false here, and Gson fills the fields from JSON after building the bean
     * through this constructor.
     */
    public NotificationSettingsRequestBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeByte(this.following ? (byte) 1 : (byte) 0);
        dest.writeByte(this.solving ? (byte) 1 : (byte) 0);
        dest.writeByte(this.voting ? (byte) 1 : (byte) 0);
        dest.writeByte(this.commenting ? (byte) 1 : (byte) 0);
        dest.writeByte(this.badges ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mentions ? (byte) 1 : (byte) 0);
        dest.writeByte(this.todaysChallenge ? (byte) 1 : (byte) 0);
        dest.writeByte(this.dareZone ? (byte) 1 : (byte) 0);
    }

    private NotificationSettingsRequestBean(Parcel in) {
        // Any nonzero byte reads as true; writeToParcel only writes 1 or 0, so each switch comes
        // back exactly as it was written.
        this.following = in.readByte() != 0;
        this.solving = in.readByte() != 0;
        this.voting = in.readByte() != 0;
        this.commenting = in.readByte() != 0;
        this.badges = in.readByte() != 0;
        this.mentions = in.readByte() != 0;
        this.todaysChallenge = in.readByte() != 0;
        this.dareZone = in.readByte() != 0;
    }

    /**
     * Required by Android to recreate the bean from a Parcel.
     */
    public static final Parcelable.Creator<NotificationSettingsRequestBean> CREATOR = new Parcelable.Creator<NotificationSettingsRequestBean>() {
        public NotificationSettingsRequestBean createFromParcel(Parcel source) {
            return new NotificationSettingsRequestBean(source);
        }

        public NotificationSettingsRequestBean[] newArray(int size) {
            return new NotificationSettingsRequestBean[size];
        }
    };
}
