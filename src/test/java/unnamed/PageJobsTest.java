/*
 * Tests the WebViewClient and WebChromeClient the app installs by calling their callbacks directly
 * and answering the dialogs they open. answers records, in call order, what each fake handler,
 * callback or result received. Some tests restart the activity with other settings partway
 * through, and earlier settings stay in place. The file chooser tests replace the WebView engine's
 * static provider with proxies, and forgetEngine resets it after every test.
 */
package unnamed;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mt.webapp.setwebapp;

/** What the app does for the page, through its WebView's own clients. */
public class PageJobsTest extends AppTestBase {
    /**
     * Shared record of what the fake handlers and callbacks receive, compared as a whole at the
     * end of a test.
     */
    private final List<Object> answers = new ArrayList<>();
    /**
     * Every JsPromptResult handed out, so a test can later check that each was cancelled.
     */
    private final List<JsPromptResult> jsResults = new ArrayList<>();

    private JsPromptResult jsResult() {
        // Confirming reaches this receiver and records "ok:" plus the string result, which is null
        // for alert and confirm and the typed text for a prompt.
        JsPromptResult result = new JsPromptResult(r -> answers.add("ok:" + ((JsPromptResult) r).getStringResult()));
        jsResults.add(result);
        return result;
    }

    /**
     * A main-frame GET with a gesture and no headers, for the URL given.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void jsDialogsAnswerThePage() {
        start();
        chrome().onJsAlert(webView, "https://a/", "hello", jsResult());
        click(BUTTON_POSITIVE);
        chrome().onJsConfirm(webView, "https://a/", "sure?", jsResult());
        click(BUTTON_POSITIVE);
        chrome().onJsPrompt(webView, "https://a/", "name?", "default", jsResult());
        ((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText("typed");
        click(BUTTON_POSITIVE);
        assertEquals(asList("ok:null", "ok:null", "ok:typed"), answers);
    }

    @Test
    public void jsDialogsCancelOnNegativeAndOnDismiss() {
        start();
        chrome().onJsAlert(webView, "https://a/", "hello", jsResult());
        // Dismissing and pressing the negative button both cancel the result, so the receiver
        // records nothing.
        dismiss();
        chrome().onJsConfirm(webView, "https://a/", "sure?", jsResult());
        click(BUTTON_NEGATIVE);
        chrome().onJsConfirm(webView, "https://a/", "sure?", jsResult());
        dismiss();
        chrome().onJsPrompt(webView, "https://a/", "name?", "", jsResult());
        click(BUTTON_NEGATIVE);
        chrome().onJsPrompt(webView, "https://a/", "name?", "", jsResult());
        dismiss();
        assertEquals(Collections.emptyList(), answers);
        for (JsPromptResult result : jsResults) {
            assertTrue(shadowOf(result).wasCancelled());
        }
    }

    @Test
    public void httpAuthProceedsWithTheTypedNameAndPasswordOrStopsLoading() {
        start();
        // Only proceed is overridden, so the test records the name and password typed into the
        // dialog.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + "/" + password);
            }
        };
        client().onReceivedHttpAuthRequest(webView, handler, "host", "realm");
        // The dialog holds a name field and then a masked password field.
        ViewGroup fields = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) fields.getChildAt(0)).setText("ann");
        ((EditText) fields.getChildAt(1)).setText("secret");
        assertTrue(((EditText) fields.getChildAt(1)).getTransformationMethod() instanceof PasswordTransformationMethod);
        click(BUTTON_POSITIVE);
        // The negative button calls stopLoading on the WebView passed with the request, which this
        // subclass records.
        WebView page = new WebView(app) {
            @Override
            public void stopLoading() {
                answers.add("stopped");
            }
        };
        client().onReceivedHttpAuthRequest(page, handler, "host", "realm");
        click(BUTTON_NEGATIVE);
        assertEquals(asList("ann/secret", "stopped"), answers);
    }

    @Test
    public void pageStartRunsDynamicScriptInlineOrFromTheAssetItNames() {
        // A multi-line value is run as written when a page starts.
        start("dynamicScript", "first();\nsecond();");
        client().onPageStarted(webView, "https://a/", null);
        assertEquals("first();\nsecond();", lastScript());
        // A value naming an asset is replaced by the asset's text, here one line that sets the
        // document title.
        start("dynamicScript", "script.js");
        client().onPageStarted(webView, "https://a/", null);
        assertEquals("document.title = 'from assets';\n", lastScript());
    }

    @Test
    public void loadErrorRunsErrorContentElseTheHtmlPieces() {
        start("errorContent", "showError();");
        // A non-empty errorContent is run as a script on a load error.
        client().onReceivedError(webView, -2, "offline", "https://a/");
        assertEquals("showError();", lastScript());
        // With errorContent empty the script is the four HTML pieces joined in order: prefix,
        // middle, suffix, extra.
        start("errorContent", "", "htmlPrefix", "<a>", "htmlMiddle", "<b>", "htmlSuffix", "<c>", "htmlExtra", "<d>");
        client().onReceivedError(webView, -2, "offline", "https://a/");
        assertEquals("<a><b><c><d>", lastScript());
    }

    @Test
    public void interceptionWithItsStringsHiddenLetsRequestsThrough() {
        start("baseUrlPrefix", "https://app.local/", "assetPrefix", "www/", "interceptRules", "ads");
        // A null response lets the WebView fetch the request itself, both for the app's base URL
        // and for a URL containing a rule.
        assertNull(client().shouldInterceptRequest(webView, request("https://app.local/index.html")));
        assertNull(client().shouldInterceptRequest(webView, request("https://ads.example/banner.js")));
        // each rule, split on the hidden separator, leaves an empty replacement
        assertEquals("", setwebapp.getRuleReplacement(app));
        // "aGVsbG8=" is two full groups of four; the space and "!" are outside the base64
        // alphabet.
        assertTrue(setwebapp.invokeIsBase64(app, "aGVsbG8="));
        assertFalse(setwebapp.invokeIsBase64(app, "not base64!"));
    }

    @Test
    public void linksStayInTheWebViewAndAFailedLaunchShowsTheMessage() {
        start();
        // Returning false keeps a tel: link inside the WebView.
        assertFalse(client().shouldOverrideUrlLoading(webView, request("tel:123")));
        // checkActivities(true) makes startActivity throw when no activity can take the intent, so
        // startIntent shows the message.
        shadowOf(app.getApplication()).checkActivities(true);
        ((AppWebViewClient) client()).startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x")));
        assertEquals("This link can't be opened", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageFinishedDispatchesTheLaunchIntentOnceThenSetsTheStatusBar() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        app.getWindow().setStatusBarColor(Color.RED);
        // The first page finish loads the launch intent's URI; the second finish does not load it
        // again, so the last loaded URL stays the one loaded by hand.
        client().onPageFinished(webView, "about:blank");
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl("https://example.com/next");
        client().onPageFinished(webView, "https://example.com/next");
        assertEquals("https://example.com/next", shadowOf(webView).getLastLoadedUrl());
        // The status bar is still red after running only the work due now, and differs once 200 ms
        // of looper time pass, so the colour change is posted with a delay of at most 200 ms.
        idle();
        assertEquals(Color.RED, app.getWindow().getStatusBarColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotEquals(Color.RED, app.getWindow().getStatusBarColor());
    }

    @Test
    public void sslErrorCancelsTheLoad() {
        start();
        // Only cancel is overridden, and the SslError passed is null.
        client().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                answers.add("cancelled");
            }
        }, null);
        assertEquals(asList("cancelled"), answers);
    }

    /** Stands in for the WebView engine's part of FileChooserParams.parseResult. */
    private static void engineParsesChooserResults() {
        // Every call to the Statics proxy is answered as parseResult: RESULT_OK gives a
        // one-element array holding the intent's data, and any other code gives null.
        Object statics = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class}, (proxy, method, args) ->
                        (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        // The provider proxy returns the Statics proxy from every method, so the WebView's static
        // lookup reaches the fake above.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance",
                Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                        new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
    }

