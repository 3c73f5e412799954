/*
 * Calls the activity's status bar update with null, but only when no secondary script is
 * configured.
 */
package unnamed;

import android.text.TextUtils;

import mt.webapp.setwebapp;

public class ClearUrlRunnable implements Runnable {
    private final setwebapp app;

    public ClearUrlRunnable(setwebapp app) {
        this.app = app;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(setwebapp.getSecondaryScript(app))) {
            setwebapp.invokeApplyStatusBar(app, null);
        }
    }
}
