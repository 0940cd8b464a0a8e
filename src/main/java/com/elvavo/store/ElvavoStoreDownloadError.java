/*
 * Store download errors whose int codes continue the negative range after
 * FileDownload.DownloadError, so both kinds share one code space.
 */
package com.elvavo.store;

import com.elvavo.filetransfer.FileDownload;

public enum ElvavoStoreDownloadError {

    NotPurchasedYet,

    CannotPurchased,

    CannotGetDownloadToken,

    InvalidDownloadContent,

    DownloadAlready;

    private final int mErrorCode;

    ElvavoStoreDownloadError() {
        // With N download errors, NotPurchasedYet gets -(N+1) and DownloadAlready -(N+5).
        mErrorCode = -(this.ordinal() + FileDownload.DownloadError.values().length + 1);
    }

    public int getCode() {
        return mErrorCode;
    }

    public static Enum<?> fromCode(int code) {
        ElvavoStoreDownloadError[] values = ElvavoStoreDownloadError.values();
        // Inverts the constructor formula; an out-of-range index goes to
        // FileDownload.DownloadError.fromCode.
        int index = -(code + FileDownload.DownloadError.values().length + 1);
        return (index < 0 || index >= values.length) ? FileDownload.DownloadError.fromCode(code) : values[index];
    }
}
