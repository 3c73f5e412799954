/*
 * Click handler for a popup entry: it hands its stored Intent to AppWebViewClient.startIntent and
 * then dismisses the popup, so the launch happens before the popup closes.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

class OpenIntentClickListener implements View.OnClickListener {

    private final AppWebViewClient launcher;
    private final Intent intent;
    private final PopupWindow popup;

    OpenIntentClickListener(AppWebViewClient launcher, Intent intent, PopupWindow popup) {
        this.launcher = launcher;
        this.intent = intent;
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        launcher.startIntent(intent);
        popup.dismiss();
    }

}
