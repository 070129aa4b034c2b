package mathe.asdlibs.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The notification items shown, by id.
 */
public class FileDownloadNotificationHelper<T extends BaseNotificationItem> {
    private final Map<Integer, T> items = new ConcurrentHashMap<>();

    public void add(int id, T item) {
        items.put(id, item);
    }

    public T get(int id) {
        return items.get(id);
    }

    public T remove(int id) {
        return items.remove(id);
    }
}
