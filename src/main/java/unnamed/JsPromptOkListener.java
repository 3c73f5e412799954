/*
 * Positive-button handler for the JavaScript prompt dialog. It reads the EditText when pressed,
 * not when built, so the page's prompt() receives the text as last edited, or an empty string if
 * the field was cleared.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

class JsPromptOkListener implements DialogInterface.OnClickListener {

    private final WebViewChromeClient chromeClient;
    private final JsPromptResult result;
    private final EditText input;

    JsPromptOkListener(WebViewChromeClient chromeClient, JsPromptResult result, EditText input) {
        this.chromeClient = chromeClient;
        this.result = result;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm(input.getText().toString());
    }

}
