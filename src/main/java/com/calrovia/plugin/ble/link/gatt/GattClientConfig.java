/*
 * Holds connection timing settings in milliseconds, each starting from its matching constant, plus
 * a GATT refresh flag that starts false. The fields are private and only read through getters and
 * toString, so every instance keeps these defaults.
 */
package com.calrovia.plugin.ble.link.gatt;

public class GattClientConfig
{
    public static final int SERVICE_DISCOVERY_DELAY_TIME = 1 * 1000;
    /**
     * 2 * 60 * 1000 gives 120000 ms, two minutes; the connection timeout below works out to 60000
     * ms and the reconnect time to 5000 ms.
     */
    public static final int SERVICE_DISCOVERY_TIME_OUT = 2 * 60 * 1000;
    public static final int CONNECTION_TIME_OUT = 1 * 60 * 1000;
    public static final int RECONNECT_TIME = 5 * 1000;
    private int serviceDiscoveryDelayTime=SERVICE_DISCOVERY_DELAY_TIME;
    private int serviceDiscoveryTimeout=SERVICE_DISCOVERY_TIME_OUT;
    private int connectionTimeout=CONNECTION_TIME_OUT;
    /**
     * GattConnectionWorker.connect waits this long, 5000 ms by default, before it sends each
     * retried connect request.
     */
    private int reconnectTime=RECONNECT_TIME;
    private boolean refreshGatt=false;

    public int getServiceDiscoveryDelayTime() {
        return serviceDiscoveryDelayTime;
    }

    public int getConnectionTimeout()
    {
        return connectionTimeout;
    }

    public int getReconnectTime()
    {
        return reconnectTime;
    }


    public boolean isRefreshGatt() {
        return refreshGatt;
    }

    public int getServiceDiscoveryTimeout() {
        return serviceDiscoveryTimeout;
    }

    @Override
    public String toString() {
        return "IBGattClientConfig{" +
                ", serviceDiscoveryDelayTime=" + serviceDiscoveryDelayTime +
                ", serviceDiscoveryTimeout=" + serviceDiscoveryTimeout +
                ", connectionTimeout=" + connectionTimeout +
                ", reconnectTime=" + reconnectTime +
                ", isRefreshGatt=" + refreshGatt +
                '}';
    }
}
