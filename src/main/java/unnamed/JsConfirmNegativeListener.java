/*
 * Negative-button handler for the JavaScript confirm dialog; cancelling the pending JsResult makes
 * the page's confirm() call return false instead of true.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmNegativeListener implements DialogInterface.OnClickListener {

    private final WebViewChromeClient chromeClient;
    private final JsResult result;

    JsConfirmNegativeListener(WebViewChromeClient chromeClient, JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.cancel();
    }
}
