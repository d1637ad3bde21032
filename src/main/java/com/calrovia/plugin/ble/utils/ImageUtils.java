/*
 * Converts Android bitmaps into byte payloads in three ways: two 16-bit RGB565 encodings behind a
 * packed 4-byte size header, and a 1-bit monochrome encoding compressed with QuickLZ and wrapped
 * in an ATImage. text2Bitmap renders a string as black pixels on white at sizes taken from
 * ATImageSize. Its output suits convert2Grey, whose threshold treats any pixel with a red channel
 * below 255 as ink. formatPixel is the rounding step used by imageToRGB565. No method keeps state,
 * and each reads pixels row by row, top to bottom and left to right.
 */
package com.calrovia.plugin.ble.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.calrovia.plugin.ble.data.tracker.ATImage;
import com.calrovia.plugin.ble.data.tracker.ATImageSize;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ImageUtils {
    /**
     * Rounds an 8-bit channel to the nearest multiple of 2^(8-bits), with an exact half rounded
     * down. For bits 5, value 12 gives 12/8 = 1.5, rounded to 1, so 8. Value 255 gives 31.875,
     * rounded to 32, so 256, which no longer fits in 8 bits.
     */
    public static int formatPixel(int value, int bits) {
        int tmp = 1 << (8 - bits);
        float e = (float) value / tmp;
        int f1 = new BigDecimal(e).setScale(0, BigDecimal.ROUND_HALF_DOWN).intValue();
        return tmp * f1;
    }

    public static byte[] imageToRGB565(Bitmap bitmap) {
        try {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            int len = height * width * 2;
            ByteBuffer byteBuffer = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
            for (int h = 0; h < bitmap.getHeight(); h++) {
                for (int w = 0; w < bitmap.getWidth(); w++) {
                    int pixel = bitmap.getPixel(w, h);
                    pixel = pixel & 0x00ffffff;
                    int r = (pixel & 0x00ff0000) >> 16;
                    int g = (pixel & 0x0000ff00) >> 8;
                    int b = (pixel & 0x000000ff) >> 0;
                    r = formatPixel(r, 5);
                    g = formatPixel(g, 6);
                    b = formatPixel(b, 5);
                    // formatPixel can round up to 256, one step past the largest value the 5- or
                    // 6-bit field holds, so each channel is capped at its top step before packing.
                    if (r > 0xf8)
                        r = 0xf8;
                    if (g > 0xfc)
                        g = 0xfc;
                    if (b > 0xf8)
                        b = 0xf8;
                    // Red's top five bits land in bits 11 to 15, green's six in bits 5 to 10 and
                    // blue's five in bits 0 to 4; for example, white after capping gives 0xF800 |
                    // 0x07E0 | 0x1F = 0xFFFF.
                    int rgb = (r << 8) | (g << 3) | (b >> 3);
                    // Single-byte puts ignore the buffer's byte order, so each pixel is written
                    // high byte first.
                    byteBuffer.put((byte) (rgb >> 8 & 0xff));
                    byteBuffer.put((byte) (rgb & 0xff));
                }
            }
            byte[] pixelBytes = Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
            // header: flag in the low bits, width from bit 10, height from bit 21
            int header = (0x04) + (width << 10) + (height << 21);
            int rgbSize = pixelBytes.length + 4;
            ByteBuffer rgbBuffer = ByteBuffer.allocate(rgbSize).order(ByteOrder.LITTLE_ENDIAN);
            // The little-endian order writes the header least significant byte first; width must
            // fit in the 11 bits from bit 10 to bit 20, or it spills into the height field.
            rgbBuffer.putInt(header);
            rgbBuffer.put(pixelBytes, 0, pixelBytes.length);
            return Arrays.copyOf(rgbBuffer.array(), rgbBuffer.position());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] image2RGBBmp(Bitmap bitMap) {
        if (bitMap == null) {
            return null;
        }
        try {
            // Room for a 4-byte header plus two bytes per pixel; big-endian order makes the later
            // putInt calls write the most significant byte first.
            ByteBuffer dataBuffer = ByteBuffer.allocate(4 + 2 * bitMap.getWidth() * bitMap.getHeight()).order(ByteOrder.BIG_ENDIAN);
            ByteBuffer rgbBuffer = ByteBuffer.allocate(2 * bitMap.getWidth() * bitMap.getHeight()).order(ByteOrder.LITTLE_ENDIAN);
            // Two bytes per pixel and an even width make the pixel data a multiple of four bytes,
            // which the int-by-int copy below needs in order to consume it exactly.
            if (bitMap.getWidth() % 2 != 0) {
                return null;
            }
            // Same width and height fields as imageToRGB565, but the low flag bits stay zero.
            int header = 0;
            header += bitMap.getWidth() << 10;
            header += bitMap.getHeight() << 21;
            dataBuffer.put((byte) (header & 0xFF));
            dataBuffer.put((byte) ((header >> 8) & 0xFF));
            dataBuffer.put((byte) ((header >> 16) & 0xFF));
            dataBuffer.put((byte) ((header >> 24) & 0xFF));
            for (int i = 0; i < bitMap.getHeight(); ++i) {
                for (int j = 0; j < bitMap.getWidth(); ++j) {
                    int colorValue = bitMap.getPixel(j, i);
                    int colorRed = (colorValue & 0x00FF0000) >> 16;
                    int colorGreen = (colorValue & 0x0000FF00) >> 8;
                    int colorBlue = colorValue & 0x000000FF;
                    // Channels are cut to 5, 6 and 5 bits by shifting alone, with no rounding.
                    int tmp565 = (colorRed >> 3) << 11;
                    tmp565 |= (colorGreen >> 2) << 5;
                    tmp565 |= colorBlue >> 3;
                    rgbBuffer.put((byte) ((tmp565 >> 8) & 0xFF));
                    rgbBuffer.put((byte) (tmp565 & 0xFF));
                }
            }
            // reread the little-endian pixel data as ints and write them big-endian
            rgbBuffer.position(0);
            while (rgbBuffer.position() < rgbBuffer.capacity()) {
                // Each four-byte group of two pixels comes out reversed: bytes H1 L1 H2 L2 become
                // L2 H2 L1 H1, so the two pixels swap places and each is stored low byte first.
                dataBuffer.putInt(rgbBuffer.getInt());
            }
            return Arrays.copyOf(dataBuffer.array(), dataBuffer.position());
        } catch (Exception e) {
        }
        return null;
    }

    public static Bitmap text2Bitmap(String text, ATImageSize size) {
        if (size == null || TextUtils.isEmpty(text)) {
            return null;
        }
        TextPaint p = new TextPaint();
        p.setTextSize(size.textSize);
        // With anti-aliasing off, glyph edges carry no partial grey tones.
        p.setAntiAlias(false);
        p.setFilterBitmap(false);
        p.setColor(Color.BLACK);
        // Width of the text on a single line; capping it at size.width makes StaticLayout wrap
        // longer text onto more lines.
        int width = (int) Math.ceil(p.measureText(text));
        int maxWidth = Math.min(size.width, width);
        StaticLayout sl = new StaticLayout(text, p, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        // Adds three pixel rows below the layout but never exceeds size.height, so wrapped lines
        // beyond that height are cut off.
        int maxHeight = Math.min(sl.getHeight() + 3, size.height);
        Bitmap b = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The white background leaves the drawn text as the only pixels whose red channel is below
        // 255.
        c.drawColor(Color.WHITE);
        sl.draw(c);
        return b;
    }

    public static ATImage convert2Grey(Bitmap bmpOriginal) {
        if (bmpOriginal == null) {
            return null;
        }
        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();
        // row width padded to a multiple of 32 pixels
        int mDataWidth = ((width + 31) / 32) * 4 * 8;
        // Holds one byte per pixel, 0 or 1, across the padded width; for example, width 50 pads to
        // 64, so each row ends with 14 zero bytes.
        byte[] mDataArray = new byte[mDataWidth * height];
        byte[] mRawBitmapData = new byte[(mDataWidth * height) / 8];

        int k = 0;
        int red, green, blue;
        StringBuilder builder = new StringBuilder();
        for (int x = 0; x < height; x++) {
            for (int y = 0; y < width; y++) {
                int pixel = bmpOriginal.getPixel(y, x);
                pixel = pixel & 0x00ffffff;
                red = Color.red(pixel);
                green = Color.green(pixel);
                blue = Color.blue(pixel);
                // Only the red channel decides: any value below 255 marks the pixel as set.
                if (red < 255) {
                    mDataArray[k] = 1;
                    builder.append("●");
                } else {
                    mDataArray[k] = 0;
                    builder.append(" ");
                }
                k++;
            }
            // Padding columns are always clear, which keeps every row aligned to 32 pixels.
            if (mDataWidth > width) {
                for (int p = width; p < mDataWidth; p++) {
                    mDataArray[k] = 0;
                    builder.append(" ");
                    k++;
                }
            }
            builder.append("\n");
        }
        // pack eight one-bit pixels per byte, most significant bit first
        k = 0;
        // The padded length is a multiple of 32, so i + j never runs past the end of the array.
        for (int i = 0; i < mDataArray.length; i += 8) {
            byte v = 0;
            for (int j = 0; j < 8; ++j) {
                v <<= 1;
                v |= (mDataArray[i + j] & 0x01);
            }
            mRawBitmapData[k] = v;
            k++;
        }
        // Compresses the packed bits at QuickLZ level 3; the ATImage keeps the padded width rather
        // than the bitmap's own width.
        mRawBitmapData = QuickLZ.compress(mRawBitmapData, 3);
        return new ATImage(mDataWidth, height, mRawBitmapData);
    }
}
