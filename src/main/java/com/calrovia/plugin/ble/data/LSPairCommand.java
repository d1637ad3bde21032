package com.calrovia.plugin.ble.data;

/**
 * Steps of the pairing dialogue reported to and answered by the app.
 */
public enum LSPairCommand {
    /**
     * Reordering the constants changes ordinal() and the order of values() for any code that
     * relies on them.
     */
    PairRequest,
    PairConfirm,
    RandomCodeConfirm,
    UserConfirm,
    DeviceIdRequest,
    PairResults
}
