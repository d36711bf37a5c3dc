package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** questions about studies */
public class StudyToolbox {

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
