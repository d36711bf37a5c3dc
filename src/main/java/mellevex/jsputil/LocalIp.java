package mellevex.jsputil;

import mellevex.util.Helper;

/** which client addresses count as local */
public class LocalIp {
  private static final String DEFAULT_LOCAL = "127.\n10.\n192.168.\n172.16.\n172.17.\n172.18.\n172.19.\n172.20.\n172.21.\n172.22.\n"
      + "172.23.\n172.24.\n172.25.\n172.26.\n172.27.\n172.28.\n172.29.\n172.30.\n172.31.\n";

  /** true if ip is one of the lines of cfgFile: an address, or the start of addresses ending in '.' */
  public static boolean isLocal(String ip, String cfgFile) {
    String list = Helper.readTextFile(cfgFile);
    return list != null && isListed(ip, list);
  }

  /** true for the loopback and private addresses */
  public static boolean isLocal(String ip) {
    return isListed(ip, DEFAULT_LOCAL);
  }

  private static boolean isListed(String ip, String list) {
    for(String line : list.split("\n")) {
      line = line.trim();
      if(line.length() > 0 && !line.startsWith("#") && (ip.equals(line) || (line.endsWith(".") && ip.startsWith(line)))) {
        return true;
      }
    }
    return false;
  }
}
