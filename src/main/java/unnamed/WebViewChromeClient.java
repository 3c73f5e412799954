/*
 * Supplies the WebView's browser-chrome behaviour. JavaScript alert, confirm and prompt calls, and
 * web and geolocation permission requests, are answered through AlertDialogs whose listeners
 * settle the pending result. Popup windows, file choosing, progress and fullscreen video go to
 * shared state reached through setwebapp with WebViewSetup.getApp(owner). onCreateWindow closes a
 * window-allowed flag, and each onProgressChanged call reopens it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import mt.webapp.setwebapp;

class WebViewChromeClient extends WebChromeClient {

    private final WebViewSetup owner;

    WebViewChromeClient(WebViewSetup owner) {
        this.owner = owner;
    }

    /**
     * Overwritten by each dialog handler; every dialog is created and shown from it immediately,
     * so replacing it never affects a dialog already on screen.
     */
    private AlertDialog.Builder dialogBuilder;

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        dialogBuilder = new AlertDialog.Builder(WebViewSetup.getApp(owner));
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(StringDecoder.decode(""), new JsAlertOkListener(this, result));
        dialogBuilder.setOnCancelListener(new JsAlertCancelListener(this, result));
        dialogBuilder.create().show();
        // Returning true tells the WebView the app shows the dialog itself; the page's script
        // stays blocked until a listener confirms or cancels result.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        dialogBuilder = new AlertDialog.Builder(WebViewSetup.getApp(owner));
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(StringDecoder.decode(""), new JsConfirmOkListener(this, result));
        // The negative button and cancel both cancel result, so confirm() returns false for
        // either; only the positive button returns true.
        dialogBuilder.setNegativeButton(StringDecoder.decode(""), new JsConfirmNegativeListener(this, result));
        dialogBuilder.setOnCancelListener(new JsConfirmDismissListener(this, result));
        dialogBuilder.create().show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        final EditText input = new EditText(WebViewSetup.getApp(owner));
        input.setLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSelectAllOnFocus(true);
        input.setText(defaultValue);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout layout = new LinearLayout(WebViewSetup.getApp(owner));
        input.setLayoutParams(params);
        layout.addView(input);
        // The margins are set on the params object already attached to input, so the 40-pixel side
        // insets still apply at layout time even though they come after setLayoutParams.
        params.setMargins(40, 0, 40, 0);
        dialogBuilder = new AlertDialog.Builder(WebViewSetup.getApp(owner));
        dialogBuilder.setMessage(message);
        dialogBuilder.setView(layout);
        dialogBuilder.setPositiveButton(StringDecoder.decode(""), new JsPromptOkListener(this, result, input));
        dialogBuilder.setNegativeButton(StringDecoder.decode(""), new JsPromptNegativeListener(this, result));
        dialogBuilder.setOnCancelListener(new JsPromptDismissListener(this, result));
        dialogBuilder.create().show();
        return true;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // On Android 6.0 and later, missing runtime permissions are requested with code 4, but the
        // dialog below is shown at once without waiting for that answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    StringDecoder.decode(""),
                    StringDecoder.decode("")
            };
            if (WebViewSetup.getApp(owner).hasAnyPermissionMissing(permissions)) {
                ActivityCompat.requestPermissions(WebViewSetup.getApp(owner), permissions, 4);
            }
        }
        dialogBuilder = new AlertDialog.Builder(WebViewSetup.getApp(owner));
        dialogBuilder.setTitle(String.valueOf(request.getOrigin()));
        // The message lists each requested resource on its own line; OK grants exactly that set,
        // while Cancel and dismissal deny the whole request.
        dialogBuilder.setMessage(TextUtils.join("\n", request.getResources()));
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.grant(request.getResources());
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.deny();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                request.deny();
            }
        });
        dialogBuilder.create().show();
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        String windowUrl = window.getUrl();
        // Searches from the end for the first entry whose WebView URL equals the closing window's
        // URL, with TextUtils.equals matching two nulls, and removes only that index: with matches
        // at 1 and 2 of three, index 2 goes.
        for (int i = setwebapp.getWebViews(WebViewSetup.getApp(owner)).size() - 1; i >= 0; i--) {
            if (TextUtils.equals(setwebapp.getWebViews(WebViewSetup.getApp(owner)).get(i).getWebView().getUrl(), windowUrl)) {
                WebViewSetup.getApp(owner).removeWebView(i);
                break;
            }
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // One window opens per gate opening: the flag is cleared here and set again by the next
        // onProgressChanged call, so a second window.open before any progress report is refused.
        if (setwebapp.getWindowAllowed(WebViewSetup.getApp(owner))) {
            setwebapp.setWindowAllowed(WebViewSetup.getApp(owner), false);
            setwebapp.setCurrentWebView(WebViewSetup.getApp(owner), new WebView(view.getContext()));
            // The new WebView is added at index size(), the end of the list, and then handed over
            // through the WebViewTransport; sending resultMsg lets the WebView load the new window
            // into it.
            setwebapp.invokeAddWebView(WebViewSetup.getApp(owner), setwebapp.getWebViews(WebViewSetup.getApp(owner)).size());
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(setwebapp.getCurrentWebView(WebViewSetup.getApp(owner)));
            resultMsg.sendToTarget();
        }
        // True is returned on both paths; when the gate is closed, resultMsg is not sent.
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A still-pending earlier callback receives null, which ends that request as cancelled,
        // before the new one is stored, so at most one callback is held at a time.
        if (setwebapp.getFilePathCallback(WebViewSetup.getApp(owner)) != null) {
            setwebapp.getFilePathCallback(WebViewSetup.getApp(owner)).onReceiveValue(null);
            setwebapp.setFilePathCallback(WebViewSetup.getApp(owner), null);
        }
        setwebapp.setFilePathCallback(WebViewSetup.getApp(owner), filePathCallback);
        Intent intent = new Intent(StringDecoder.decode(""));
        intent.addCategory(StringDecoder.decode(""));
        intent.setType(StringDecoder.decode(""));
        // Returning true claims the chooser; the stored callback stays pending until
        // onReceiveValue is called on it.
        WebViewSetup.getApp(owner).startActivityForResult(intent, setwebapp.getFileChooserRequestCode(WebViewSetup.getApp(owner)));
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);
        // At 100 the spinner is stopped only if the page is already ready; the first-load branch
        // runs after that check, so the load that sets pageReady does not stop the spinner in the
        // same call.
        if (progress == 100) {
            if (setwebapp.getPageReady(WebViewSetup.getApp(owner))) {
                setwebapp.getSwipeRefresh(WebViewSetup.getApp(owner)).setRefreshing(false);
            }
            if (setwebapp.getFirstLoad(WebViewSetup.getApp(owner))) {
                setwebapp.setPageReady(WebViewSetup.getApp(owner), true);
                setwebapp.setFirstLoad(WebViewSetup.getApp(owner), false);
            }
        } else {
            // Below 100 the spinner starts only when none is running, the page is ready and
            // loading is enabled.
            if (!setwebapp.getSwipeRefresh(WebViewSetup.getApp(owner)).isRefreshing() && setwebapp.getPageReady(WebViewSetup.getApp(owner)) && setwebapp.getLoadingEnabled(WebViewSetup.getApp(owner))) {
                setwebapp.getSwipeRefresh(WebViewSetup.getApp(owner)).setRefreshing(true);
            }
        }
        // Every progress report, at any value, reopens the window gate that onCreateWindow closes.
        if (!setwebapp.getWindowAllowed(WebViewSetup.getApp(owner))) {
            setwebapp.setWindowAllowed(WebViewSetup.getApp(owner), true);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // Missing location permissions are requested on Android 6.0 and later, but the dialog is
        // shown at once without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    StringDecoder.decode(""),
                    StringDecoder.decode(""),
                    StringDecoder.decode("")
            };
            if (WebViewSetup.getApp(owner).hasAnyPermissionMissing(permissions)) {
                ActivityCompat.requestPermissions(WebViewSetup.getApp(owner), permissions, 4);
            }
        }
        dialogBuilder = new AlertDialog.Builder(WebViewSetup.getApp(owner));
        dialogBuilder.setTitle(origin);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The third argument false means the choice is not retained, so the WebView asks
                // again on the origin's next request.
                callback.invoke(origin, true, false);
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, false, false);
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.invoke(origin, false, false);
            }
        });
        dialogBuilder.create().show();
    }

    @Override
    public View getVideoLoadingProgressView() {
        // An empty full-size FrameLayout is returned, so nothing is drawn while a video is
        // loading.
        final FrameLayout frameLayout = new FrameLayout(WebViewSetup.getApp(owner));
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return frameLayout;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Float is disabled and fullscreen entered before the view is shown; onHideCustomView
        // undoes both in the same order, so a change to one needs the matching change in the
        // other.
        setwebapp.setFloatEnabled(WebViewSetup.getApp(owner), false);
        if (setwebapp.getFullscreenLandscape(WebViewSetup.getApp(owner))) {
            WebViewSetup.getApp(owner).setFullscreen(true);
        }
        setwebapp.showCustomViewFor(WebViewSetup.getApp(owner), view, callback);
    }

    @Override
    public void onHideCustomView() {
        setwebapp.setFloatEnabled(WebViewSetup.getApp(owner), true);
        if (setwebapp.getFullscreenLandscape(WebViewSetup.getApp(owner))) {
            WebViewSetup.getApp(owner).setFullscreen(false);
        }
        setwebapp.invokeHideCustomView(WebViewSetup.getApp(owner));
    }

}
