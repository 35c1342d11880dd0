package com.brarirex.downthemall;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: runs MainActivity in its host, Robolectric, and prints what the screen shows.
 * With -Dlink=PAGE_URL it puts the link on the clipboard, resumes, taps Download, grants the
 * storage permission and waits for the download. Run: mvn test -Dtest=StartApp [-Dlink=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        System.out.println("Tabs: " + pager.getAdapter().getPageTitle(0) + ", " + pager.getAdapter().getPageTitle(1));
        printScreen(activity);

        String link = System.getProperty("link");
        if (link != null) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
            controller.pause().resume();
            System.out.println("Link field after resume: " + AppDriver.text(activity.getWindow().getDecorView(), R.id.video_url));
            System.out.println("Toast: " + AppDriver.downloadAndWait(activity, link));
            printScreen(activity);
        }
    }

    private static void printScreen(MainActivity activity) {
        View screen = activity.getWindow().getDecorView();
        System.out.println("Link field: " + AppDriver.text(screen, R.id.video_url));
        System.out.println("Hint: " + AppDriver.text(screen, R.id.video_location));
        if (screen.findViewById(R.id.recent_downloaded_video).getVisibility() == View.VISIBLE) {
            System.out.println("Recent video: " + AppDriver.text(screen, R.id.recent_downloaded_video_name)
                    + " " + AppDriver.text(screen, R.id.recent_downloaded_video_duration));
        }
        System.out.println("History: " + AppDriver.historyRows(activity));
    }
}
