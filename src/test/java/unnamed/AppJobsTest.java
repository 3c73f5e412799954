/*
 * Each test starts the activity with chosen meta-data settings, then fires the listener, client
 * callback or touch event the app set on its WebView or refresh layout. It reads the effect back
 * from Robolectric shadows (toasts, dialogs, evaluated scripts, loaded data, reload counts) or
 * from the activity's static accessors.
 */
package unnamed;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mt.webapp.setwebapp;

/** Downloads, pull to refresh, long press, broadcast, local command, network check. */
public class AppJobsTest extends AppTestBase {

    /**
     * Fires the download listener the app set on the WebView for a PDF of the given byte size.
     */
    private void download(long size) {
        shadowOf(webView).getDownloadListener()
                .onDownloadStart("https://files.example/report.pdf", "agent", "", "application/pdf", size);
    }

    /**
     * Counts the requests the shadow DownloadManager has received.
     */
    private int downloadsQueued() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    @Test
    public void downloadAsksWithNameAndSizeThenStartsIt() {
        start();
        download(1536);
        // The prompt text is the file name from the URL followed by formatSize(1536), which is
        // 1536 / 1024 = 1.5.
        assertEquals("report.pdf1.5", shadowOf(dialog()).getMessage().toString());
        assertEquals(0, ShadowToast.shownToastCount());
        click(BUTTON_POSITIVE);
        // the download service's name is hidden: nothing is queued and the failure toast shows
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, downloadsQueued());
    }

    @Test
    public void downloadWithoutThePromptStartsAtOnce() {
        // With downloadPromptHidden set to false no dialog appears, and the single toast is the
        // same failure toast that the confirmed download shows.
        start("downloadPromptHidden", false);
        download(1536);
        assertNull(dialog());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void formatSizeScalesByPowersOf1024AndGivesNothingForAnUnknownSize() {
        start();
        DownloadStartListener listener = (DownloadStartListener) shadowOf(webView).getDownloadListener();
        // -1 gives nothing; 1023 stays under 1024 so it prints unscaled with a grouping comma;
        // 1536 is 1.5 after one division; 3 << 20 is 3 after two; 2048 << 40 is still 2048 after
        // four divisions, so scaling stops there.
        assertEquals("", listener.formatSize(-1));
        assertEquals("1,023", listener.formatSize(1023));
        assertEquals("1.5", listener.formatSize(1536));
        assertEquals("3", listener.formatSize(3L << 20));
        assertEquals("2,048", listener.formatSize(2048L << 40));
    }

    @Test
    public void dataUrlDownloadIsWrittenToDownloadsAndOtherUrlsAreEvaluated() throws Exception {
        start();
        setwebapp.invokeHandleDownload(app, "data:text/plain;base64,aGVsbG8=");
        // The file lands in the app's external Downloads directory and is the only one there.
        File[] saved = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertEquals("hello", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
        // The text is passed to evaluateJavascript unchanged.
        setwebapp.invokeEvaluateScript(app, "javascript:save()");
        assertEquals("javascript:save()", lastScript());
    }

    /**
     * Sends down, move and up at the same x, with the move and up shifted down by distance pixels.
     */
    private static void drag(View view, float distance) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 100, 50 + distance, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 100, 50 + distance, 0));
    }

    @Test
    public void pullingDownReloadsTheCurrentWebViewAndAShortDragDoesNot() {
        start();
        SwipeRefreshLayout layout = setwebapp.getSwipeRefresh(app);
        // A 20 pixel drag is too short to trigger a refresh, while 300 pixels triggers it, reloads
        // the only WebView and leaves the spinner running.
        drag(layout, 20);
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        drag(layout, 300);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(layout.isRefreshing());
    }

    private void move(WebView view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, 50, 0));
    }

    @Test
    public void pullIsEnabledOnlyWhileThePageIsAtItsTop() {
        start();
        SwipeRefreshLayout layout = setwebapp.getSwipeRefresh(app);
        // Each touch move rechecks the scroll position: scrolled down disables the pull, back at
        // the top enables it.
        webView.scrollTo(0, 100);
        move(webView);
        assertFalse(layout.isEnabled());
        webView.scrollTo(0, 0);
        move(webView);
        assertTrue(layout.isEnabled());
        // Only keepScreenOn changes in this start; with it false, a scrolled page no longer
        // disables the pull.
        start("keepScreenOn", false);
        webView.scrollTo(0, 100);
        move(webView);
        assertTrue(setwebapp.getSwipeRefresh(app).isEnabled());
    }

    @Test
    public void spinnerShowsWhileLoadingOnceTheFirstPageIsReadyAndHidesAt100() {
        start();
        SwipeRefreshLayout layout = setwebapp.getSwipeRefresh(app);
        // Before the first page has reached 100, progress below 100 leaves the spinner off; after
        // that, progress below 100 turns it on and 100 turns it off.
        chrome().onProgressChanged(webView, 40);
        assertFalse(layout.isRefreshing());
        chrome().onProgressChanged(webView, 100);
        chrome().onProgressChanged(webView, 40);
        assertTrue(layout.isRefreshing());
        chrome().onProgressChanged(webView, 100);
        assertFalse(layout.isRefreshing());
    }

    private void longPress() {
        // the WebView engine hands its long clicks to the listener the app set
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
    }

    @Test
    public void longPressRunsLongPressScriptWithTheTypeCodeAndTheEscapedTarget() {
        start("longPressScript", "onLongPress");
        // Each hit test type maps to the digit that follows longPressScript in the script: image
        // 1, image inside a link 2, link 3, geo 4, email 5, phone 6; "it's" arrives escaped as
        // it\'s.
        int[][] codes = {{WebView.HitTestResult.IMAGE_TYPE, 1}, {WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, 2},
                {WebView.HitTestResult.SRC_ANCHOR_TYPE, 3}, {WebView.HitTestResult.GEO_TYPE, 4},
                {WebView.HitTestResult.EMAIL_TYPE, 5}, {WebView.HitTestResult.PHONE_TYPE, 6}};
        for (int[] code : codes) {
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(code[0], "it's"));
            longPress();
            assertEquals("onLongPress" + code[1] + "it\\'s", lastScript());
        }
    }

    @Test
    public void longPressRunsNothingWithoutLongPressScript() {
        start();
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://a/"));
        longPress();
        // Without a longPressScript the long press evaluates nothing.
        assertNull(lastScript());
    }

    @Test
    public void escapeForJsWrapperEscapesQuotesBackslashesAndLineBreaks() {
        // Passing null for the activity works because the escaping reads only the text.
        assertEquals("a\\\\b\\'c\\\"d\\ne\\rf", setwebapp.escapeForJsWrapper(null, "a\\b'c\"d\ne\rf"));
        assertEquals("", setwebapp.escapeForJsWrapper(null, null));
    }

    @Test
    public void broadcastRunsReceiveExtraWithTheEscapedExtra() {
        // The broadcast's action and its extra's key are both the receiveCallback value, and the
        // script is receiveExtra followed by the escaped extra.
        start("receiveCallback", "com.px.MESSAGE", "receiveExtra", "onMessage");
        app.sendBroadcast(new Intent("com.px.MESSAGE").putExtra("com.px.MESSAGE", "it's"));
        idle();
        assertEquals("onMessageit\\'s", lastScript());
        // receiveCallback carries over from the first start, so the receiver still gets the
        // broadcast, but an empty receiveExtra runs no script.
        start("receiveExtra", "");
        app.sendBroadcast(new Intent("com.px.MESSAGE").putExtra("com.px.MESSAGE", "it's"));
        idle();
        assertNull(lastScript());
    }

    /**
     * Waits for the command's output by polling up to 200 times at 25 ms, about five seconds,
     * running main looper work between tries, until loadDataWithBaseURL has been called.
     */
    private ShadowWebView.LoadDataWithBaseURL shownOutput() throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(webView).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(25);
            idle();
        }
        return shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    @Test
    public void localCommandRunsInServerDirWithBinaryDirFirstOnThePathAndItsOutputIsShown() throws Exception {
        File serverDir = Files.createTempDirectory("server").toFile();
        File command = new File(serverDir, "run");
        // The script prints its working directory and then $PATH.
        Files.write(command.toPath(), "#!/bin/sh\npwd\necho \"$PATH\"\n".getBytes(StandardCharsets.UTF_8));
        command.setExecutable(true);
        start("homeContent", "https://home/", "localPath", "index.php", "serverDir", serverDir.getPath(),
                "binaryDir", command.getPath(), "pathEnvName", "PATH");
        ShadowWebView.LoadDataWithBaseURL shown = shownOutput();
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://home/", shown.baseUrl);
        // Nothing went through loadUrl and homeContent serves only as the base URL; pwd gives the
        // canonical serverDir, and PATH is binaryDir joined directly in front of the inherited
        // PATH with no separator.
        assertEquals(serverDir.getCanonicalPath() + "\n" + command.getPath() + System.getenv("PATH") + "\n", shown.data);
        // The other settings carry over, so the same script runs and echoes a PATH that starts
        // with the nonexistent directory.
        start("binaryDir", "/nonexistent/run");
        assertTrue(shownOutput().data.contains("/nonexistent/run"));
    }

    @Test
    public void networkCheckSetsTheCacheModeAndMetaValueBecomesTheUserAgent() {
        start("metaValue", "TestAgent/1.0");
        // The default shadow network counts as connected, so the first start gives LOAD_DEFAULT.
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertEquals("TestAgent/1.0", webView.getSettings().getUserAgentString());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the new activity picks LOAD_CACHE_ELSE_NETWORK, and metaValue
        // carries over from the first start.
        start();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }
}
