package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** requests to the pages of another server of the network on behalf of a session */
public class Proxy {

  /** posts postData to path on the server proxyId; returns the answer's text (its IM... headers go into params), null on failure */
  public static String issueProxyURL(IMSession is, String proxyId, String path, String postData, Properties params) {
    try {
      HttpURLConnection con = (HttpURLConnection) new URL(DotcomConfig.getConfig().getDevice(proxyId).getUrl() + path).openConnection();
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      if(is._sid != null) con.setRequestProperty("Cookie", "sessionid=" + is._sid);
      try (OutputStream out = con.getOutputStream()) {
        out.write(postData.getBytes(StandardCharsets.UTF_8));
      }
      try (InputStream in = con.getInputStream()) {
        for(Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
          if(h.getKey() != null && h.getKey().startsWith("IM") && params != null) params.setProperty(h.getKey(), h.getValue().get(0));
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } finally {
        con.disconnect();
      }
    } catch(Exception e) {
      Helper.ERRORLOG("Proxy", proxyId + path + ": " + e);
      return null;
    }
  }
}
