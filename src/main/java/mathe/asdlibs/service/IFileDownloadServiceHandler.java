package mathe.asdlibs.service;

import android.content.Intent;
import android.os.IBinder;

/**
 * What {@link FileDownloadIPCService} hands on to its handler.
 */
public interface IFileDownloadServiceHandler {
    IBinder onBind(Intent intent);

    void onStartCommand(Intent intent, int flags, int startId);

    void onDestroy();
}
