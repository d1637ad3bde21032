/*
 * Holds the timing and gatt-refresh settings for one connection, with public default constants and
 * setters that store any value given. IBGattClient uses reconnectTime as the postDelayed delay
 * before each retry and isRefreshGatt for isRefreshGattService.
 */
package com.calrovia.plugin.ble.link.gatt;

/**
 * 连接配置
 **/
public class IBGattClientConfig {


    /**
     * 2 × 60 × 1000 = 120000, which is two minutes when counted in milliseconds like the reconnect
     * delay.
     */
    public static final int SERVICE_DISCOVERY_TIME_OUT = 2 * 60 * 1000;

    public static final int SERVICE_DISCOVERY_DELAY_TIME = 1000;

    private int serviceDiscoveryDelayTime = SERVICE_DISCOVERY_DELAY_TIME;

    private int serviceDiscoveryTimeout = SERVICE_DISCOVERY_TIME_OUT;


    /**
     * 60 × 1000 = 60000, one minute on the same scale.
     */
    public static final int CONNECTION_TIME_OUT = 60 * 1000;

    private int connectionTimeout = CONNECTION_TIME_OUT;

    /**
     * 5 × 1000 = 5000 ms between a failed or dropped link and the next connection request.
     */
    public static final int RECONNECT_TIME = 5 * 1000;

    private int reconnectTime = RECONNECT_TIME;

    /**
     * Starts true, so isRefreshGattService reports true unless this is changed.
     */
    private boolean isRefreshGatt = true;


    public int getServiceDiscoveryDelayTime() {
        return serviceDiscoveryDelayTime;
    }

    public void setServiceDiscoveryDelayTime(int serviceDiscoveryDelayTime) {
        this.serviceDiscoveryDelayTime = serviceDiscoveryDelayTime;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReconnectTime() {
        return reconnectTime;
    }

    public void setReconnectTime(int reconnectTime) {
        this.reconnectTime = reconnectTime;
    }

    public boolean isRefreshGatt() {
        return isRefreshGatt;
    }

    public void setRefreshGatt(boolean refreshGatt) {
        isRefreshGatt = refreshGatt;
    }

    public int getServiceDiscoveryTimeout() {
        return serviceDiscoveryTimeout;
    }

    public void setServiceDiscoveryTimeout(int serviceDiscoveryTimeout) {
        this.serviceDiscoveryTimeout = serviceDiscoveryTimeout;
    }

    @Override
    public String toString() {
        return "IBGattClientConfig{" +
                "serviceDiscoveryDelayTime=" + serviceDiscoveryDelayTime +
                ", serviceDiscoveryTimeout=" + serviceDiscoveryTimeout +
                ", connectionTimeout=" + connectionTimeout +
                ", reconnectTime=" + reconnectTime +
                ", isRefreshGatt=" + isRefreshGatt +
                '}';
    }
}
