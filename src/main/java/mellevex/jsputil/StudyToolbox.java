package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** questions about studies */
public class StudyToolbox {

  /** true if the study stands for an order of the scheduler: it has an order number and no images yet */
  public static boolean isOrder(String studyUid) {
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT ORDERNUM, NUMIMG FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
      ps.setString(1, studyUid);
      ResultSet rs = ps.executeQuery();
      boolean order = rs.next() && !"".equals(rs.getString(1)) && rs.getInt(2) == 0;
      ps.close();
      return order;
    } catch(SQLException e) {
      Helper.ERRORLOG("StudyToolbox.isOrder", e.toString());
      return false;
    }
  }

  /** the study whose database row holds the data of studyUid: its SRCSTUDY, or itself */
  public static String getSourceStudyDB(String studyUid) throws SQLException, IMException {
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT SRCSTUDY FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
    ps.setString(1, studyUid);
    ResultSet rs = ps.executeQuery();
    String src = rs.next() ? rs.getString(1) : null;
    rs.close();
    return src == null || src.isEmpty() ? studyUid : src;
  }
}
