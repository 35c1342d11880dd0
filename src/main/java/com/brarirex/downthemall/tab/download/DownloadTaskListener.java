package com.brarirex.downthemall.tab.download;

import com.brarirex.downthemall.model.Video;

/**
 * A finished download hands back its Video through this callback, with the id and location already
 * set by DownloadTask.
 */
public interface DownloadTaskListener {
    void onDownloadCompleted(Video video);
}
