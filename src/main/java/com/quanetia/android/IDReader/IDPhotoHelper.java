/*
 * Builds an RGB_565 Bitmap from a three-bytes-per-pixel buffer, sized by WLTService's image
 * dimensions.
 */
package com.quanetia.android.IDReader;

import android.graphics.Bitmap;

/**
 * @ClassName: IDPhotoHelper
 * @Description: 提供照片转码之后的Bitmap
 */
public class IDPhotoHelper {

    /**
     * 将解码后的BGR数据转换为RGB565格式的Bitmap
     */
    public static Bitmap Bgr2Bitmap(byte[] data) {
        int iwidth = WLTService.imgWidth;
        int iheight = WLTService.imgHeight;
        Bitmap bmp = Bitmap.createBitmap(iwidth, iheight, Bitmap.Config.RGB_565);
        int w = iwidth -1, h = 0;
        // Reading from the end fills pixels right to left starting at the top row, so the buffer's
        // rows are taken bottom-up; 102 by 126 pixels need 38556 bytes.
        for (int i = data.length - 1; i >= 2; ) {
            int r = (data[i--] << 16) & 0xff0000;
            int g = (data[i--] << 8) & 0xff00;
            int b = data[i--] & 0xff;
            int c = r + g + b;
            bmp.setPixel(w--, h, c);
            if (w < 0) {
                w = iwidth - 1;
                h++;
            }
        }
        return bmp;
    }
}
