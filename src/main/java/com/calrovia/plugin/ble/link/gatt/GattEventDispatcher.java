/*
 * Routes single GATT operation results and timeouts back into the handler through its event
 * processor. A failed result drops the operation and advances the handler's queue. A successful
 * enable, disable or read completion drops the operation and reports a status change. A timeout
 * drops the operation and posts a timeout instead.
 */
package com.calrovia.plugin.ble.link.gatt;

import java.util.UUID;

class GattEventDispatcher implements GattEventListener {

    final IBGattHandler gattHandler;

    GattEventDispatcher(IBGattHandler handler) {
        this.gattHandler = handler;
    }

    @Override
    public void onOperationResult(GattOperation item, boolean success) {
        // Failure is checked before the null check, and this is the only branch here that starts
        // the next queued operation.
        if (!success) {
            // 删除操作任务
            this.gattHandler.mGattEventProcessor.removeEvent(item);
            // 继续操作队列操作
            this.gattHandler.handleNextBluetoothGattEvent();
            return;
        }
        if (item == null) return;
        UUID characteristic = item.getCharacteristicUuid();
        UUID service = item.getServiceUuid();

        // Success for other types, such as WriteCharacteristic or ReadRssi, leaves the operation
        // queued and reports nothing.
        if (GattOperationType.DisableDone == item.getOperationType()) {
            // 删除操作任务
            this.gattHandler.mGattEventProcessor.removeEvent(item);

            this.gattHandler.callbackCharacteristicStatusChange(GattOperationType.DisableDone, service, characteristic);
        } else if (GattOperationType.EnableDone == item.getOperationType()) {
                // 删除操作任务
                this.gattHandler.mGattEventProcessor.removeEvent(item);

                this.gattHandler.callbackCharacteristicStatusChange(GattOperationType.EnableDone, service, characteristic);
        } else if (GattOperationType.ReadDone == item.getOperationType()) {
                // 删除操作任务
                this.gattHandler.mGattEventProcessor.removeEvent(item);

                this.gattHandler.callbackCharacteristicStatusChange(GattOperationType.ReadDone, service, characteristic);
        }
    }

    @Override
    public void onOperationTimeout(GattOperation item) {
        // Posting the timeout does not start the next operation here.
        if (item == null) return;
        // 删除操作任务
        this.gattHandler.mGattEventProcessor.removeEvent(item);
        // 操作超时
        this.gattHandler.postGattOperationTimeout(item.getOperationType(), item);
    }
}
