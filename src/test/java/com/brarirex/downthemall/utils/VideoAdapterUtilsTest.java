package com.brarirex.downthemall.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VideoAdapterUtilsTest {

    @Test
    public void adRowFollowsEveryThreeVideosAndPositionsConvertBothWays() {
        int videoRows = 0;
        for (int recyclerPosition = 0; recyclerPosition < 40; recyclerPosition++) {
            assertEquals(recyclerPosition % 4 == 3, VideoAdapterUtils.isAdView(recyclerPosition));
            if (!VideoAdapterUtils.isAdView(recyclerPosition)) {
                int listPosition = VideoAdapterUtils.getListPositionByRecyclerPosition(recyclerPosition);
                assertEquals(videoRows++, listPosition);
                assertEquals(recyclerPosition, VideoAdapterUtils.getRecyclerPositionByListPosition(listPosition));
            }
        }
        // The row count for a list of n videos: n plus one ad row after each three.
        assertEquals(0, VideoAdapterUtils.getRecyclerPositionByListPosition(0));
        assertEquals(2, VideoAdapterUtils.getRecyclerPositionByListPosition(2));
        assertEquals(4, VideoAdapterUtils.getRecyclerPositionByListPosition(3));
        assertEquals(8, VideoAdapterUtils.getRecyclerPositionByListPosition(6));
    }
}
