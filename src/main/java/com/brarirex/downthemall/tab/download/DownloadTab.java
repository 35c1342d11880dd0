/*
 * DownloadTab is the tab where the user downloads a video from a page URL, prefilled from the
 * clipboard. A valid URL is stored, write-storage permission is requested if needed, and the URL
 * goes to VideoUrlParser, which calls back with a parsed Video. A usable Video starts a
 * DownloadTask behind a cancelable progress dialog. When the download finishes, the tab shows the
 * file's thumbnail, title and duration and forwards the Video to the outer listener. The last
 * finished Video is kept as JSON in the saved state, so the preview comes back when the view is
 * recreated.
 */
package com.brarirex.downthemall.tab.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarirex.downthemall.R;
import com.brarirex.downthemall.model.Video;
import com.brarirex.downthemall.utils.AppUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;

import java.io.File;

public class DownloadTab extends Fragment implements View.OnClickListener, ParseVideoUrlTaskListener, DownloadTaskListener {

    private View fragmentView;
    private ProgressDialog progressDialog;
    /**
     * Must be set before any download completes, because onDownloadCompleted calls it without a
     * null check.
     */
    private DownloadTaskListener downloadTaskListener;
    /**
     * Holds the URL across the permission request so the result callback can start parsing it.
     */
    private String pageUrl;
    private static final String CURRENT_VIDEO = "M_CURRENT_VIDEO";
    private TextView videoUrl;
    /**
     * Last finished download; it drives the preview and is what gets saved and restored.
     */
    private Video mCurrentVideo;

    public void setDownloadTaskListener(DownloadTaskListener downloadTaskListener) {
        this.downloadTaskListener = downloadTaskListener;
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a download has completed, so a fresh tab restores no preview.
        if (mCurrentVideo != null) {
            String videoJson = new Gson().toJson(mCurrentVideo);
            outState.putString(CURRENT_VIDEO, videoJson);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.tab_download, container, false);
        Button btnDownload = fragmentView.findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);

        Button btnHowto = fragmentView.findViewById(R.id.btn_howto);
        btnHowto.setOnClickListener(this);

        videoUrl = fragmentView.findViewById(R.id.video_url);
        // onResume repeats this, so the field's text is replaced from the clipboard each time the
        // tab resumes.
        videoUrl.setText(AppUtils.getUrlFromClipboard(getActivity()));

        if (savedInstanceState != null) {
            // The preview is rebuilt only when an earlier download was saved under this key.
            String videoJson = savedInstanceState.get(CURRENT_VIDEO) != null ? savedInstanceState.getString(CURRENT_VIDEO) : null;
            if (videoJson != null) {
                mCurrentVideo = new Gson().fromJson(videoJson, Video.class);
                // Rebuilds the preview from the stored file location, so the downloaded file must
                // still exist for a thumbnail to appear.
                setUpCurrentVideo(fragmentView, mCurrentVideo);
            }
        }

        String videoLocationHint = "File saved to " + AppUtils.getApplicationName(getContext());
        TextView videoLocation = fragmentView.findViewById(R.id.video_location);
        videoLocation.setText(videoLocationHint);

