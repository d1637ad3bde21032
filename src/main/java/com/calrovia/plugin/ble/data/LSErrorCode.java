/*
 * Gives each error the app can be told about a fixed number, and maps device file-response
 * statuses onto those errors.
 */
package com.calrovia.plugin.ble.data;

import com.calrovia.plugin.ble.data.tracker.file.ATFileRespState;

/**
 * Error codes reported to the app (OnSettingListener.onFailure and upgrade state callbacks).
 */
public enum LSErrorCode {
    Success(0),
    Unknown(1),
    UserCancel(2),
    DeviceUnsupported(3),
    BluetoothUnavailable(4),
    AbnormalDisconnect(5),
    DeviceNotConnected(6),
    ManagerStateError(7),
    ParameterError(8),
    ScanTimeout(9),
    SettingTimeout(10),
    FileFormatError(11),
    FileUpdating(12),
    /**
     * FileVerificationFailed and FileVerifyError both carry 13, so getCode cannot tell them apart;
     * toErrorCode only ever returns FileVerifyError.
     */
    FileVerificationFailed(13),
    FileVerifyError(13),
    FileNotFound(14),
    FileSystemBusy(15),
    FileParameterError(16),
    FileException(17),
    FileCancel(18);

    private final int code;

    LSErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Maps a device file-response status (ATFileRespState code) to the app error code; statuses
     * without their own error give FileParameterError.
     */
    public static LSErrorCode toErrorCode(int respStatus) {
        ATFileRespState fileState = ATFileRespState.getFileState(respStatus);
        if (ATFileRespState.NotFound == fileState) {
            return FileNotFound;
        }
        if (ATFileRespState.Cancel == fileState) {
            return FileCancel;
        }
        if (ATFileRespState.SystemBusy == fileState) {
            return FileSystemBusy;
        }
        if (ATFileRespState.VerifyError == fileState) {
            return FileVerifyError;
        }
        if (ATFileRespState.FileException == fileState) {
            return FileException;
        }
        // Any status not matched above, including a null result from getFileState, falls through
        // to FileParameterError (16).
        return FileParameterError;
    }
}
