/*
 * Fragment showing saved downloads in a vertical RecyclerView. onCreate loads the stored list,
 * drops entries whose location fails AppUtils.isVideoFile and saves the pruned list back.
 * onCreateView hands that same list to the adapter, so the adapter's edits change it directly.
 * addVideo and onVideoRemoved keep VideoIO storage in step with the list.
 */
package com.brarirex.downthemall.tab.history;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brarirex.downthemall.R;
import com.brarirex.downthemall.model.Video;
import com.brarirex.downthemall.utils.AppUtils;
import com.brarirex.downthemall.utils.VideoIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoryTab extends Fragment implements VideoRecyclerAdapterListener {

    private VideoIO videoIO;

    private List<Video> videos;

    private VideoRecyclerAdapter videoAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoIO = new VideoIO(getActivity());
        List<Video> savedVideos = videoIO.getVideos();
        videos = new ArrayList<>();
        for (Video video : savedVideos) {
            if (AppUtils.isVideoFile(video.getVideoLocation())) {
                videos.add(video);
            }
        }
        // Writing the filtered list back makes the pruning permanent, not just for this screen.
        videoIO.saveVideos(videos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_history, container, false);
        //Tao dataset
        RecyclerView recyclerView = view.findViewById(R.id.recycleView);
        // The adapter keeps this list reference rather than a copy, because its constructor
        // assigns it directly.
        videoAdapter = new VideoRecyclerAdapter(getActivity(), videos);
        videoAdapter.setListener(this);
        recyclerView.setAdapter(videoAdapter);
        LinearLayoutManager linearLayoutManagerVercical = new LinearLayoutManager(getActivity());
        linearLayoutManagerVercical.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManagerVercical);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        return view;
    }

    public boolean onToolbarMenuItemSelected(MenuItem item) {
        videoAdapter.onToolbarMenuItemSelected(item);
        return true;
    }

    /**
     * Requires onCreateView to have run first, because videoAdapter is only assigned there.
     */
    public void addVideo(Video video) {
        videoIO.addVideo(video);
        videoAdapter.addVideo(video);
    }

    @Override
    public void onVideoRemoved(Video video) {
        // The adapter has already removed the video from the shared list, so only the file and the
        // stored record remain.
        File file = new File(video.getVideoLocation());
        file.delete();
        videoIO.removeVideo(video);
    }
}
