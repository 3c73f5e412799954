/*
 * Cancel handler for the JavaScript confirm dialog: dismissing it without a button cancels the
 * JsResult, so the page's confirm() returns false, as it does with the negative button.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmDismissListener implements DialogInterface.OnCancelListener {

    private final WebViewChromeClient chromeClient;
    final private JsResult result;

    JsConfirmDismissListener(WebViewChromeClient chromeClient, JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }

    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
