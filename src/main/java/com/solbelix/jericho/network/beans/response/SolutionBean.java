/*
 * Holds one solution to a challenge: author, creation time, the nested challenge, text, image,
 * video and thumbnail, vote and comment counts, the vote and comment ints, and three user lists.
 * Gson fills the fields by the key constants. writeToParcel and the private Parcel constructor
 * keep a matched order, and the nested ChallengeBean is parceled through its own code. cachedVideo
 * has no JSON key and is not parceled.
 */
package com.solbelix.jericho.network.beans.response;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SolutionBean implements Parcelable {
    public static final String ID = "id";
    public static final String USER = "user";
    public static final String TIME = "date_created";
    public static final String CHALLENGE = "challenge";
    public static final String COMMENT = "comment";
    public static final String SOLUTION_IMAGE = "image";
    public static final String SOLUTION_TEXT = "text";
    public static final String SOLUTION_VIDEO = "video";
    public static final String VIDEO_THUMBNAIL = "thumbnail";
    public static final String SOLUTION_COMMENTS_NO = "comments_number";
    public static final String SOLUTION_VOTES_UP_NO = "upvotes_number";
    public static final String SOLUTION_VOTES_DOWN_NO = "downvotes_number";
    public static final String VOTE = "vote";
    public static final String MENTIONED_USERS = "mentioned_users";
    public static final String SOLUTION_VOTES_UP_USERS = "upvoters";
    public static final String SOLUTION_VOTES_DOWN_USERS = "downvoters";

    @Expose
    @SerializedName(ID)
    public int id;

    @Expose
    @SerializedName(USER)
    public UserBean user;

    @Expose
    @SerializedName(TIME)
    public DateBean time;

    /**
     * The nested ChallengeBean also loses its own cachedVideo when this bean is parceled.
     */
    @Expose
    @SerializedName(CHALLENGE)
    public ChallengeBean challenge;

    @Expose
    @SerializedName(SOLUTION_TEXT)
    public String solutionText;

    @Expose
    @SerializedName(SOLUTION_IMAGE)
    public String solutionImageUrl;

    @Expose
    @SerializedName(SOLUTION_VIDEO)
    public String solutionVideo;

    @Expose
    @SerializedName(VIDEO_THUMBNAIL)
    public String thumbnail;

    /**
     * The counts are separate fields, and nothing here keeps them equal to the sizes of
     * voteUpUsers, voteDownUsers or any comment list.
     */
    @Expose
    @SerializedName(SOLUTION_VOTES_UP_NO)
    public int solutionVotesUpNo;

    @Expose
    @SerializedName(SOLUTION_VOTES_DOWN_NO)
    public int solutionVotesDownNo;

    @Expose
    @SerializedName(SOLUTION_COMMENTS_NO)
    public int solutionCommentsNo;

    /**
     * vote and comment are plain ints read from their keys, and nothing in this class derives them
     * from the counts or lists.
     */
    @Expose
    @SerializedName(VOTE)
    public int vote;

    @Expose
    @SerializedName(COMMENT)
    public int comment;

    @Expose
    @SerializedName(MENTIONED_USERS)
    public ArrayList<UserBean> mentionedUsers;

    @Expose
    @SerializedName(SOLUTION_VOTES_UP_USERS)
    public ArrayList<UserBean> voteUpUsers;

    @Expose
    @SerializedName(SOLUTION_VOTES_DOWN_USERS)
    public ArrayList<UserBean> voteDownUsers;

    /**
     * It has no annotations and is not parceled, so it is null on any copy made through CREATOR or
     * by Gson.
     */
    public Uri cachedVideo;

    public SolutionBean() {
    }

    /**
     * This constructor sets mentionedUsers from users but leaves voteUpUsers and voteDownUsers
     * null; they are then written as null lists and read back as null.
     */
    public SolutionBean(int solutionId, UserBean user, DateBean time, ChallengeBean challenge, String text, String imageUrl, String video, String thumbnail, int votesUpNo, int votesDownNo, int commentsNo, int vote, int comment, ArrayList<UserBean> users) {
        this.id = solutionId;
        this.user = user;
        this.time = time;
        this.challenge = challenge;
        this.solutionText = text;
        this.solutionImageUrl = imageUrl;
        this.solutionVideo = video;
        this.thumbnail = thumbnail;
        this.solutionVotesUpNo = votesUpNo;
        this.solutionVotesDownNo = votesDownNo;
        this.solutionCommentsNo = commentsNo;
        this.vote = vote;
        this.comment = comment;
        this.mentionedUsers = users;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads ints, Parcelables and strings in this exact sequence, so a
        // change here needs the same change there.
        dest.writeInt(this.id);
        dest.writeParcelable(this.user, 0);
        dest.writeParcelable(this.time, 0);
        dest.writeParcelable(this.challenge, 0);
        dest.writeString(this.solutionText);
        dest.writeString(this.solutionImageUrl);
        dest.writeString(this.solutionVideo);
        dest.writeString(this.thumbnail);
        dest.writeInt(this.solutionVotesUpNo);
        dest.writeInt(this.solutionVotesDownNo);
        dest.writeInt(this.solutionCommentsNo);
        dest.writeInt(this.vote);
        dest.writeInt(this.comment);
        // The lists are written as voteUp, voteDown, then mentioned, which is not their
        // declaration order, and are read back in that same order below. A null list comes back as
        // null.
        dest.writeTypedList(this.voteUpUsers);
        dest.writeTypedList(this.voteDownUsers);
        dest.writeTypedList(this.mentionedUsers);
    }

    private SolutionBean(Parcel in) {
        this.id = in.readInt();
        this.user = in.readParcelable(UserBean.class.getClassLoader());
        this.time = in.readParcelable(DateBean.class.getClassLoader());
        // readParcelable finds ChallengeBean by the class name that writeParcelable stored and
        // rebuilds it through ChallengeBean.CREATOR, which reads the challenge's own nested users
        // and categories.
        this.challenge = in.readParcelable(ChallengeBean.class.getClassLoader());
        this.solutionText = in.readString();
        this.solutionImageUrl = in.readString();
        this.solutionVideo = in.readString();
        this.thumbnail = in.readString();
        this.solutionVotesUpNo = in.readInt();
        this.solutionVotesDownNo = in.readInt();
        this.solutionCommentsNo = in.readInt();
        this.vote = in.readInt();
        this.comment = in.readInt();
        this.voteUpUsers = in.createTypedArrayList(UserBean.CREATOR);
        this.voteDownUsers = in.createTypedArrayList(UserBean.CREATOR);
        this.mentionedUsers = in.createTypedArrayList(UserBean.CREATOR);
    }

    /**
     * Rebuilds solutions from a Parcel, including the nested challenge and user lists; newArray
     * only sizes an array of nulls.
     */
    public static final Creator<SolutionBean> CREATOR = new Creator<SolutionBean>() {
        @Override
        public SolutionBean createFromParcel(Parcel source) {
            return new SolutionBean(source);
        }

        @Override
        public SolutionBean[] newArray(int size) {
            return new SolutionBean[size];
        }
    };
}
