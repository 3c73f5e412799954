/*
 * Cancel handler for the JavaScript prompt dialog: dismissing it without a button cancels the
 * JsPromptResult, so the page's prompt() returns null, as with the negative button.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptDismissListener implements DialogInterface.OnCancelListener {

    private final WebViewChromeClient chromeClient;
    private final JsPromptResult result;

    JsPromptDismissListener(WebViewChromeClient chromeClient, JsPromptResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }

    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }

}
