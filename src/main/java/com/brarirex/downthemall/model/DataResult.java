/*
 * Gson binding for the data object of the link API's answer. The thumbnail and video fields accept
 * either of two JSON keys; when serializing, the first name is written.
 */
package com.brarirex.downthemall.model;

import com.google.gson.annotations.SerializedName;

public class DataResult {

    private String title;

    @SerializedName(value = "thumbUrl", alternate = "thumbnail")
    private String thumbUrl;

    @SerializedName(value = "videoResult", alternate = "video")
    private VideoResult videoResult;

    public String getTitle() {
        return title;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public VideoResult getVideoResult() {
        return videoResult;
    }
}
