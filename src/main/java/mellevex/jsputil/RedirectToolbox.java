package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.imsession.IMSession;

import java.net.URL;

/** where requests for a study go when this server does not hold its images */
public class RedirectToolbox {

  /** where the scheduler that keeps a study's order attachments runs: here, above this server, or nowhere */
  public enum AVAILABILITY { NONE, LOCAL, ABOVE }

  public static AVAILABILITY getSchedulerAvailability(String studyUid) throws IMException {
    if(DotcomConfig.selfDevice().hasScheduler()) return AVAILABILITY.LOCAL;
    return DotcomConfig.getConfig().hasSchedulerAbove() ? AVAILABILITY.ABOVE : AVAILABILITY.NONE;
  }

  /** the host whose attachments page shows the order's attachments, null for this server; IMException if none can */
  public static String getOrderAttachmentRedirect(IMSession s, String studyUid) throws IMException {
    AVAILABILITY a = getSchedulerAvailability(studyUid);
    if(a == AVAILABILITY.NONE) throw new IMException("no scheduler keeps the attachments of order " + studyUid);
    try {
      return a == AVAILABILITY.LOCAL ? null : getClosestRedirectForStudy(s, studyUid);
    } catch(Exception e) {
      throw new IMException(e.toString());
    }
  }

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
