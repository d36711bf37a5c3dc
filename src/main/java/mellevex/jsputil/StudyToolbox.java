package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.util.StoreState;

import java.sql.SQLException;

/** questions about studies */
public class StudyToolbox {

  /** the study whose database row holds the data of studyUid */
  public static String getSourceStudyDB(String studyUid) throws SQLException, IMException {
    StoreState ss = new StoreState(studyUid);
    ss.load();
    return ss.getSourceStudy(true);
  }
}
