/*
 * Delayed task that reports the users collected so far when the device's user count is unknown:
 * parseUserInfo reschedules it 2 seconds after each user packet, and when it runs it sends a copy
 * of PairingDevice's userList as a UserConfirm callback, then gives the device an empty list.
 */
package com.calrovia.plugin.ble.device.proto.handshake;

import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSDeviceUserProfiles;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.LSUserInfo;
import com.calrovia.plugin.ble.link.event.LogType;

import java.util.ArrayList;

/**
 * 第二种情况，需要延时判断
 * 当注册用户为-1时，不知道当前会不会有其他的用户注册。需要延时2秒来判断是否所有的用户注册完成。
 * 如果2秒内没有用户注册，则认为所有用户都收到了。
 */
class UserProfilesReporter implements Runnable {
    final PairingDevice device;

    UserProfilesReporter(PairingDevice pairingDevice) {
        this.device = pairingDevice;
    }

    @Override
    public void run() {
        // A missing or empty list is only logged, so no empty user profile is reported.
        if (device.userList == null || device.userList.size() == 0) {
            String logMsg = "failed to callback device user list,is null." + device.userList;
            device.printLogMessage(
                    device.getGeneralLogInfo(device.mDeviceAddress, logMsg, LogType.Warning_Message, null, true)
            );
            return;
        }
        // A copy is reported, so replacing userList afterwards leaves the sent profiles unchanged.
        ArrayList<LSUserInfo> allUser = new ArrayList<LSUserInfo>(device.userList);
        LSDeviceUserProfiles deviceUserProfiles = new LSDeviceUserProfiles();
        deviceUserProfiles.setUsers(allUser);
        String logInfo = "#User.Profiles{" + device.userList.toString() + "}";
        device.printLogMessage(
                device.getGeneralLogInfo(device.mDeviceAddress, logInfo, LogType.Warning_Message, null, true)
        );
        LSDevicePairSetting deviceSetting = new LSDevicePairSetting(device.mDeviceAddress);
        deviceSetting.setObj(deviceUserProfiles);
        deviceSetting.setPairCmd(LSPairCommand.UserConfirm);
        device.callbackDeviceData(deviceSetting);
        device.userList = new ArrayList<LSUserInfo>();
    }
}
