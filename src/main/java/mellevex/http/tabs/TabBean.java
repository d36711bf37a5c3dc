package mellevex.http.tabs;

import mellevex.imsession.IMSession;

import java.io.IOException;

/** the tab bar and the look of the pages */
public class TabBean {

  public TabBean() {
  }

  /** whether the licence grants the feature bit: no licence is installed, so no feature is granted */
  public static boolean hasLicense(int featureBit) {
    return false;
  }

  /** whether the licence grants the scheduler: no licence is installed */
  public static boolean hasSchedulerLicense() {
    return false;
  }

  /** puts the licence read-out into the session's CT variables: with no licence installed, invalid and no counts */
  public static void readLicense(IMSession s) {
    s.sessionVariables.setProperty("CT", "err");
    for(String count : new String[] {"CTUserCount", "CTDeviceCount", "CTStudyCount", "CTOrderCount"}) {
      s.sessionVariables.setProperty(count, "-");
    }
  }

  public static void writeStyleOnly(IMSession s) throws IOException {
    s.out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/mellevex.css\">");
    s.isStyleWritten = true;
  }
}
