package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/** one record of the operations log */
public class OperLogEntry {
  public enum LEVEL { OTHER, ADMIN }

  public enum FIELD { USER, OTHER_SID, OTHER_IP, OTHER_WSID, MESSAGE,
    SERVER_DICOM_TCP_PORT, SERVER_DICOM_TLS_PORT, SERVER_DICOM_STORAGE_AE, SERVER_DICOM_ARCHIVE_AE, SERVER_DICOM_PREFERRED_TS,
    SERVER_DICOM_MAX_PDU, SERVER_DICOM_RECEIVE_TIMEOUT, SERVER_DICOM_SEND_TIMEOUT, SERVER_DICOM_CASESENSITIVE, SERVER_FILTERED_LIMIT }

  private LEVEL m_level;
  private String m_action;
  private Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

  public OperLogEntry(LEVEL level, String action) {
    m_level = level;
    m_action = action;
  }

  public void setField(FIELD f, String value) {
    m_fields.put(f, value);
  }

  public void log(Syslog log, int priority) {
    StringBuilder sb = new StringBuilder(m_level + " " + m_action);
    for(Map.Entry<FIELD, String> e : m_fields.entrySet()) {
      sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
    }
    log.syslog(priority, sb.toString());
  }
}
