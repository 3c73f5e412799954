/*
 * Button handler for the JavaScript alert dialog that confirms the pending JsResult, ending the
 * page's blocked alert() call when the user presses the button.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertOkListener implements DialogInterface.OnClickListener {
    private final WebViewChromeClient chromeClient;
    final private JsResult result;

    JsAlertOkListener(WebViewChromeClient chromeClient, JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }

    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
