/*
 * Holds one challenge as Gson decodes it from JSON, and lets it travel between Android components
 * as a Parcelable. Gson reads and writes each field under the key held in its string constant.
 * writeToParcel and the private Parcel constructor are a pair that must handle the same fields in
 * the same order. The nested categories, creator, challenger and solvers are flattened through
 * their own Parcelable code. The cachedVideo Uri has no JSON key and is not written to the parcel,
 * so only the in-memory instance that set it holds it.
 */
package com.solbelix.jericho.network.beans.response;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ChallengeBean implements Parcelable {

    /**
     * The type field is a plain int, so nothing in this class limits it to these two values.
     */
    public static final int TYPE_PRIVATE = 0;
    public static final int TYPE_PUBLIC = 1;

    /**
     * These are the JSON key names passed to SerializedName, so changing one changes which key
     * Gson reads and writes for that field.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String DIFFICULTY = "difficulty_id";
    public static final String CATEGORIES = "categories";
    public static final String IMAGE = "image";
    public static final String VIDEO = "video";
    public static final String VIDEO_THUMBNAIL = "thumbnail";
    public static final String IS_SYSTEM = "is_system";
    public static final String CREATED_BY = "user";
    public static final String CHALLENGED_BY = "challenged_by";
    public static final String SOLVERS = "solvers";
    public static final String TYPE = "type";
    public static final String IS_PUBLIC = "is_public";
    public static final String IS_DARE_ZONE = "is_dare_zone";

    @Expose
    @SerializedName(ID)
    public int id;

    @Expose
    @SerializedName(NAME)
    public String name;

    @Expose
    @SerializedName(DESCRIPTION)
    public String description;

    @Expose
    @SerializedName(DIFFICULTY)
    public int difficulty;

    @Expose
    @SerializedName(CATEGORIES)
    public ArrayList<CategoryBean> categories;

    @Expose
    @SerializedName(IMAGE)
    public String image;

    @Expose
    @SerializedName(VIDEO)
    public String video;

    @Expose
    @SerializedName(VIDEO_THUMBNAIL)
    public String thumbnail;

    /**
     * isSystem, isDareZone and isPublic are ints, not booleans, so each holds whatever number its
     * key carries and is parceled with writeInt.
     */
    @Expose
    @SerializedName(IS_SYSTEM)
    public int isSystem;

    @Expose
    @SerializedName(IS_DARE_ZONE)
    public int isDareZone;

    @Expose
    @SerializedName(CREATED_BY)
    public UserBean userCreator;

    @Expose
    @SerializedName(SOLVERS)
    public ArrayList<UserBean> solvers;

    @Expose
    @SerializedName(CHALLENGED_BY)
    public UserBean userChallenger;

    @Expose
    @SerializedName(TYPE)
    public int type;

    @Expose
    @SerializedName(IS_PUBLIC)
    public int isPublic;

    /**
     * It has no Expose or SerializedName and is not parceled, so any copy rebuilt through CREATOR
     * has cachedVideo null.
     */
    public Uri cachedVideo;

    public ChallengeBean() {

    }

    /**
     * The lists and user beans passed in are stored by reference, so later changes to them show
     * through this bean.
     */
    public ChallengeBean(int id, String name, String description, int difficulty, ArrayList<CategoryBean> categories, String image, String video, String thumbnail, int isSystem, int isDareZone, UserBean user, ArrayList<UserBean> solvers, UserBean challenger, int type, int isPublic) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.difficulty = difficulty;
        this.categories = categories;
        this.image = image;
        this.video = video;
        this.thumbnail = thumbnail;
        this.isSystem = isSystem;
        this.isDareZone = isDareZone;
        this.userCreator = user;
        this.solvers = solvers;
        this.userChallenger = challenger;
        this.type = type;
        this.isPublic = isPublic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout, and the Parcel constructor reads in exactly this
        // sequence. Adding or moving a field needs the same edit in both places, or every later
        // read picks up the wrong bytes.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeInt(this.difficulty);
        // writeTypedList records a null list as length -1, and createTypedArrayList turns that
        // back into null rather than an empty list.
        dest.writeTypedList(this.categories);
        dest.writeString(this.image);
        dest.writeString(this.video);
        dest.writeString(this.thumbnail);
        dest.writeInt(this.isSystem);
        dest.writeInt(this.isDareZone);
        // writeParcelable stores the class name before the contents and writes null as a null
        // marker. readParcelable below uses UserBean's class loader to resolve that name.
        dest.writeParcelable(this.userCreator, 0);
        dest.writeTypedList(this.solvers);
        dest.writeParcelable(this.userChallenger, 0);
        dest.writeInt(this.type);
        dest.writeInt(this.isPublic);
    }

    private ChallengeBean(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.difficulty = in.readInt();
        this.categories = in.createTypedArrayList(CategoryBean.CREATOR);
        this.image = in.readString();
        this.video = in.readString();
        this.thumbnail = in.readString();
        this.isSystem = in.readInt();
        this.isDareZone = in.readInt();
        this.userCreator = in.readParcelable(UserBean.class.getClassLoader());
        this.solvers = in.createTypedArrayList(UserBean.CREATOR);
        this.userChallenger = in.readParcelable(UserBean.class.getClassLoader());
        this.type = in.readInt();
        this.isPublic = in.readInt();
    }

    /**
     * The framework uses this to rebuild instances from a Parcel, for example an Intent extra, and
     * newArray only sizes an array of nulls.
     */
    public static final Creator<ChallengeBean> CREATOR = new Creator<ChallengeBean>() {
        @Override
        public ChallengeBean createFromParcel(Parcel source) {
            return new ChallengeBean(source);
        }

        @Override
        public ChallengeBean[] newArray(int size) {
            return new ChallengeBean[size];
        }
    };
}
