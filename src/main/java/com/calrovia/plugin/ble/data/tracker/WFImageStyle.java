/*
 * Maps a model string to fixed pixel sizes for a background image and a preview image.
 */
package com.calrovia.plugin.ble.data.tracker;

import android.text.TextUtils;

public enum WFImageStyle {
    RealmeWatch("432R0", 320, 320, 230, 230),
    RealmeWatchPro("436R0", 360, 360, 260, 260),
    RealmeWatchS("450R0", 320, 385, 222, 267),
    OneWOne("437R0", 240, 240, 148, 148),
    OneWOne2("437B0", 240, 240, 148, 148),
    OneFOne("456B0", 120, 240, 90, 180),
    OneFOne2("456R0", 120, 240, 90, 180);
    private String model;
    private int bgWidth;
    private int bgHeight;
    private int preWidth;
    private int preHeight;

    public String getModel() {
        return model;
    }

    public int getBgWidth() {
        return bgWidth;
    }

    public int getBgHeight() {
        return bgHeight;
    }

    public int getPreWidth() {
        return preWidth;
    }

    public int getPreHeight() {
        return preHeight;
    }

    /**
     * The arguments are in this order: model, background width and height, then preview width and
     * height.
     */
    WFImageStyle(String model, int bgWidth, int bgHeight, int preWidth, int preHeight) {
        this.model = model;
        this.bgWidth = bgWidth;
        this.bgHeight = bgHeight;
        this.preWidth = preWidth;
        this.preHeight = preHeight;
    }

    /**
     * Returns null for a null or empty model and when nothing matches. The match ignores case, so
     * "432r0" gives RealmeWatch, and the first match in declaration order wins.
     */
    public static WFImageStyle getStyle(String model) {
        if (TextUtils.isEmpty(model)) return null;
        for (WFImageStyle style : values()) {
            if (style.getModel().equalsIgnoreCase(model)) {
                return style;
            }
        }
        return null;
    }
}