        NativeExpressAdView mAdView = fragmentView.findViewById(R.id.adView_download_tab);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        videoUrl.setText(AppUtils.getUrlFromClipboard(getActivity()));
    }

    // This code is for handling user clicks.
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_howto:
                final ScrollView scrollView = fragmentView.findViewById(R.id.download_scroll);
                final LinearLayout howto = fragmentView.findViewById(R.id.howto);
                // Scrolling is posted 100 ms later instead of run inline, and it moves the scroll
                // view to the how-to section's Y position.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // scroll down to howto section
                        scrollView.scrollTo(0, (int) howto.getY());
                    }
                }, 100);
                fragmentView.findViewById(R.id.howto).requestFocus();
                break;
            case R.id.btn_download:
                // Reads whatever is in the field at click time, which may differ from the
                // clipboard text set on resume.
                startDownload(getContext(), videoUrl.getText().toString());
                break;
            default:
                break;
        }
    }

    public void startDownload(Context context, String pageUrl) {
        // Rejects malformed URLs with a toast while the fragment is attached to its activity.
        if (!URLUtil.isValidUrl(pageUrl) && isAdded() && getActivity() != null) {
            Toast.makeText(getContext(), getString(R.string.cannot_download_invalid_url), Toast.LENGTH_LONG).show();
            return;
        }

        this.pageUrl = pageUrl;

        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is matched in onRequestPermissionsResult, which resumes the same
            // parse once access is granted.
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            VideoUrlParser task = new VideoUrlParser(context, this);
            task.parseVideo(pageUrl);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // An empty result array, as Android returns for an interrupted request, is handled
                // like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    VideoUrlParser task = new VideoUrlParser(getContext(), this);
                    task.parseVideo(pageUrl);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.cannot_download_permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onParseVideoUrlCompleted(Video video) {
        // A null or ERROR result never downloads; only an error without a message gets a toast
        // here, and a null status counts as success.
        if (video == null || Video.Status.ERROR.equals(video.getStatus())) {
            if (video != null && video.getMessage() == null && isAdded() && getActivity() != null) {
                Toast.makeText(getContext(), getString(R.string.cannot_download_private_video), Toast.LENGTH_LONG).show();
            }
        } else {
            downloadVideo(video);
        }
    }

    private void downloadVideo(Video video) {
        // Progress Dialog
        progressDialog = setupProgressDialog();
        // The task gets the activity as its context for the wake lock, toasts and folder lookup.
        final DownloadTask downloadTask = new DownloadTask(getActivity(), progressDialog);
        downloadTask.setDownloadTaskListener(this);
        // The dialog is not cancelable, so this button is the only way to stop a download.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling makes the task's read loop stop, delete the partial file and
                        // skip onPostExecute.
                        downloadTask.cancel(true);
                    }
                });

        downloadTask.execute(video);
    }

    /**
     * Stores the dialog in the field and returns that same instance; it stays indeterminate until
     * the first progress update.
     */
    private ProgressDialog setupProgressDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.download_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    @Override
    public void onDownloadCompleted(Video video) {
        // Stored even when the view is gone, so the next saved state still includes this download.
        mCurrentVideo = video;
        // The view is gone when the tab was re-created or detached during the download.
        if (getView() != null) {
            setUpCurrentVideo(getView(), video);
        }

        downloadTaskListener.onDownloadCompleted(video);
    }

    private void setUpCurrentVideo(View parentView, Video video) {
        // Built from the local file; the bitmap is null if no frame could be read, and the image
        // view is then empty.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(video.getVideoLocation(), MediaStore.Images.Thumbnails.MINI_KIND);

        // Display thumbnail
        ImageView recentDownloadedVideo = parentView.findViewById(R.id.recent_downloaded_video);
        recentDownloadedVideo.setVisibility(View.VISIBLE);
        recentDownloadedVideo.setImageBitmap(bitmap);

        // Hides the soft keyboard left open from editing the URL field.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

        // Allow user to open downloaded video
        final String videoLocation = video.getVideoLocation();
        recentDownloadedVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hands the downloaded file to any app that can play MP4 video; setDataAndType
                // sets the same URI again, this time with the MIME type.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(videoLocation)));
                intent.setDataAndType(Uri.fromFile(new File(videoLocation)), "video/mp4");
                getContext().startActivity(intent);
            }
        });

        TextView videoName = parentView.findViewById(R.id.recent_downloaded_video_name);
        videoName.setText(video.getVideoTitle());

        TextView videoDuration = parentView.findViewById(R.id.recent_downloaded_video_duration);
        // The duration text is computed from the saved file, not from the parse result.
        videoDuration.setText(AppUtils.getVideoDuration(video.getVideoLocation()));
    }
}
