/*
 * Shared base for file-transfer messages, holding the command, session id and response state that
 * subclasses fill in parse and read in toBytes. A static counter gives each message built from a
 * command a new session id.
 */
package com.calrovia.plugin.ble.data.tracker.file;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;

/**
 * 文件传输的传输请求基类.
 */
public abstract class ATFileData extends ATDeviceData implements ATFileRequest {
    /**
     * Shared by all instances; the first command-built message gets session id 1, the next 2, and
     * so on.
     */
    private static int id = 0;
    protected ATFileCmd fileCmd;
    protected int sessionId;//缓存的ID
    protected ATFileRespState state;

    public ATFileCmd getFileCmd() {
        return fileCmd;
    }

    public void setFileCmd(ATFileCmd fileCmd) {
        this.fileCmd = fileCmd;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public ATFileRespState getState() {
        return state;
    }

    public void setState(ATFileRespState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "ATFileData{" +
                "fileCmd=" + fileCmd +
                ", sessionId=" + sessionId +
                ", state=" + state +
                '}';
    }

    public ATFileData(byte[] raws) {
        super(raws);
    }

    public ATFileData(ATFileCmd fileCmd) {
        // Passes null raw bytes to the parent, and then copies cmd from fileCmd's value when one
        // is given.
        super(null);
        state = ATFileRespState.Success;
        this.fileCmd = fileCmd;
        sessionId = ++id;
        if (this.fileCmd != null) {
            this.cmd = this.fileCmd.getValue();
        }
    }

    public ATFileData() {
        // Leaves state and fileCmd null and sessionId at 0.
        super(null);
    }
}
