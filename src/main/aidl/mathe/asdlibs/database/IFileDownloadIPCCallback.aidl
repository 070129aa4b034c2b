package mathe.asdlibs.database;

import mathe.asdlibs.database.FileDownloadTransferModel;

interface IFileDownloadIPCCallback {
    void callback(in FileDownloadTransferModel model);
    void OnDownloadStarted(in FileDownloadTransferModel model, long soFar, long total);
    void onDownloadProcess(in FileDownloadTransferModel model, double downloadSpeed, long remainingTime, int fileSize);
    void connectionLost(in FileDownloadTransferModel model, String message);
    void OnDownloadPaused(in FileDownloadTransferModel model, long soFar, long total);
    void OnDownloadFinished(in FileDownloadTransferModel model, long soFar, long total);
    void OnDownloadRebuildStart(in FileDownloadTransferModel model);
    void OnDownloadRebuildFinished(in FileDownloadTransferModel model);
    void OnDownloadCompleted(in FileDownloadTransferModel model);
}
