/*
 * Turns a download that a page starts in the WebView into a DownloadManager request. The request
 * carries the page's cookie for that URL and the WebView's user agent. A notification shows while
 * the file downloads and stays after it completes. The file is saved in the public Downloads
 * folder, under a name guessed from the URL, Content-Disposition and MIME type.
 */
package com.telrotor.space.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

/** Hands a file that the page offers to the system's DownloadManager, with the page's cookie and user agent. */
public final class DownloadStartListener implements DownloadListener {

    private final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        // The cookie comes from the WebView's CookieManager, so the system download is sent with
        // the same session as the page that offered the file.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType));
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
