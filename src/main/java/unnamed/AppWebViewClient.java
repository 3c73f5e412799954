/*
 * Serves a WebView's page events, resource requests and navigations, using settings and helpers on
 * the setwebapp activity reached through WebViewSetup.getApp(owner). Requests under a base URL
 * prefix are answered from bundled assets, and some of those assets are decrypted first. Other
 * requests are checked against regex rules that can block them or swap in replacement content, and
 * the rest go to the default loader. URLs that match none of four prefixes are turned into
 * Intents, which may first be confirmed in a popup whose buttons call back into startIntent. The
 * startIfNeeded and appLabel fields carry state from shouldOverrideUrlLoading through launchIntent
 * to startIntent.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.px.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import mt.webapp.setwebapp;

class AppWebViewClient extends WebViewClient {
    private final WebViewSetup owner;
    /**
     * Set before every launchIntent call: true for parsed intent URIs, which makes startIntent use
     * startActivityIfNeeded, and false for the generic Intent path, which uses startActivity.
     */
    private boolean startIfNeeded;
    /**
     * Label of the app that will handle the Intent, with a leading space, so that it can be
     * appended directly to the popup message.
     */
    private String appLabel;
    private final Set<String> visitedUrls;

    AppWebViewClient(WebViewSetup owner) {
        this.owner = owner;
        this.appLabel = "";
        this.visitedUrls = new HashSet<>();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Nothing is injected when no dynamic script is configured. The script goes into the
        // activity's current WebView, which need not be the view argument.
        if (!TextUtils.isEmpty(setwebapp.getDynamicScript(WebViewSetup.getApp(owner)))) {
            // A single-line value ending in a fixed suffix is treated as an asset name: the asset
            // is read, passed through decodeContent, and the result is evaluated. Any other value,
            // including multi-line text, is evaluated as literal JavaScript.
            if (setwebapp.getDynamicScript(WebViewSetup.getApp(owner)).toLowerCase().endsWith(StringDecoder.decode(""))
                    && !setwebapp.getDynamicScript(WebViewSetup.getApp(owner)).contains("\n")
                    && !setwebapp.getDynamicScript(WebViewSetup.getApp(owner)).contains("\r\n")) {
                setwebapp.getCurrentWebView(WebViewSetup.getApp(owner)).evaluateJavascript(
                        WebViewSetup.getApp(owner).decodeContent(
                                WebViewSetup.getApp(owner).readAsset(setwebapp.getDynamicScript(WebViewSetup.getApp(owner)))),
                        null
                );
            } else {
                setwebapp.getCurrentWebView(WebViewSetup.getApp(owner)).evaluateJavascript(
                        setwebapp.getDynamicScript(WebViewSetup.getApp(owner)),
                        null
                );
            }
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // With no custom error content, a script is assembled from the activity's four HTML parts
        // joined by fixed pieces. Otherwise the configured error content itself is run as the
        // script.
        if (TextUtils.isEmpty(setwebapp.getErrorContent(WebViewSetup.getApp(owner)))) {
            setwebapp.getCurrentWebView(WebViewSetup.getApp(owner)).evaluateJavascript(
                    StringDecoder.decode("")
                    + setwebapp.getHtmlPrefix(WebViewSetup.getApp(owner))
                    + StringDecoder.decode("") + setwebapp.getHtmlMiddle(WebViewSetup.getApp(owner))
                    + StringDecoder.decode("") + setwebapp.getHtmlSuffix(WebViewSetup.getApp(owner))
                    + StringDecoder.decode("") + setwebapp.getHtmlExtra(WebViewSetup.getApp(owner))
                    + StringDecoder.decode(""),
                    null
            );
        } else {
            setwebapp.getCurrentWebView(WebViewSetup.getApp(owner)).evaluateJavascript(
                    setwebapp.getErrorContent(WebViewSetup.getApp(owner)),
                    null
            );
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Without a view there is no dialog, and the handler is left untouched.
        if (view != null) {
            EditText usernameField = new EditText(WebViewSetup.getApp(owner));
            usernameField.setHint(StringDecoder.decode(""));
            usernameField.setLines(1);
            usernameField.setInputType(InputType.TYPE_CLASS_TEXT);
            EditText passwordField = new EditText(WebViewSetup.getApp(owner));
            passwordField.setHint(StringDecoder.decode(""));
            passwordField.setLines(1);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout layout = new LinearLayout(WebViewSetup.getApp(owner));
            layout.setOrientation(LinearLayout.VERTICAL);
            usernameField.setLayoutParams(params);
            passwordField.setLayoutParams(params);
            // params is one object shared by both fields, so these margins still reach both fields
            // even though they are set after setLayoutParams.
            params.setMargins(40, 0, 40, 0);
            layout.addView(usernameField);
            layout.addView(passwordField);
            // Because the dialog is not cancelable, the only way out is a button: OK passes the
            // typed credentials to handler.proceed, and the other button stops loading the view.
            new AlertDialog.Builder(WebViewSetup.getApp(owner))
                    .setTitle(StringDecoder.decode(""))
                    .setView(layout)
                    .setCancelable(false)
                    .setPositiveButton(StringDecoder.decode(""), new AuthOkListener(this, handler, usernameField, passwordField))
                    .setNegativeButton(StringDecoder.decode(""), new AuthCancelListener(this, view))
                    .create()
                    .show();
        }
    }

    /**
     * Resolves a MIME type in three tiers: the content resolver first, then the URL's extension
     * looked up in lower case, then a fixed fallback. For example, a URI ending in "Logo.PNG" with
     * no resolver type gives extension "PNG", which is looked up as "png".
     */
    private String getMimeType(Uri uri) {
        String mimeType = WebViewSetup.getApp(owner).getContentResolver().getType(uri);
        if (TextUtils.isEmpty(mimeType)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (!TextUtils.isEmpty(extension)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                if (!TextUtils.isEmpty(mimeType)) {
                    return mimeType;
                }
            }
            mimeType = StringDecoder.decode("");
        }
        return mimeType;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String host = null;
        try {
            // URL throws for schemes it does not know. The catch then skips asset serving, host
            // stays null, and only the full URL string is tested against the rules.
            host = new URL(url).getHost();
            // Requests under the base URL prefix are served from the bundled assets
            if (url.startsWith(setwebapp.getBaseUrlPrefix(WebViewSetup.getApp(owner)))
                    && !url.startsWith(setwebapp.getBaseUrlPrefix(WebViewSetup.getApp(owner)) + setwebapp.getAssetPrefix(WebViewSetup.getApp(owner)))) {
                // Only the text before the first separator is kept, and that text is both
                // URL-decoded into the asset path and reused to build the MIME lookup URI.
                String strippedUrl = url.split(StringDecoder.decode(""))[0];
                // For a base prefix P, a request for P + "css/a%20b.css" gives the relative path
                // "css/a b.css", which is then read at asset prefix + "css/a b.css".
                String relativePath = URLDecoder.decode(strippedUrl.substring(setwebapp.getBaseUrlPrefix(WebViewSetup.getApp(owner)).length()), StringDecoder.decode(""));
                // Only these three suffixes are stored encrypted. Their content type is picked
                // from the suffix, with the third type used for the last suffix.
                if (relativePath.endsWith(StringDecoder.decode("")) || relativePath.endsWith(StringDecoder.decode("")) || relativePath.endsWith(StringDecoder.decode(""))) {
                    String decryptedContent = setwebapp.getCipher(WebViewSetup.getApp(owner)).decryptString(WebViewSetup.getApp(owner).readAsset(setwebapp.getAssetPrefix(WebViewSetup.getApp(owner)) + relativePath));
                    String contentType = relativePath.endsWith(StringDecoder.decode("")) ? StringDecoder.decode("")
                            : relativePath.endsWith(StringDecoder.decode("")) ? StringDecoder.decode("") : StringDecoder.decode("");
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(decryptedContent.getBytes(StringDecoder.decode("")));
                    return new WebResourceResponse(contentType, StringDecoder.decode(""), inputStream);
                } else {
                    // assetUri is used only for the MIME lookup. The asset stream itself is opened
                    // raw, and a missing asset throws, so the request falls through to the rule
                    // check.
                    Uri assetUri = Uri.parse(strippedUrl.replace(setwebapp.getBaseUrlPrefix(WebViewSetup.getApp(owner)),
                            setwebapp.getBaseUrlPrefix(WebViewSetup.getApp(owner)) + setwebapp.getAssetPrefix(WebViewSetup.getApp(owner))));
                    InputStream inputStream = WebViewSetup.getApp(owner).getAssets().open(setwebapp.getAssetPrefix(WebViewSetup.getApp(owner)) + relativePath);
                    String mimeType = getMimeType(assetUri);
                    return new WebResourceResponse(mimeType, StringDecoder.decode(""), inputStream);
                }
            }
        } catch (Exception ignored) {
        }
        // matchesRule stores the matched rule's replacement in the activity, which every WebView's client shares
        synchronized (WebViewSetup.getApp(owner)) {
            try {
                // The host is tested only when the URL parsed. A rule therefore matches either the
                // whole URL or just its host name.
                if (matchesRule(url) || (host != null && matchesRule(host))) {
                    // A matching rule with no replacement gets an empty response, which blocks the
                    // request.
                    if (setwebapp.getRuleReplacement(WebViewSetup.getApp(owner)) == null) {
                        return new WebResourceResponse(null, null, null);
                    }
                    try {
                        // The replacement is first tried as a fetchable URL. If opening it fails,
                        // it is treated as Base64 text or as an asset name instead.
                        InputStream input = new URL(setwebapp.getRuleReplacement(WebViewSetup.getApp(owner))).openConnection().getInputStream();
                        return new WebResourceResponse(null, StringDecoder.decode(""), input);
                    } catch (Exception ignored) {
                    }
                    // Not a reachable URL: use inline Base64 content or a bundled asset instead
                    InputStream input = null;
                    if (setwebapp.invokeIsBase64(WebViewSetup.getApp(owner), setwebapp.getRuleReplacement(WebViewSetup.getApp(owner)))) {
                        if (matchesRule(url) || (host != null && matchesRule(host))) {
                            byte[] decoded = Base64.decode(setwebapp.getRuleReplacement(WebViewSetup.getApp(owner)).getBytes(StringDecoder.decode("")), Base64.NO_WRAP);
                            input = new ByteArrayInputStream(decoded);
                        }
                    } else {
                        input = WebViewSetup.getApp(owner).getAssets().open(setwebapp.getAssetPrefix(WebViewSetup.getApp(owner)) + setwebapp.getRuleReplacement(WebViewSetup.getApp(owner)));
                    }
                    return new WebResourceResponse(null, StringDecoder.decode(""), input);
                }
            } catch (Exception exception) {
                // Any failure in rule handling, such as a missing replacement asset, also gives an
                // empty response instead of loading the original resource.
                return new WebResourceResponse(null, null, null);
            }
        }
        return super.shouldInterceptRequest(webView, request);
    }

    /**
     * Rules are split from one configured string, and each is trimmed and tested in order. The
     * replacement is stored before the pattern is tested, so after a true result the stored value
     * belongs to the matched rule. After false it holds the last rule's value, or null.
     * Pattern.matches must match the whole target, so "ads" does not match "ads.example" unless
     * the rule ends in ".*". A rule with an invalid regex is skipped.
     */
    private boolean matchesRule(String target) {
        if (!TextUtils.isEmpty(setwebapp.getInterceptRules(WebViewSetup.getApp(owner))) && !TextUtils.isEmpty(target)) {
            String[] rules = setwebapp.getInterceptRules(WebViewSetup.getApp(owner)).split(StringDecoder.decode(""));
            for (String rule : rules) {
                if (!TextUtils.isEmpty(rule)) {
                    rule = rule.trim();
                    try {
                        // A rule is a regex, optionally followed by a separator and its replacement
                        String pattern = rule;
                        if (pattern.contains(StringDecoder.decode(""))) {
                            int sepIndex = pattern.indexOf(StringDecoder.decode(""));
                            pattern = pattern.substring(0, sepIndex).trim();
                            // The replacement starts one character after the separator's index and
                            // is trimmed, so for a rule "R<sep> V" it stores "V".
                            setwebapp.setRuleReplacement(WebViewSetup.getApp(owner), rule.substring(sepIndex + 1).trim());
                        } else {
                            setwebapp.setRuleReplacement(WebViewSetup.getApp(owner), null);
                        }
                        if (Pattern.matches(pattern, target)) {
                            return true;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error cancels the load, so a page with an SSL error is never shown.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // URLs with these four prefixes are loaded by the WebView itself. Every other URL returns
        // true below and is handled by the app, even when nothing gets launched.
        if (url.toLowerCase().startsWith(StringDecoder.decode("")) || url.toLowerCase().startsWith(StringDecoder.decode(""))
                || url.toLowerCase().startsWith(StringDecoder.decode("")) || url.toLowerCase().startsWith(StringDecoder.decode("")))
            return super.shouldOverrideUrlLoading(view, request);

        try {
            if (url.toLowerCase().startsWith(StringDecoder.decode(""))) {
                // Clearing the component and selector leaves only action, data and categories to
                // decide which activity resolves the parsed intent URI. The Intent is launched
                // only if at least one activity matches.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(StringDecoder.decode(""));
                intent.setComponent(null);
                intent.setSelector(null);
                if (WebViewSetup.getApp(owner).getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    startIfNeeded = true;
                    launchIntent(intent, url);
                }
            } else {
                Intent intent = new Intent(StringDecoder.decode(""));
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // These two prefixes get a fixed action and are started directly, bypassing the
                // popup and the unfold setting.
                if (url.toLowerCase().startsWith(StringDecoder.decode(""))) {
                    intent.setAction(StringDecoder.decode(""));
                    WebViewSetup.getApp(owner).startActivity(intent);
                } else if (url.toLowerCase().startsWith(StringDecoder.decode(""))
                        || url.toLowerCase().startsWith(StringDecoder.decode(""))) {
                    intent.setAction(StringDecoder.decode(""));
                    WebViewSetup.getApp(owner).startActivity(intent);
                } else {
                    startIfNeeded = false;
                    launchIntent(intent, url);
                }
            }
        } catch (Exception exception) {
            // Parse failures and start failures both end in the activity's message.
            setwebapp.invokeShowMessage(WebViewSetup.getApp(owner));
        }
        return true;
    }

    private void launchIntent(Intent intent, String url) {
        // When unfolding is disabled, the Intent is silently dropped.
        if (setwebapp.getUnfoldEnabled(WebViewSetup.getApp(owner))) {
            if (setwebapp.getDirectPrompt(WebViewSetup.getApp(owner))) {
                try {
                    PackageManager pm = WebViewSetup.getApp(owner).getPackageManager();
                    // resolveActivity returns null when nothing handles the Intent. The resulting
                    // exception is caught below, and the message is shown instead of the popup.
                    CharSequence sequence = WebViewSetup.getApp(owner).getPackageManager().getApplicationInfo(intent.resolveActivity(pm).getPackageName(), 0).loadLabel(WebViewSetup.getApp(owner).getPackageManager());
                    appLabel = " " + sequence.toString();
                    View popupView = WebViewSetup.getApp(owner).getLayoutInflater().inflate(R.layout.open_app_popup, null);
                    PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    Button dismissButton = popupView.findViewById(R.id.popup_dismiss);
                    Button openButton = popupView.findViewById(R.id.popup_open);
                    TextView messageView = popupView.findViewById(R.id.popup_message);
                    messageView.setText(StringDecoder.decode("") + appLabel);
                    dismissButton.setOnClickListener(new PopupDismissClickListener(this, popupWindow));
                    openButton.setOnClickListener(new OpenIntentClickListener(this, intent, popupWindow));
                    // The popup closes itself after 5000 ms unless a button is pressed first.
                    new Handler().postDelayed(new PopupDismissRunnable(this, popupWindow), 5000);
                    // Anchored to the bottom of the owner's WebView, 300 px above the edge.
                    popupWindow.showAtLocation(owner.getWebView(), Gravity.BOTTOM, 0, 300);
                } catch (Exception exception) {
                    setwebapp.invokeShowMessage(WebViewSetup.getApp(owner));
                }
            } else {
                startIntent(intent);
            }
        }
    }

    /**
     * Called directly from launchIntent and also from the popup's open button, so it relies on
     * startIfNeeded having been set by the last navigation decision. Request code -1 asks for no
     * result.
     */
    public void startIntent(Intent intent) {
        try {
            if (startIfNeeded) {
                WebViewSetup.getApp(owner).startActivityIfNeeded(intent, -1);
            } else {
                WebViewSetup.getApp(owner).startActivity(intent);
            }
        } catch (Exception exception) {
            setwebapp.invokeShowMessage(WebViewSetup.getApp(owner));
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The flag is cleared before dispatch so that the pending launch Intent is delivered once,
        // after the first page that finishes.
        if (setwebapp.getIntentPending(WebViewSetup.getApp(owner))) {
            setwebapp.setIntentPending(WebViewSetup.getApp(owner), false);
            setwebapp.dispatchIntent(WebViewSetup.getApp(owner), setwebapp.getLaunchIntent(WebViewSetup.getApp(owner)));
        }
        // The activity's delayed task is scheduled 200 ms after every finished page.
        setwebapp.invokeScheduleDelayed(WebViewSetup.getApp(owner), 200);
    }
}
