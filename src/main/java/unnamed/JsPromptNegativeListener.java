/*
 * Negative-button handler for the JavaScript prompt dialog; cancelling the JsPromptResult makes
 * the page's prompt() call return null and discards whatever was typed.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptNegativeListener implements DialogInterface.OnClickListener {

    private final WebViewChromeClient chromeClient;
    private final JsPromptResult result;

    JsPromptNegativeListener(WebViewChromeClient chromeClient, JsPromptResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.cancel();
    }

}
