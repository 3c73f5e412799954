/*
 * Creates and configures one WebView per instance. Its settings object is stored on the setwebapp
 * activity and then configured through the activity's getter. The page's script gets access to the
 * activity, and the client, chrome client, download, long-press and touch handlers are all
 * installed with this instance. Those handlers reach the activity only through the static getApp
 * accessor.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import mt.webapp.setwebapp;

public class WebViewSetup {
    private final setwebapp app;
    WebView webView;
    private Context context;

    public WebViewSetup(setwebapp app, Context context) {
        this.app = app;
        this.context = context;
        setUpWebView();
    }

    private void setUpWebView() {
        webView = new WebView(context);
        // This must run before every getWebSettings call below. Because the stored settings are
        // replaced each time, these calls configure the WebView just created.
        setwebapp.setWebSettings(app, webView.getSettings());
        setwebapp.invokeCheckNetwork(app);
        setwebapp.getWebSettings(app).setJavaScriptEnabled(true);
        setwebapp.getWebSettings(app).setDatabaseEnabled(true);
        // File and content access is allowed, but pages loaded from file URLs still cannot read
        // other files or other origins.
        setwebapp.getWebSettings(app).setAllowFileAccess(true);
        setwebapp.getWebSettings(app).setAllowContentAccess(true);
        setwebapp.getWebSettings(app).setSupportMultipleWindows(true);
        setwebapp.getWebSettings(app).setJavaScriptCanOpenWindowsAutomatically(true);
        setwebapp.getWebSettings(app).setLoadsImagesAutomatically(true);
        setwebapp.getWebSettings(app).setRenderPriority(WebSettings.RenderPriority.HIGH);
        setwebapp.getWebSettings(app).setAllowFileAccessFromFileURLs(false);
        setwebapp.getWebSettings(app).setAllowUniversalAccessFromFileURLs(false);
        setwebapp.getWebSettings(app).setDefaultTextEncodingName(StringDecoder.decode(""));
        setwebapp.getWebSettings(app).setBuiltInZoomControls(true);
        setwebapp.getWebSettings(app).setSupportZoom(true);
        setwebapp.getWebSettings(app).setGeolocationEnabled(true);
        setwebapp.getWebSettings(app).setDisplayZoomControls(false);
        setwebapp.getWebSettings(app).setMediaPlaybackRequiresUserGesture(false);
        setwebapp.getWebSettings(app).setBlockNetworkImage(false);
        setwebapp.getWebSettings(app).setUseWideViewPort(true);
        setwebapp.getWebSettings(app).setLoadWithOverviewMode(true);
        setwebapp.getWebSettings(app).setSavePassword(true);
        setwebapp.getWebSettings(app).setSaveFormData(true);
        setwebapp.getWebSettings(app).setDomStorageEnabled(true);
        setwebapp.getWebSettings(app).setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        WebView.setWebContentsDebuggingEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHapticFeedbackEnabled(false);
        // Exposes the activity to page script under a fixed name, so its JavaScript-callable
        // methods can be reached by any page this WebView loads.
        webView.addJavascriptInterface(app, StringDecoder.decode(""));
        // HTTPS pages may not load HTTP subresources.
        setwebapp.getWebSettings(app).setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The user agent is overridden only when a meta value is configured.
        if (!TextUtils.isEmpty(setwebapp.getMetaValue(app))) {
            app.setUserAgent(setwebapp.getMetaValue(app));
        }
        webView.setOnLongClickListener(new LongClickHandler(this));
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new WebViewChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));
        webView.setOnTouchListener(new ScrollTouchListener(this));
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Static accessor so that handler classes in this package can reach the private app field.
     */
    static setwebapp getApp(WebViewSetup setup) {
        return setup.app;
    }
}
