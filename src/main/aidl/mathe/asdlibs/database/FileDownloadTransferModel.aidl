package mathe.asdlibs.database;

parcelable FileDownloadTransferModel;
