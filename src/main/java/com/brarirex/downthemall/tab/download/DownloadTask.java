/*
 * DownloadTask copies a parsed video's stream URL into a file in the app's video folder on a
 * background thread. While copying it reports percent progress to the dialog it was given and
 * holds a partial wake lock. The file name comes from the video's createdDate. doInBackground
 * returns null on success and an error text otherwise. On success onPostExecute hands the same
 * Video, now carrying its id and location, to the listener, so setDownloadTaskListener must be
 * called before execute.
 */
package com.brarirex.downthemall.tab.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import com.brarirex.downthemall.model.Video;
import com.brarirex.downthemall.utils.AppUtils;
import com.brarirex.downthemall.utils.CloseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DownloadTask extends AsyncTask<Video, Integer, String> {

    private Context context;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Set in doInBackground and read in onPostExecute, which is how the updated video reaches the
     * listener.
     */
    private Video video;
    /**
     * Uses underscores, unlike Video's hyphenated id format, so the id set here replaces the one
     * from parsing.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private ProgressDialog mProgressDialog;
    private DownloadTaskListener downloadTaskListener;

    public DownloadTask(Context context, ProgressDialog progressDialog) {
        this.context = context;
        mProgressDialog = progressDialog;
    }

    public void setDownloadTaskListener(DownloadTaskListener downloadTaskListener) {
        this.downloadTaskListener = downloadTaskListener;
    }

    @Override
    protected String doInBackground(Video... videos) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try {
            // Only the first argument is downloaded; any others are ignored.
            this.video = videos[0];
            URL url = new URL(video.getVideoUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-null return marks failure; onPostExecute shows it to the user.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            String videoFolderLocation = AppUtils.getVideoFolderLocation(context);
            File videoFolder = new File(videoFolderLocation);
            // Creates only the last folder level, and its return value is not checked; if the
            // folder is missing, opening the output below throws.
            videoFolder.mkdir();

            // A video with no createdDate makes format throw, and the catch below turns that into
            // an error result.
            String videoId = dateFormat.format(this.video.getCreatedDate()) + ".mp4";
            String videoLocation = videoFolderLocation + File.separator + videoId;
            // Id and location are set before any bytes arrive, so they are present even when the
            // copy fails.
            video.setVideoId(videoId);
            video.setVideoLocation(videoLocation);

            output = new FileOutputStream(videoLocation);

            byte []buffer = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    // A cancelled task leaves no partial file behind; its null return is unused
                    // because onCancelled runs instead of onPostExecute.
                    new File(videoLocation).delete();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(buffer, 0, count);
            }
        } catch (Exception e) {
            // Any failure, such as a malformed or empty URL, becomes its exception text as the
            // result.
            return e.toString();
        } finally {
            // Runs on every path, including the early returns, so the streams and connection are
            // always released.
            CloseUtils.safelyClose(input);
            CloseUtils.safelyClose(output);
            CloseUtils.safelyDisconnect(connection);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is tagged with this class's name and released in onPostExecute or onCancelled.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();

        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        mProgressDialog.dismiss();
        if (result != null) {
            Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
        } else {
            context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            Toast.makeText(context,"File is downloaded to" + AppUtils.getVideoFolderLocation(context), Toast.LENGTH_LONG).show();

            // Called only on success, and it requires the listener to be set.
            downloadTaskListener.onDownloadCompleted(video);
        }
    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
        // onPostExecute is skipped after cancel, so release the CPU lock here
        mWakeLock.release();
    }
}
