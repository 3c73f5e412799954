/*
 * Cancel handler for the JavaScript alert dialog: dismissing it with back or an outside touch
 * cancels the pending JsResult, so the page's alert() call returns.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertCancelListener implements DialogInterface.OnCancelListener {
    private final WebViewChromeClient chromeClient;
    final private JsResult result;

    JsAlertCancelListener(WebViewChromeClient chromeClient, JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }

    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
