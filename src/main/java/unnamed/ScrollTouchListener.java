/*
 * Touch listener on the owner's WebView that, while setwebapp.getKeepScreenOn is true, keeps the
 * page nudged off scroll position 0 during a touch and enables swipe-refresh only while the page
 * sits at the top.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import mt.webapp.setwebapp;

class ScrollTouchListener implements View.OnTouchListener {

    private float touchStartY;
    private final WebViewSetup owner;

    ScrollTouchListener(WebViewSetup owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (setwebapp.getKeepScreenOn(WebViewSetup.getApp(owner))) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getY();
                    // At the top, a touch start moves the page down one pixel; up or cancel moves
                    // it back to 0 if it is still at or above the top.
                    if (owner.webView.getScrollY() <= 0) {
                        owner.webView.scrollTo(0, 1);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (owner.webView.getScrollY() <= 0) {
                        owner.webView.scrollTo(0, 0);
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // The enabled state is left alone while a refresh is running.
                    if (!setwebapp.getSwipeRefresh(WebViewSetup.getApp(owner)).isRefreshing()) {
                        if (owner.webView.getScrollY() <= 0) {
                            setwebapp.getSwipeRefresh(WebViewSetup.getApp(owner)).setEnabled(true);
                        } else {
                            setwebapp.getSwipeRefresh(WebViewSetup.getApp(owner)).setEnabled(false);
                        }
                    }
                    break;
                }
            }
        }
        // Returning false leaves the event unconsumed, so the WebView still scrolls and handles
        // taps normally.
        return false;
    }
}
