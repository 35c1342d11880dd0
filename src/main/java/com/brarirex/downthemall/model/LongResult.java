/*
 * Parses a JSON answer by turning it back into text and letting Gson fill the fields by name. Keys
 * missing from the JSON leave their fields null. The setters let callers overwrite status, message
 * and source URL after parsing.
 */
package com.brarirex.downthemall.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * The link API's answer. Status "200" means videos were found.
 */
public class LongResult {

    private String status;

    private String message;

    private DataResult data;

    private String videoSourceUrl;

    @SerializedName(value = "videoSourceType", alternate = "source")
    private String videoSourceType;

    /**
     * A new Gson is made on each call. Extra keys are ignored, so only the mapped fields matter.
     */
    public static LongResult from(JSONObject jsonObject) {
        return new Gson().fromJson(jsonObject.toString(), LongResult.class);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataResult getData() {
        return data;
    }

    public String getVideoSourceUrl() {
        return videoSourceUrl;
    }

    public void setVideoSourceUrl(String videoSourceUrl) {
        this.videoSourceUrl = videoSourceUrl;
    }

    public String getVideoSourceType() {
        return videoSourceType;
    }
}
