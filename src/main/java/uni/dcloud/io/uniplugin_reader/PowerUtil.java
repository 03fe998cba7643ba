package uni.dcloud.io.uniplugin_reader;

import java.io.File;
import java.io.FileWriter;

public class PowerUtil
{
  private static String S1 = "/proc/gpiocontrol/set_id";
  private static String S2 = "/proc/gpiocontrol/set_uhf";
  
  /**
   * Each call opens the control file, writes the value and closes it; errors are only printed.
   */
  public static void power_id(String id) {
    try {
      FileWriter localFileWriterOn = new FileWriter(new File(S1));
      localFileWriterOn.write(String.valueOf(id));
      localFileWriterOn.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void power_uhf(String id) {
    try {
      FileWriter localFileWriterOn = new FileWriter(new File(S2));
      localFileWriterOn.write(String.valueOf(id));
      localFileWriterOn.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
