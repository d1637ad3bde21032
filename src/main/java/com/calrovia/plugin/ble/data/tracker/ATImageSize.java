/*
 * Named presets of width, height and text size, each fixed by the private constructor and read
 * through public final fields.
 */
package com.calrovia.plugin.ble.data.tracker;

public enum ATImageSize {

    IncomingCall(288, 128, 30),//电话
    WeatherInfo(320, 32, 25),//天气
    MusicInfo(1000, 28, 26),//音乐
    IotDevice(120, 120, 30),//UBS 生成图片大小及lable 字体大小
    Other(288, 440, 30);

    public final int width;

    public final int height;

    public final int textSize;

    private ATImageSize(int width, int height, int textSize) {
        this.width = width;
        this.height = height;
        this.textSize = textSize;
    }
}
