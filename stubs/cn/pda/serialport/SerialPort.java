/*
 * Stand-in for the handheld vendor's serial port class (cn.pda.serialport), which no registry
 * serves: port n is the device stand-in registered in standin.SerialDevices for "/dev/ttyS" + n,
 * and the power rails and GPIO lines are kept as states that a run can read back.
 */
package cn.pda.serialport;

import standin.SerialDevices;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SerialPort {
    /** Rails switched on, by name: "3v3", "zigbee", "scaner", "psam", "rfid". */
    public static final Set<String> POWERED = ConcurrentHashMap.newKeySet();
    /** GPIO levels, by line: true for high. */
    public static final Map<Integer, Boolean> GPIO = new ConcurrentHashMap<>();

    public FileInputStream mFileInputStream;
    public FileOutputStream mFileOutputStream;
    /** The scanner's trigger state, which the vendor's callers set directly. */
    public boolean c;
    private SerialDevices.Link link;

    public SerialPort() {
    }

    public SerialPort(int port, int baudrate) throws IOException {
        link = SerialDevices.connect("/dev/ttyS" + port);
        if (link == null) {
            throw new IOException("no device on port " + port);
        }
        mFileInputStream = new FileInputStream(link.fd);
        mFileOutputStream = new FileOutputStream(link.fd);
    }

    public void close(int port) {
        if (link != null) {
            link.close();
            link = null;
        }
    }

    public void power3v3on() { POWERED.add("3v3"); }
    public void power3v3off() { POWERED.remove("3v3"); }
    public void zigbeepoweron() { POWERED.add("zigbee"); }
    public void zigbeepoweroff() { POWERED.remove("zigbee"); }
    public void scanerpoweron() { POWERED.add("scaner"); }
    public void scanerpoweroff() { POWERED.remove("scaner"); }
    public void scanertrigeroff() { c = false; }
    public void psampoweron() { POWERED.add("psam"); }
    public void psampoweroff() { POWERED.remove("psam"); }
    public void rfidPoweron() { POWERED.add("rfid"); }
    public void rfidPoweroff() { POWERED.remove("rfid"); }
    public void setGPIOhigh(int line) { GPIO.put(line, true); }
    public void setGPIOlow(int line) { GPIO.put(line, false); }
}
