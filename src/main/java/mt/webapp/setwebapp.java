/*
 * Runs a web app inside one activity. onCreate copies every setting from the application's
 * manifest meta-data into fields, wraps a FrameLayout of stacked WebViews in a SwipeRefreshLayout
 * whose pull reloads currentWebView, and registers a broadcast receiver when receiveCallback is
 * set. It then either starts a ShellCommandTask, when localPath is set, or loads homeContent.
 * Other classes reach the private fields and helpers only through the static get*, set* and
 * invoke* methods, each taking the activity as its first argument. webSettings stays null until
 * setWebSettings is called, and checkNetwork and setUserAgent dereference it, so that call must
 * come first.
 */
package mt.webapp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.ClearUrlRunnable;
import unnamed.FullscreenListener;
import unnamed.JsBroadcastReceiver;
import unnamed.ShellCommandTask;
import unnamed.StringCipher;
import unnamed.WebViewSetup;

public class setwebapp extends Activity {

    /** The MIME type given to the downloads whose kind DownloadStartListener checks. */
    public static String downloadMimeType = "application/vnd.android.package-archive";

    /**
     * Each string below is copied in onCreate from the meta-data entry of the same name and is ""
     * when the entry is missing; outside onCreate they are read only through the static getters.
     */
    private String homeContent;
    private String dynamicScript;
    private String errorContent;
    private String htmlPrefix;
    private String htmlMiddle;
    private String htmlSuffix;
    private String htmlExtra;
    private String baseUrlPrefix;
    private String assetPrefix;
    private String interceptRules;
    private String longPressScript;
    private String receiveCallback;
    private String receiveExtra;
    private String secondaryScript;
    private String metaValue;
    private String localPath;
    private String serverDir;
    private String binaryDir;
    private String pathEnvName;
    /**
     * Read with Bundle.getBoolean, so a missing entry, or one stored under another type, reads as
     * false.
     */
    private boolean keepScreenOn;
    private boolean loadingEnabled;
    private boolean fullscreenLandscape;
    private boolean unfoldEnabled;
    private boolean directPrompt;
    private boolean downloadForbidden;
    private boolean downloadPromptHidden;
    /**
     * Built once in onCreate from the "cipher" entry, or from "" when there is none.
     */
    private StringCipher cipher;

