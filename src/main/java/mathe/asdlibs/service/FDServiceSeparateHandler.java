/*
 * Bridges a remote download-service interface to a local DownloadManagerPro. IPC calls from
 * clients (init, startDownload, pause, progress queries) are forwarded to the manager, and the
 * manager's task events come back through a listener that relays them to every client in
 * callbackList. The listener is picked by mode: DefaultDownloadListener only relays events, while
 * the anonymous FileDownloadNotificationListener subclass first lets its superclass run for most
 * events. Clients must call registerCallback to receive events, and useNoifiction swaps the
 * listener inside the running manager. Every broadcast pairs beginBroadcast with finishBroadcast,
 * and a RemoteException from one client ends that broadcast early.
 */
package mathe.asdlibs.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;

import mathe.asdlibs.DownloadManagerPro;
import mathe.asdlibs.database.FileDownloadHeader;
import mathe.asdlibs.database.FileDownloadTransferModel;
import mathe.asdlibs.database.IFileDownloadIPCCallback;
import mathe.asdlibs.database.IFileDownloadIPCService;
import mathe.asdlibs.database.elements.Task;
import mathe.asdlibs.notification.BaseNotificationItem;
import mathe.asdlibs.notification.FileDownloadNotificationHelper;
import mathe.asdlibs.notification.FileDownloadNotificationListener;
import mathe.asdlibs.notification.NotificationItem;
import mathe.asdlibs.report.listener.DownloadManagerListener;

import uhd.video.downloader.R;

/**
 * The Implementation behavior of {@link FileDownloadIPCService}'s Stub
 */
public class FDServiceSeparateHandler extends IFileDownloadIPCService.Stub implements IFileDownloadServiceHandler {

    /**
     * Built once in the constructor with the listener object current at that moment; later
     * listener changes reach it only through updateListener.
     */
    private final DownloadManagerPro downloadManager;
    /**
     * the list of callback, to response event to ui
     * **/
    private final RemoteCallbackList<IFileDownloadIPCCallback> callbackList = new RemoteCallbackList<>();
    /**
     * Kept so the notification listener and each NotificationItem can be built after construction.
     */
    private Context context;
    /**
     * Only written, by registerCallback, so it holds the most recently registered client;
     * unregisterCallback does not clear it.
     */
    private IFileDownloadIPCCallback lastCallback;
    /**
     * Whether should show the notification dashboard
     */
    private boolean notify = false;
    /**
     * The listener last built by setupNotificationListener or setupDefaultListener; both only
     * assign this field and do not touch downloadManager.
     */
    private DownloadManagerListener taskDownloadListener;
    /**
     * Use to build the notification, and show on the notification bar of the notification dashboard
     */
    private FileDownloadNotificationHelper<NotificationItem> notificationHelper;

    /**
     * The listener is chosen before downloadManager is created because the manager receives the
     * field's current object; swapping the order would hand it null. notify is still false here,
     * so a new handler always starts with DefaultDownloadListener.
     */
    FDServiceSeparateHandler(Context context) {
        this.context = context;
        notificationHelper = new FileDownloadNotificationHelper<>();
        if (notify) {
            setupNotificationListener();
        } else {
            setupDefaultListener();
        }

        // From here on, reassigning taskDownloadListener alone no longer changes which listener
        // the manager calls.
        downloadManager = new DownloadManagerPro(context, taskDownloadListener);

    }

    /**
     * Sends one model to every registered client and returns the count from beginBroadcast, even
     * when a RemoteException stops the loop early. For example, with 3 clients where the second
     * throws RemoteException, only the first receives the model and 3 is returned. synchronized
     * keeps two callbackn calls on this handler from overlapping their begin/finish pairs.
     */
    protected synchronized int callbackn(final FileDownloadTransferModel model) {
        int i, n;
        n = callbackList.beginBroadcast();
        for (i = 0; i < n; i++) {
            try {
                callbackList.getBroadcastItem(i).callback(model);
            } catch (RemoteException e) {
                // finishBroadcast must run before leaving, otherwise the next beginBroadcast on
                // this list throws IllegalStateException.
                callbackList.finishBroadcast();
                return n;
            } catch (Throwable th) {
                // Any other throwable skips only this client; the broadcast is closed once, below.
            }
        }
        callbackList.finishBroadcast();
        return n;
    }

    /**
     * The handler is itself the binder stub, so binding hands clients this object and their IPC
     * calls land on the methods below.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return this;
    }

    /**
     * Callback Handler
     */
    @Override
    public void registerCallback(IFileDownloadIPCCallback callback) throws RemoteException {
        // Each registration overwrites lastCallback, while callbackList keeps every client and
        // drops those whose process dies.
        lastCallback = callback;
        callbackList.register(callback);
    }

