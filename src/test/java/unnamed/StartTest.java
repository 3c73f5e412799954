/*
 * Checks the state right after the base class's start(). The refresh layout is the content's first
 * child and the one the app reports, and the first configured WebView is the base's webView. The
 * test also checks the app's client, chrome client and download listener types, that JavaScript is
 * on and file-URL and mixed-content access are off, and that about:blank was loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import org.junit.Test;

import mt.webapp.setwebapp;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTheConfiguredWebViewInPullToRefreshAndLoadsHomeContent() {
        start();
        ViewGroup content = app.findViewById(android.R.id.content);
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) content.getChildAt(0);
        assertSame(setwebapp.getSwipeRefresh(app), swipeRefresh);
        WebViewSetup first = setwebapp.getWebViews(app).get(0);
        assertSame(webView, first.getWebView());
        // The WebView is not the refresh layout's direct child: it sits inside one intermediate
        // ViewGroup.
        assertSame(webView, ((ViewGroup) swipeRefresh.getChildAt(0)).getChildAt(0));
        assertTrue(client() instanceof AppWebViewClient);
        assertTrue(chrome() instanceof WebViewChromeClient);
        assertTrue(shadowOf(webView).getDownloadListener() instanceof DownloadStartListener);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }
}
