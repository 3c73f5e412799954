package unnamed;

import android.view.MotionEvent;
import android.view.View;

import mt.webapp.setwebapp;

class ScrollTouchListener implements View.OnTouchListener {

    private float touchStartY;
    private final WebViewSetup activity;

    ScrollTouchListener(WebViewSetup activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (setwebapp.getKeepScreenOn(WebViewSetup.getApp(activity))) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getY();
                    if (activity.webView.getScrollY() <= 0) {
                        activity.webView.scrollTo(0, 1);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (activity.webView.getScrollY() <= 0) {
                        activity.webView.scrollTo(0, 0);
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    if (!setwebapp.getSwipeRefresh(WebViewSetup.getApp(activity)).isRefreshing()) {
                        if (activity.webView.getScrollY() <= 0) {
                            setwebapp.getSwipeRefresh(WebViewSetup.getApp(activity)).setEnabled(true);
                        } else {
                            setwebapp.getSwipeRefresh(WebViewSetup.getApp(activity)).setEnabled(false);
                        }
                    }
                    break;
                }
            }
        }
        return false;
    }
}
