/*
 * Shared base for the app's Robolectric tests: start writes settings into the test package's
 * manifest meta-data and builds the activity. The helpers reach the current WebView's clients, its
 * last script and the latest alert dialog, and run main looper work after each dialog action.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import mt.webapp.setwebapp;

/** Starts the app as its launcher does, with the settings a test gives, and reaches its parts. */
@RunWith(RobolectricTestRunner.class)
abstract class AppTestBase {
    /**
     * The activity the last start built, and its WebView at that moment; a WebView added later
     * becomes current without changing webView.
     */
    setwebapp app;
    WebView webView;

    /** Settings are name, value pairs, put in the manifest's meta-data before the activity is built. */
    setwebapp start(Intent intent, Object... settings) {
        // The bundle is changed in place, so settings from an earlier start in the same test
        // remain unless overwritten.
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.px").applicationInfo.metaData;
        // Settings must come in pairs of a String name and a Boolean or String value; an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                metaData.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                metaData.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        // setup() takes the activity through create, start and resume, so onCreate has read the
        // meta-data before webView is captured.
        app = Robolectric.buildActivity(setwebapp.class, intent).setup().get();
        webView = setwebapp.getCurrentWebView(app);
        return app;
    }

    setwebapp start(Object... settings) {
        return start(new Intent(Intent.ACTION_MAIN), settings);
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    String lastScript() {
        // Reads the current WebView, which may be newer than the webView field.
        return shadowOf(setwebapp.getCurrentWebView(app)).getLastEvaluatedJavascript();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void dismiss() {
        dialog().cancel();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
