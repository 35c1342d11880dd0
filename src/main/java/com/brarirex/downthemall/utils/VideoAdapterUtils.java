package com.brarirex.downthemall.utils;

import android.view.View;

import com.google.android.gms.ads.AdView;

/**
 * One ad row follows every VIDEOS_PER_AD video rows. Recycler positions count the ad rows, list
 * positions do not.
 */
public class VideoAdapterUtils {

    private static final int VIDEOS_PER_AD = 3;

    private VideoAdapterUtils() {
    }

    public static boolean isAdView(int recyclerPosition) {
        return (recyclerPosition + 1) % (VIDEOS_PER_AD + 1) == 0;
    }

    public static boolean isAdView(View view) {
        return view instanceof AdView;
    }

    public static int getListPositionByRecyclerPosition(int recyclerPosition) {
        return recyclerPosition - recyclerPosition / (VIDEOS_PER_AD + 1);
    }

    /**
     * For the list's size, this gives the row count, ads included.
     */
    public static int getRecyclerPositionByListPosition(int listPosition) {
        return listPosition + listPosition / VIDEOS_PER_AD;
    }
}
