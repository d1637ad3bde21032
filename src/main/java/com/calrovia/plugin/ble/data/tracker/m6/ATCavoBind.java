/*
 * Builds bind, login and unbind frames: a command byte, a 16-bit big-endian payload length, then
 * the payload.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;

public class ATCavoBind extends ATCavoData {
    private  static  final  int MAX_LEN = 32;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private String userId;

    public  ATCavoBind(ATCavoBindCmd bindCmd, String  userId){
        this.userId = userId;
        this.cmd = bindCmd.getValue();
    }

    @Override
    public String toString() {
        return "ATUserMessage{" +
                ", cmd=" + cmd +
                ", userId='" + userId + '\'' +
                '}';
    }

    @Override
    public byte[] toBytes() {
        byte[] data = null;
        // Login and Request carry the user id in a fixed 32-byte field, zero-padded when shorter
        // and cut at 32 bytes when longer. A null or empty id yields null.
        if(cmd==ATCavoBindCmd.Login.getValue()||cmd==ATCavoBindCmd.Request.getValue()){
            if(userId==null|| userId.length()==0) return   null;

            byte[] userIdData= new byte[MAX_LEN];
            byte[] userBuffer = ByteUtils.stringToBytes(userId);
            System.arraycopy(userBuffer,0,  userIdData,0, userBuffer.length>MAX_LEN?userIdData.length:userBuffer.length);
             data = userIdData;
        }else{
            data = new byte[0];
        }
        // This extra byte is room for the command byte, so 1 + a 2-byte length + the payload fills
        // the buffer exactly. For example, Unbind gives {5, 0, 0} and a login gives 35 bytes.
        int   limit = 1;
        ByteBuffer buffer = ByteBuffer.allocate(2+data.length+limit);
        buffer.put((byte) cmd);
        buffer.putShort((short)data.length);
        buffer.put(data);
        return  buffer.array();
    }
}
