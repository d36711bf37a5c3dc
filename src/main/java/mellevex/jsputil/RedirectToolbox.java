package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.imsession.IMSession;

import java.net.URL;

/** where requests for a study go when this server does not hold its images */
public class RedirectToolbox {

  /** the URL of this server, URL-encoded, so that another server can refer back to it */
  public static String getThisHostEnc(IMSession s) {
    try {
      return Helper.URLEncode(DotcomConfig.selfDevice().getUrl());
    } catch(IMException e) {
      return Helper.URLEncode(s.request.getScheme() + "://" + s.request.getServerName() + ":" + s.request.getServerPort());
    }
  }

  /** the host of the server above this one, which holds the images of a "Database Only" server; null at the top */
  public static String getClosestRedirectForStudy(IMSession s, String studyUid) throws Exception {
    String parent = DotcomConfig.selfParent();
    return parent == null ? null : new URL(DotcomConfig.getConfig().getDevice(parent).getUrl()).getHost();
  }
}
