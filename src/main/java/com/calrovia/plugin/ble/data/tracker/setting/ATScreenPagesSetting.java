/*
 * Builds the command that sets which function pages a device shows on its first or second screen.
 * The caller supplies page codes through the constructor or setPages and may set pageType.
 * encodeCmdBytes then packs them after the fixed command byte from getCmd.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

import java.util.List;

/**
 * 功能列表显示设置
 */
public class ATScreenPagesSetting  extends LSDeviceSyncSetting {
    /**
     * 界面显示命令： 0 表示 首页功能键; 1 表示 次页功能键
     */
    private int pageType;

    /**
     * 功能列表的内容
     */
    private List<Integer> pages;




    public int getPageType() {
        return pageType;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public List<Integer> getPages() {
        return pages;
    }

    public void setPages(List<Integer> pages) {
        this.pages = pages;
    }

    @Override
    public String toString() {
        return "ATScreenPagesSetting{" +
                "pageType=" + pageType +
                ", pages=" + pages +
                ", cmd=" + cmd +
                ", deviceModel='" + deviceModel + '\'' +
                '}';
    }

    private ATScreenPagesSetting()
    {

    }

    public ATScreenPagesSetting(List<Integer> pages)
    {
        this.pages = pages;
    }


    @Override
    public byte[] encodeCmdBytes() {
        // Returns null for a null or empty list. For example, pages [3,5] with page type 1 give
        // the bytes 0x7E, 0x82, 0x03, 0x05.
        if(pages!=null && pages.size()>0)
        {
            int len = 2 + pages.size();
            byte[] buffer = new byte[len];
            byte cmdByte = (byte) getCmd();
            byte page_number = (byte) pages.size();
            // 最高位标记次页
            if(this.pageType==1){
                page_number |= 0x80;
            }
            byte page_content[] = new byte[pages.size()];
            for(int i=0; i<page_content.length; i++)
            {
                // Each code is narrowed to one byte, keeping only its low 8 bits. The count byte
                // shares its top bit with the page-type flag, so only counts up to 127 keep the
                // two apart.
                page_content[i] = pages.get(i).byteValue();
            }
            int writePosition = 0;
            buffer[writePosition++] = cmdByte;
            buffer[writePosition++] = page_number;
            System.arraycopy(page_content, 0, buffer, writePosition, page_content.length);
            writePosition = writePosition+page_content.length;
            return buffer;
        }
        return null;
    }

    @Override
    public int getCmd() {

        return 0X7E;
    }
}
