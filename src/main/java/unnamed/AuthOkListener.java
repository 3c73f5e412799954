/*
 * Positive button of the credentials dialog, which hands the typed username and password to the
 * HttpAuthHandler so the WebView can retry the request.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

class AuthOkListener implements DialogInterface.OnClickListener {
    private final AppWebViewClient client;
    private final HttpAuthHandler handler;
    private final EditText userInput;
    private final EditText passwordInput;

    AuthOkListener(AppWebViewClient client, HttpAuthHandler handler, EditText userInput, EditText passwordInput) {
        this.client = client;
        this.handler = handler;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The fields are read at click time, so whatever they hold is sent, empty text included.
        handler.proceed(userInput.getText().toString(), passwordInput.getText().toString());
    }
}
