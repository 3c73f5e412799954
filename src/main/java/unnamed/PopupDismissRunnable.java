/*
 * Runnable whose only action is dismissing the popup it was built with, so the dismissal happens
 * whenever the Runnable is run.
 */
package unnamed;

import android.widget.PopupWindow;

class PopupDismissRunnable implements Runnable {

    private final AppWebViewClient launcher;
    private final PopupWindow popup;

    PopupDismissRunnable(AppWebViewClient launcher, PopupWindow popup) {
        this.launcher = launcher;
        this.popup = popup;
    }

    @Override
    public void run() {
        popup.dismiss();
    }

}
