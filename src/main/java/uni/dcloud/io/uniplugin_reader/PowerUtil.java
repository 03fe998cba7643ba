/*
 * Switches hardware power by writing a value string to a GPIO control file; IdModule writes "1" to
 * turn the reader on and "0" to turn it off.
 */
package uni.dcloud.io.uniplugin_reader;

import java.io.File;
import java.io.FileWriter;

public class PowerUtil
{
  private static String ID_POWER_FILE = "/proc/gpiocontrol/set_id";
  private static String UHF_POWER_FILE = "/proc/gpiocontrol/set_uhf";
  
  public static void power_id(String value) {
    try {
      // Each call opens the file afresh and writes the whole value; failures are only printed, so
      // callers get no error.
      FileWriter writer = new FileWriter(new File(ID_POWER_FILE));
      writer.write(value);
      writer.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void power_uhf(String value) {
    try {
      FileWriter writer = new FileWriter(new File(UHF_POWER_FILE));
      writer.write(value);
      writer.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
