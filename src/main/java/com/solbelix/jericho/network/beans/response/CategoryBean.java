/*
 * Maps the "name" key of a JSON object to one string through Gson, and carries it between Android
 * components as a Parcelable: writeToParcel writes the name, and CREATOR rebuilds the bean through
 * the private Parcel constructor.
 */
package com.solbelix.jericho.network.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One category of a challenge. Only the name is shown (BeanUtils.getCategories).
 */
public class CategoryBean implements Parcelable {

    public static final String NAME = "name";

    @Expose
    @SerializedName(NAME)
    public String name;

    /**
     * Leaves name null; Gson builds the bean through this constructor and then sets the field from
     * the reply.
     */
    public CategoryBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
    }

    private CategoryBean(Parcel in) {
        this.name = in.readString();
    }

    public static final Creator<CategoryBean> CREATOR = new Creator<CategoryBean>() {
        @Override
        public CategoryBean createFromParcel(Parcel source) {
            return new CategoryBean(source);
        }

        @Override
        public CategoryBean[] newArray(int size) {
            return new CategoryBean[size];
        }
    };
}
