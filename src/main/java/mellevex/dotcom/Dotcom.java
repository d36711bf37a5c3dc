package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** calls between the servers of the network */
public class Dotcom {

  /** the server that owns the study when this server holds only a shortcut to it, null when it is owned here */
  public static String getProxyID(IMSession s, String studyUid, boolean unused) throws IMException, SQLException {
    // A study with no row, a null RSRC or RSRC "LOCAL" counts as owned here, so an unknown study
    // gives null.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT RSRC FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?")) {
      ps.setString(1, studyUid);
      ResultSet rs = ps.executeQuery();
      String src = rs.next() ? rs.getString(1) : null;
      rs.close();
      return src == null || "LOCAL".equals(src) ? null : src;
    }
  }

  /** the server that must save a report of the study into the order (proposed study), null when it is this one */
  public static String getOrderReportProxyID(IMSession s, String studyUid, String proposedStudyUid) throws IMException, SQLException {
    // Only the proposed study's owner counts; studyUid is not looked at.
    return getProxyID(s, proposedStudyUid, false);
  }

  /**
   * what a child server asks about a session of this one (/dotcom/getuserid.jsp): USERID= and PREFETCH= lines, and a
   * "LICENSE:" line a licence that the session holds (none: no licence is installed); empty for an unknown or ended session
   */
  public static String getSessionInfo(String sid) throws SQLException {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT USERID,SIGNSTAT FROM " + IMEnvBase.getEnv("SESSIONTBL") + " WHERE SID=?")) {
      ps.setString(1, sid);
      ResultSet rs = ps.executeQuery();
      String ret = "";
      // Only SIGNSTAT "Y" or "P" gets an answer, and "P" also sets PREFETCH; a user u with "P"
      // gets "USERID=u\nPREFETCH=true\n".
      if(rs.next() && ("Y".equals(rs.getString(2)) || "P".equals(rs.getString(2)))) {
        ret = "USERID=" + rs.getString(1) + "\nPREFETCH=" + "P".equals(rs.getString(2)) + "\n";
      }
      rs.close();
      return ret;
    }
  }

  /** gets urlPathAndQuery from the server deviceId and returns the answer's text (the two flags are not used by a plain GET) */
  public static String proxyURL(IMSession s, String deviceId, String urlPathAndQuery, boolean b1, boolean b2) throws Exception {
    // urlPathAndQuery is appended as it is to the device's URL; for an HTTP error status
    // getInputStream throws instead of returning the body.
    HttpURLConnection con = (HttpURLConnection) new URL(DotcomConfig.getConfig().getDevice(deviceId).getUrl() + urlPathAndQuery).openConnection();
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      // disconnect runs in finally, so the connection is also released when reading fails.
      con.disconnect();
    }
  }
}
