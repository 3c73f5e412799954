/*
 * Click handler whose only action is dismissing the popup it was built with; the stored
 * AppWebViewClient is not used when clicked.
 */
package unnamed;

import android.view.View;
import android.widget.PopupWindow;

class PopupDismissClickListener implements View.OnClickListener {

    private final AppWebViewClient launcher;
    private final PopupWindow popup;

    PopupDismissClickListener(AppWebViewClient launcher, PopupWindow popup) {
        this.launcher = launcher;
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        popup.dismiss();
    }

}