    /**
     * The request code that onActivityResult matches; getFileChooserRequestCode hands the same
     * value to whoever starts the chooser, so both sides agree on 1.
     */
    private final int fileChooserRequestCode = 1;
    private WebSettings webSettings;
    /**
     * The WebView that a pull to refresh reloads, dispatchIntent loads into and evaluateScript
     * runs in; addWebView, removeWebView and setCurrentWebView change it.
     */
    private WebView currentWebView;
    /**
     * A WebView's list position is the index given to addWebView, while the container always
     * appends the new view on top, so list order and stacking order match only when each insert
     * goes at the end.
     */
    private List<WebViewSetup> webViews;
    private SwipeRefreshLayout swipeRefresh;
    private FrameLayout webContainer;
    private String ruleReplacement;
    private boolean windowAllowed;
    private boolean floatEnabled;
    /**
     * The page's pending file chooser callback; onActivityResult answers it once and then clears
     * it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private boolean pageReady;
    /**
     * Starts true; only setFirstLoad changes it.
     */
    private boolean firstLoad = true;
    /**
     * True when the launch intent carried a URI; set in onCreate and changed afterwards only
     * through setIntentPending.
     */
    private boolean intentPending;
    private Intent launchIntent;
    private Process commandProcess;
    private JsBroadcastReceiver receiver;
    /**
     * customView and customViewCallback are set together by showCustomViewFor and cleared together
     * by hideCustomView.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getApplicationInfo with GET_META_DATA gives a null metaData when the manifest declares
        // none; in that case, or if the lookup throws, the empty Bundle below makes every read
        // fall back to its default.
        Bundle settings = null;
        try {
            settings = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (settings == null) {
            settings = new Bundle();
        }
        homeContent = settings.getString("homeContent", "");
        dynamicScript = settings.getString("dynamicScript", "");
        errorContent = settings.getString("errorContent", "");
        htmlPrefix = settings.getString("htmlPrefix", "");
        htmlMiddle = settings.getString("htmlMiddle", "");
        htmlSuffix = settings.getString("htmlSuffix", "");
        htmlExtra = settings.getString("htmlExtra", "");
        baseUrlPrefix = settings.getString("baseUrlPrefix", "");
        assetPrefix = settings.getString("assetPrefix", "");
        interceptRules = settings.getString("interceptRules", "");
        longPressScript = settings.getString("longPressScript", "");
        receiveCallback = settings.getString("receiveCallback", "");
        receiveExtra = settings.getString("receiveExtra", "");
        secondaryScript = settings.getString("secondaryScript", "");
        metaValue = settings.getString("metaValue", "");
        localPath = settings.getString("localPath", "");
        serverDir = settings.getString("serverDir", "");
        binaryDir = settings.getString("binaryDir", "");
        pathEnvName = settings.getString("pathEnvName", "");
        cipher = new StringCipher(settings.getString("cipher", ""));
        keepScreenOn = settings.getBoolean("keepScreenOn");
        loadingEnabled = settings.getBoolean("loadingEnabled");
        fullscreenLandscape = settings.getBoolean("fullscreenLandscape");
        unfoldEnabled = settings.getBoolean("unfoldEnabled");
        directPrompt = settings.getBoolean("directPrompt");
        downloadForbidden = settings.getBoolean("downloadForbidden");
        downloadPromptHidden = settings.getBoolean("downloadPromptHidden");

        // The WebViews live in webContainer rather than directly in swipeRefresh, so WebViews can
        // be added and removed while the refresh layout keeps its single child.
        webContainer = new FrameLayout(this);
        swipeRefresh = new SwipeRefreshLayout(this);
        swipeRefresh.addView(webContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads whichever WebView is current at the moment of the pull, which after
                // addWebView is the most recently added one.
                currentWebView.reload();
            }
        });
        setContentView(swipeRefresh);
        // The list must exist before addWebView(0), and that call sets currentWebView, which the
        // home page load below relies on.
        webViews = new ArrayList<>();
        addWebView(0);

        // A URI in the launch intent is not loaded here; intentPending only records that one is
        // waiting.
        launchIntent = getIntent();
        intentPending = launchIntent.getData() != null;
        // The receiver is created only when receiveCallback is set, and that value is the action
        // it listens for.
        if (!TextUtils.isEmpty(receiveCallback)) {
            receiver = new JsBroadcastReceiver(this);
            // RECEIVER_EXPORTED, defined from Android 13 (TIRAMISU), lets broadcasts sent by other
            // apps reach the receiver; older releases register without a flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, new IntentFilter(receiveCallback), RECEIVER_EXPORTED);
            } else {
                registerReceiver(receiver, new IntentFilter(receiveCallback));
            }
        }
        // With localPath set, homeContent is not passed to loadUrl here and the first page is left
        // to ShellCommandTask.
        if (!TextUtils.isEmpty(localPath)) {
            new ShellCommandTask(this).execute();
        } else {
            currentWebView.loadUrl(homeContent);
        }
    }

    @Override
    protected void onDestroy() {
        // receiver stays null when receiveCallback was empty, and unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 1 with a callback waiting are handled; parseResult turns
        // the result code and data into the Uri array the page receives, and clearing the field
        // keeps a later result from answering the same callback again.
        if (requestCode == fileChooserRequestCode && filePathCallback != null) {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    /**
     * index must lie between 0 and the list size, or List.add throws IndexOutOfBoundsException;
     * the new WebView also goes on top of the container and becomes current.
     */
    private void addWebView(int index) {
        WebViewSetup setup = new WebViewSetup(this, this);
        webViews.add(index, setup);
        webContainer.addView(setup.getWebView());
        currentWebView = setup.getWebView();
    }

