/*
 * Tests the converters DeviceConfig applies to typed-in server settings and
 * MakeSpaceTask.parseDiskInfo. Each failure is an IMException, and refused turns it into its
 * message so every case is a one-line assertion.
 */
package mellevex.util;

import static org.junit.Assert.*;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/** the checks of the values put in for the DICOM server, and the disk information */
public class ServerCheckTest {

  /**
   * Gives null when the call succeeds and the IMException message when it is refused; any other
   * exception escapes and fails the test.
   */
  static String refused(ThrowingCall c) {
    try {
      c.call();
      return null;
    } catch(IMException e) {
      return e.getMessage();
    }
  }

  interface ThrowingCall {
    Object call() throws IMException;
  }

  @Test
  public void convertChecksNumbersAETitlesAndTransferSyntaxes() throws Exception {
    // Surrounding spaces are tolerated, and each message starts with the field label; a non-number
    // is quoted in it.
    assertEquals(104, DeviceConfig.convert2Int(" 104", "TCP Port", 0, 65535));
    assertEquals("TCP Port: \"1o4\" is not a number", refused(() -> DeviceConfig.convert2Int("1o4", "TCP Port", 0, 65535)));
    assertEquals("TCP Port: 70000 is not between 0 and 65535", refused(() -> DeviceConfig.convert2Int("70000", "TCP Port", 0, 65535)));
    // Integer.MIN_VALUE as the upper bound: none
    assertEquals(900000, DeviceConfig.convert2Int("900000", "Send timeout", 0, Integer.MIN_VALUE));
    // Dropping the upper bound still keeps the lower one, so -1 is refused.
    assertNotNull(refused(() -> DeviceConfig.convert2Int("-1", "Send timeout", 0, Integer.MIN_VALUE)));

    // AE titles come back trimmed; the third argument allows an empty title, a backslash is
    // refused, and 17 characters exceed the 16 DICOM allows.
    assertEquals("ARCHIVE", DeviceConfig.convert2AE(" ARCHIVE ", "Storage AE", false));
    assertEquals("", DeviceConfig.convert2AE("", "Archive Query AE", true));
    assertNotNull(refused(() -> DeviceConfig.convert2AE("", "Storage AE", false)));
    assertNotNull(refused(() -> DeviceConfig.convert2AE("A\\B", "Storage AE", false)));
    assertNotNull(refused(() -> DeviceConfig.convert2AE("ABCDEFGHIJKLMNOPQ", "Storage AE", false)));

    // An accepted transfer syntax value is returned unchanged.
    assertEquals("xE", DeviceConfig.convert2TS("xE", "Preferred transfer syntax"));
    assertNotNull(refused(() -> DeviceConfig.convert2TS("xq", "Preferred transfer syntax")));
  }

  @Test
  public void diskInfoGivesEachKindsPartitions() throws Exception {
    String file = IMEnvBase.getEnv("VAR") + "/disk_info";
    // The line starting with # is skipped, and results are keyed by kind and then partition, with
    // column values under upper-case names. /srv appears under both DATA and CACHE as separate
    // entries, and a kind absent from the file gives null.
    Helper.writeTextFile(file, "# kind partition total used free myused\nDATA /srv 1000 600 400 250\n"
        + "CACHE /srv 1000 600 400 50\nCACHE /cache 500 100 400 90\n");
    Map<String, Map<String, Properties>> info = MakeSpaceTask.parseDiskInfo();
    assertEquals("250", info.get("DATA").get("/srv").getProperty("MYUSED"));
    assertEquals(2, info.get("CACHE").size());
    assertEquals("500", info.get("CACHE").get("/cache").getProperty("TOTAL"));
    assertNull(info.get("PROCESSED"));

    // A non-numeric column refuses the whole file, and so does a file that is missing.
    Helper.writeTextFile(file, "DATA /srv 1000 lots 400 250\n");
    assertNotNull(refused(MakeSpaceTask::parseDiskInfo));
    new java.io.File(file).delete();
    assertNotNull(refused(MakeSpaceTask::parseDiskInfo));
  }
}
