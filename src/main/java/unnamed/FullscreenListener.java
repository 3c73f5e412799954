/*
 * Keeps a view in the system UI mode described by flags by setting those flags on the view again.
 */
package unnamed;

import android.view.View;

import mt.webapp.setwebapp;

public class FullscreenListener implements View.OnSystemUiVisibilityChangeListener {
    private final setwebapp app;
    private final View view;
    private final int flags;

    public FullscreenListener(setwebapp app, View view, int flags) {
        this.app = app;
        this.view = view;
        this.flags = flags;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Re-apply immersive mode once the navigation bar becomes visible again
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            // The same saved flags are applied each time, so the view returns to its original mode
            // on every such change.
            view.setSystemUiVisibility(flags);
        }
    }
}
