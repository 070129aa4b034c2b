package mathe.asdlibs.notification;

/**
 * One notification of a download, keyed by id, and the state it shows.
 */
public abstract class BaseNotificationItem {
    protected final int id;
    protected final String title;
    protected final String desc;
    protected int status;
    protected long sofar;
    protected long total;

    public BaseNotificationItem(int id, String title, String desc) {
        this.id = id;
        this.title = title;
        this.desc = desc;
    }

    public void update(int status, long sofar, long total) {
        this.status = status;
        this.sofar = sofar;
        this.total = total;
        show();
    }

    public abstract void show();

    public abstract void cancel();
}
