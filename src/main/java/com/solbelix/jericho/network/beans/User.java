/*
 * Holds one user profile as received from the server. Gson fills the @Expose fields by the JSON
 * keys in the USER_ constants, and the Parcelable methods let the object pass between Android
 * components. Every field is a String, counters included, so values stay as the server sent them
 * and callers must parse numbers themselves. The parcel writer and the private Parcel constructor
 * must handle the fields in the same order.
 */
package com.solbelix.jericho.network.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User implements Parcelable {
    public static final String USER_ID = "id";
    public static final String USER_EMAIL = "email";
    public static final String USER_PROFILE_PICTURE = "profile_picture";
    public static final String USER_FIRST_NAME = "first_name";
    public static final String USER_LAST_NAME = "last_name";
    public static final String USER_ADDRESS = "location";
    public static final String USER_FOLLOW = "follow";
    public static final String USER_POINTS = "points";
    public static final String USER_VOTES = "votes";
    public static final String USER_SOLVED = "solved_challenges_number";
    public static final String USER_CREATED = "created_challenges_number";
    public static final String USER_BADGES = "badges_number";
    public static final String USER_FOLLOWING = "following_number";
    public static final String USER_FOLLOWERS = "follower_number";
    @Expose
    @SerializedName(USER_ID)
    protected String id;
    @Expose
    @SerializedName(USER_EMAIL)
    protected String email;
    @Expose
    @SerializedName(USER_PROFILE_PICTURE)
    protected String profilePicture;
    @Expose
    @SerializedName(USER_FIRST_NAME)
    protected String firstName;
    @Expose
    @SerializedName(USER_LAST_NAME)
    protected String lastName;
    @Expose
    @SerializedName(USER_ADDRESS)
    protected String address;
    @Expose
    @SerializedName(USER_FOLLOW)
    protected String follow;
    /**
     * Counters are kept as text; nothing here checks that they are numeric or present.
     */
    @Expose
    @SerializedName(USER_POINTS)
    protected String points;
    @Expose
    @SerializedName(USER_VOTES)
    protected String votes;
    @Expose
    @SerializedName(USER_SOLVED)
    protected String solved;
    @Expose
    @SerializedName(USER_CREATED)
    protected String created;
    @Expose
    @SerializedName(USER_BADGES)
    protected String badges;
    @Expose
    @SerializedName(USER_FOLLOWING)
    protected String following;
    @Expose
    @SerializedName(USER_FOLLOWERS)
    protected String followers;

    /**
     * Leaves every field null until Gson or the setters fill them.
     */
    public User() {
    }

    /**
     * Arguments are assigned in field order, and all are Strings, so passing two counters in
     * swapped order still compiles.
     */
    public User(String id, String email, String profilePicture, String firstName, String lastName, String address, String follow
            , String points, String votes, String solved, String created, String badges, String following, String followers) {
        this.id = id;
        this.email = email;
        this.profilePicture = profilePicture;
        this.firstName = firstName;
        this.lastName = lastName;
        this.address = address;
        this.follow = follow;
        this.points = points;
        this.votes = votes;
        this.solved = solved;
        this.created = created;
        this.badges = badges;
        this.following = following;
        this.followers = followers;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAddress() {
        return address;
    }

    public String getFollow() {
        return follow;
    }

    public String getPoints() {
        return points;
    }

    public String getVotes() {
        return votes;
    }

    public String getSolved() {
        return solved;
    }

    public String getCreated() {
        return created;
    }

    public String getBadges() {
        return badges;
    }

    public String getFollowing() {
        return following;
    }

    public String getFollowers() {
        return followers;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setFollow(String follow) {
        this.follow = follow;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setVotes(String votes) {
        this.votes = votes;
    }

    public void setSolved(String solved) {
        this.solved = solved;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setBadges(String badges) {
        this.badges = badges;
    }

    public void setFollowing(String following) {
        this.following = following;
    }

    public void setFollowers(String followers) {
        this.followers = followers;
    }

    /**
     * Joins the two names with one space. Java turns a null part into the text "null", so
     * firstName "Jo" with lastName null gives "Jo null".
     */
    public String getName(){
        return firstName + " " + lastName;
    }

    /**
     * Returns 0 because the parcel carries only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes fourteen strings in a fixed order. A new field must be added here and in
        // User(Parcel) at the same position, or every later field is read into the wrong slot.
        dest.writeString(this.id);
        dest.writeString(this.email);
        dest.writeString(this.profilePicture);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.address);
        dest.writeString(this.follow);
        dest.writeString(this.points);
        dest.writeString(this.votes);
        dest.writeString(this.solved);
        dest.writeString(this.created);
        dest.writeString(this.badges);
        dest.writeString(this.following);
        dest.writeString(this.followers);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; writeString accepts null and readString
     * returns it, so null fields survive the round trip.
     */
    private User(Parcel in) {
        this.id = in.readString();
        this.email = in.readString();
        this.profilePicture = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.address = in.readString();
        this.follow = in.readString();
        this.points = in.readString();
        this.votes = in.readString();
        this.solved = in.readString();
        this.created = in.readString();
        this.badges = in.readString();
        this.following = in.readString();
        this.followers = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild a User from a parcel; newArray only
     * allocates an empty array of the given size.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
