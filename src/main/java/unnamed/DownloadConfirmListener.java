package unnamed;

import android.content.DialogInterface;

class DownloadConfirmListener implements DialogInterface.OnClickListener {

    private final DownloadStartListener listener;
    private final String url;

    DownloadConfirmListener(DownloadStartListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.startDownload(url);
    }

}
