/*
 * Routes a page URL to the first registered handler whose canParse accepts it, and passes that
 * handler's result on to the caller's listener. A URL that no handler accepts is answered at once
 * with an empty response.
 */
package com.brarirex.downthemall.tab.download;

import android.content.Context;

import com.brarirex.downthemall.model.Video;

import java.util.ArrayList;
import java.util.List;

class VideoUrlParser implements ParseVideoUrlTaskListener {
    private List<VideoUrlHandler> parses = new ArrayList<>();
    private ParseVideoUrlTaskListener listener;

    VideoUrlParser(Context context, ParseVideoUrlTaskListener listener) {
        this.listener = listener;
        //External first
        parses.add(new ExtVideoUrlHandler(context, this));
        // Order matters: findParser returns the first match, so this handler is tried only when
        // the external one declines.
        parses.add(new InternalVideoUrlHandler(this));
    }

    void parseVideo(String videoPageUrl) {
        VideoUrlHandler parser = findParser(videoPageUrl);
        if (parser == null) {
            // Reported synchronously, while a handler's result may arrive later from its
            // background task.
            onParseVideoUrlCompleted(Video.fromEmptyResponse(videoPageUrl));
        } else {
            parser.parseVideo(videoPageUrl);
        }
    }

    private VideoUrlHandler findParser(String videoPageUrl) {
        for (VideoUrlHandler parser : parses) {
            if (parser.canParse(videoPageUrl)) {
                return parser;
            }
        }

        return null;
    }

    @Override
    public void onParseVideoUrlCompleted(Video video) {
        listener.onParseVideoUrlCompleted(video);
    }
}
