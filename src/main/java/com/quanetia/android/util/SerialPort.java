/*
 * Opens a serial device node through a native call and exposes the returned descriptor as an input
 * and an output stream. When the node is not both readable and writable, the constructor first
 * runs chmod 666 on it through su. If su cannot be started, it switches the shared su path to
 * /system/xbin/su and tries again. The native library is loaded when the class is initialized,
 * before any native method can run.
 */
package com.quanetia.android.util;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private static final String TAG = "SerialPort";

    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    private static final String DEFAULT_SU_PATH = "/system/bin/su";
    /**
     * Static, so setSuPath and the constructor's fallback change it for every later call in the
     * process.
     */
    private static String sSuPath = DEFAULT_SU_PATH;

    /**
     * A null path is ignored, keeping the current one.
     */
    public static void setSuPath(String suPath) {
        if (suPath == null) {
            return;
        }
        sSuPath = suPath;
    }

    /**
     * Tries to make the device node readable and writable by all through su. False means su could
     * not be started; any other failure is only logged, and the later open decides whether access
     * works.
     */
    public boolean requireRootPermission(File device){

        try {
            // Commands go to su's standard input; the trailing exit ends the shell so waitFor can
            // return.
            Process su = Runtime.getRuntime().exec(sSuPath);
            String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
                    + "exit\n";
            su.getOutputStream().write(cmd.getBytes());
            // Closing the stream marks the end of the commands for su.
            su.getOutputStream().close();
            if ((su.waitFor() != 0) || !device.canRead()
                    || !device.canWrite()) {
                LogHelper.e("request permission failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(e.getMessage());
            return false;
        }
        return true;
    }

    public SerialPort(File device, int flags) throws SecurityException, IOException {


        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
            if(!requireRootPermission(device)){
                setSuPath("/system/xbin/su");
                // The result of this second attempt is not checked.
                requireRootPermission(device);
            }
        }


        // A null descriptor from the native open becomes an IOException with no message.
        mFd = open(device.getAbsolutePath(), flags);
        if (mFd == null) {
            throw new IOException();
        }

        // Both streams wrap the same descriptor, so reads and writes share the one open device.
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    // Getters
    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    // JNI
    private native FileDescriptor open(String path, int flags);

    public native int close();

    static {
        System.loadLibrary("zkserialport");
    }
}
