/*
 * Posts a form-encoded or multipart body to one fixed URL and returns the body of a 2xx answer.
 * Both public call methods feed the private one, which sets timeouts and request headers, writes
 * the body, copies the status and response headers into rsProps, then reads the answer. Any other
 * status, or an IOException, is logged and gives null.
 */
package mellevex.http;

import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** a POST to a page of another server (the Radar service ...) */
public class IMRemoteHttpCommand {
  private String m_url;

  public IMRemoteHttpCommand(String protocol, String host, int port, String path) {
    // The path goes right after the port, so it begins with "/", such as "/dotcom/rmi.jsp".
    m_url = protocol + "://" + host + ":" + port + path;
  }

  /**
   * posts postData (form-encoded) with the headers of rqProps; rsProps gets the answer's headers and its "Status".
   * @return the body of a successful answer, null when the call failed
   */
  public String call(String postData, Properties rqProps, Properties rsProps) {
    return call(null, postData.getBytes(StandardCharsets.UTF_8), rqProps, rsProps);
  }

  /** posts the multipart body of mp, as call(String, ...) */
  public String call(MultipartRequest mp, Properties rqProps, Properties rsProps) {
    return call(mp, null, rqProps, rsProps);
  }

  private String call(MultipartRequest mp, byte[] form, Properties rqProps, Properties rsProps) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(m_url).openConnection();
      c.setConnectTimeout(10000);
      c.setReadTimeout(30000);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", mp == null ? "application/x-www-form-urlencoded" : mp.getContentType());
      for(String key : rqProps.stringPropertyNames()) c.setRequestProperty(key, rqProps.getProperty(key));
      // The multipart body's length is known beforehand, so it streams with a fixed length; the
      // form bytes are written without it.
      if(mp != null) c.setFixedLengthStreamingMode(mp.getBodyLength());
      try (OutputStream os = c.getOutputStream()) {
        if(mp == null) os.write(form);
        else mp.writeMultipartBodyTo(os);
      }
      int status = c.getResponseCode();
      rsProps.setProperty("Status", String.valueOf(status));
      for(Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
        // The status line comes with a null key and is skipped; a header given several times
        // becomes one value joined by ", ".
        if(h.getKey() != null) rsProps.setProperty(h.getKey(), String.join(", ", h.getValue()));
      }
      // From 400 up the answer is in the error stream, which can be null and then leaves the body
      // "".
      InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
      String body = "";
      if(in != null) {
        try (InputStream is = in) {
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          is.transferTo(bo);
          body = bo.toString(StandardCharsets.UTF_8);
        }
      }
      // Only a 2xx status gives the body; a 404, for example, logs its error body and returns
      // null.
      if(status / 100 == 2) return body;
      Helper.ERRORLOG("IMRemoteHttpCommand", m_url + " answered " + status + ": " + body);
    } catch(IOException e) {
      Helper.ERRORLOG("IMRemoteHttpCommand", m_url + ": " + e);
    }
    return null;
  }
}
