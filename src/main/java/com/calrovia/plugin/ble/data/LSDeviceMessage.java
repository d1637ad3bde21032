/*
 * Abstract base for messages exchanged with a device. It fixes a category when constructed and
 * holds customer, product and operation-command ids plus a save-file flag, all open to plain
 * getters and setters.
 */
package com.calrovia.plugin.ble.data;

/**
 * 设备消息基类
 */
public abstract class LSDeviceMessage {
    /**
     * 消息分类
     */
    protected LSAppCategory msgCategory;

    /**
     * Starts at 1 through the constructor, not at the int default of 0.
     */
    protected int customerId;

    protected int productId;

    protected int opCmd;

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getOpCmd() {
        return opCmd;
    }

    public void setOpCmd(int opCmd) {
        this.opCmd = opCmd;
    }

    /**
     * The saveFile field is declared below these accessors and defaults to false.
     */
    public boolean isSaveFile() {
        return saveFile;
    }

    public void setSaveFile(boolean saveFile) {
        this.saveFile = saveFile;
    }

    /**
     * 保存对象文件
     */
    protected boolean saveFile;

    public LSAppCategory getMsgCategory() {
        return msgCategory;
    }

    public void setMsgCategory(LSAppCategory msgCategory) {
        this.msgCategory = msgCategory;
    }

    /**
     * The customer and product ids both start at 1, while opCmd stays 0 until a setter changes it.
     */
    public LSDeviceMessage(LSAppCategory msgCategory) {
        this.msgCategory = msgCategory;
        this.customerId = 1;
        this.productId = 1;
    }

    /**
     * Prints only the category, so the ids and the flag never appear in the text.
     */
    @Override
    public String toString() {
        return "LSDeviceMessage{" +
                "msgCategory=" + msgCategory +
                '}';
    }

}
