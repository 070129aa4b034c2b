package mathe.asdlibs.database;

parcelable FileDownloadHeader;
