/*
 * Positive-button handler for the download confirmation dialog: it keeps the URL and file name
 * captured when the dialog was built and passes them to startDownload when pressed.
 */
package unnamed;

import android.content.DialogInterface;

class DownloadConfirmListener implements DialogInterface.OnClickListener {

    private final DownloadStartListener listener;
    private final String url;
    private final String fileName;

    DownloadConfirmListener(DownloadStartListener listener, String url, String fileName) {
        this.listener = listener;
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.startDownload(url, fileName);
    }

}
