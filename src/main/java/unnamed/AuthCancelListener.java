/*
 * Negative button of the credentials dialog, which stops the WebView that asked for credentials
 * from loading any further.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.WebView;

class AuthCancelListener implements DialogInterface.OnClickListener {
    private final AppWebViewClient client;
    private final WebView webView;

    AuthCancelListener(AppWebViewClient client, WebView webView) {
        this.client = client;
        this.webView = webView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        webView.stopLoading();
    }
}
