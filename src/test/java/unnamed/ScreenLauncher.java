/*
 * Runs the launcher activity under Robolectric from a plain main method and reports what it drew.
 * show starts the activity with an optional URL as intent data and plays the engine's first page
 * callbacks by hand. It then lets the main looper run, prints the view tree, and writes a PNG of
 * the decor view.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import mt.webapp.setwebapp;

/**
 * Opens the app as a user does, in Robolectric: prints what the screen holds and saves it as
 * target/screen.png. An optional argument is a URL handed in as the launching intent's data.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher extends AppTestBase {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("launch.url", args[0]); // the test runs in Robolectric's own class loader
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The process exits with 0 only when every test in the class passed and with 1 otherwise,
        // so a script can check the run.
        System.exit(JUnitCore.runClasses(ScreenLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("launch.url") != null) {
            intent.setData(Uri.parse(System.getProperty("launch.url")));
        }
        start(intent);
        // The WebView engine's part: the first page starts, loads and finishes
        String home = shadowOf(webView).getLastLoadedUrl();
        // The calls follow a real engine's order (started, progress 100, finished) for the URL the
        // app loaded at start, so the app's handlers see one complete first load.
        client().onPageStarted(webView, home, null);
        chrome().onProgressChanged(webView, 100);
        client().onPageFinished(webView, home);
        // Runs main-looper tasks that fall due within the next 300 ms before the screen is read,
        // including delayed ones the callbacks may have posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        View decor = app.getWindow().getDecorView();
        print(decor, "");
        // This is read from the app instead of reusing the base class's webView, because the app
        // can hold more than one WebView.
        WebView current = setwebapp.getCurrentWebView(app);
        System.out.println("WebView loaded URL: " + shadowOf(current).getLastLoadedUrl());
        // The decor must already be laid out, because Bitmap.createBitmap throws when either size
        // is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/screen.png");
    }

    /**
     * Prints one line per view, depth first, with two more spaces of indent per level. A
     * FrameLayout shows as "android.widget.FrameLayout 480x800", and an INVISIBLE or GONE view
     * gets " (hidden)" appended.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
