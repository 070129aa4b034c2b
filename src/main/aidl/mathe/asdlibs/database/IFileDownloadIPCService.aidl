package mathe.asdlibs.database;

import mathe.asdlibs.database.FileDownloadHeader;
import mathe.asdlibs.database.FileDownloadTransferModel;
import mathe.asdlibs.database.IFileDownloadIPCCallback;

interface IFileDownloadIPCService {
    void registerCallback(IFileDownloadIPCCallback callback);
    void unregisterCallback(IFileDownloadIPCCallback callback);
    void start(String url, String dest, int id, int intState, in FileDownloadHeader httpHeader);
    boolean useNoifiction(boolean useNotification);
    void init(String url, String dest, int taskId);
    boolean pause(int id);
    void pauseAllTasks();
    long getSofar(int id);
    long getTotal(int id);
    int getStatus(int id);
    void startDownload(int id);
    boolean isIdle();
    FileDownloadTransferModel checkReuse(String url, String path);
    FileDownloadTransferModel checkReuse2(int id);
    int setMaxChunk(int maxChunk);
}
