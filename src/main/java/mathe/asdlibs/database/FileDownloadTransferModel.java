package mathe.asdlibs.database;

import android.os.Parcel;
import android.os.Parcelable;

import mathe.asdlibs.database.elements.Task;

/**
 * A snapshot of a {@link Task}, as the service hands it to its clients.
 */
public class FileDownloadTransferModel implements Parcelable {
    private final int downloadId;
    private final String name;
    private final String url;
    private final String path;
    private final long soFar;
    private final long total;
    private final int status;

    public FileDownloadTransferModel(Task task) {
        downloadId = task.getDownloadId();
        name = task.name;
        url = task.url;
        path = task.dest;
        soFar = task.soFar;
        total = task.total;
        status = task.status;
    }

    protected FileDownloadTransferModel(Parcel in) {
        downloadId = in.readInt();
        name = in.readString();
        url = in.readString();
        path = in.readString();
        soFar = in.readLong();
        total = in.readLong();
        status = in.readInt();
    }

    public static final Creator<FileDownloadTransferModel> CREATOR = new Creator<FileDownloadTransferModel>() {
        @Override
        public FileDownloadTransferModel createFromParcel(Parcel source) {
            return new FileDownloadTransferModel(source);
        }

        @Override
        public FileDownloadTransferModel[] newArray(int size) {
            return new FileDownloadTransferModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(downloadId);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(path);
        dest.writeLong(soFar);
        dest.writeLong(total);
        dest.writeInt(status);
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public long getSoFar() {
        return soFar;
    }

    public long getTotal() {
        return total;
    }

    public int getStatus() {
        return status;
    }
}
