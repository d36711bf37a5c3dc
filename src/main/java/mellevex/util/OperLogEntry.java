package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/** one record of the operations log */
public class OperLogEntry {
  public enum LEVEL { OTHER }

  public enum FIELD { USER, OTHER_SID, OTHER_IP, OTHER_WSID, MESSAGE }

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
