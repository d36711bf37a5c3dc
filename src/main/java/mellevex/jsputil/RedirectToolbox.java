package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMSession;

import java.net.URL;

/** where requests for a study go when this server does not hold its images */
public class RedirectToolbox {

  /** the host of the server above this one, which holds the images of a "Database Only" server; null at the top */
  public static String getClosestRedirectForStudy(IMSession s, String studyUid) throws Exception {
    String parent = DotcomConfig.selfParent();
    return parent == null ? null : new URL(DotcomConfig.getConfig().getDevice(parent).getUrl()).getHost();
  }
}
