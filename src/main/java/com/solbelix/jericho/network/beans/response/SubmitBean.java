/*
 * A challenge submission that carries a challenge id, text, an image or a video path, a nominee
 * list and a thumbnail second. Gson maps it to JSON through the key constants, and Android can
 * pass it between components as a Parcelable. The same constants serve as part names when
 * RequestUtils uploads a submission.
 */
package com.solbelix.jericho.network.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SubmitBean implements Parcelable {

	public static final String CHALLENGE_ID = "id";
	public static final String NOMINEES = "dare_users";
	public static final String TEXT = "text";
	public static final String IMAGE = "image";
	public static final String VIDEO = "video";
	public static final String THUMBNAIL_SECOND = "thumbnail_second";

	@SerializedName(CHALLENGE_ID)
	@Expose
	public int challengeId;
	@SerializedName(NOMINEES)
	@Expose
	public ArrayList<String> nominees;
	@SerializedName(TEXT)
	@Expose
	public String text;
	@SerializedName(IMAGE)
	@Expose
	public String image;

	@SerializedName(VIDEO)
	@Expose
	public String video;

	@SerializedName(THUMBNAIL_SECOND)
	@Expose
	public int thumbnailSecond;

	public SubmitBean() {
		super();
	}

	/**
	 * For image submissions: video stays null and thumbnailSecond stays 0.
	 */
	public SubmitBean(int challengeId, String text, String image, ArrayList<String> nominees) {
		super();
		this.challengeId = challengeId;
		this.text = text;
		this.image = image;
		this.nominees = nominees;
	}

	/**
	 * For video submissions: image stays null.
	 */
	public SubmitBean(int challengeId, String text, String video, ArrayList<String> nominees, int thumbnailSecond) {
		super();
		this.challengeId = challengeId;
		this.text = text;
		this.video = video;
		this.nominees = nominees;
		this.thumbnailSecond = thumbnailSecond;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are written in a fixed order that the private Parcel constructor reads back in the
	 * same order, so any new field must be added at the same position in both. nominees is written
	 * as a Serializable ArrayList and may be null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(challengeId);
		dest.writeString(text);
		dest.writeString(image);
		dest.writeString(video);
		dest.writeSerializable(nominees);
		dest.writeInt(thumbnailSecond);
	}

	public static final Parcelable.Creator<SubmitBean> CREATOR = new Creator<SubmitBean>() {

		@Override
		public SubmitBean createFromParcel(Parcel source) {
			return new SubmitBean(source);
		}

		@Override
		public SubmitBean[] newArray(int size) {
			return new SubmitBean[size];
		}
	};

	/**
	 * The cast is unchecked because readSerializable returns a plain Serializable.
	 */
	@SuppressWarnings("unchecked")
	private SubmitBean(Parcel in) {
		challengeId = in.readInt();
		text = in.readString();
		image  = in.readString();
		video = in.readString();
		nominees = (ArrayList<String>) in.readSerializable();
		thumbnailSecond = in.readInt();
	}

}
