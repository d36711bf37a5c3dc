package mellevex.dotcom;

import mellevex.imsession.IMSession;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** calls between the servers of the network */
public class Dotcom {

  /** gets urlPathAndQuery from the server deviceId and returns the answer's text (the two flags are not used by a plain GET) */
  public static String proxyURL(IMSession s, String deviceId, String urlPathAndQuery, boolean b1, boolean b2) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(DotcomConfig.getConfig().getDevice(deviceId).getUrl() + urlPathAndQuery).openConnection();
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      con.disconnect();
    }
  }
}
