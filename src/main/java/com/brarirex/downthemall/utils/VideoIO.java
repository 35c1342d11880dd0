/*
 * Holds no list in memory. Each addVideo or removeVideo reads the whole file through getVideos,
 * changes the list and rewrites the whole file through saveVideos. A missing, empty or unparsable
 * file reads as an empty list, so the first add starts a new file. Read and write errors are only
 * logged and never reach callers.
 */
package com.brarirex.downthemall.utils;

import android.content.Context;
import android.util.Log;

import com.brarirex.downthemall.model.Video;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the downloaded videos, newest first, as JSON in the app's private storage.
 */
public class VideoIO {

    private static final String TAG = VideoIO.class.getSimpleName();

    private static final String FILE_NAME = "videos.json";

    /**
     * The TypeToken keeps the generic element type, so Gson builds Video objects instead of maps.
     */
    private static final Type VIDEO_LIST = new TypeToken<List<Video>>() {
    }.getType();

    private final File file;

    private final Gson gson = new Gson();

    public VideoIO(Context context) {
        // The path is fixed per context. Every VideoIO for the same app reads and writes the same
        // file.
        this.file = new File(context.getFilesDir(), FILE_NAME);
    }

    public List<Video> getVideos() {
        List<Video> videos = null;
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file. That case is handled below together with
                // read errors.
                videos = gson.fromJson(reader, VIDEO_LIST);
            } catch (IOException | JsonParseException e) {
                Log.e(TAG, "Cannot read " + file, e);
            }
        }
        // Always returns a fresh, mutable list, so addVideo can insert into it even when nothing
        // was stored.
        return videos != null ? videos : new ArrayList<Video>();
    }

    public void saveVideos(List<Video> videos) {
        // Opening the FileOutputStream truncates the file, so the list passed in replaces
        // everything stored.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(videos, VIDEO_LIST, writer);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
        }
    }

    public void addVideo(Video video) {
        List<Video> videos = getVideos();
        // Inserting at index 0 keeps the newest download first, the order the history list shows.
        videos.add(0, video);
        saveVideos(videos);
    }

    /**
     * Removes the stored entry with the video's file location: stored copies are other objects.
     */
    public void removeVideo(Video video) {
        List<Video> videos = getVideos();
        for (Iterator<Video> i = videos.iterator(); i.hasNext(); ) {
            // StringUtils.equals treats two null locations as equal. The break removes only the
            // first match, and the file is rewritten even when nothing matched.
            if (StringUtils.equals(i.next().getVideoLocation(), video.getVideoLocation())) {
                i.remove();
                break;
            }
        }
        saveVideos(videos);
    }
}
