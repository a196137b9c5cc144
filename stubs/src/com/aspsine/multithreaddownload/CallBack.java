// Stand-in for com.aspsine:multithreaddownload's CallBack (not served): what one download reports, on the
// main thread, in this order: onStarted, onConnecting, onConnected, onProgress..., then one of
// onCompleted, onFailed, onDownloadPaused. A cancelled download reports nothing more (this stand-in
// never calls onDownloadCanceled).
package com.aspsine.multithreaddownload;

public interface CallBack {
    void onStarted();

    void onConnecting();

    void onConnected(long total, boolean isRangeSupport);

    void onProgress(long finished, long total, int progress);

    void onCompleted();

    void onDownloadPaused();

    void onDownloadCanceled();

    void onFailed(DownloadException e);
}
