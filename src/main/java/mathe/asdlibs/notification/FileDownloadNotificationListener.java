package mathe.asdlibs.notification;

import android.content.Context;

import mathe.asdlibs.database.elements.Task;
import mathe.asdlibs.report.listener.DownloadManagerListener;

/**
 * Shows each download event in the notification bar, with the item that {@link #create} makes
 * for the task.
 */
public abstract class FileDownloadNotificationListener extends DownloadManagerListener {
    @SuppressWarnings("rawtypes")
    private final FileDownloadNotificationHelper helper;

    @SuppressWarnings("rawtypes")
    public FileDownloadNotificationListener(Context context, FileDownloadNotificationHelper helper) {
        this.helper = helper;
    }

    public abstract BaseNotificationItem create(Task task);

    /** true keeps the item of a completed task in the bar */
    protected abstract boolean interceptCancel(Task task, BaseNotificationItem n);

    private void show(Task task) {
        BaseNotificationItem item = helper.get(task.getDownloadId());
        if (item != null) {
            item.update(task.status, task.soFar, task.total);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void OnDownloadStarted(Task task, long soFar, long total) {
        helper.add(task.getDownloadId(), create(task));
        show(task);
    }

    @Override
    public void onDownloadProcess(Task task, int progress, double downloadSpeed, long remainingTime, int fileSize) {
        show(task);
    }

    @Override
    public void OnDownloadPaused(Task task, long soFar, long total) {
        show(task);
    }

    @Override
    public void OnDownloadFinished(Task task, long soFar, long total) {
        show(task);
    }

    @Override
    public void OnDownloadRebuildStart(Task task) {
        show(task);
    }

    @Override
    public void OnDownloadRebuildFinished(Task task) {
        show(task);
    }

    @Override
    public void OnDownloadCompleted(Task task) {
        BaseNotificationItem item = helper.get(task.getDownloadId());
        if (item != null && !interceptCancel(task, item)) {
            item.cancel();
            helper.remove(task.getDownloadId());
        }
    }
}
