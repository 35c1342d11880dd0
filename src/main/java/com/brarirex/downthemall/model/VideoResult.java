/*
 * Gson maps the JSON for a video's standard- and high-definition URL lists into this class. Each
 * field accepts its full key or the short alternate ("sd" or "hd"). A list stays null when neither
 * key is present, and Video's URL picker copes with that.
 */
package com.brarirex.downthemall.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoResult {

    @SerializedName(value = "sdUrls", alternate = "sd")
    private List<String> sdUrls;

    @SerializedName(value = "hdUrls", alternate = "hd")
    private List<String> hdUrls;

    public List<String> getSdUrls() {
        return sdUrls;
    }

    public void setSdUrls(List<String> sdUrls) {
        this.sdUrls = sdUrls;
    }

    public List<String> getHdUrls() {
        return hdUrls;
    }

    public void setHdUrls(List<String> hdUrls) {
        this.hdUrls = hdUrls;
    }

    @Override
    public String toString() {
        return "[VideoResult: sdUrls=" + sdUrls + ", hdUrls=" + hdUrls + "]";
    }
}
