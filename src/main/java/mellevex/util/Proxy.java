package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMSession;

import java.net.URL;
import java.util.Properties;

/** requests to the pages of another server of the network on behalf of a session */
public class Proxy {

  /** posts postData to path on the server proxyId; returns the answer's text (its IM... headers go into params), null on failure */
  public static String issueProxyURL(IMSession is, String proxyId, String path, String postData, Properties params) {
    try {
      Properties request = new Properties(), answer = new Properties();
      if(is._sid != null) request.setProperty("Cookie", "sessionid=" + sessionThere(is, proxyId));
      String body = command(proxyId, path).call(postData, request, answer);
      for(String key : answer.stringPropertyNames()) {
        if(key.startsWith("IM") && params != null) params.setProperty(key, answer.getProperty(key));
      }
      return body;
    } catch(Exception e) {
      Helper.ERRORLOG("Proxy", proxyId + path + ": " + e);
      return null;
    }
  }

  /** the POST to path on the server proxyId */
  public static IMRemoteHttpCommand command(String proxyId, String path) throws Exception {
    URL url = new URL(DotcomConfig.getConfig().getDevice(proxyId).getUrl() + path);
    return new IMRemoteHttpCommand(url.getProtocol(), url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), url.getFile());
  }

  /**
   * the session of the user on the server proxyId: the parent's own session to the parent of a session handed on from it,
   * else this session as a parent session ("P" and its id), which the other server asks this one about
   */
  static String sessionThere(IMSession is, String proxyId) {
    return is._sid.startsWith("P") && proxyId.equals(DotcomConfig.selfParent()) ? is._sid.substring(1) : "P" + is._sid;
  }

  /**
   * forwards the upload of the request (its fields and files) as a multipart body to path on the server proxyId and
   * removes the upload's temporary files; returns the answer's text, null on failure
   */
  public static String forwardUpload(IMSession is, String proxyId, String path) {
    MultipartRequest mp = is.getMpRequestForIssue();
    try {
      mp.setBoundary("mellevex" + Long.toHexString(System.nanoTime()));
      Properties request = new Properties();
      if(is._sid != null) request.setProperty("Cookie", "sessionid=" + sessionThere(is, proxyId));
      return command(proxyId, path).call(mp, request, new Properties());
    } catch(Exception e) {
      Helper.ERRORLOG("Proxy", "forwardUpload " + proxyId + path + ": " + e);
      return null;
    } finally {
      mp.cleanup();
    }
  }
}
