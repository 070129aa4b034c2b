package mathe.asdlibs.database.elements;

import java.io.File;

/**
 * One download task. {@link mathe.asdlibs.DownloadManagerPro} keeps its state here.
 */
public class Task {
    public static final int INIT = 0;
    public static final int DOWNLOADING = 1;
    public static final int PAUSED = 2;
    public static final int FINISHED = 3;
    public static final int COMPLETED = 4;

    public final int id;
    /** the file name of the destination */
    public final String name;
    public final String url;
    public final String dest;
    public volatile long soFar;
    public volatile long total;
    public volatile int status = INIT;

    public Task(int id, String url, String dest) {
        this.id = id;
        this.url = url;
        this.dest = dest;
        this.name = new File(dest).getName();
    }

    public int getDownloadId() {
        return id;
    }
}
