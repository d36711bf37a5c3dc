package mellevex.types.number;

import mellevex.imsession.IMEnvBase;

/** a length of time; its format ($CONF/intervalformat.cfg) is one of FORMATSVALUE */
public class IMTypeDateTimeInterval extends IMTypeNumber {
  /** the message keys of the formats */
  public static final String[] FORMATSTEXT = {"INTERVAL_FORMAT_HMS", "INTERVAL_FORMAT_HM", "INTERVAL_FORMAT_DHM"};
  public static final String[] FORMATSVALUE = {"hh:mm:ss", "hh:mm", "d hh:mm"};
  public static final String DEFAULTFORMAT = FORMATSVALUE[0];

  public static String getConfigFileName() {
    return IMEnvBase.getEnv("CONF") + "/intervalformat.cfg";
  }
}
