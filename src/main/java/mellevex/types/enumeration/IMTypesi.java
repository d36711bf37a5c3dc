package mellevex.types.enumeration;

import mellevex.util.LocalizedMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * the status of a report's interpretation: the DICOM Interpretation Status ID (CREATED, RECORDED, TRANSCRIBED, APPROVED);
 * the report forms and the desktop client give it as a PracticeBuilder status number (50, 60, 80, 100)
 */
public class IMTypesi extends IMTypeEnum {
  private static final String[] VALUES = {"CREATED", "RECORDED", "TRANSCRIBED", "APPROVED"};

  /** PracticeBuilder status number -> status ID, lowest first */
  public static final Map<String, String> MAIN_STATUS_2_STATUS_ID = new LinkedHashMap<String, String>();
  static {
    MAIN_STATUS_2_STATUS_ID.put("50", "CREATED");
    MAIN_STATUS_2_STATUS_ID.put("60", "RECORDED");
    MAIN_STATUS_2_STATUS_ID.put("80", "TRANSCRIBED");
    MAIN_STATUS_2_STATUS_ID.put("100", "APPROVED");
  }

  public String[] enumValues() {
    return VALUES;
  }

  public String displayText(String value) {
    return isStrictEnum(value, true) ? LocalizedMessage.getSimpleMessage("IMTYPESI_" + value) : super.displayText(value);
  }

  /** the status ID of a PracticeBuilder status number (a status ID stays as it is, null stays null) */
  public String getStatusFromPBStatus(String pbStatus) {
    String id = MAIN_STATUS_2_STATUS_ID.get(pbStatus);
    return id == null ? pbStatus : id;
  }
}
