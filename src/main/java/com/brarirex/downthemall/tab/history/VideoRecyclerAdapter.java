/*
 * Lists downloaded videos with banner ads interleaved. VideoAdapterUtils decides which positions
 * are ads and converts between adapter positions and indexes in the video list. Each row can play,
 * share or delete its file. A selection mode, toggled from the toolbar, swaps those buttons for
 * checkboxes whose state is stored on each Video and read by the bulk delete. Removals are
 * reported to the listener, which must be set before any delete happens.
 */
package com.brarirex.downthemall.tab.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarirex.downthemall.R;
import com.brarirex.downthemall.model.Video;
import com.brarirex.downthemall.utils.AppUtils;
import com.brarirex.downthemall.utils.VideoAdapterUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VideoRecyclerAdapter extends RecyclerView.Adapter<VideoRecyclerAdapter.VideoViewHolder> {

    private static final String TAG = VideoRecyclerAdapter.class.getSimpleName();

    /**
     * When true, rows show checkboxes in place of the share and delete buttons; it is read on
     * every bind.
     */
    private boolean showCheckbox = false;

    private LayoutInflater mInflater;

    private List<Video> videos;
    private Context context;
    private VideoRecyclerAdapterListener listener;

    private static final int AD_TYPE = 1;
    private static final int CONTENT_TYPE = 0;


    public VideoRecyclerAdapter(Context context, List<Video> data) {
        this.videos = data;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Ad rows are chosen by position alone, so the same slots are ads whatever the list holds.
        return VideoAdapterUtils.isAdView(position) ? AD_TYPE : CONTENT_TYPE;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");

        View itemView = null;
        // Ad rows get an AdView built in code, while content rows inflate the item layout without
        // attaching it, since RecyclerView attaches it itself.
        if (viewType == AD_TYPE) {
            itemView = getAdView();
        } else {
            itemView = mInflater.inflate(R.layout.video_view_holder, parent, false);
        }

        return new VideoViewHolder(itemView);
    }

    private View getAdView() {

        AdView adView = new AdView(this.context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));

        // Step 1 - Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
// Step 2 - Convert the banner height from dp to pixels
        final int adHeightInPixels = Math.round(AdSize.BANNER.getHeight() * scale);
// Step 3 - Create an AbsListView.LayoutParams that will be used to set the AdView's height
        AbsListView.LayoutParams adParams = new
                AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, adHeightInPixels);
        // With AdSize.BANNER's 50 dp height and a density of 2.0, the row becomes 100 px tall and
        // full width.
        adView.setLayoutParams(adParams);

        return adView;
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int positionIncludingAds) {
        Log.d(TAG, "onBindViewHolder " + positionIncludingAds);
        // Ads load a fresh request on each bind. Content rows convert the adapter position to a
        // list index, so skipped ad slots do not shift the video lookup.
        if (VideoAdapterUtils.isAdView(positionIncludingAds)) {
            ((AdView) holder.view).loadAd(new AdRequest.Builder().build());
        } else {
            int videoPosition = VideoAdapterUtils.getListPositionByRecyclerPosition(positionIncludingAds);
            Video current = videos.get(videoPosition);
            holder.bindData(current, showCheckbox);
        }
    }

    /**
     * Maps the video count as if it were the index just past the last video, so the row total
     * follows the same ad placement used for positions.
     */
    @Override
    public int getItemCount() {
        //Number of items and added ads
        return VideoAdapterUtils.getRecyclerPositionByListPosition(videos.size());
    }

    public void onToolbarMenuItemSelected(MenuItem menuItem) {
        // Undo leaves selection mode and delete_all enters it, while delete removes every checked
        // video. Any item, even one matching no case, redraws the list.
        switch (menuItem.getItemId()) {
            case R.id.toolbar_undo:
                this.showCheckbox = false;
                break;
            case R.id.toolbar_delete_all:
                this.showCheckbox = true;
                break;
            case R.id.toolbar_delete:
                // The iterator's remove avoids the ConcurrentModificationException that a list
                // remove would raise mid-loop. Each removed video goes to the listener, which in
                // HistoryTab deletes its file and stored record.
                for (Iterator<Video> i = videos.iterator(); i.hasNext(); ) {
                    Video video = i.next();
                    if (video.isChecked()) {
                        i.remove();
                        listener.onVideoRemoved(video);
                    }
                }
                notifyDataSetChanged();
                break;
        }

        notifyDataSetChanged();
    }

    public void addVideo(Video video) {
        // Index 0 puts the newest download at the top.
        videos.add(0, video);
        notifyDataSetChanged();

    }

    private void removeVideo(Video video) {
        int videoIndex = videos.indexOf(video);
        // The converted position only feeds the log line below; the removal itself is done by
        // object.
        int position = VideoAdapterUtils.getRecyclerPositionByListPosition(videoIndex);
        Log.w("Remove****: ", position + "");
        videos.remove(video);
        //Notify adapter
        notifyDataSetChanged();
        // Called after the list edit, so the listener sees a list that no longer holds the video.
        listener.onVideoRemoved(video);
    }

    public void setListener(VideoRecyclerAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Holder used for both ad and video rows. Child views are looked up and bound only for non-ad
     * rows. It is the click listener for the row's thumbnail, main area, share and delete
     * controls.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View view;

        private ImageView videoThumb;
        private TextView videoTitle;
        private TextView videoSourceType;
        private TextView videoDuration;
        private ImageView imgItemShare;
        private CheckBox videoCheckbox;

        private ImageView imgDelete;
        private LinearLayout videoMainSection;
        private Video video;

        public VideoViewHolder(View videoItemView) {
            super(videoItemView);
            this.view = videoItemView;

            if (!VideoAdapterUtils.isAdView(videoItemView)) {
                videoThumb = videoItemView.findViewById(R.id.video_thumbnail);
                videoMainSection = videoItemView.findViewById(R.id.video_main_section);
                videoTitle = videoItemView.findViewById(R.id.video_title);
                videoSourceType = videoItemView.findViewById(R.id.video_source);
                videoDuration = videoItemView.findViewById(R.id.video_duration);
                imgItemShare = videoItemView.findViewById(R.id.ic_item_share);
                imgDelete = videoItemView.findViewById(R.id.img_delete);
                videoCheckbox = videoItemView.findViewById(R.id.video_checkbox);
                // Stays hidden until bindData sees selection mode.
                videoCheckbox.setVisibility(View.GONE);
            }
        }

        public void bindData(final Video video, boolean showCheckbox) {
            if (!VideoAdapterUtils.isAdView(this.view)) {
                // The thumbnail is decoded from the file on every bind, on the calling thread.
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(video.getVideoLocation(),
                        MediaStore.Images.Thumbnails.MINI_KIND);
                videoThumb.setImageBitmap(thumb);
                String videoTiltle;
                // StringUtils.isEmpty treats null and empty the same, so either one falls back to
                // the video id.
                if (StringUtils.isEmpty(video.getVideoTitle())) {
                    videoTiltle = video.getVideoId();
                } else {
                    videoTiltle = video.getVideoTitle();
                }
                videoTitle.setText(videoTiltle);
                String source = "From " + video.getVideoSourceType();
                videoSourceType.setText(source);
                videoDuration.setText(AppUtils.getVideoDuration(video.getVideoLocation()));
                // Kept so onClick acts on the video bound now, not one from an earlier bind of
                // this recycled holder.
                this.video = video;
                videoThumb.setOnClickListener(this);
                videoMainSection.setOnClickListener(this);
                imgDelete.setOnClickListener(this);
                imgItemShare.setOnClickListener(this);

                // Detach first, because otherwise setChecked would fire the previous bind's
                // listener and copy this video's state onto the old video.
                videoCheckbox.setOnCheckedChangeListener(null);
                videoCheckbox.setChecked(video.isChecked());
                videoCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        video.setChecked(isChecked);
                    }
                });

                if (showCheckbox) {
                    videoCheckbox.setVisibility(View.VISIBLE);
                    imgItemShare.setVisibility(View.GONE);
                    imgDelete.setVisibility(View.GONE);
                } else {
                    videoCheckbox.setVisibility(View.GONE);
                    imgItemShare.setVisibility(View.VISIBLE);
                    imgDelete.setVisibility(View.VISIBLE);
                    // With the listener attached, this also clears the video's checked flag, so
                    // leaving selection mode unselects every shown row.
                    videoCheckbox.setChecked(false);
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.video_thumbnail:
                case R.id.video_main_section:
                    //Play video by Intent
                    String videoLocation = video.getVideoLocation();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(videoLocation)));
                    // Giving the file URI the video/mp4 type lets the system offer video players
                    // for it.
                    intent.setDataAndType(Uri.fromFile(new File(videoLocation)), "video/mp4");
                    context.startActivity(intent);
                    break;
                case R.id.ic_item_share:
                    AppUtils.shareVideo(context, "Check out this awesome video!!!", video.getVideoLocation());
                    break;
                case R.id.img_delete:
                    // Deletes this one row right away, without selection mode.
                    VideoRecyclerAdapter.this.removeVideo(video);
                    break;
            }

        }
    }
}
