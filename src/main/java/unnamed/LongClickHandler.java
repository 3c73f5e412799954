/*
 * Reports long presses in the WebView to page script, using a numeric code for the kind of element
 * hit and the hit's extra data.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import mt.webapp.setwebapp;

class LongClickHandler implements View.OnLongClickListener {
    private final WebViewSetup owner;

    LongClickHandler(WebViewSetup owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View view) {
        WebView webView = (WebView) view;
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result != null) {
            int type = result.getType();
            // Codes sent: image 1, image link 2, link 3, geo 4, email 5, phone 6. Other hit types,
            // such as editable text, send nothing.
            if (type != WebView.HitTestResult.UNKNOWN_TYPE) {
                switch (type) {
                    case WebView.HitTestResult.PHONE_TYPE:
                        dispatchHit(6, result.getExtra());
                        break;
                    case WebView.HitTestResult.GEO_TYPE:
                        dispatchHit(4, result.getExtra());
                        break;
                    case WebView.HitTestResult.EMAIL_TYPE:
                        dispatchHit(5, result.getExtra());
                        break;
                    case WebView.HitTestResult.IMAGE_TYPE:
                        dispatchHit(1, result.getExtra());
                        break;
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                        dispatchHit(3, result.getExtra());
                        break;
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        dispatchHit(2, result.getExtra());
                        break;
                    default:
                        break;
                }
            }
        }
        // Returning false leaves the long press unconsumed, so the WebView's own long-press
        // handling still runs after the script is notified.
        return false;
    }

    /**
     * Does nothing unless a long-press script is configured. The extra is escaped before it is
     * embedded in the script.
     */
    private void dispatchHit(int code, String extra) {
        if (!TextUtils.isEmpty(setwebapp.getLongPressScript(WebViewSetup.getApp(owner)))) {
            setwebapp.getCurrentWebView(WebViewSetup.getApp(owner)).evaluateJavascript(
                    StringDecoder.decode("") + setwebapp.getLongPressScript(WebViewSetup.getApp(owner))
                    + StringDecoder.decode("") + code
                    + StringDecoder.decode("") + setwebapp.escapeForJsWrapper(WebViewSetup.getApp(owner), extra)
                    + StringDecoder.decode(""),
                    null
            );
        }
    }
}
