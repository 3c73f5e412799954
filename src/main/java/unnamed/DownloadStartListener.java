/*
 * Handles WebView download requests by the URL's lowercase prefix. URLs with either of two
 * prefixes get a cleaned, URL-decoded file name and are enqueued with the system DownloadManager,
 * either directly or after a dialog showing name and size, as two setwebapp flags decide. Other
 * URLs go to handleUrl, after a runtime permission check on Android 6.0 and later.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.net.URLDecoder;
import java.text.DecimalFormat;

import mt.webapp.setwebapp;

class DownloadStartListener implements DownloadListener {

    /**
     * Last derived name; the dialog path copies it into DownloadConfirmListener, so a later
     * download cannot change a dialog already shown.
     */
    private String fileName;
    private final WebViewSetup owner;
    private long downloadId;

    DownloadStartListener(WebViewSetup owner) {
        this.owner = owner;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mime, long contentLength) {
        if (url.toLowerCase().startsWith(StringDecoder.decode("")) || url.toLowerCase().startsWith(StringDecoder.decode(""))) {
            // Downloads proceed only when this flag is true; otherwise the request is dropped.
            if (setwebapp.getDownloadForbidden(WebViewSetup.getApp(owner))) {
                fileName = URLUtil.guessFileName(url, contentDisposition, null);
                try {
                    // A decoded substring is swapped before URL decoding; if decoding throws, for
                    // example on a malformed percent escape, only the substitution is kept.
                    fileName = URLDecoder.decode(fileName.replace(StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
                } catch (Exception e) {
                    fileName = fileName.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                }
                // True shows a confirmation dialog; false starts the download without asking.
                if (setwebapp.getDownloadPromptHidden(WebViewSetup.getApp(owner))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WebViewSetup.getApp(owner));
                    builder.setTitle(StringDecoder.decode(""));
                    builder.setMessage(StringDecoder.decode("") + fileName + StringDecoder.decode("") + formatSize(contentLength));
                    builder.setPositiveButton(StringDecoder.decode(""), new DownloadConfirmListener(this, url, fileName));
                    builder.setNegativeButton(StringDecoder.decode(""), null);
                    builder.show();
                } else {
                    startDownload(url, fileName);
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] perms = new String[]{StringDecoder.decode(""), StringDecoder.decode("")};
                // When a permission is missing, only the request is made, with the same code 4
                // that WebViewChromeClient uses, and this call does not reach handleUrl.
                if (WebViewSetup.getApp(owner).hasAnyPermissionMissing(perms)) {
                    ActivityCompat.requestPermissions(WebViewSetup.getApp(owner), perms, 4);
                } else {
                    handleUrl(url);
                }
            } else {
                handleUrl(url);
            }
        }
    }

    /**
     * Scales by the exponent floor(log1024(bytes)), capped at 4: 1,500,000 bytes gives 6.18 / 3.01
     * = 2.05, so index 2, and 1,500,000 / 1,048,576 = 1.43 is formatted with units[2].
     */
    public String formatSize(long byteSize) {
        DecimalFormat decimalFormat = new DecimalFormat(StringDecoder.decode(""));
        String[] units = new String[]{StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")};
        // Zero and negative sizes, such as an unknown length of -1, give an empty string and keep
        // Math.log10 off non-positive input.
        if (byteSize <= 0) {
            return "";
        }
        int index = (int) (Math.log10(byteSize) / Math.log10(1024));
        index = Math.min(index, units.length - 1);
        return decimalFormat.format(byteSize / Math.pow(1024, index)) + units[index];
    }

    /**
     * Any exception, such as the IllegalArgumentException a Request throws for a non-HTTP(S) URI,
     * is caught and shown as the second toast instead of the first.
     */
    void startDownload(String url, String fileName) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();
            request.setTitle(fileName);
            if (fileName.toLowerCase().endsWith(StringDecoder.decode(""))) {
                request.setMimeType(setwebapp.downloadMimeType);
            }
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(true);
            request.setVisibleInDownloadsUi(true);
            request.setAllowedOverMetered(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) WebViewSetup.getApp(owner).getSystemService(StringDecoder.decode(""));
            downloadId = manager.enqueue(request);
            Toast.makeText(WebViewSetup.getApp(owner).getApplication(), StringDecoder.decode(""), Toast.LENGTH_SHORT).show();
        } catch (Exception err) {
            Toast.makeText(WebViewSetup.getApp(owner).getApplication(), StringDecoder.decode(""), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A URL of five characters or fewer, or with neither prefix, is ignored.
     */
    private void handleUrl(String url) {
        int length = url.length();
        if (length > 5 && url.toLowerCase().startsWith(StringDecoder.decode(""))) {
            setwebapp.invokeHandleDownload(WebViewSetup.getApp(owner), url);
        } else {
            if (length > 5 && url.toLowerCase().startsWith(StringDecoder.decode(""))) {
                setwebapp.invokeEvaluateScript(WebViewSetup.getApp(owner), url);
            }
        }
    }

}
