/*
 * Holds the user list a device reports back, with no logic beyond getting and setting it.
 */
package com.calrovia.plugin.ble.data;

import java.util.List;

/**
 * 设备返回的用户列表
 */
public class LSDeviceUserProfiles extends IDeviceData {
    //用户列表
    private List<LSUserInfo> users;

    public List<LSUserInfo> getUsers() {
        return users;
    }

    /**
     * Stores the given list reference directly, and a null list is accepted.
     */
    public void setUsers(List<LSUserInfo> users) {
        this.users = users;
    }

    @Override
    public String toString() {
        return "LSDeviceUserProfiles{" +
                ",users=" + users +
                '}';
    }
}
