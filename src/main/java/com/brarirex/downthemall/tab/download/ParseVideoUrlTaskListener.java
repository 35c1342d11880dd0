/*
 * Callback receiving the parsed Video, or the fallback on failure.
 */
package com.brarirex.downthemall.tab.download;

import com.brarirex.downthemall.model.Video;

public interface ParseVideoUrlTaskListener {
    void onParseVideoUrlCompleted(Video video);
}
