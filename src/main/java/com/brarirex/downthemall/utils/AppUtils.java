/*
 * Stateless helpers for clipboard links, the app's storage folder, video durations, file checks
 * and sharing. getVideoFolderLocation builds on getApplicationName, so the save folder follows the
 * app's visible label.
 */
package com.brarirex.downthemall.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class AppUtils {

    private AppUtils() {
    }

    /**
     * The clipboard's text when it is a valid URL, else "".
     */
    public static String getUrlFromClipboard(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // An empty clipboard or one with no clip falls through to "".
        if (clip != null && clip.getItemCount() > 0) {
            CharSequence text = clip.getItemAt(0).getText();
            // Only the first clip item is checked. Text such as "not a link" fails URLUtil's check
            // and also gives "".
            if (text != null && URLUtil.isValidUrl(text.toString())) {
                return text.toString();
            }
        }
        return "";
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * A folder named after the app in external storage.
     */
    public static String getVideoFolderLocation(Context context) {
        // The File is turned into its path string by concatenation. A label that changes would
        // point to a different folder.
        return Environment.getExternalStorageDirectory() + File.separator + getApplicationName(context);
    }

    /**
     * The video's duration as m:ss, or "" when it can't be read.
     */
    public static String getVideoDuration(String location) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(location);
            // Duration metadata is milliseconds as text. A missing value makes parseLong throw
            // NumberFormatException, a RuntimeException, so the catch returns "". For example,
            // 125400 ms becomes 125 s.
            long seconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            // Minutes are not capped at 59, so 125 s gives "2:05" and 3725 s gives "62:05".
            // Locale.US keeps ASCII digits.
            return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    public static URL getPageUrl(String pageUrl) {
        try {
            return new URL(pageUrl);
        } catch (MalformedURLException e) {
            // Callers get null for a malformed address and must check for it.
            return null;
        }
    }

    /**
     * True when the file exists and its name's MIME type is video/*.
     */
    public static boolean isVideoFile(String path) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        // The type is guessed from the name's extension only; the file's contents are never read.
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static void shareVideo(Context context, String message, String location) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(location)));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // The message serves both as the chooser's title and as the shared text.
        context.startActivity(Intent.createChooser(intent, message));
    }
}
