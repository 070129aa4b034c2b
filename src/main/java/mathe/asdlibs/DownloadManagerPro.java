package mathe.asdlibs;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mathe.asdlibs.database.elements.Task;
import mathe.asdlibs.report.listener.DownloadManagerListener;

/**
 * Downloads tasks over HTTP, one at a time on one worker thread, into a part file beside the
 * destination that is moved onto it at the end. A paused task goes on from its bytes so far.
 */
public class DownloadManagerPro {
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile DownloadManagerListener listener;

    public DownloadManagerPro(Context context, DownloadManagerListener listener) {
        this.listener = listener;
    }

    public void updateListener(DownloadManagerListener listener) {
        this.listener = listener;
    }

    public void init(String url, String dest, int taskId) {
        tasks.put(taskId, new Task(taskId, url, dest));
    }

    public void startDownload(int id) throws IOException {
        Task task = tasks.get(id);
        if (task == null) {
            throw new IOException("no task " + id);
        }
        new FileOutputStream(partFile(task), true).close();
        task.status = Task.DOWNLOADING;
        worker.execute(() -> download(task));
    }

    /** A running task stops at its next read; a waiting one is not started. */
    public void pauseDownload(int id) {
        Task task = tasks.get(id);
        if (task != null && task.status == Task.DOWNLOADING) {
            task.status = Task.PAUSED;
        }
    }

    public void pauseAllDownload() {
        for (int id : tasks.keySet()) {
            pauseDownload(id);
        }
    }

    public long getSoFar(int id) {
        Task task = tasks.get(id);
        return task == null ? 0 : task.soFar;
    }

    public long getTotal(int id) {
        Task task = tasks.get(id);
        return task == null ? 0 : task.total;
    }

    public int getStatus(int id) {
        Task task = tasks.get(id);
        return task == null ? -1 : task.status;
    }

    private static File partFile(Task task) {
        return new File(task.dest + ".part");
    }

    private void download(Task task) {
        if (task.status != Task.DOWNLOADING) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
            if (task.soFar > 0) {
                connection.setRequestProperty("Range", "bytes=" + task.soFar + "-");
            }
            try (InputStream in = connection.getInputStream()) {
                boolean resumed = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                if (!resumed) {
                    task.soFar = 0;
                }
                task.total = task.soFar + connection.getContentLengthLong();
                listener.OnDownloadStarted(task, task.soFar, task.total);
                long from = task.soFar;
                long startTime = System.currentTimeMillis();
                int percent = percent(task);
                try (OutputStream out = new FileOutputStream(partFile(task), resumed)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // bytes read after a pause are dropped, so that the next start asks for them again
                    while ((n = in.read(buffer)) != -1 && task.status == Task.DOWNLOADING) {
                        out.write(buffer, 0, n);
                        task.soFar += n;
                        int now = percent(task);
                        if (now > percent) {
                            percent = now;
                            double speed = (task.soFar - from) * 1000.0 / Math.max(1, System.currentTimeMillis() - startTime);
                            long remaining = (long) ((task.total - task.soFar) * 1000 / speed);
                            listener.onDownloadProcess(task, percent, speed, remaining, (int) task.total);
                        }
                    }
                }
            }
            if (task.status == Task.DOWNLOADING && task.soFar < task.total) {
                throw new IOException("connection broken off at " + task.soFar + " of " + task.total);
            }
            if (task.status == Task.PAUSED) {
                listener.OnDownloadPaused(task, task.soFar, task.total);
                return;
            }
            task.status = Task.FINISHED;
            listener.OnDownloadFinished(task, task.soFar, task.total);
            listener.OnDownloadRebuildStart(task);
            Files.move(partFile(task).toPath(), new File(task.dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
            listener.OnDownloadRebuildFinished(task);
            task.status = Task.COMPLETED;
            listener.OnDownloadCompleted(task);
        } catch (IOException e) {
            task.status = Task.PAUSED;
            listener.connectionLost(task, e);
        }
    }

    private static int percent(Task task) {
        return task.total > 0 ? (int) (task.soFar * 100 / task.total) : 0;
    }
}
