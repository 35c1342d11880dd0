/*
 * Page parser contract; parseVideo is only called after canParse accepts.
 */
package com.brarirex.downthemall.tab.download;

interface VideoUrlHandler {
    boolean canParse(String videoPageUrl);

    void parseVideo(String videoPageUrl);
}
