package mathe.asdlibs.service;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mathe.asdlibs.database.IFileDownloadIPCService;

/**
 * The example: Robolectric hosts the service, and a client downloads -Durl to -Ddest, printing
 * each event it hears, then the task's figures. -Dnotify=true shows it in the notification bar too.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void run() throws Exception {
        FileDownloadIPCService service = Robolectric.buildService(FileDownloadIPCService.class).create().get();
        IFileDownloadIPCService binder = IFileDownloadIPCService.Stub.asInterface(service.onBind(new Intent()));
        FileDownloadIPCServiceTest.Client client = new FileDownloadIPCServiceTest.Client();
        binder.registerCallback(client);
        if (Boolean.getBoolean("notify")) {
            binder.useNoifiction(true);
        }
        binder.init(System.getProperty("url"), System.getProperty("dest"), 1);
        binder.startDownload(1);
        String event = "";
        while (!event.startsWith("Completed") && !event.startsWith("Lost")
                && (event = client.events.poll(60, TimeUnit.SECONDS)) != null) {
            System.out.println(event);
        }
        System.out.println("sofar " + binder.getSofar(1) + ", total " + binder.getTotal(1) + ", status " + binder.getStatus(1));
    }
}
