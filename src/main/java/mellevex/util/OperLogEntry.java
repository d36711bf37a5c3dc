/*
 * Builds one operations-log record from a level, an action and optional named fields, which
 * setBasicStudyFields can fill from the study table, then writes it to syslog as one line. Fields
 * print in FIELD declaration order, not in the order they were set.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

/** one record of the operations log */
public class OperLogEntry {
  public enum LEVEL { OTHER, STUDY, ADMIN }

  public enum FIELD { USER, OTHER_SID, OTHER_IP, OTHER_WSID, FNAME, STUDY, PNAME, MODALITY, CHANGES, MESSAGE,
    SERVER_DICOM_TCP_PORT, SERVER_DICOM_TLS_PORT, SERVER_DICOM_STORAGE_AE, SERVER_DICOM_ARCHIVE_AE, SERVER_DICOM_PREFERRED_TS,
    SERVER_DICOM_MAX_PDU, SERVER_DICOM_RECEIVE_TIMEOUT, SERVER_DICOM_SEND_TIMEOUT, SERVER_DICOM_CASESENSITIVE, SERVER_DICOM_EMPTYMATCHING,
    SERVER_FILTERED_LIMIT }

  private LEVEL m_level;
  private String m_action;
  /**
   * The EnumMap fixes the print order by FIELD; setting a field again replaces its value.
   */
  private Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

  public OperLogEntry(LEVEL level, String action) {
    m_level = level;
    m_action = action;
  }

  public void setField(FIELD f, String value) {
    m_fields.put(f, value);
  }

  /** the patient name and modality of the study, from the study table */
  public void setBasicStudyFields(IMSession is, String study) {
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
      ps.setString(1, study);
      ResultSet rs = ps.executeQuery();
      // Only the first matching row is read; with no match PNAME and MODALITY stay unset. SQL
      // errors are only logged, so the entry can still be written.
      if(rs.next()) {
        setField(FIELD.PNAME, rs.getString("PNAME"));
        setField(FIELD.MODALITY, rs.getString("MODALITY"));
      }
      rs.close();
    } catch(SQLException e) {
      Helper.ERRORLOG("OperLogEntry", study + ": " + e);
    }
  }

  /** logs to the operations log ($LOG_OPER_FACILITY) as ident */
  public void log(String ident, int option, int priority) {
    log(new Syslog(ident, option, IMEnvBase.getEnv("LOG_OPER_FACILITY")), priority);
  }

  public void log(Syslog log, int priority) {
    // For example, level STUDY, action "Delete", USER=u1 and STUDY=1.2 give "STUDY Delete USER=u1
    // STUDY=1.2"; a null value prints as "null".
    StringBuilder sb = new StringBuilder(m_level + " " + m_action);
    for(Map.Entry<FIELD, String> e : m_fields.entrySet()) {
      sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
    }
    log.syslog(priority, sb.toString());
  }
}
