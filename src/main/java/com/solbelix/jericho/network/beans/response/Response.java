package com.solbelix.jericho.network.beans.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The reply envelope without a result, for calls where only the status matters. The keys are
 * the same as in ResponseBean.
 */
public class Response {
    public static final String STATUS = "status";
    public static final String ERROR_CODE = "code";
    public static final String MESSAGE = "message";

    @Expose
    @SerializedName(STATUS)
    public String status;

    @Expose
    @SerializedName(ERROR_CODE)
    public int errorCode;

    @Expose
    @SerializedName(MESSAGE)
    public String message;

    public Response() {
    }
}
