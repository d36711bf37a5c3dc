/*
 * Converts times between the stored HHMMSS form, the text a user types and the display set by
 * $CONF/timeformat.cfg. Input from the form goes through parse, which convertNewValue and
 * convertInput use and which throws IMException when the text is no valid time. canonize uses the
 * same parse but hands back bad input unchanged. The format file is read again on each call.
 */
package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/** a time, stored as HHMMSS and shown in the format of $CONF/timeformat.cfg: hh:mm:ss, hh:mm or nothing */
public class IMTypeTM extends IMTypeDate {

  public IMTypeTM() {
  }

  /** two digits from the token's start: dflt for an empty token, a leading zero for one digit */
  public static String checkAndFill(String token, String dflt, boolean unused) {
    if(token.length() == 0) return dflt;
    // For example, "7" becomes "07" and "123" becomes "12".
    return token.length() == 1 ? "0" + token : token.substring(0, 2);
  }

  public static String getFormat() {
    String f = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/timeformat.cfg");
    return f == null ? "hh:mm:ss" : f.trim();
  }

  public static String getReportTimeFormat() {
    return getFormat();
  }

  public String displayText(String value) {
    if(value == null || value.length() < 4 || !Helper.containsOnly(value, ".0..9")) return value == null ? "" : value;
    String f = getFormat();
    String s = (value + "00").substring(0, 6);
    // Only the format's length counts: under 5 characters hides the time, under 8 drops the
    // seconds. For example, "1234" becomes "123400" and shows as "12:34:00".
    if(f.length() < 5) return "";
    return s.substring(0, 2) + ":" + s.substring(2, 4) + (f.length() < 8 ? "" : ":" + s.substring(4, 6));
  }

  /** HHMMSS from HHMM[SS[.frac]] or hh:mm[:ss] */
  public String canonize(String value) {
    try {
      return parse(value);
    } catch(IMException e) {
      return value == null ? "" : value;
    }
  }

  private String parse(String value) throws IMException {
    if(value == null || value.trim().length() == 0) return "";
    String[] t = value.trim().split("[^0-9]+");
    // With separated parts, "9:5" gives "090500". A single run of digits is padded, so "0930"
    // gives "093000", and "093015.5" keeps "093015".
    String s = t.length == 0 ? "" : t.length > 1 && t[0].length() <= 2 ? checkAndFill(t[0], "00", true) + checkAndFill(t[1], "00", true) + (t.length > 2 ? checkAndFill(t[2], "00", true) : "00")
        : (t[0] + "000000").substring(0, 6);
    // Text with no digits, such as "::", gives no tokens, so s is "" and fails here; "2400" and
    // "1260" fail too.
    if(!Helper.containsOnly(s, "0..9") || s.length() != 6 || s.compareTo("240000") >= 0 || s.charAt(2) > '5' || s.charAt(4) > '5') {
      throw new IMException(LocalizedMessage.getSimpleMessage("IMTYPETM_FORMAT_ERROR") + " " + getFormat());
    }
    return s;
  }

  public static int compare(String t1, String t2) {
    // The fixed width of HHMMSS makes string order equal time order.
    return (t1 == null ? "" : t1).compareTo(t2 == null ? "" : t2);
  }

  public String inputField(String name, String value, IMBaseFieldManager fmgr, Properties props, boolean isReadonly, IMSession s) throws IOException {
    return isReadonly ? display(value) : input("qi_" + name, displayText(value), false, s, props);
  }

  /** HHMMSS from the time's input parts; IMException when it is malformed */
  public String convertInput(Properties parts) throws IMException {
    // The joined parts are separated by spaces, which parse splits on: "9 30" gives "093000".
    return parse(super.convertInput(parts));
  }

  public String convertNewValue(HttpServletRequest req, String field) throws IMException {
    return parse(req.getParameter("qi_" + field));
  }
}
