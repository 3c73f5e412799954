/*
 * Passes a broadcast to the page: a string extra is read under the receive-callback key.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import mt.webapp.setwebapp;

public class JsBroadcastReceiver extends BroadcastReceiver {
    private final setwebapp app;

    public JsBroadcastReceiver(setwebapp app) {
        this.app = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String callback = intent.getStringExtra(setwebapp.getReceiveCallback(app));
        // When a receive function is configured, a script calls it with the escaped value, since
        // the value is embedded in script source.
        if (!TextUtils.isEmpty(setwebapp.getReceiveExtra(app))) {
            setwebapp.getCurrentWebView(app).evaluateJavascript(
                    StringDecoder.decode("") + setwebapp.getReceiveExtra(app)
                    + StringDecoder.decode("") + setwebapp.escapeForJsWrapper(app, callback)
                    + StringDecoder.decode(""),
                    null
            );
        }
    }
}
