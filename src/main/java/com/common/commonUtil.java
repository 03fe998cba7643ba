/*
 * Static helpers for an Android camera pipeline and device setup: copying a bundled asset to a
 * file, mirroring NV21 frames in place, clearing a SurfaceHolder and drawing a corner-marked box
 * on it, turning an NV21 frame into a scaled Bitmap, and reading storage paths and the Wi-Fi
 * hardware address. The drawing path goes through surfaceDarwLine, which locks and clears the
 * canvas, then canvasDrawLine, which rescales camera coordinates to the surface. Each locked
 * canvas is posted back in a finally block. Failures are printed or logged and turned into 0,
 * null, empty lists or empty strings instead of being thrown.
 */
package com.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class commonUtil {




    /**
     * Log tag used by canvasDrawLine when drawing throws.
     */
    private static String TAG	= "YWSUtil";

    /**
     * Copies the asset HWData_fast_E.bin to fileoutname in chunks of up to 1 MiB and returns the
     * number of bytes written, or 0 on any IOException. The file is opened in append mode, so
     * calling this twice on the same path leaves two copies back to back.
     */
    public static int inputbinfile(Context m_Context,String fileoutname)
    {
        AssetManager m_assetManager = m_Context.getResources().getAssets();
        InputStream mtempinputstream = null;
        int nOut = 0;
        int nchunksize = 1024 * 1024;
        byte[] btempbuf = new byte[nchunksize];
        int nwritsize = 0;
        try {
            mtempinputstream = m_assetManager.open("HWData_fast_E.bin");
            // available() is taken as the total asset size, and the loop stops once that many
            // bytes have been written.
            int nStreamsize = mtempinputstream.available();
            FileOutputStream fout = new FileOutputStream(fileoutname, true); // 以追加方式写入文件

            while(nOut < nStreamsize)
            {
                nwritsize = mtempinputstream.read(btempbuf);
                // Writes only the nwritsize bytes that read actually filled, so the last, shorter
                // chunk does not repeat stale buffer contents.
                fout.write(btempbuf, 0, nwritsize);
                nOut = nOut + nwritsize;
            }
            fout.flush();
            fout.close();
            mtempinputstream.close();
        }
        catch (IOException e){
            e.printStackTrace();
            return 0;
        }
        return nOut;
    }





    /***
     * 水平镜像NV21数据
     * @param yuvdata
     * @param nWidth
     * @param nHeight
     */
    public static void  Mirror(byte []yuvdata,int nWidth,int nHeight)
    {
        // Mirrors an NV21 frame left to right in place. The Y plane is nWidth by nHeight bytes,
        // followed by nHeight/2 rows of interleaved V,U byte pairs, each row nWidth bytes long.
        int nindex = 0;
        int nend  = 0;
        byte nTemp;
        // 镜像Y数据

        for(int index = 0; index < nHeight; index ++) // 以行为单位
        {
            nindex = index * nWidth; // 首地址

            nend = nindex + nWidth - 1; // 尾地址
            // Two indices walk in from both ends of the row and swap bytes until they meet, so a
            // row a b c d becomes d c b a.
            for(int i = nindex; i < nend; i++, nend --)
            {
                nTemp = yuvdata[i];
                yuvdata[i] = yuvdata[nend];
                yuvdata[nend] = nTemp;
            }
        }

        // 镜像U，V数据
        int nOff = nWidth * nHeight; // U，V首地址
        nindex = 0;
        nend  = 0;
        for(int index = 0; index < nHeight/2; index ++) // 以行为单位
        {
            nindex = index * nWidth; // 首地址

            // nend starts on the last V,U pair of the chroma row, not the last byte, so pairs are
            // swapped as units and keep their V,U order. With nWidth 4, bytes V0 U0 V1 U1 become
            // V1 U1 V0 U0 in one step.
            nend = nindex + nWidth - 2; // 尾地址
            for(int i = nindex; i < nend; i += 2, nend -= 2)
            {
                nTemp= yuvdata[i + nOff];
                yuvdata[i + nOff] = yuvdata[nend + nOff];
                yuvdata[nend + nOff] = nTemp;
                nTemp = yuvdata[i + nOff + 1];
                yuvdata[i + nOff +1] = yuvdata[nend + nOff +1];
                yuvdata[nend + nOff + 1] = nTemp;
            }
        }
    }

    /**
     * Clears the whole surface to transparent. The canvas is unlocked and posted only when
     * lockCanvas actually returned one.
     */
    public static void cleansurface(SurfaceHolder holder)
    {
        Canvas canvas = holder.lockCanvas(null);
        try
        {
            if (canvas != null)
            {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (canvas != null)
            {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }







    public static void surfaceDarwLine(SurfaceHolder holder, int cwidth, int cheight,int x1, int y1, int x2, int y2)
    {
        // Clears the surface, then draws corner marks for a box given in camera coordinates of
        // size cwidth x cheight. canvasDrawLine scales them to the surface frame.
        Canvas canvas = holder.lockCanvas(null);
        try
        {
            if (canvas != null)
            {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                commonUtil.canvasDrawLine(canvas,holder.getSurfaceFrame().width(),holder.getSurfaceFrame().height(),cwidth, cheight,x1, y1, x2,  y2);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (canvas != null)
            {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }




    /**
     * Scales the box from camera size cwidth by cheight to the view size, then draws two short
     * segments at each of the four corners, eight in all. Nothing is drawn when y1 is 0 or
     * negative. For a 640x480 camera and a 1280x960 view both ratios are 2, so y1 60 and y2 180
     * become 120 and 360.
     */
    private static void canvasDrawLine(Canvas canvas, int viewwidth, int viewheight,int cwidth, int cheight,int x1, int y1, int x2, int y2)
    {
        try {
            Paint paint = new Paint();
            paint.setColor(Color.CYAN);
            paint.setStrokeWidth(5);
            paint.setTextSize(16);
            if (y1 > 0) {
                float xRatio  = (float)viewwidth/ (float)cwidth;
                float yRatio  = (float)viewheight /(float) cheight;
                x1 = (int)((float)x1 * xRatio);
                y1 = (int)((float)y1 * yRatio);
                x2 = (int)((float)x2 * xRatio);
                y2 = (int)((float)y2 * yRatio);

                int nwidth = y2 - y1;
                // The corner mark length is one sixth of the scaled box height and is used for
                // both horizontal and vertical segments; with a scaled height of 240, each mark is
                // 40 pixels.
                int nXlen = nwidth / 6;
                canvas.drawLine(x1, y1, x1 + nXlen, y1, paint);
                canvas.drawLine(x2 - nXlen, y1, x2, y1, paint);


                canvas.drawLine(x1, y1, x1, y1 + nXlen, paint);
                canvas.drawLine(x1, y2 - nXlen, x1, y2, paint);


                canvas.drawLine(x2, y2, x2, y2 - nXlen, paint);
                canvas.drawLine(x2, y1 + nXlen, x2, y1, paint);


                canvas.drawLine(x2, y2, x2 - nXlen, y2, paint);
                canvas.drawLine(x1 + nXlen, y2, x1, y2, paint);

            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Converts an NV21 frame of nWidth by nHeight to a Bitmap of bitmapWidth by bitmapHeight. It
     * compresses the frame to JPEG at quality 80, decodes that back, and scales it with a filtered
     * matrix. Returns null for null or empty input or if the JPEG cannot be decoded.
     */
    public static Bitmap byte2Bitmap(byte []bitmapdata,int nWidth,int nHeight,int bitmapWidth,int bitmapHeight)
    {
        if((null == bitmapdata)||(0 == bitmapdata.length))
        {
            return null;
        }

        YuvImage yuvImage = new YuvImage(bitmapdata, ImageFormat.NV21, nWidth, nHeight, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, nWidth, nHeight), 80, baos);
        Bitmap bmm = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
        if (null == bmm)
        {
            return null;
        }
        int width = bmm.getWidth();
        int height = bmm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) bitmapWidth) / width;
        // Width and height are scaled separately, so the aspect ratio is not kept; 640x480 to
        // 320x320 uses factors 0.5 and about 0.667.
        float scaleHeight = ((float) bitmapHeight) / height;

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bmm, 0, 0, width, height, matrix, true);
    }




    /**
     * Returns true when str consists only of the digits 0 to 9. Because the pattern uses *, an
     * empty string also matches and returns true.
     */
    public static boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }


    /**
     * Lists mounted storage volume paths that do not contain "emulated", found through reflective
     * calls to StorageManager's getVolumePaths and getVolumeState. Any reflection or invocation
     * failure is printed and leaves the list holding whatever was added before it.
     */
    public static List getUSBPaths(Context m_Context) {
            List<String> pathList = new ArrayList<String>();
            StorageManager mStorageManager =
                    (StorageManager) m_Context.getSystemService(Context.STORAGE_SERVICE);
            try {
                // storage paths
                Method getPaths = StorageManager.class.getMethod("getVolumePaths");
                String[] paths = (String[]) getPaths.invoke(mStorageManager);
                for (String path : paths) {
                    Method getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
                    String state = (String) getVolumeState.invoke(mStorageManager, path);
                    // Only volumes in the mounted state are considered, and emulated paths are
                    // skipped as internal storage.
                    if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
                        if (path.contains("emulated")) {
                            //内部存储
                        } else {
                            //外部存储
                            pathList.add(path);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pathList;
        }

    /**
     * 获取本机Wi-Fi的Mac地址
     *
     * @return mac
     */
    public static String getWifiMac() {
        String mac = "";
        try{
            // Reads the first line of the wlan0 address file in sysfs and lowercases it; an
            // unreadable or empty file yields "".
            String line = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address"))).readLine();
            mac = line == null ? "" : line.toLowerCase();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        return mac;
    }


}
