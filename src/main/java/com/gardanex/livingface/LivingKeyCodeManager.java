/*
 * Obtains a key code for the living-face component from a server and stores the server's reply in
 * a fixed file on external storage. startLivingSession first requires the device's Wi-Fi MAC to
 * appear in ywsresult.YWS_ONLYONE. It then starts a worker thread that connects, sends the locally
 * produced key code as a 4-byte big-endian length followed by its bytes, and waits for one
 * length-prefixed reply. The reply is written by saveKeyCodeToFile, and loadKeyCodeFromFile later
 * reads it back into the public static buffers. All connection state is static, so overlapping
 * sessions share one socket, listener and attempt counter.
 */
package com.gardanex.livingface;

import android.content.Context;
import android.util.Log;

import com.common.commonUtil;
import com.common.ywsresult;
import com.gardanex.faceRec.HWVisibleLive;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

public final class LivingKeyCodeManager
{
    private static String serverIp;
    private static OnLivingResultListener listener;
    private static int serverPort;
    private static DataOutputStream outputStream;
    private static Boolean running;
    /**
     * Counts tries across the connect loop; it is reset to 0 after a successful send and is left
     * at 10 when every try threw.
     */
    private static int connectAttempts;//客户端连接服务器尝试次数
    private static Socket socket;//socket连接类
    
    static {
        // The last three assignments target fields declared further down, whose own initializers
        // run after this block in textual order and set the same values again.
        LivingKeyCodeManager.running = true;
        LivingKeyCodeManager.listener = null;
        LivingKeyCodeManager.connectAttempts = 0;
        LivingKeyCodeManager.bpKeyCode = null;
        LivingKeyCodeManager.keyCodeCopy = null;
        LivingKeyCodeManager.iKeyCodeSize = 0;
    }
    
    
    // Big-endian encoding of an int into 4 bytes
    public static byte[] intToBytes(final int n) {
        final byte[] b = new byte[4];
        for (int i = 0; i < 4; ++i) {
            // Precedence makes the shift 24 - 8i; for n = 0x01020304 the loop yields {1, 2, 3, 4}.
            b[i] = (byte)(n >> 24 - (i << 3));
        }
        return b;
    }
    
    
    
