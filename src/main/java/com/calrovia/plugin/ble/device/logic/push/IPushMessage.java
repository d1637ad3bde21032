/*
 * Carries one outgoing device command as an IBPushMessage of a given IBMessageCategory, along with
 * the payload that command needs: a pairing setting, a sync setting, an ANCS notification, a file,
 * a data query command or an arbitrary object. Each payload is a separate field with plain getters
 * and setters, and a sender sets only the ones it uses. The category given to the constructor is
 * the only value set at creation. Every payload stays null until its setter is called.
 */
package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.data.IDeviceSetting;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATDataQueryCmd;
import com.calrovia.plugin.ble.device.ancs.AncsMessage;
import com.calrovia.plugin.ble.link.IBMessageCategory;
import com.calrovia.plugin.ble.link.IBPushMessage;

import java.io.File;

/**
 * Device command message.
 *
 */
public class IPushMessage extends IBPushMessage {

    /**
     * Device Pairing Settings Object
     */
    private LSDevicePairSetting pairSetting;
    /**
     * Device Synchronization Settings Object
     */
    private IDeviceSetting syncSetting;
    /**
     * ANCS message object
     */
    private AncsMessage ancsMsg;
    /**
     * file.
     */
    private File file;
    /**
     * Data query command.
     */
    private ATDataQueryCmd queryCmd;
    /**
     * Business Object
     */
    private Object object;

    /**
     * Untyped payload for commands that fit none of the typed fields; the caller must cast it back
     * to the type that was stored.
     */
    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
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

    public AncsMessage getAncsMsg() {
        return ancsMsg;
    }

    public void setAncsMsg(AncsMessage ancsMsg) {
        this.ancsMsg = ancsMsg;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * The category goes to IBPushMessage; no payload is set here, so each payload getter returns
     * null until its setter runs.
     */
    public IPushMessage(IBMessageCategory type) {
        super(type);
    }

    public LSDevicePairSetting getPairSetting() {
        return pairSetting;
    }

    public void setPairSetting(LSDevicePairSetting pairSetting) {
        this.pairSetting = pairSetting;
    }

    @Override
    public String toString() {
        // Only the five typed payloads are printed; the generic object and the inherited category
        // are not part of this text.
        return "IPushMessage{" +
                ", ancsMsg=" + ancsMsg +
                ", file=" + file +
                ", syncSetting=" + syncSetting +
                ", pairSetting=" + pairSetting +
                ", queryCmd=" + queryCmd +
                '}';
    }
}
