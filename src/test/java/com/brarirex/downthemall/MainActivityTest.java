/*
 * One HttpServer on a free local port is started once, during static initialization. It serves
 * bodies from PAGES by path and the link API's answer at /api, and it sets link.api to that
 * address. Before each test, @Before resets the pages and the API answer. Each test then starts
 * MainActivity with Robolectric, acts through AppDriver, and checks the views, the toasts and what
 * VideoIO reads back from storage. Because the server and its maps are static, tests must not
 * depend on each other's state beyond what @Before resets.
 */
package com.brarirex.downthemall;

import static com.brarirex.downthemall.AppDriver.download;
import static com.brarirex.downthemall.AppDriver.downloadAndWait;
import static com.brarirex.downthemall.AppDriver.historyRows;
import static com.brarirex.downthemall.AppDriver.text;
import static com.brarirex.downthemall.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.brarirex.downthemall.model.Video;
import com.brarirex.downthemall.tab.download.ExtVideoUrlHandler;
import com.brarirex.downthemall.utils.AppUtils;
import com.brarirex.downthemall.utils.VideoIO;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Each job of the app, run from MainActivity against a local server that serves the pages, the
 * videos and the link API's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Written by the test thread and read by the server's pool threads, hence a concurrent map.
     * Keys are request paths such as "/sd.mp4".
     */
    static final Map<String, String> PAGES = new ConcurrentHashMap<>();
    /**
     * Volatile because server threads read what tests write. Null makes /api answer 500, as if the
     * API were down.
     */
    static volatile String apiAnswer;
    /**
     * The server holds the second half of /slow.mp4 until this latch is counted down. Tests
     * replace it because a counted-down latch cannot be reused.
     */
    static volatile CountDownLatch slowVideo = new CountDownLatch(1);
    /**
     * Declared after the maps and latch, so static initialization has created them before the
     * server can handle a request.
     */
    static final String BASE = startServer();

    private ActivityController<MainActivity> controller;

    static String startServer() {
        try {
            // Port 0 lets the system pick any free port. The real port is read back below.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String body = path.equals("/api") ? apiAnswer : PAGES.get(path);
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // Example: a known path gives 200, a missing /api gives 500, and a missing
                // "/missing.mp4" gives 404.
                int status = body != null ? 200 : path.equals("/api") ? 500 : 404;
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp4") ? "video/mp4" : "text/html");
                // With HttpExchange, -1 means no body is sent, while 0 would mean a chunked body
                // of unknown length.
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The slow video sends its first half, then waits for the test.
                    int half = path.equals("/slow.mp4") ? bytes.length / 2 : bytes.length;
                    out.write(bytes, 0, half);
                    out.flush();
                    if (half < bytes.length) {
                        // Waits at most five seconds, then sends the rest even if no test released
                        // the latch.
                        slowVideo.await(5, TimeUnit.SECONDS);
                    }
                    // For every path except the slow one, half equals the length, so this writes
                    // nothing.
                    out.write(bytes, half, bytes.length - half);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            // A cached pool lets other requests be answered while one thread sits in a held slow
            // response.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Set during static initialization, before any activity is built, so requests meant
            // for the link API reach /api.
            System.setProperty("link.api", base + "/api");
            return base;
        } catch (IOException e) {
            // A failure here fails class initialization, so no test in the class runs.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a "found" answer with status "200". It uses the alternate keys "source" and "video",
     * and each of the sd and hd lists holds one absolute URL on this server.
     */
    static String apiFound(String sd, String hd) {
        return "{\"status\":\"200\",\"message\":\"ok\",\"source\":\"site\",\"data\":{\"title\":\"A title\","
                + "\"video\":{\"sd\":[\"" + BASE + sd + "\"],\"hd\":[\"" + BASE + hd + "\"]}}}";
    }

    @Before
    public void serveVideos() {
        // The map is static and outlives each test, so pages added by one test must not leak into
        // the next.
        PAGES.clear();
        PAGES.put("/hd.mp4", "HD video");
        PAGES.put("/sd.mp4", "SD video");
        apiAnswer = apiFound("/sd.mp4", "/hd.mp4");
    }

    private MainActivity start() {
        // setup() takes the activity through create, start, resume and becoming visible, so menus
        // and tabs exist on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static List<Video> stored() {
        // A new VideoIO reads the file directly, which checks what was persisted rather than what
        // the screen shows.
        return new VideoIO(RuntimeEnvironment.getApplication()).getVideos();
    }

    private static String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Saves videos with real files into storage, as earlier downloads would have. */
    private static List<Video> storeVideos(String... titles) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(AppUtils.getVideoFolderLocation(context));
        folder.mkdirs();
        List<Video> videos = new ArrayList<>();
        for (String title : titles) {
            // The file below is named after the video's id. For an untitled video, the history
            // test expects that id, such as "untitled-id.mp4", to be shown as the title.
            Video video = Video.fromCorrectResponse(title + "-id.mp4", BASE + "/sd.mp4", BASE + "/page");
            File file = new File(folder, video.getVideoId());
            Files.write(file.toPath(), title.getBytes(StandardCharsets.UTF_8));
            video.setVideoLocation(file.getPath());
            // Titles starting with "untitled" are stored without a title, to exercise the fallback
            // display.
            video.setVideoTitle(title.startsWith("untitled") ? null : title);
            videos.add(video);
        }
        // Saved in argument order, so the first title is the top of history.
        new VideoIO(context).saveVideos(videos);
        return videos;
    }

    private static View row(MainActivity activity, int position) {
        // Returns null for a row that isn't currently laid out.
        return AppDriver.history(activity).getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void startShowsBothTabsAndTheMenu() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Download", pager.getAdapter().getPageTitle(0));
        assertEquals("History", pager.getAdapter().getPageTitle(1));
        assertNotNull(activity.findViewById(R.id.recycleView));
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[]{R.id.toolbar_undo, R.id.toolbar_delete_all, R.id.toolbar_delete}) {
            assertNotNull(menu.findItem(id));
        }
    }

    @Test
    public void linkFieldIsFilledFromTheClipboardOnCreateAndResume() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Set before start so onCreate finds the link.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "http://example.test/video"));
        MainActivity activity = start();
        View screen = activity.getWindow().getDecorView();
        assertEquals("http://example.test/video", text(screen, R.id.video_url));
        // Wording checked against resources, as shown on the download page.
        assertEquals("File saved to Video Downloader", text(screen, R.id.video_location));

        clipboard.setPrimaryClip(ClipData.newPlainText("link", "not a link"));
        // On resume the clipboard is read again. Text that is not a URL gives "", which clears the
        // field.
        controller.pause().resume();
        assertEquals("", text(screen, R.id.video_url));
    }

    @Test
    public void howtoButtonScrollsDownToTheHowto() {
        MainActivity activity = start();
        activity.findViewById(R.id.btn_howto).performClick();
        // Advances the clock by 200 ms so the animated scroll has time to move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.findViewById(R.id.download_scroll).getScrollY() > 0);
    }

    @Test
    public void downloadSavesTheHdVideoAndPutsItOnTopOfHistory() throws Exception {
        // A stored older entry shows that the new download goes above it, not below.
        storeVideos("older");
        MainActivity activity = start();
        String toast = downloadAndWait(activity, BASE + "/page");

        assertTrue(toast, toast.startsWith("File is downloaded to"));
        Video video = stored().get(0);
        assertEquals("A title", video.getVideoTitle());
        // The file holds "HD video", which shows the HD link was chosen over the SD link.
        assertEquals("HD video", new String(Files.readAllBytes(new File(video.getVideoLocation()).toPath())));
        assertTrue(video.getVideoLocation().startsWith(AppUtils.getVideoFolderLocation(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recent_downloaded_video).getVisibility());
        assertEquals("A title", text(activity.getWindow().getDecorView(), R.id.recent_downloaded_video_name));
        // The saved files hold plain text, not real video, so the duration column is empty.
        assertEquals(Arrays.asList("A title | From site | ", "older | From facebook | "), historyRows(activity));
    }

    @Test
    public void downloadMistakesAreToastedAndAddNothing() throws Exception {
        MainActivity activity = start();
        ((TextView) activity.findViewById(R.id.video_url)).setText("not a link");
        activity.findViewById(R.id.btn_download).performClick();
        // An invalid link is rejected before any permission request, so no answer is needed here.
        assertEquals(toast(R.string.cannot_download_invalid_url), ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.video_url)).setText(BASE + "/page");
        activity.findViewById(R.id.btn_download).performClick();
        AppDriver.answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(toast(R.string.cannot_download_permission_denied), ShadowToast.getTextOfLatestToast());

        // With the API reporting 404 and a page without video data, the private-video message is
        // expected.
        apiAnswer = "{\"status\":\"404\",\"message\":\"No video\"}";
        PAGES.put("/page", "<html><body>No video here</body></html>");
        assertEquals(toast(R.string.cannot_download_private_video), downloadAndWait(activity, BASE + "/page"));

        // Both links point to a path the server answers with 404, and that status text reaches the
        // toast.
        apiAnswer = apiFound("/missing.mp4", "/missing.mp4");
        assertEquals("Download error: Server returned HTTP 404 Not Found", downloadAndWait(activity, BASE + "/page"));

        // None of the four failed attempts may add a history row or a stored entry.
        assertTrue(historyRows(activity).isEmpty());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void pageIsReadWhenTheApiFindsNothingOrIsDown() throws Exception {
        // Two data-store attributes: the first has no video fields and must be skipped, the second
        // holds the id and the SD link.
        PAGES.put("/page", "<div data-store='{\"name\":\"other\"}'></div>"
                + "<div data-store='{\"videoID\":\"v1\",\"src\":\"" + BASE + "/sd.mp4\"}'></div>");
        MainActivity activity = start();
        // Two rounds, once with the API answering 404 and once with the API down (null gives 500).
        // Both must fall back to reading the page.
        for (String answer : new String[]{"{\"status\":\"404\",\"message\":\"No video\"}", null}) {
            apiAnswer = answer;
            String toast = downloadAndWait(activity, BASE + "/page");
            assertTrue(toast, toast.startsWith("File is downloaded to"));
            Video video = stored().get(0);
            // The page address, not the video address, is recorded as the source.
            assertEquals(BASE + "/page", video.getVideoSourceUrl());
            assertEquals("SD video", new String(Files.readAllBytes(new File(video.getVideoLocation()).toPath())));
        }
        assertEquals(2, historyRows(activity).size());

        // One handler reads the page each time the API finds nothing.
        List<Video> found = new ArrayList<>();
        // The handler is used directly, with a callback that collects what it finds.
        ExtVideoUrlHandler handler = new ExtVideoUrlHandler(activity, found::add);
        for (int i = 1; i <= 2; i++) {
            handler.parseVideo(BASE + "/page");
            // Copied to an effectively final local so the lambda can capture it.
            int parsed = i;
            waitFor(() -> found.size() == parsed);
        }
        // The second parse must give the same link as the first, so one handler can be reused.
        assertEquals(BASE + "/sd.mp4", found.get(1).getVideoUrl());
    }

    private MainActivity startSlowDownload() throws InterruptedException {
        // 20000 'x' characters: new char[20000] is all '\0', and each one is replaced.
        PAGES.put("/slow.mp4", new String(new char[20000]).replace('\0', 'x'));
        apiAnswer = apiFound("/slow.mp4", "/slow.mp4");
        // A fresh latch, since an earlier test may have counted the old one down.
        slowVideo = new CountDownLatch(1);
        MainActivity activity = start();
        download(activity, BASE + "/page");
        // The progress dialog appears while the server is holding the second half of the body.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return activity;
    }

    @Test
    public void cancelledDownloadIsNotAdded() throws Exception {
        MainActivity activity = startSlowDownload();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ProgressDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Releases the held half so the server thread can finish its response.
        slowVideo.countDown();
        // The sleep gives the background download time to see the rest of the body before posted
        // work is run.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // No toast at all: a cancel must report neither success nor an error.
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(historyRows(activity).isEmpty());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void recentVideoThumbnailOpensTheVideo() throws Exception {
        MainActivity activity = start();
        downloadAndWait(activity, BASE + "/page");
        activity.findViewById(R.id.recent_downloaded_video).performClick();
        assertPlays(shadowOf(activity).getNextStartedActivity(), stored().get(0));
    }

    @Test
    public void recentVideoSurvivesTwoRecreations() throws Exception {
        downloadAndWait(start(), BASE + "/page");
        // Two re-creations in a row check that the recent video is still shown after state has
        // been restored twice.
        MainActivity activity = controller.recreate().recreate().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recent_downloaded_video).getVisibility());
        assertEquals("A title", text(activity.getWindow().getDecorView(), R.id.recent_downloaded_video_name));
        downloadAndWait(activity, BASE + "/page");
        // Two rows show that the re-created download page is wired to the re-created history page.
        assertEquals(2, historyRows(activity).size());
    }

    @Test
    public void downloadFinishingAfterRecreationIsStored() throws Exception {
        startSlowDownload();
        // Re-created while the body is still held, so the download finishes after its original
        // activity is gone.
        controller.recreate();
        slowVideo.countDown();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // All 20000 bytes must be on disk, not just the half sent before re-creation.
        assertEquals(20000, new File(stored().get(0).getVideoLocation()).length());
    }

    private static void assertPlays(Intent intent, Video video) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/mp4", intent.getType());
        assertEquals(Uri.fromFile(new File(video.getVideoLocation())), intent.getData());
    }

    @Test
    public void historyListsStoredVideosWithAdRowsAndPurgesStaleOnes() throws Exception {
        // Five stored entries, with the file of "gone" deleted below.
        List<Video> videos = storeVideos("one", "gone", "untitled", "three", "four");
        new File(videos.get(1).getVideoLocation()).delete();
        MainActivity activity = start();
        // Recycler position 3 is an ad, because (3+1) % 4 == 0. The four remaining videos need 4 +
        // 4/3 = 5 rows.
        assertEquals(Arrays.asList("one | From facebook | ", "untitled-id.mp4 | From facebook | ",
                "three | From facebook | ", "Ad", "four | From facebook | "), historyRows(activity));
        // The entry whose file was missing was also purged from storage, leaving 4.
        assertEquals(4, stored().size());
    }

    @Test
    public void rowPlaysItsVideo() throws Exception {
        Video video = storeVideos("one").get(0);
        MainActivity activity = start();
        // The thumbnail and the main section must both open the video.
        for (int id : new int[]{R.id.video_thumbnail, R.id.video_main_section}) {
            row(activity, 0).findViewById(id).performClick();
            assertPlays(shadowOf(activity).getNextStartedActivity(), video);
        }
    }

    @Test
    public void rowSharesItsVideo() throws Exception {
        Video video = storeVideos("one").get(0);
        MainActivity activity = start();
        row(activity, 0).findViewById(R.id.ic_item_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals(Uri.fromFile(new File(video.getVideoLocation())), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Check out this awesome video!!!", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowDeletesItsVideo() throws Exception {
        List<Video> videos = storeVideos("one", "two");
        MainActivity activity = start();
        // Row 0 is "one", the first stored title.
        row(activity, 0).findViewById(R.id.img_delete).performClick();
        assertEquals(Arrays.asList("two | From facebook | "), historyRows(activity));
        assertFalse(new File(videos.get(0).getVideoLocation()).exists());
        // The remaining entry is matched by file location, as VideoIO.removeVideo does.
        assertEquals(videos.get(1).getVideoLocation(), stored().get(0).getVideoLocation());
        assertEquals(1, stored().size());
    }

    @Test
    public void selectionModeDeletesTheCheckedVideos() throws Exception {
        List<Video> videos = storeVideos("one", "two", "three");
        MainActivity activity = start();
        // Entering selection mode shows the checkboxes and hides the per-row delete icons.
        shadowOf(activity).clickMenuItem(R.id.toolbar_delete_all);
        // Idles so the rows are rebound for selection mode before they are read.
        AppDriver.history(activity);
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.video_checkbox).getVisibility());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.img_delete).getVisibility());
        row(activity, 0).findViewById(R.id.video_checkbox).performClick();
        // Row 2 is "three": positions 0 to 2 are videos, because the first ad sits at position 3.
        row(activity, 2).findViewById(R.id.video_checkbox).performClick();
        shadowOf(activity).clickMenuItem(R.id.toolbar_delete);

        assertEquals(Arrays.asList("two | From facebook | "), historyRows(activity));
        assertFalse(new File(videos.get(0).getVideoLocation()).exists());
        assertFalse(new File(videos.get(2).getVideoLocation()).exists());
        assertEquals(1, stored().size());
        // Selection mode stays on after the checked videos are deleted.
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.video_checkbox).getVisibility());

        // Undo leaves selection mode, which hides the checkboxes again.
        shadowOf(activity).clickMenuItem(R.id.toolbar_undo);
        AppDriver.history(activity);
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.video_checkbox).getVisibility());
    }
}