    public static int bytesToInt(final byte[] b) {
        // Masking with 0xFF stops sign extension of each byte; {0, 0, 1, 0} gives 256, while a
        // first byte of 0x80 or above gives a negative result.
        return ((b[0] & 0xFF) << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
    }
    
    // Reads up to dataLen bytes, growing the buffer only as data actually arrives
    private static byte[] readBody(final DataInputStream dataIn, final int dataLen) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Chunks are capped at 8192, so dataLen 20000 is read as 8192, 8192 and 3616; if the
        // stream ends early the returned array is shorter than dataLen.
        final byte[] chunk = new byte[Math.min(dataLen, 8192)];
        int remaining = dataLen;
        int n;
        while (remaining > 0 && (n = dataIn.read(chunk, 0, Math.min(chunk.length, remaining))) > 0) {
            body.write(chunk, 0, n);
            remaining -= n;
        }
        return body.toByteArray();
    }
    
    
    /**
     * Returns -1 when the MAC is not listed or starting the thread throws, otherwise 0 at once;
     * the real outcome arrives later on the listener, called from the worker thread.
     */
    public static int startLivingSession(String strRegName, int p_listern, OnLivingResultListener listener, final Context ctx) {
        Boolean bvalid = false;
        for (final String strTemp : ywsresult.YWS_ONLYONE) {
            if (commonUtil.getWifiMac().equals(strTemp)) {
                bvalid = true;
                break;
            }
        }
        if (bvalid==false)
        {
        	return -1;
        }
    	 
    	
        try {
            //连接服务器
            LivingKeyCodeManager.listener = listener;
            LivingKeyCodeManager.serverIp = strRegName;
            LivingKeyCodeManager.serverPort = 8888;
            final Thread thread = new Thread(new Runnable() {                
                @Override
                public void run() {
                    // 连接服务器
                    while (LivingKeyCodeManager.connectAttempts < 10) {
                        ++LivingKeyCodeManager.connectAttempts;
                        try {
                            // System properties licence.server.host and licence.server.port
                            // override the given host and port 8888; Integer.getInteger falls back
                            // to the default when the property is absent or not a number.
                            LivingKeyCodeManager.socket = new Socket(System.getProperty("licence.server.host", LivingKeyCodeManager.serverIp), Integer.getInteger("licence.server.port", LivingKeyCodeManager.serverPort));
                            
                            // 读取keycode
                            byte[] keycode = new byte[256];
                            // One-element array so the call can hand back a length; the code
                            // treats nLen[0] afterwards as the count of valid bytes in keycode,
                            // and 0 or less reports 11.
                            final int[] nLen = { 256 };
                            HWVisibleLive.HwGetKeyCode(keycode, nLen, "ab", ctx);
                            if (nLen[0] <= 0) {
                                if (LivingKeyCodeManager.listener != null) {
                                    LivingKeyCodeManager.listener.onlivingfaceResult(11);
								}
                            }
                            else {
                                // A 100-byte key code goes out as 00 00 00 64 followed by the 100
                                // bytes.
                                final byte[] headbyte = intToBytes(nLen[0]);
                                final byte[] bodybyte = new byte[nLen[0]];
                                System.arraycopy(keycode, 0, bodybyte, 0, bodybyte.length);
                                LivingKeyCodeManager.outputStream = new DataOutputStream(LivingKeyCodeManager.socket.getOutputStream());

                                // 发送数据到服务端
                                LivingKeyCodeManager.outputStream.write(headbyte);
                                LivingKeyCodeManager.outputStream.write(bodybyte);
                                LivingKeyCodeManager.outputStream.flush();
                                // Resetting lets a later session get its full ten tries.
                                LivingKeyCodeManager.connectAttempts=0;
                            }
                            // Any connection that did not throw leaves the loop, even when no key
                            // code was produced, so only exceptions use up tries.
                            break;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            
                            continue;
                        }                        
                    }
                    
                    // Equality with 10 holds only when all ten tries threw.
                    if (connectAttempts==10)
					{
                    	if (LivingKeyCodeManager.listener != null) {
                            LivingKeyCodeManager.listener.onlivingfaceResult(11);
						}
					}
                    
                    
                    
                    while (LivingKeyCodeManager.running == true) {
                        if (LivingKeyCodeManager.socket != null && !LivingKeyCodeManager.socket.isClosed()) {
                            
                            try {
                                final DataInputStream dataIn = new DataInputStream(LivingKeyCodeManager.socket.getInputStream());
                                // 获取头部数据
                                final byte[] headByte = new byte[4];
                                // A result of 0 or -1 restarts the loop without decoding a length.
                                final int headLen = dataIn.read(headByte, 0, headByte.length);
                                if (headLen <= 0) {
                                    continue;
                                }
                                // 读取 DataLen
                                final int DataLen = bytesToInt(headByte);
                                // 读body
                                if (DataLen > 0) {
                                    final byte[] bodyByte = readBody(dataIn, DataLen);
                                    final int bodyLen = bodyByte.length;
                                    // A non-empty body is saved and reported as 10; an empty body
                                    // clears running first so the listener gets 11.
                                    if (bodyLen > 0) {
                                    	saveKeyCodeToFile(bodyByte, bodyByte.length);
                                    }
                                    else {
                                        LivingKeyCodeManager.running = false;
                                    }
                                    if (LivingKeyCodeManager.listener != null) {
                                        if (LivingKeyCodeManager.running == false) {
                                            LivingKeyCodeManager.listener.onlivingfaceResult(11);
                                        }
                                        else {
                                            LivingKeyCodeManager.listener.onlivingfaceResult(10);
                                        }
                                    }
                                    // Cleared in every case, so at most one reply with a positive
                                    // length is handled per run of the loop.
                                    LivingKeyCodeManager.running = false;
                                }
                                // Closing a socket's input stream also closes the socket, so the
                                // next pass sees isClosed and sends nothing more.
                                dataIn.close();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            thread.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
    
    
        
    /**
     * Returns -1 if close throws, in which case the socket field stays set; otherwise it clears
     * the field so the receive loop stops using it.
     */
    public static int disconnect() {
        try {
            if (LivingKeyCodeManager.socket != null && LivingKeyCodeManager.socket.isConnected()) {
                LivingKeyCodeManager.socket.close();
                LivingKeyCodeManager.socket = null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
    
    
    
    public static byte[] bpKeyCode = null;
    public static byte[] keyCodeCopy = null;
    public static int iKeyCodeSize = 0;
    /**
     * Returns 0 on success and -1 when the file is missing, is empty or an exception occurs; on
     * the empty case the buffers keep their earlier contents.
     */
    public static int loadKeyCodeFromFile() {
        int result = 0;
        try {
            String strPath = "/sdcard/LivingKeyCode/hwKeyCode.dat";
            FileInputStream fis = null;
            final File file = new File(strPath);
            if (file.exists()) {
                fis = new FileInputStream(strPath);
                // available() is used as the file length, and one read call fills bpKeyCode.
                iKeyCodeSize = fis.available();
                if (iKeyCodeSize > 0) {
                    LivingKeyCodeManager.bpKeyCode = new byte[iKeyCodeSize];
                    LivingKeyCodeManager.keyCodeCopy = new byte[iKeyCodeSize];
                    fis.read(LivingKeyCodeManager.bpKeyCode);
                    // keyCodeCopy receives its own array with the same bytes as bpKeyCode.
                    System.arraycopy(LivingKeyCodeManager.bpKeyCode, 0, LivingKeyCodeManager.keyCodeCopy, 0, iKeyCodeSize);
                }
                else {
                    result = -1;
                    Log.e("", "Living key code file length is 0");
                }
            }
            else {
                result = -1;
                Log.e("", "Living key code file not exist");
            }
            if (fis != null) {
                fis.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return result;
    }
    
    
    // 函数：保存KeyCode到文件
    public static int saveKeyCodeToFile(byte[]  keyCode, int nCodeLen) {
        try {
            // 创建目录
            final File file = new File("/sdcard");
            if (!file.exists()) {
                // mkdir creates one level only, which is why the parent and the subdirectory are
                // handled as separate steps.
                file.mkdir();
            }
            final File createDir = new File("/sdcard/LivingKeyCode");
            if (!createDir.exists()) {
                createDir.mkdir();
            }
            final String strFilePath = "/sdcard/LivingKeyCode/hwKeyCode.dat";
            Log.i("YTF", "LiveFace create keycode strFilePath=" + strFilePath);
            final File file2 = new File(strFilePath);
            if (!file2.exists()) {
                // Ensures the file exists, even when nCodeLen is 0 and nothing is written.
                file2.createNewFile();
            }
            if (nCodeLen > 0) {
                try {
                    final FileOutputStream outputstream = new FileOutputStream(strFilePath);
                    // Writes the whole array, not nCodeLen bytes; nCodeLen only decides whether
                    // writing happens, and opening the stream truncates any earlier contents.
                    outputstream.write(keyCode);
                    outputstream.flush();
                    outputstream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
        	 e.printStackTrace();
             Log.i("YTF", "create living key code failed " + e.getMessage());
            return -1;
        }
        return 0;
    }
    
    /**
     * Receives 10 after a reply body was saved and 11 when no key code was produced, all tries
     * failed or the reply body was empty.
     */
    public interface OnLivingResultListener
    {
        void onlivingfaceResult(int p0);
    }
}
