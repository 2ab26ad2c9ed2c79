/*
 * Builds the payload for creating a challenge, which Gson encodes as JSON under the key constants
 * and which can also be parceled. The two argument constructors choose the media kind. One stores
 * an image path and sets type 1, and the other stores a video path plus thumbnailSecond and sets
 * type 2. Both set isDareZone to true. writeToParcel and the protected Parcel constructor must
 * list fields in the same order.
 */
package com.solbelix.jericho.network.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CreateChallengeBean implements Parcelable {
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String IMAGE = "image";
    public static final String VIDEO = "video";
    /**
     * Some keys differ from ChallengeBean's for similar fields, such as dare_zone against
     * is_dare_zone, so the two beans do not read each other's JSON.
     */
    public static final String THUMBNAIL_SECOND = "thumbnail_second";
    public static final String IS_DARE_ZONE = "dare_zone";
    public static final String NOMINEES = "dare_users";
    public static final String TYPE = "type";
    public static final String IS_PUBLIC = "is_public";
    @Expose
    @SerializedName(NAME)
    public String name;

    @Expose
    @SerializedName(DESCRIPTION)
    public String description;

    @Expose
    @SerializedName(IMAGE)
    public String image;

    @Expose
    @SerializedName(VIDEO)
    public String video;

    @Expose
    @SerializedName(THUMBNAIL_SECOND)
    public int thumbnailSecond;
    /**
     * This is a boolean here, while ChallengeBean holds its isDareZone as an int.
     */
    @Expose
    @SerializedName(IS_DARE_ZONE)
    public boolean isDareZone;
    @Expose
    @SerializedName(NOMINEES)
    public ArrayList<String> nominees;
    @Expose
    @SerializedName(TYPE)
    public int type;


    @Expose
    @SerializedName(IS_PUBLIC)
    public int isPublic;

    /**
     * Every field keeps its default: null strings and list, false, and 0.
     */
    public CreateChallengeBean(){}
    /**
     * This is the image form, and Java picks it over the video form by argument count. For
     * example, ("n", "d", "/p.jpg", list, 1) gives image "/p.jpg", video null, thumbnailSecond 0,
     * type 1 and isPublic 1.
     */
    public CreateChallengeBean(String name, String description, String imagePath, ArrayList<String> nominees, int isPublic) {
        this.name = name;
        this.description = description;
        this.image = imagePath;
        this.nominees = nominees;
        this.isDareZone = true;
        this.type = 1;
        this.isPublic = isPublic;
    }

    /**
     * This is the video form, with the image form's arguments plus thumbnailSecond. For example,
     * ("n", "d", "/v.mp4", list, 0, 3) gives video "/v.mp4", image null, thumbnailSecond 3 and
     * type 2.
     */
    public CreateChallengeBean(String name, String description, String videoPath, ArrayList<String> nominees, int isPublic, int thumbnailSecond) {
        this.name = name;
        this.description = description;
        this.video = videoPath;
        this.thumbnailSecond = thumbnailSecond;
        this.nominees = nominees;
        this.isDareZone = true;
        this.type = 2;
        this.isPublic = isPublic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.image);
        dest.writeString(this.video);
        dest.writeInt(this.thumbnailSecond);
        dest.writeStringList(this.nominees);
        // The boolean is written as byte 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte(this.isDareZone ? (byte) 1 : (byte) 0);
        dest.writeInt(this.type);
        dest.writeInt(this.isPublic);
    }

    /**
     * This constructor is protected rather than private, so subclasses can also rebuild from a
     * Parcel.
     */
    protected CreateChallengeBean(Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.image = in.readString();
        this.video = in.readString();
        this.thumbnailSecond = in.readInt();
        this.nominees = in.createStringArrayList();
        this.isDareZone = in.readByte() != 0;
        this.type = in.readInt();
        this.isPublic = in.readInt();
    }

    public static final Creator<CreateChallengeBean> CREATOR = new Creator<CreateChallengeBean>() {
        @Override
        public CreateChallengeBean createFromParcel(Parcel source) {
            return new CreateChallengeBean(source);
        }

        @Override
        public CreateChallengeBean[] newArray(int size) {
            return new CreateChallengeBean[size];
        }
    };
}