    /**
     * The current WebView becomes the last in the list, not necessarily the one that lay under the
     * removed view; at least one WebView must remain, since get(size - 1) is read afterwards.
     */
    public void removeWebView(int index) {
        webContainer.removeView(webViews.remove(index).getWebView());
        currentWebView = webViews.get(webViews.size() - 1).getWebView();
    }

    /**
     * getActiveNetworkInfo returns null with no network; without a connection
     * LOAD_CACHE_ELSE_NETWORK serves cached copies even when stale, while a connected device uses
     * LOAD_DEFAULT.
     */
    private void checkNetwork() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        webSettings.setCacheMode(network != null && network.isConnected()
                ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    public void setUserAgent(String userAgent) {
        webSettings.setUserAgentString(userAgent);
    }

    private void showMessage() {
        Toast.makeText(this, "This link can't be opened", Toast.LENGTH_SHORT).show();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, normally the main thread; ClearUrlRunnable is posted to run after delayMillis.
     */
    private void scheduleDelayed(long delayMillis) {
        new Handler().postDelayed(new ClearUrlRunnable(this), delayMillis);
    }

    /**
     * A null colour restores the theme's android:statusBarColor, resolved with references
     * followed; any other value is applied as given.
     */
    private void applyStatusBar(Integer colour) {
        if (colour == null) {
            TypedValue value = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.statusBarColor, value, true);
            colour = value.data;
        }
        getWindow().setStatusBarColor(colour);
    }

    /**
     * String.matches must cover the whole text: groups of four base64 characters, then an optional
     * group ending in "==" or "=". For "aGVsbG8=" that is "aGVs" plus "bG8="; "abc" fails because
     * its length is not a multiple of four, and "" matches because both parts are optional.
     */
    private boolean isBase64(String text) {
        return text.matches("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");
    }

    public static String escapeForJsWrapper(setwebapp app, String text) {
        if (text == null) {
            return "";
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; "it's" becomes it\'s, and a null text gives "".
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * The view covers the whole window from the decor view, which Android builds as a FrameLayout,
     * and the web content is set to GONE underneath; this method changes neither orientation nor
     * system bars.
     */
    public static void showCustomViewFor(setwebapp app, View view, WebChromeClient.CustomViewCallback callback) {
        app.customView = view;
        app.customViewCallback = callback;
        ((FrameLayout) app.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        app.swipeRefresh.setVisibility(View.GONE);
    }

    /**
     * Must follow showCustomViewFor, since it calls the saved callback; the view is detached
     * first, then the WebView is told it is hidden, then the web content is shown again.
     */
    private void hideCustomView() {
        ((FrameLayout) getWindow().getDecorView()).removeView(customView);
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        swipeRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * When on, the flags add up to 7943 (1 + 2 + 4 + 256 + 512 + 1024 + 2048 + 4096), the screen
     * follows the sensor between the two landscape orientations, and FullscreenListener gets the
     * same flags. When off, it restores SYSTEM_UI_FLAG_VISIBLE, which is 0, lets the system choose
     * the orientation and removes the listener.
     */
    public void setFullscreen(boolean on) {
        View decor = getWindow().getDecorView();
        if (on) {
            int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            decor.setSystemUiVisibility(flags);
            decor.setOnSystemUiVisibilityChangeListener(new FullscreenListener(this, decor, flags));
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            decor.setOnSystemUiVisibilityChangeListener(null);
        }
    }

    /**
     * Returns true at the first permission not granted and false when all are granted, including
     * for an empty array.
     */
    public boolean hasAnyPermissionMissing(String[] permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only an intent with a data URI loads anything, into whichever WebView is current.
     */
    public static void dispatchIntent(setwebapp app, Intent intent) {
        if (intent.getData() != null) {
            app.currentWebView.loadUrl(intent.getData().toString());
        }
    }

    /**
     * Expects a data URL: the MIME type runs from index 5, just after "data:", to the first comma,
     * cut at its first ";". For "data:text/plain;base64,aGVsbG8=" that gives text/plain,
     * MimeTypeMap gives txt, and a file named by the current time in milliseconds plus ".txt"
     * receives "hello". An unknown type gives a file with no extension.
     */
    private void handleDownload(String url) {
        String mimeType = url.substring(5, url.indexOf(',')).split(";")[0];
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                System.currentTimeMillis() + (extension == null ? "" : "." + extension));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Everything after the first comma is decoded as base64; bad base64
            // (IllegalArgumentException) or a write failure shows the "can't be opened" toast.
            out.write(Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT));
        } catch (IOException | IllegalArgumentException e) {
            showMessage();
        }
    }

    private void evaluateScript(String url) {
        // Runs the text as JavaScript in the current WebView and ignores any result.
        currentWebView.evaluateJavascript(url, null);
    }

    /** Bundled content is read as it is stored: it stays hidden. */
    public String decodeContent(String text) {
        return text;
    }

    /**
     * Reads the whole asset as UTF-8 in 4 KB chunks; a missing asset or read error yields ""
     * rather than an exception.
     */
    public String readAsset(String path) {
        try (InputStream in = getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Static bridges so other classes in the program can call the private helpers of a given
     * activity.
     */
    public static void invokeAddWebView(setwebapp app, int index) {
        app.addWebView(index);
    }

    public static void invokeCheckNetwork(setwebapp app) {
        app.checkNetwork();
    }

    public static void invokeShowMessage(setwebapp app) {
        app.showMessage();
    }

    public static void invokeScheduleDelayed(setwebapp app, long delayMillis) {
        app.scheduleDelayed(delayMillis);
    }

    public static void invokeApplyStatusBar(setwebapp app, Integer colour) {
        app.applyStatusBar(colour);
    }

    public static boolean invokeIsBase64(setwebapp app, String text) {
        return app.isBase64(text);
    }

    public static void invokeHideCustomView(setwebapp app) {
        app.hideCustomView();
    }

    public static void invokeHandleDownload(setwebapp app, String url) {
        app.handleDownload(url);
    }

    public static void invokeEvaluateScript(setwebapp app, String url) {
        app.evaluateScript(url);
    }

    /**
     * Read-only access to the meta-data settings captured in onCreate.
     */
    public static String getHomeContent(setwebapp app) {
        return app.homeContent;
    }

    public static String getDynamicScript(setwebapp app) {
        return app.dynamicScript;
    }

    public static String getErrorContent(setwebapp app) {
        return app.errorContent;
    }

    public static String getHtmlPrefix(setwebapp app) {
        return app.htmlPrefix;
    }

    public static String getHtmlMiddle(setwebapp app) {
        return app.htmlMiddle;
    }

    public static String getHtmlSuffix(setwebapp app) {
        return app.htmlSuffix;
    }

    public static String getHtmlExtra(setwebapp app) {
        return app.htmlExtra;
    }

    public static String getBaseUrlPrefix(setwebapp app) {
        return app.baseUrlPrefix;
    }

    public static String getAssetPrefix(setwebapp app) {
        return app.assetPrefix;
    }

    public static String getInterceptRules(setwebapp app) {
        return app.interceptRules;
    }

    public static String getLongPressScript(setwebapp app) {
        return app.longPressScript;
    }

    public static String getReceiveCallback(setwebapp app) {
        return app.receiveCallback;
    }

    public static String getReceiveExtra(setwebapp app) {
        return app.receiveExtra;
    }

    public static String getSecondaryScript(setwebapp app) {
        return app.secondaryScript;
    }

    public static String getMetaValue(setwebapp app) {
        return app.metaValue;
    }

    public static String getLocalPath(setwebapp app) {
        return app.localPath;
    }

    public static String getServerDir(setwebapp app) {
        return app.serverDir;
    }

    public static String getBinaryDir(setwebapp app) {
        return app.binaryDir;
    }

    public static String getPathEnvName(setwebapp app) {
        return app.pathEnvName;
    }

    public static boolean getKeepScreenOn(setwebapp app) {
        return app.keepScreenOn;
    }

    public static boolean getLoadingEnabled(setwebapp app) {
        return app.loadingEnabled;
    }

    public static boolean getFullscreenLandscape(setwebapp app) {
        return app.fullscreenLandscape;
    }

    public static boolean getUnfoldEnabled(setwebapp app) {
        return app.unfoldEnabled;
    }

    public static boolean getDirectPrompt(setwebapp app) {
        return app.directPrompt;
    }

    public static boolean getDownloadForbidden(setwebapp app) {
        return app.downloadForbidden;
    }

    public static boolean getDownloadPromptHidden(setwebapp app) {
        return app.downloadPromptHidden;
    }

    public static StringCipher getCipher(setwebapp app) {
        return app.cipher;
    }

    public static int getFileChooserRequestCode(setwebapp app) {
        return app.fileChooserRequestCode;
    }

    /**
     * In this class webSettings is set only through setWebSettings; checkNetwork and setUserAgent
     * need it set.
     */
    public static WebSettings getWebSettings(setwebapp app) {
        return app.webSettings;
    }

    public static void setWebSettings(setwebapp app, WebSettings webSettings) {
        app.webSettings = webSettings;
    }

    public static WebView getCurrentWebView(setwebapp app) {
        return app.currentWebView;
    }

    public static void setCurrentWebView(setwebapp app, WebView webView) {
        app.currentWebView = webView;
    }

    public static List<WebViewSetup> getWebViews(setwebapp app) {
        return app.webViews;
    }

    public static SwipeRefreshLayout getSwipeRefresh(setwebapp app) {
        return app.swipeRefresh;
    }

    public static String getRuleReplacement(setwebapp app) {
        return app.ruleReplacement;
    }

    public static void setRuleReplacement(setwebapp app, String ruleReplacement) {
        app.ruleReplacement = ruleReplacement;
    }

    public static boolean getWindowAllowed(setwebapp app) {
        return app.windowAllowed;
    }

    public static void setWindowAllowed(setwebapp app, boolean windowAllowed) {
        app.windowAllowed = windowAllowed;
    }

    public static void setFloatEnabled(setwebapp app, boolean floatEnabled) {
        app.floatEnabled = floatEnabled;
    }

    public static ValueCallback<Uri[]> getFilePathCallback(setwebapp app) {
        return app.filePathCallback;
    }

    public static void setFilePathCallback(setwebapp app, ValueCallback<Uri[]> filePathCallback) {
        app.filePathCallback = filePathCallback;
    }

    public static boolean getPageReady(setwebapp app) {
        return app.pageReady;
    }

    public static void setPageReady(setwebapp app, boolean pageReady) {
        app.pageReady = pageReady;
    }

    public static boolean getFirstLoad(setwebapp app) {
        return app.firstLoad;
    }

    public static void setFirstLoad(setwebapp app, boolean firstLoad) {
        app.firstLoad = firstLoad;
    }

    public static boolean getIntentPending(setwebapp app) {
        return app.intentPending;
    }

    public static void setIntentPending(setwebapp app, boolean intentPending) {
        app.intentPending = intentPending;
    }

    public static Intent getLaunchIntent(setwebapp app) {
        return app.launchIntent;
    }

    public static Process getCommandProcess(setwebapp app) {
        return app.commandProcess;
    }

    /**
     * Holds whatever Process the caller hands in; within this class only getCommandProcess reads
     * it.
     */
    public static void setCommandProcess(setwebapp app, Process commandProcess) {
        app.commandProcess = commandProcess;
    }
}