    @After
    public void forgetEngine() {
        // Clears the static provider so the fake engine does not carry into tests that run later
        // in the same process.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    @Test
    public void fileChooserResultReachesThePage() {
        start();
        engineParsesChooserResults();
        chrome().onShowFileChooser(webView, answers::add, null);
        // The app starts the chooser for a result with its file chooser request code.
        ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(setwebapp.getFileChooserRequestCode(app), chooser.requestCode);
        Uri file = Uri.parse("content://files/1");
        // Routing the result back through the activity answers the page's callback with the chosen
        // file and clears the pending callback.
        shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, (Uri[]) answers.get(0));
        assertNull(setwebapp.getFilePathCallback(app));
    }

    @Test
    public void fileChooserCancelGivesNullAndASecondChooserReleasesTheFirst() {
        start();
        engineParsesChooserResults();
        List<Object> second = new ArrayList<>();
        chrome().onShowFileChooser(webView, answers::add, null);
        // Opening a second chooser answers the first callback with null before storing the new
        // one.
        chrome().onShowFileChooser(webView, second::add, null);
        assertEquals(Collections.singletonList(null), answers);
        ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
        // On cancel the fake parseResult gives null, which reaches the second callback.
        shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(null), second);
    }

    private PermissionRequest permissionRequest() {
        // A fake camera request from one origin; grant and deny record what they receive.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://meet/"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant " + resources[0]); }
            public void deny() { answers.add("deny"); }
        };
    }

    @Test
    public void pagePermissionsAndGeolocationAreGrantedOrDeniedFromTheDialog() {
        start();
        chrome().onPermissionRequest(permissionRequest());
        // Along with the dialog, the app asks for a runtime permission with request code 4.
        assertEquals(4, shadowOf(app).getLastRequestedPermission().requestCode);
        click(BUTTON_POSITIVE);
        chrome().onPermissionRequest(permissionRequest());
        // The negative button and a dismissal both deny the request.
        click(BUTTON_NEGATIVE);
        chrome().onPermissionRequest(permissionRequest());
        dismiss();
        // The callback records origin, allow and retain joined together; retain is false for both
        // answers.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + allow + retain);
        chrome().onGeolocationPermissionsShowPrompt("https://maps/", callback);
        click(BUTTON_POSITIVE);
        chrome().onGeolocationPermissionsShowPrompt("https://maps/", callback);
        click(BUTTON_NEGATIVE);
        assertEquals(asList("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny", "deny",
                "https://maps/truefalse", "https://maps/falsefalse"), answers);
    }

    @Test
    public void windowOpenAddsAWebViewAndWindowCloseRemovesIt() {
        start();
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        chrome().onCreateWindow(webView, false, true, message);
        // No window is created before the first page reaches progress 100.
        assertEquals("no window before the first page's progress", 1, setwebapp.getWebViews(app).size());
        chrome().onProgressChanged(webView, 100);
        // The new WebView is handed to the page through the transport, sits at index 1 of the list
        // and as child 1 of the container, and becomes current.
        assertTrue(chrome().onCreateWindow(webView, false, true, message));
        WebView opened = setwebapp.getCurrentWebView(app);
        assertSame(opened, transport.getWebView());
        assertSame(opened, setwebapp.getWebViews(app).get(1).getWebView());
        assertSame(opened, ((ViewGroup) webView.getParent()).getChildAt(1));
        opened.loadUrl("https://popup/");
        // Closing the popup removes it from the list and the container and makes the first WebView
        // current again.
        shadowOf(opened).getWebChromeClient().onCloseWindow(opened);
        assertEquals(1, setwebapp.getWebViews(app).size());
        assertNull(opened.getParent());
        assertSame(webView, setwebapp.getCurrentWebView(app));
        chrome().onProgressChanged(webView, 100);
        // This window loads nothing before it closes, and it is removed all the same.
        chrome().onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, webView.new WebViewTransport()));
        WebView blank = setwebapp.getCurrentWebView(app);
        shadowOf(blank).getWebChromeClient().onCloseWindow(blank);
        assertEquals("a window that loaded nothing closes too", 1, setwebapp.getWebViews(app).size());
    }

    @Test
    public void fullscreenVideoShowsAndHidesTheCustomViewInLandscape() {
        start();
        View video = new View(app);
        View decor = app.getWindow().getDecorView();
        chrome().onShowCustomView(video, () -> answers.add("hidden"));
        assertSame(decor, video.getParent());
        assertEquals(View.GONE, setwebapp.getSwipeRefresh(app).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.getRequestedOrientation());
        // 7943 is the sum of the eight system UI flags that setFullscreen sets.
        assertEquals(7943, decor.getSystemUiVisibility());
        chrome().onHideCustomView();
        assertEquals(asList("hidden"), answers);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, setwebapp.getSwipeRefresh(app).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.getRequestedOrientation());
        // Hiding restores the unspecified orientation and system UI flags of 0.
        assertEquals(0, decor.getSystemUiVisibility());
    }

    @Test
    public void fullscreenVideoWithoutFullscreenLandscapeKeepsTheScreenAsItIs() {
        start("fullscreenLandscape", false);
        chrome().onShowCustomView(new View(app), () -> { });
        // With fullscreenLandscape false, neither the orientation nor the system UI flags change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.getRequestedOrientation());
        assertEquals(0, app.getWindow().getDecorView().getSystemUiVisibility());
    }
}
