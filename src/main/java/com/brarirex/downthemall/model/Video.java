/*
 * Video is the record that a page-URL parse produces and that the download and tab code later fill
 * in and display. Instances are built only through the static factories. Successful results get a
 * timestamp id, source fields, a chosen stream URL and OK. Failed results get ERROR, plus whatever
 * message and source details are available. DownloadTask later rewrites the id and sets
 * videoLocation, and the tab saves and restores the whole object as JSON through Gson.
 */
package com.brarirex.downthemall.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Video {

    /**
     * All instances share this one formatter, so ids follow year, month, day, a dash, then hour,
     * minute and second, with fixed-width fields.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

    private String videoId;

    private String videoTitle;

    private String videoSourceType;

    private String videoLocation;

    private String videoUrl;

    private String thumbUrl;

    private String videoSourceUrl;

    /**
     * DownloadTask formats this into the saved file's name, so a Video without it cannot be
     * downloaded.
     */
    private Date createdDate;

    /**
     * Stays null for videos built by the three-argument fromCorrectResponse; callers that test for
     * ERROR treat null as not an error.
     */
    private Status status;

    private String message;

    private boolean isChecked;

    /**
     * Private so code must use the factories; Gson, which the tab uses to restore saved state, can
     * still create instances reflectively.
     */
    private Video() {
    }

    /**
     * Builds a video from already-extracted values, with a fixed source type and the current time,
     * leaving status, title and message unset.
     */
    public static Video fromCorrectResponse(String videoId, String videoUrl, String videoSourceUrl) {
        Video video = new Video();

        video.setVideoId(videoId);
        video.setVideoUrl(videoUrl);
        video.setVideoSourceUrl(videoSourceUrl);
        video.setVideoSourceType("facebook");
        video.setCreatedDate(new Date());

        return video;
    }

    /**
     * Copies the source URL, type and message from a failed result and marks it ERROR; no id or
     * date is set.
     */
    public static Video fromIncorrectResponse(LongResult longResult) {
        Video video = new Video();

        video.setVideoSourceUrl(longResult.getVideoSourceUrl());
        video.setVideoSourceType(longResult.getVideoSourceType());
        video.setMessage(longResult.getMessage());
        video.setStatus(Status.ERROR);

        return video;
    }

    /**
     * Only the source URL is kept and the message stays null, which DownloadTab treats as the
     * private-video case when it picks its toast.
     */
    public static Video fromEmptyResponse(String videoSourceUrl) {
        Video video = new Video();
        video.setVideoSourceUrl(videoSourceUrl);
        video.setStatus(Status.ERROR);
        return video;
    }

    /**
     * Requires a non-null data result with a non-null video result, since both are dereferenced
     * without checks.
     */
    public static Video fromCorrectResponse(LongResult longResult) {
        DataResult dataResult = longResult.getData();
        Video video = new Video();
        Date currentDate = new Date();

        // The time is read once, so the id and createdDate always agree.
        video.videoId = dateFormat.format(currentDate) + ".mp4";
        video.videoTitle = dataResult.getTitle();
        video.createdDate = currentDate;
        video.videoSourceType = longResult.getVideoSourceType();
        video.videoSourceUrl = longResult.getVideoSourceUrl();
        video.videoUrl = getVideoUrl(dataResult);

        // Thumbnail and message are copied only when a stream URL was found; otherwise the fixed
        // error message replaces any message from the response.
        if (StringUtils.isNotEmpty(video.videoUrl)) {
            video.thumbUrl = dataResult.getThumbUrl();
            video.setMessage(longResult.getMessage());
            video.setStatus(Status.OK);
        }
        else {
            video.setStatus(Status.ERROR);
            video.setMessage("Cannot parse URL");
        }

        return video;
    }

    /**
     * HD wins when it has any non-blank entry. For example, hd = [" ", ""] and sd = ["a"] gives ""
     * from HD, so the result is "a" from SD.
     */
    private static String getVideoUrl(DataResult dataResult) {
        VideoResult videoResults = dataResult.getVideoResult();

        List<String> sdUrls = videoResults.getSdUrls();
        List<String> hdUrls = videoResults.getHdUrls();

        String url = getValidUrl(hdUrls);
        if (StringUtils.isEmpty(url)) {
            url = getValidUrl(sdUrls);
        }

        return url;
    }

    /**
     * Returns the first non-blank entry, or "" for a null list, an empty list or one that is all
     * blank, so callers test emptiness rather than null.
     */
    private static String getValidUrl(List<String> urls) {
        if (!CollectionUtils.isEmpty(urls)) {
            Iterator<String> iterator = urls.iterator();
            while (iterator.hasNext()) {
                String url = iterator.next();
                if (StringUtils.isNoneBlank(url)) {
                    return url;
                }
            }
        }

        return "";
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoSourceType() {
        return videoSourceType;
    }

    public void setVideoSourceType(String videoSourceType) {
        this.videoSourceType = videoSourceType;
    }

    public String getVideoLocation() {
        return videoLocation;
    }

    public void setVideoLocation(String videoLocation) {
        this.videoLocation = videoLocation;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getVideoSourceUrl() {
        return videoSourceUrl;
    }

    public void setVideoSourceUrl(String videoSourceUrl) {
        this.videoSourceUrl = videoSourceUrl;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public String toString() {
        // Title, source type, thumbnail and status are left out of this text.
        return "[Video: videoId=" + videoId + ", videoLocation=" + videoLocation + ", videoUrl=" + videoUrl + ", videoSourceUrl=" + videoSourceUrl + ", createdDate=" + createdDate + ", message=" + message +  "]";
    }

    public enum Status {
        OK,
        ERROR
    }
}
