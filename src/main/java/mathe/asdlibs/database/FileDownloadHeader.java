package mathe.asdlibs.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The HTTP headers of a download request, as the service's start takes them. Nothing in the project
 * sets a header, so it carries none.
 */
public class FileDownloadHeader implements Parcelable {

    public static final Creator<FileDownloadHeader> CREATOR = new Creator<FileDownloadHeader>() {
        @Override
        public FileDownloadHeader createFromParcel(Parcel source) {
            return new FileDownloadHeader();
        }

        @Override
        public FileDownloadHeader[] newArray(int size) {
            return new FileDownloadHeader[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
