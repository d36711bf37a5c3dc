package mellevex.types.flag;

import java.util.Set;
import java.util.TreeSet;

/** user rights: one character a right */
public class IMTypeur {
  private static final String ALL_RIGHTS = "@126AEGJRTWX";

  public static String fullRight() {
    return ALL_RIGHTS;
  }

  /** the rights that a user holds on this installation: no configuration or licence forces others */
  public static String applyForcedRights(String rights) {
    return rights == null ? "" : rights;
  }

  public static Set<String> rightsToSet(String rights) {
    Set<String> s = new TreeSet<String>();
    for(int i = 0; rights != null && i < rights.length(); i++) {
      s.add(rights.substring(i, i + 1));
    }
    return s;
  }

  public static String setTotRights(Set<String> rights) {
    return String.join("", new TreeSet<String>(rights));
  }
}
