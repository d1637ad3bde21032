/*
 * Carries one push operation's payload on top of PushMessage. It holds the OperationType passed to
 * the constructor, plus whichever of the pair setting, query command, sync setting, ANCS message,
 * file or extra object the operation needs. It also checks the raw byte header from getData() and
 * derives a sedentary no-disturb setting from a reminder sync setting.
 */
package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.data.IDeviceSetting;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATDataQueryCmd;
import com.calrovia.plugin.ble.data.tracker.setting.ATEventReminderType;
import com.calrovia.plugin.ble.data.tracker.setting.ATReminderItem;
import com.calrovia.plugin.ble.data.tracker.setting.ATReminderSetting;
import com.calrovia.plugin.ble.device.ancs.AncsMessage;
import com.calrovia.plugin.ble.link.OperationType;
import com.calrovia.plugin.ble.link.PushMessage;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;

public class DeviceContext extends PushMessage {
    /**
     * 配置信息， 输入类型 {@link LSDevicePairSetting}
     */
    private LSDevicePairSetting pairSetting;
    /**
     * 查询运动数据的类型, 输入类型 {@link ATDataQueryCmd }
     */
    private ATDataQueryCmd queryCmd;
    /**
     * 配置信息，输入类型 {@link IDeviceSetting}
     */
    private IDeviceSetting syncSetting;
    /**
     * ANCS消息， 输入类型 {@link AncsMessage}
     */
    private AncsMessage ancsMessage;
    /**
     * 文件， 输入类型 {@link File}
     */
    private File file;
    /**
     * 额外内容携带，输入类型 {@link Object}
     **/
    private Object extra;

    /**
     * 获取额外携带的object类型数据
     */
    public Object getExtra() {
        return extra;
    }

    /**
     * 设置额外携带的object类型数据
     *
     * @param extra 额外数据
     */
    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public ATDataQueryCmd getQueryCmd() {
        return queryCmd;
    }

    public void setQueryCmd(ATDataQueryCmd queryCmd) {
        this.queryCmd = queryCmd;
    }

    public IDeviceSetting getSyncSetting() {
        return syncSetting;
    }

    public void setSyncSetting(IDeviceSetting syncSetting) {
        this.syncSetting = syncSetting;
    }

    public AncsMessage getAncsMessage() {
        return ancsMessage;
    }

    public void setAncsMessage(AncsMessage ancsMessage) {
        this.ancsMessage = ancsMessage;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Only the operation type is set here; each payload field starts null and is filled in by its
     * setter.
     */
    public DeviceContext(OperationType event) {
        super(event);
    }

    public LSDevicePairSetting getPairSetting() {
        return pairSetting;
    }

    public void setPairSetting(LSDevicePairSetting pairSetting) {
        this.pairSetting = pairSetting;
    }

    @Override
    public String toString() {
        // Lists only the payload fields; extra and the inherited PushMessage state are not
        // included.
        return "IPushMessage{" +
                ", ancsMsg=" + ancsMessage +
                ", file=" + file +
                ", syncSetting=" + syncSetting +
                ", pairSetting=" + pairSetting +
                ", queryCmd=" + queryCmd +
                '}';
    }

    /**
     * 判断数据头是否有效
     */
    public boolean isHeaderValid() {
        byte[] data = getData();
        // The header is valid when getData() has at least 13 bytes and its first byte, read
        // unsigned, is 0xab; a null or shorter array is invalid whatever it starts with. The
        // unsigned read matters because (byte) 0xAB is -85 in Java and would never equal 171.
        if (data != null && data.length >= 13) {
            int start = ByteUtils.toUnsignedInt(data[0]);
            return start == 0xab;
        }
        return false;
    }

    public ATCavoSetting getSedentaryNoDisturb() {
        // Returns null unless syncSetting is an ATReminderSetting of type Sedentary with at least
        // one item, and that first item has a no-disturb part. Only the first item is read, and
        // any later items are ignored.
        if (syncSetting == null || !(syncSetting instanceof ATReminderSetting)) {
            return null;
        }
        ATReminderSetting setting = (ATReminderSetting) syncSetting;
        if (setting.getItems() == null || setting.getItems().size() <= 0) {
            return null;
        }
        if (setting.getType() == ATEventReminderType.Sedentary) {
            ATReminderItem item = setting.getItems().get(0);
            if (item.getDisturb() != null) {
                return item.getDisturb().formatNoDisturbSetting();
            } else {
                return null;
            }
        }
        return null;
    }

}
