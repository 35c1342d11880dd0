/*
 * Callback letting the adapter's owner react once a video leaves the list.
 */
package com.brarirex.downthemall.tab.history;

import com.brarirex.downthemall.model.Video;

public interface VideoRecyclerAdapterListener {
    public void onVideoRemoved(Video video);
}
