/*
 * Drives MainActivity through its views under Robolectric. Download work finishes on other threads
 * and posts back to the main looper, so waitFor repeatedly drains that looper until a condition
 * holds. A download goes through the typed link, the button and a simulated permission answer. Its
 * end is detected by a new toast, and history is read by scrolling the RecyclerView row by row.
 */
package com.brarirex.downthemall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Uses MainActivity as a person would: shared by the tests and the StartApp runner.
 */
class AppDriver {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of about 10 ms, roughly ten seconds. A timeout returns quietly and
        // leaves the failure to the caller's assertions.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Runs tasks that background threads posted to the main thread, such as download
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Types the link, taps Download and grants the storage permission when it is asked for. */
    static void download(MainActivity activity, String link) {
        ((TextView) activity.findViewById(R.id.video_url)).setText(link);
        activity.findViewById(R.id.btn_download).performClick();
        // Must follow the click directly, because answerPermission takes the next activity started
        // for a result.
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
    }

    /** Answers the permission request as the system's dialog would. */
    static void answerPermission(MainActivity activity, int result) {
        // The permission request is recorded as an activity started for a result. Feeding that
        // intent back through receiveResult delivers the answer the way the system dialog would.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /** Waits until the download's toast shows and returns it. */
    static String downloadAndWait(MainActivity activity, String link) throws InterruptedException {
        // Counting first means a toast left over from an earlier step isn't mistaken for this
        // download's result.
        int toasts = ShadowToast.shownToastCount();
        download(activity, link);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // If waitFor timed out, this is whatever toast was shown last, possibly none.
        return ShadowToast.getTextOfLatestToast();
    }

    static RecyclerView history(MainActivity activity) {
        RecyclerView recyclerView = activity.findViewById(R.id.recycleView);
        // Idling lets pending adapter changes be laid out before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    /** History's rows as shown: "Ad", or title | source | duration. */
    static List<String> historyRows(MainActivity activity) {
        RecyclerView recyclerView = history(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            // findViewByPosition finds only attached rows, so each position is scrolled into view
            // and laid out first.
            recyclerView.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = recyclerView.getLayoutManager().findViewByPosition(i);
            // Ad rows are recognized by their view class, not by position.
            rows.add(row instanceof AdView ? "Ad" : text(row, R.id.video_title) + " | "
                    + text(row, R.id.video_source) + " | " + text(row, R.id.video_duration));
        }
        return rows;
    }

    static String text(View parent, int id) {
        // Assumes the id names a TextView inside the given view.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
