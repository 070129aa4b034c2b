package mathe.asdlibs.report.listener;

import mathe.asdlibs.database.elements.Task;

/**
 * The events of {@link mathe.asdlibs.DownloadManagerPro}, all of them on its one worker thread.
 */
public abstract class DownloadManagerListener {

    public abstract void OnDownloadStarted(Task task, long soFar, long total);

    /** progress is the whole percent, downloadSpeed in bytes a second, remainingTime in ms */
    public abstract void onDownloadProcess(Task task, int progress, double downloadSpeed, long remainingTime, int fileSize);

    /** the task is paused, so that a later start retries from where it stopped */
    public abstract void connectionLost(Task task, Exception e);

    public abstract void OnDownloadPaused(Task task, long soFar, long total);

    public abstract void OnDownloadFinished(Task task, long soFar, long total);

    public abstract void OnDownloadRebuildStart(Task task);

    public abstract void OnDownloadRebuildFinished(Task task);

    public abstract void OnDownloadCompleted(Task task);
}
