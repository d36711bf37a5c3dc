package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * a date, stored as CCYYMMDD and shown in the format of $CONF/dateformat.cfg: three of the tags
 * Y (year), y (two-digit year), m (month), M (month name), d (day) with separators between, such as "Y-m-d"
 */
public class IMTypeDA extends IMTypeDate {
  private static final String DEFAULTFORMAT = "Y-m-d";
  private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

  public IMTypeDA() {
  }

  /** the format as {tag, separator, tag, separator, tag} */
  public static String[] divideFormatStr(String format) {
    if(format == null || format.trim().length() == 0) format = DEFAULTFORMAT;
    String[] r = {"", "", "", "", ""};
    int i = 0;
    for(char c : format.trim().toCharArray()) {
      boolean tag = "YyMmd".indexOf(c) >= 0;
      if(tag && i % 2 == 1 || tag && r[i].length() > 0 || !tag && i % 2 == 0) i++;
      if(i > 4) break;
      r[i] += c;
    }
    return r;
  }

  private static String[] getFormat() {
    return divideFormatStr(Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/dateformat.cfg"));
  }

  public String displayText(String value) {
    if(value == null || value.length() != 8 || !Helper.containsOnly(value, "0..9")) return value == null ? "" : value;
    String s = "";
    String[] f = getFormat();
    for(int i = 0; i < 5; i++) {
      switch(f[i]) {
        case "Y": s += value.substring(0, 4); break;
        case "y": s += value.substring(2, 4); break;
        case "m": s += value.substring(4, 6); break;
        case "M": s += MONTHS[Math.max(0, Math.min(11, Integer.parseInt(value.substring(4, 6)) - 1))]; break;
        case "d": s += value.substring(6, 8); break;
        default: s += f[i];
      }
    }
    return s;
  }

  /** CCYYMMDD from the stored form or from the date written in the configured format */
  public String canonize(String value) {
    try {
      return parse(value);
    } catch(IMException e) {
      return value == null ? "" : value;
    }
  }

  private String parse(String value) throws IMException {
    if(value == null || value.trim().length() == 0) return "";
    value = value.trim();
    String y = "", m = "", d = "";
    if(value.length() == 8 && Helper.containsOnly(value, "0..9")) {
      y = value.substring(0, 4); m = value.substring(4, 6); d = value.substring(6);
    } else {
      String[] f = getFormat();
      String[] t = value.split("[^0-9A-Za-z]+");
      for(int i = 0; i < 3 && i < t.length; i++) {
        String tag = f[2 * i];
        if(tag.equalsIgnoreCase("y")) y = yearCheckAndFill(t[i], true);
        else if(tag.equals("d")) d = IMTypeTM.checkAndFill(t[i], "01", true);
        else if(tag.equals("m")) m = IMTypeTM.checkAndFill(t[i], "01", true);
        else for(int j = 0; j < 12; j++) if(MONTHS[j].equalsIgnoreCase(t[i])) m = String.format("%02d", j + 1);
      }
    }
    try {
      LocalDate.of(Integer.parseInt(y), Integer.parseInt(m), Integer.parseInt(d));
    } catch(RuntimeException e) {
      throw new IMException(LocalizedMessage.getSimpleMessage("IMTYPEDA_FORMAT_ERROR") + " " + getReportDateFormat());
    }
    return y + m + d;
  }

  /** a year of four digits from the token's start; two digits are taken as 19yy from 50 on, else 20yy */
  public static String yearCheckAndFill(String token, boolean unused) {
    if(token.length() == 2) return (token.compareTo("50") < 0 ? "20" : "19") + token;
    return token.length() > 4 ? token.substring(0, 4) : token;
  }

  /** the configured format in words, such as YYYY-MM-DD */
  public static String getReportDateFormat() {
    String s = "";
    for(String p : getFormat()) {
      s += p.equals("Y") ? "YYYY" : p.equals("y") ? "YY" : p.equals("m") ? "MM" : p.equals("M") ? "Mon" : p.equals("d") ? "DD" : p;
    }
    return s;
  }

  public static int compare(String d1, String d2) {
    return (d1 == null ? "" : d1).compareTo(d2 == null ? "" : d2);
  }

  public String inputShort(String name, String value, boolean isReadonly, Properties props) throws IOException {
    return isReadonly ? display(value) : input(name, displayText(value), false, null, props);
  }

  /** CCYYMMDD from the date's input parts; IMException when it is malformed */
  public String convertInput(Properties parts) throws IMException {
    return parse(super.convertInput(parts));
  }

  public String convertNewValue(HttpServletRequest req, String field) throws IMException {
    return parse(req.getParameter("qi_" + field));
  }
}
