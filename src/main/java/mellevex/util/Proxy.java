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
      URL url = new URL(DotcomConfig.getConfig().getDevice(proxyId).getUrl() + path);
      Properties request = new Properties(), answer = new Properties();
      if(is._sid != null) request.setProperty("Cookie", "sessionid=" + is._sid);
      String body = new IMRemoteHttpCommand(url.getProtocol(), url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(),
          url.getFile()).call(postData, request, answer);
      for(String key : answer.stringPropertyNames()) {
        if(key.startsWith("IM") && params != null) params.setProperty(key, answer.getProperty(key));
      }
      return body;
    } catch(Exception e) {
      Helper.ERRORLOG("Proxy", proxyId + path + ": " + e);
      return null;
    }
  }
}