    @Override
    public void unregisterCallback(IFileDownloadIPCCallback callback) throws RemoteException {
        callbackList.unregister(callback);
    }

    @Override
    public void start(String url, String dest, int id, int intState, final FileDownloadHeader httpHeader) throws RemoteException {

    }


    /**
     * Builds a new listener for the requested mode, installs it in the running manager, then
     * records and echoes the mode; a fresh listener object is created even when the mode is
     * unchanged.
     */
    @Override
    public boolean useNoifiction(boolean useNotification) throws RemoteException {
        if (useNotification) {
            setupNotificationListener();
        } else {
            setupDefaultListener();
        }
        // Required because the manager holds its own listener reference from construction; without
        // this call events would keep going to the old listener.
        downloadManager.updateListener(taskDownloadListener);
        // notify is read only in the constructor, so storing it here does not steer later listener
        // choices.
        notify = useNotification;
        return useNotification;
    }

    @Override
    public void init(String url, String dest, int taskId) throws RemoteException {
        // Forwards the arguments unchanged; no checks on url, dest or taskId happen in this
        // handler.
        downloadManager.init(url, dest, taskId);
    }

    @Override
    public boolean pause(int id) throws RemoteException {
        downloadManager.pauseDownload(id);

        return false;
    }

    @Override
    public void pauseAllTasks() throws RemoteException {
        downloadManager.pauseAllDownload();
    }

    /**
     * The query methods pass the id straight through and return the manager's answer unchanged.
     */
    @Override
    public long getSofar(int id) throws RemoteException {
        return downloadManager.getSoFar(id);
    }

    @Override
    public long getTotal(int id) throws RemoteException {
        return downloadManager.getTotal(id);
    }

    @Override
    public int getStatus(int id) throws RemoteException {
        return downloadManager.getStatus(id);
    }

