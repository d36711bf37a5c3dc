package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

public class DotcomToolbox {

  /** hands a changed (or deleted) file to $DOTCOM_HOME/proliferate.sh, which passes it on to the other servers */
  public static void proliferateFile(String path) {
    Helper.runCommand(new String[] {IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh", "-f", path}, null);
  }
}
