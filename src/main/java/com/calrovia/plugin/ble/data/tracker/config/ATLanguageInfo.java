/*
 * Wraps the language reported by the device, mapping its first payload byte through
 * ATLanguage.getLanguage under the Language setting tag. The class only decodes: encodeCmdBytes
 * returns an empty array and countOfItem returns 0.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATLanguage;
import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.utils.ByteUtils;

public class ATLanguageInfo extends ATConfigItem {

    private ATLanguage language;

    public ATLanguage getLanguage() {
        return language;
    }

    public void setLanguage(ATLanguage language) {
        this.language = language;
    }

    @Override
    public String toString() {
        return "ATLanguageInfo{" +
                ", type=" + type +
                ", language=" + language +
                '}';
    }

    /**
     * Leaves both type and language unassigned, unlike the byte-array constructor.
     */
    public ATLanguageInfo() {
    }

    public ATLanguageInfo(byte[] bytes) {
        // The tag is assigned before the empty check, so even null or empty input yields a
        // Language-tagged item whose language is null.
        type = ATSettingTag.Language.getValue();
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        // Only the first byte is used, read as 0..255.
        language=ATLanguage.getLanguage(ByteUtils.toUnsigned(bytes[0]));
    }

    @Override
    public byte[] encodeCmdBytes() {
        return new byte[0];
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public int countOfItem() {
        return 0;
    }
}