    @Override
    public void startDownload(int id) throws RemoteException {
        // An IOException from the manager is printed and not rethrown, so the remote caller sees
        // this call return normally.
        try {
            downloadManager.startDownload(id);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false without consulting the manager.
     */
    @Override
    public boolean isIdle() throws RemoteException {
        return false;
    }

    @Override
    public FileDownloadTransferModel checkReuse(String url, String path) throws RemoteException {
        return null;
    }

    @Override
    public FileDownloadTransferModel checkReuse2(int id) throws RemoteException {
        return null;
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * The argument is ignored and a fixed value is returned.
     */
    @Override
    public int setMaxChunk(int maxChunk) throws RemoteException {
        return 12;
    }

    /**
     * The anonymous listener shares notificationHelper across all its items. Every relayed event
     * except connectionLost calls super first, so the superclass's handling runs before clients
     * are told, then each client gets a new FileDownloadTransferModel built from the task.
     */
    void setupNotificationListener() {
        taskDownloadListener = new FileDownloadNotificationListener(context, notificationHelper) {

            @Override
            public BaseNotificationItem create(Task task) {
                // Each notification carries the task's download id and name; the description text
                // and icon are the same for all tasks.
                return new NotificationItem(context, task.getDownloadId(), task.name, "demo desc", R.drawable.common_full_open_on_phone);
            }

            @Override
            protected boolean interceptCancel(Task task, BaseNotificationItem n) {
                return false;
            }

            @Override
            public void OnDownloadStarted(Task task, long soFar, long total) {
                super.OnDownloadStarted(task, soFar, total);
                int i, n;
                // beginBroadcast works on a snapshot of registered clients, so one registering
                // during this loop is reached only from the next event on.
                n = callbackList.beginBroadcast();
                for (i = 0; i < n; i++) {
                    try {
                        callbackList.getBroadcastItem(i).OnDownloadStarted(new FileDownloadTransferModel(task), soFar, total);
                    } catch (RemoteException e) {
                        callbackList.finishBroadcast();
                        return;
                    } catch (Throwable th) {
                    }
                }
                callbackList.finishBroadcast();
            }

            @Override
            public void onDownloadProcess(Task task, int progress, double downloadSpeed, long remainingTime, int fileSize) {
                super.onDownloadProcess(task, progress, downloadSpeed, remainingTime, fileSize);
                int i, n;
                n = callbackList.beginBroadcast();
                for (i = 0; i < n; i++) {
                    try {
                        // The progress argument is not passed on; clients receive the task model
                        // with speed, remaining time and file size.
                        callbackList.getBroadcastItem(i).onDownloadProcess(new FileDownloadTransferModel(task), downloadSpeed, remainingTime, fileSize);
                    } catch (RemoteException e) {
                        Log.d("Error", e.toString());
                        callbackList.finishBroadcast();
                        return;
                    } catch (Throwable e) {
                        // Unlike the other events, a non-remote failure here closes the broadcast
                        // and rethrows to the caller of this listener, leaving callbackList ready
                        // for the next beginBroadcast.
                        callbackList.finishBroadcast();
                        throw e;
                    }
                }
                callbackList.finishBroadcast();
            }

            @Override
            public void connectionLost(Task task, Exception e) {
                // The superclass's connectionLost is not invoked here, and clients get the
                // exception only as its toString text.
                int i, n;
                n = callbackList.beginBroadcast();
                for (i = 0; i < n; i++) {
                    try {
                        callbackList.getBroadcastItem(i).connectionLost(new FileDownloadTransferModel(task), e.toString());
                    } catch (RemoteException e1) {
                        callbackList.finishBroadcast();
                        return;
                    } catch (Throwable th) {
                    }
                }
                callbackList.finishBroadcast();
            }


            @Override
            public void OnDownloadPaused(Task task, long soFar, long total) {
                // The superclass runs first, then clients receive the same soFar and total values.
                super.OnDownloadPaused(task, soFar, total);
                int i, n;
                n = callbackList.beginBroadcast();
                for (i = 0; i < n; i++) {
                    try {
                        callbackList.getBroadcastItem(i).OnDownloadPaused(new FileDownloadTransferModel(task), soFar, total);
                    } catch (RemoteException e) {
                        callbackList.finishBroadcast();
                        return;
                    } catch (Throwable th) {
                    }
                }
                callbackList.finishBroadcast();
            }

            @Override
            public void OnDownloadFinished(Task task, long soFar, long total) {
                super.OnDownloadFinished(task, soFar, total);
                int i, n;
                n = callbackList.beginBroadcast();
                for (i = 0; i < n; i++) {
                    try {
                        callbackList.getBroadcastItem(i).OnDownloadFinished(new FileDownloadTransferModel(task), soFar, total);
                    } catch (RemoteException e) {
                        callbackList.finishBroadcast();
                        return;
                    } catch (Throwable th) {
                    }
                }
                callbackList.finishBroadcast();
            }

            @Override
            public void OnDownloadRebuildStart(Task task) {
                // Rebuild events carry only the task model, with no byte counts.
                super.OnDownloadRebuildStart(task);
                int i, n;
                n = callbackList.beginBroadcast();
                for (i = 0; i < n; i++) {
                    try {
                        callbackList.getBroadcastItem(i).OnDownloadRebuildStart(new FileDownloadTransferModel(task));
                    } catch (RemoteException e) {
                        callbackList.finishBroadcast();
                        return;
                    } catch (Throwable th) {
                    }
                }
                callbackList.finishBroadcast();
            }

            @Override
            public void OnDownloadRebuildFinished(Task task) {
                super.OnDownloadRebuildFinished(task);
                int i, n;
                n = callbackList.beginBroadcast();
                for (i = 0; i < n; i++) {
                    try {
                        callbackList.getBroadcastItem(i).OnDownloadRebuildFinished(new FileDownloadTransferModel(task));
                    } catch (RemoteException e) {
                        callbackList.finishBroadcast();
                        return;
                    } catch (Throwable th) {
                    }
                }
                callbackList.finishBroadcast();
            }

            @Override
            public void OnDownloadCompleted(Task task) {
                super.OnDownloadCompleted(task);
                int i, n;
                n = callbackList.beginBroadcast();
                for (i = 0; i < n; i++) {
                    try {
                        callbackList.getBroadcastItem(i).OnDownloadCompleted(new FileDownloadTransferModel(task));
                    } catch (RemoteException e) {
                        callbackList.finishBroadcast();
                        return;
                    } catch (Throwable th) {
                    }
                }
                callbackList.finishBroadcast();
            }
        };
    }

    /**
     * Only the field changes; outside the constructor the new listener takes effect once handed to
     * updateListener, as useNoifiction does.
     */
    void setupDefaultListener() {
        taskDownloadListener = new DefaultDownloadListener();
    }

    /**
     * Inner non-static class so its handlers reach the outer callbackList. Each handler relays one
     * manager event to all clients with the same begin/finish pattern as the notification
     * listener, but makes no superclass call, so no notification work happens.
     */
    class DefaultDownloadListener extends DownloadManagerListener {
        @Override
        public void OnDownloadStarted(Task task, long soFar, long total) {
            int i, n;
            n = callbackList.beginBroadcast();
            for (i = 0; i < n; i++) {
                try {
                    // A fresh FileDownloadTransferModel is built per client from the same task, so
                    // clients never share one instance.
                    callbackList.getBroadcastItem(i).OnDownloadStarted(new FileDownloadTransferModel(task), soFar, total);
                } catch (RemoteException e) {
                    callbackList.finishBroadcast();
                    return;
                } catch (Throwable th) {
                }
            }
            callbackList.finishBroadcast();
        }

        @Override
        public void onDownloadProcess(Task task, int progress, double downloadSpeed, long remainingTime, int fileSize) {
            int i, n;
            n = callbackList.beginBroadcast();
            for (i = 0; i < n; i++) {
                try {
                    // As in the notification listener, progress is dropped and only speed,
                    // remaining time and file size are sent.
                    callbackList.getBroadcastItem(i).onDownloadProcess(new FileDownloadTransferModel(task), downloadSpeed, remainingTime, fileSize);
                } catch (RemoteException e) {
                    Log.d("Error", e.toString());
                    callbackList.finishBroadcast();
                    return;
                } catch (Throwable e) {
                    // Closing the broadcast before rethrowing keeps callbackList usable for the
                    // next event.
                    callbackList.finishBroadcast();
                    throw e;
                }
            }
            callbackList.finishBroadcast();
        }

        @Override
        public void connectionLost(Task task, Exception e) {
            int i, n;
            n = callbackList.beginBroadcast();
            for (i = 0; i < n; i++) {
                try {
                    // Only the exception's string form crosses to the client.
                    callbackList.getBroadcastItem(i).connectionLost(new FileDownloadTransferModel(task), e.toString());
                } catch (RemoteException e1) {
                    callbackList.finishBroadcast();
                    return;
                } catch (Throwable th) {
                }
            }
            callbackList.finishBroadcast();
        }


        @Override
        public void OnDownloadPaused(Task task, long soFar, long total) {
            int i, n;
            n = callbackList.beginBroadcast();
            for (i = 0; i < n; i++) {
                try {
                    // A RemoteException from one client leaves every later client in this snapshot
                    // without the pause event.
                    callbackList.getBroadcastItem(i).OnDownloadPaused(new FileDownloadTransferModel(task), soFar, total);
                } catch (RemoteException e) {
                    callbackList.finishBroadcast();
                    return;
                } catch (Throwable th) {
                }
            }
            callbackList.finishBroadcast();
        }

        @Override
        public void OnDownloadFinished(Task task, long soFar, long total) {
            int i, n;
            n = callbackList.beginBroadcast();
            for (i = 0; i < n; i++) {
                try {
                    callbackList.getBroadcastItem(i).OnDownloadFinished(new FileDownloadTransferModel(task), soFar, total);
                } catch (RemoteException e) {
                    callbackList.finishBroadcast();
                    return;
                } catch (Throwable th) {
                }
            }
            callbackList.finishBroadcast();
        }

        @Override
        public void OnDownloadRebuildStart(Task task) {
            int i, n;
            n = callbackList.beginBroadcast();
            for (i = 0; i < n; i++) {
                try {
                    callbackList.getBroadcastItem(i).OnDownloadRebuildStart(new FileDownloadTransferModel(task));
                } catch (RemoteException e) {
                    callbackList.finishBroadcast();
                    return;
                } catch (Throwable th) {
                }
            }
            callbackList.finishBroadcast();
        }

        @Override
        public void OnDownloadRebuildFinished(Task task) {
            int i, n;
            n = callbackList.beginBroadcast();
            for (i = 0; i < n; i++) {
                try {
                    callbackList.getBroadcastItem(i).OnDownloadRebuildFinished(new FileDownloadTransferModel(task));
                } catch (RemoteException e) {
                    callbackList.finishBroadcast();
                    return;
                } catch (Throwable th) {
                }
            }
            callbackList.finishBroadcast();
        }

        /**
         * Completion carries only the task model, so clients get no soFar or total here, unlike
         * OnDownloadFinished.
         */
        @Override
        public void OnDownloadCompleted(Task task) {
            int i, n;
            n = callbackList.beginBroadcast();
            for (i = 0; i < n; i++) {
                try {
                    callbackList.getBroadcastItem(i).OnDownloadCompleted(new FileDownloadTransferModel(task));
                } catch (RemoteException e) {
                    callbackList.finishBroadcast();
                    return;
                } catch (Throwable th) {
                }
            }
            callbackList.finishBroadcast();
        }
    }

}
