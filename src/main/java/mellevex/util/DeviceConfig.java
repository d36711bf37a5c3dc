package mellevex.util;

import mellevex.exception.IMException;

/** the settings of a DICOM device, and the checks of the values put in for them */
public class DeviceConfig {
  /** a yes/no setting that may also be left to the default */
  public enum DcBool { TRUE, FALSE, DEFAULT }

  /** val as a number from min to max (max Integer.MIN_VALUE: no upper bound) */
  public static int convert2Int(String val, String label, int min, int max) throws IMException {
    int i;
    try {
      i = Integer.parseInt(val.trim());
    } catch(Throwable t) {
      throw new IMException(LocalizedMessage.getCompoundMessage("EXCEPTION_NOT_A_NUMBER", null, new Object[] {label, val}, false));
    }
    if(i < min || (max != Integer.MIN_VALUE && i > max)) {
      throw new IMException(LocalizedMessage.getCompoundMessage("EXCEPTION_OUT_OF_RANGE", null,
          new Object[] {label, val, "" + min, max == Integer.MIN_VALUE ? "" : "" + max}, false));
    }
    return i;
  }

  /** val as an AE title: at most 16 characters, no backslash or control character; empty only if allowEmpty */
  public static String convert2AE(String val, String label, boolean allowEmpty) throws IMException {
    String ae = val == null ? "" : val.trim();
    boolean ok = ae.length() <= 16 && (allowEmpty || ae.length() > 0);
    for(char c : ae.toCharArray()) ok &= c >= ' ' && c != '\\' && c < 127;
    if(!ok) {
      throw new IMException(LocalizedMessage.getCompoundMessage("EXCEPTION_BAD_AE", null, new Object[] {label, val}, false));
    }
    return ae;
  }

  /** val as the code of a transfer syntax choice (xd, xb, xe, xi, xB, xE, xI) */
  public static String convert2TS(String val, String label) throws IMException {
    if(val == null || !val.matches("x[dbeiBEI]")) {
      throw new IMException(LocalizedMessage.getCompoundMessage("EXCEPTION_BAD_TS", null, new Object[] {label, val}, false));
    }
    return val;
  }
}
