/*
 * Reads the device's serial number and Ethernet MAC address. The serial is first requested from
 * the property service by sending key "sn" through QuanetiaProperty. If that fails, or returns the
 * value 1234567890123, the serial is read from a Base64-encoded file instead. The MAC is read by
 * running cat on the eth0 sysfs address entry.
 */
package com.quanetia.android.device;

import android.util.Base64;
import android.util.Log;

import com.quanetia.android.constant.SdkException;
import com.quanetia.android.socket.QuanetiaProperty;
import com.quanetia.android.socket.QuanetiaPropertyMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class DevicesInfo {

    private static final String TAG = "USB_DevicesInfo";
    /**
     * Each getKeyValue call replaces this field, so it holds only the most recent request.
     */
    private QuanetiaPropertyMessage quanetiaPropertyMessage = new QuanetiaPropertyMessage();

    /**
     * The serial is chosen in this order: the property value, then the file. The file is used when
     * the property is null or exactly "1234567890123". The result can be null when the file is
     * absent, or empty when the file read fails.
     */
    public String getDeviceSN(){
        String serialNum="";
        byte[] bytes = getKeyValue("sn");
        if (bytes != null){
            // Bytes are decoded with the platform default charset.
            serialNum = new String(bytes);
        }else {
            return getSnFromFile();
        }

        if (serialNum.equals("1234567890123")){
            return getSnFromFile();
        }
        return serialNum;
    }

    public String getDeviceMAC(){
        return getMacAddress();
    }

    /**
     * @param keyName the name of the property to read
     *
     * @return the property value, or null on an I/O error
     */
    public byte[] getKeyValue(String keyName) {
        // getKeyValue catches only IOException. A null keyName therefore throws
        // NullPointerException to the caller.
        quanetiaPropertyMessage = new QuanetiaPropertyMessage();
        try {
            quanetiaPropertyMessage.setCmd(1);
            quanetiaPropertyMessage.setPropertyKey(keyName.getBytes());
            return QuanetiaProperty.getInstance().getProperty(quanetiaPropertyMessage);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the first line of the command's output is used, trimmed. The method returns null if the
     * sysfs entry is missing, if running or reading the command throws, or if that line is empty.
     */
    private String getMacAddress() {
        File mac = new File("/sys/class/net/eth0/address");
        if (mac.exists()) {
            String str = "";
            String macSerial = "";
            try {
                Process pp = Runtime.getRuntime().exec("cat /sys/class/net/eth0/address");
                InputStreamReader ir = new InputStreamReader(pp.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);

                // The loop stops at the first non-null line. If the output is empty, readLine
                // returns null at once and the loop ends.
                for (; null != str; ) {
                    str = input.readLine();
                    if (str != null) {
                        macSerial = str.trim();// remove space
                        break;
                    }
                }
            } catch (Exception ex) {
                Log.e("DDKNetInfoManager", "getMacAddress:" + ex.toString());
            }
            if (macSerial == null || "".equals(macSerial)) {
                return null;
            }
            return macSerial;
        } else {

            Log.e("DDK", "/sys/class/net/eth0/address file does not exist.");
            return null;
        }
    }

    /**
     * Returns null when the path is missing or is a directory, and an empty string when the file
     * cannot be opened or read.
     */
    private String getSnFromFile(){
        FileInputStream inputStream = null;
        String serialNum="";
        String fileName = "system/etc/QuaneTia/serial_number";
        File sn = new File(fileName);
        if (sn.exists() && !sn.isDirectory()){
            try {
                inputStream = new FileInputStream(sn);
                byte buffer[] = new byte[256];
                StringBuffer sBuffer = new StringBuffer();
                // The file is read in 256-byte chunks into one string, and the whole text is then
                // Base64-decoded as the serial. Base64.decode throws IllegalArgumentException on
                // malformed input, and that exception is not caught here.
                while ((inputStream.read(buffer)) != -1){
                    sBuffer.append(new String(buffer));
                }
                inputStream.close();
                serialNum = new String(Base64.decode(sBuffer.toString(), Base64.DEFAULT));
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }catch (IOException e){
                e.printStackTrace();
            }
        }else {
            SdkException.LOGD(TAG, "system/etc/QuaneTia/serial_number file not exists");
            return null;
        }
        return serialNum;
    }


}
