package mathe.asdlibs.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The download service: clients bind to it and get its handler as IFileDownloadIPCService.
 */
public class FileDownloadIPCService extends Service {
    private IFileDownloadServiceHandler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new FDServiceSeparateHandler(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return handler.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.onStartCommand(intent, flags, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        handler.onDestroy();
        super.onDestroy();
    }
}
