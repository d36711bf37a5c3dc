package mellevex.types.number;

import mellevex.imsession.IMEnvBase;

/** an amount of money; its format ($CONF/amountformat.cfg) is a prefix, one of NUMBERFORMATS and a postfix, such as "$ #,##0.00" */
public class IMTypeAM extends IMTypeNumber {
  /** the number formats, the longer before those they contain */
  public static final String[] NUMBERFORMATS = {"#,##0.00", "#.##0,00", "# ##0.00", "0.00", "0"};
  public static final String DEFAULTFORMAT = NUMBERFORMATS[0];

  public static String getConfigFileName() {
    return IMEnvBase.getEnv("CONF") + "/amountformat.cfg";
  }

  /** {prefix, the index of the number format, postfix} */
  public static String[] parseFormat(String format) {
    for(int i = 0; i < NUMBERFORMATS.length; i++) {
      int at = format.indexOf(NUMBERFORMATS[i]);
      if(at >= 0) return new String[] {format.substring(0, at), "" + i, format.substring(at + NUMBERFORMATS[i].length())};
    }
    return new String[] {"", "0", ""};
  }
}
