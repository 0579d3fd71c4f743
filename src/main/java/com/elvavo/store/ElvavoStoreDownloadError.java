/*
 * Gives the store-level download failures integer codes that sit below every
 * FileDownload.DownloadError code, so one int can carry either kind and fromCode can turn it back
 * into the right enum.
 */
package com.elvavo.store;

import com.elvavo.filetransfer.FileDownload;

public enum ElvavoStoreDownloadError {

    NotPurchasedYet, CannotPurchased, CannotGetDownloadToken, InvalidDownloadContent, DownloadAlready;

    private final int mErrorCode;

    ElvavoStoreDownloadError() {
        // With N FileDownload.DownloadError values, each constant gets -(ordinal + N + 1). For
        // example, if N were 4, NotPurchasedYet would be -5 and DownloadAlready -9.
        mErrorCode = -(ordinal() + FileDownload.DownloadError.values().length + 1);
    }

    public int getCode() {
        return mErrorCode;
    }

    public static Enum<?> fromCode(int errorCode) {
        ElvavoStoreDownloadError[] values = values();
        // This inverts the constructor formula. With N = 4, code -5 gives index 0
        // (NotPurchasedYet); codes outside 0..4 fall through to the base enum.
        int index = -(errorCode + FileDownload.DownloadError.values().length + 1);

        if (index >= 0 && index < values.length) {
            return values[index];
        } else {
            return FileDownload.DownloadError.fromCode(errorCode);
        }
    }

}
