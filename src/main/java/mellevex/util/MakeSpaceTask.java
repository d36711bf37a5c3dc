package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** the disk space of the repositories, as the disk check ($TOOLS_HOME/checkspace.sh) leaves it in $VAR/disk_info */
public class MakeSpaceTask {
  private static final String[] VALUES = {"TOTAL", "USED", "FREE", "MYUSED"};

  /**
   * reads the lines "KIND PARTITION TOTAL USED FREE MYUSED" (KIND DATA, PROCESSED or CACHE, sizes in KB)
   * @return KIND: partition: its sizes
   */
  public static Map<String, Map<String, Properties>> parseDiskInfo() throws IMException {
    String file = IMEnvBase.getEnv("VAR") + "/disk_info";
    String text = Helper.readTextFile(file);
    if(text == null) {
      throw new IMException(file + " is missing");
    }
    Map<String, Map<String, Properties>> kinds = new HashMap<String, Map<String, Properties>>();
    for(String line : text.split("\n")) {
      String[] f = line.trim().split("\\s+");
      if(line.trim().length() == 0 || f[0].startsWith("#")) continue;
      if(f.length != 6 || !f[0].matches("DATA|PROCESSED|CACHE") || !String.join(" ", f[2], f[3], f[4], f[5]).matches("[0-9 ]+")) {
        throw new IMException(file + ": not a disk line: " + line);
      }
      Properties p = new Properties();
      for(int i = 0; i < VALUES.length; i++) p.setProperty(VALUES[i], f[i + 2]);
      kinds.computeIfAbsent(f[0], k -> new HashMap<String, Properties>()).put(f[1], p);
    }
    return kinds;
  }
}
