package mathe.asdlibs.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import mathe.asdlibs.database.elements.Task;

/**
 * Shows a download in the notification bar: its icon, title, desc and a progress bar.
 */
public class NotificationItem extends BaseNotificationItem {
    private static final String CHANNEL = "downloads";
    private final Context context;
    private final int icon;
    private final NotificationManager manager;

    public NotificationItem(Context context, int id, String title, String desc, int icon) {
        super(id, title, desc);
        this.context = context;
        this.icon = icon;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void show() {
        int progress = total > 0 ? (int) (sofar * 100 / total) : 0;
        manager.notify(id, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(desc)
                .setProgress(100, progress, total <= 0)
                .setOngoing(status == Task.DOWNLOADING)
                .build());
    }

    @Override
    public void cancel() {
        manager.cancel(id);
    }
}
