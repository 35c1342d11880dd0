/*
 * Fetches a video page on a background thread, reads a video id and source from the page's
 * embedded data-store JSON attributes, and hands the resulting Video to the listener on the main
 * thread. canParse filters by host first; parseVideo starts the AsyncTask. doInBackground does the
 * network and JSON work and keeps its result in the video field. onPostExecute then delivers that
 * result.
 */
package com.brarirex.downthemall.tab.download;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.brarirex.downthemall.model.Video;
import com.brarirex.downthemall.utils.AppUtils;
import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InternalVideoUrlHandler extends AsyncTask<String, Void, Video> implements VideoUrlHandler {
    private static final Logger LOGGER = Logger.getLogger(InternalVideoUrlHandler.class.getName());

    private static final String FACEBOOK_HOST = "facebook";

    private ParseVideoUrlTaskListener listener;

    private Video video;

    public InternalVideoUrlHandler(ParseVideoUrlTaskListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canParse(String videoPageUrl) {
        boolean canParse = false;

        if (URLUtil.isValidUrl(videoPageUrl)) {
            URL url = AppUtils.getPageUrl(videoPageUrl);
            if (url.getHost().contains(FACEBOOK_HOST)) {
                canParse = true;
            }
        }

        return canParse;
    }

    @Override
    public void parseVideo(String videoPageUrl) {
        this.execute(videoPageUrl);
    }

    @Override
    protected Video doInBackground(String... params) {
        String url = params[0];
        // The fallback result, returned unchanged when no element matches or any step throws.
        video = Video.fromEmptyResponse(url);
        Gson gson = new Gson();
        try {
            Document doc = Jsoup.connect(url).get();
            Elements elements = doc.select("[data-store]");

            for (Element element : elements) {
                String data = element.attr("data-store");
                // Gson maps JSON numbers to Double, so a numeric videoID makes the String cast
                // below throw and the fallback is kept.
                Map<String, Object> map = gson.fromJson(data, HashMap.class);

                if (map.containsKey("videoID") && map.containsKey("src")) {
                    video = Video.fromCorrectResponse((String) map.get("videoID"), (String) map.get("src"), url);
                    // The first element that carries both keys wins; later ones are ignored.
                    break;
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot get data from URL: " + url);
        }

        return video;
    }

    @Override
    protected void onPostExecute(Video video) {
        listener.onParseVideoUrlCompleted(video);
    }
}
