/*
 * ExtVideoUrlHandler resolves a page URL by POSTing {"link": pageUrl} to an external API, whose
 * address can be overridden by the link.api system property. A JSON reply becomes a LongResult. If
 * that result has a non-blank stream URL, a Video goes to the listener. Otherwise, and also on any
 * network error, a new InternalVideoUrlHandler runs on the same page URL as a fallback. Each call
 * makes its own Volley queue, and whichever callback fires first stops it.
 */
package com.brarirex.downthemall.tab.download;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.brarirex.downthemall.R;
import com.brarirex.downthemall.model.DataResult;
import com.brarirex.downthemall.model.LongResult;
import com.brarirex.downthemall.model.Video;
import com.brarirex.downthemall.model.VideoResult;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtVideoUrlHandler implements VideoUrlHandler {
    private Context context;

    private ParseVideoUrlTaskListener listener;

    /**
     * Replaced before each use, so the instance made in the constructor never runs.
     */
    private InternalVideoUrlHandler videoUrlHandler;

    private static final String API = System.getProperty("link.api", "http://downloadconverter.net/api/get-links");

    public ExtVideoUrlHandler(Context context, ParseVideoUrlTaskListener listener) {
        this.context = context;
        this.listener = listener;
        this.videoUrlHandler = new InternalVideoUrlHandler(listener);
    }

    @Override
    public boolean canParse(String pageUrl) {
        return URLUtil.isValidUrl(pageUrl);
    }

    @Override
    public void parseVideo(final String pageUrl) {
        // A fresh queue per call; both callbacks stop it, so it handles this one request only.
        final RequestQueue queue = Volley.newRequestQueue(context);

        JSONObject jsonObject = createJsonObject(pageUrl);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, API, jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                queue.stop();
                LongResult result = LongResult.from(response);
                // The API reply does not supply the page URL, and both Video and the fallback need
                // it.
                result.setVideoSourceUrl(pageUrl);

                onParseVideoUrlCompleted(result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                LongResult result = new LongResult();
                // Any status other than "200" makes hasNoVideo return true, so network failures
                // always go to the fallback.
                result.setStatus("404");
                result.setVideoSourceUrl(pageUrl);
                result.setMessage(context.getString(R.string.cannot_download_no_connection));

                onParseVideoUrlCompleted(result);
            }
        });

        queue.add(jsObjRequest);
    }

    private void onParseVideoUrlCompleted(LongResult longResult) {
        // A task runs once, so each fallback gets a new one.
        videoUrlHandler = new InternalVideoUrlHandler(listener);
        if (hasNoVideo(longResult)) {
            videoUrlHandler.execute(longResult.getVideoSourceUrl());
        }
        else {
            // This Video only tests whether some URL entry is non-blank; lists that hold only
            // blank strings still fall back.
            Video video = Video.fromCorrectResponse(longResult);
            if (video.getStatus() == Video.Status.ERROR) {
                videoUrlHandler.execute(longResult.getVideoSourceUrl());
            }
            else {
                // A second Video is built for the listener, so its id and date come from a
                // slightly later time than the test copy.
                listener.onParseVideoUrlCompleted(Video.fromCorrectResponse(longResult));
            }
        }
    }

    /**
     * Returns false only for status "200" with data whose SD or HD list has an entry. For example,
     * status "200" with sd = [] and hd = null returns true.
     */
    private boolean hasNoVideo(LongResult longResult) {
        if ("200".equals(longResult.getStatus())) {
            DataResult dataResult = longResult.getData();
            if (dataResult != null) {
                VideoResult videoResult = dataResult.getVideoResult();
                return CollectionUtils.isEmpty(videoResult.getSdUrls()) && CollectionUtils.isEmpty(videoResult.getHdUrls());
            }
        }

        return true;
    }

    @NonNull
    private JSONObject createJsonObject(String pageUrl) {
        JSONObject jsonObject = new JSONObject();
        try {
            // If put fails, the exception is logged and an empty object is sent.
            jsonObject.put("link", pageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
