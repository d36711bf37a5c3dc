package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** the field definitions: which fields (column ids) a table has, and their database columns */
public class IMBaseFieldManager {
  private static Map<String, String> m_dbNames = null;
  private static Map<String, Set<String>> m_colids = null;
  private static Map<String, String> m_types = null;
  private static Map<String, String> m_dicomTags = null;
  private static Map<String, String> m_customFields = null;

  private static synchronized void load() {
    if(m_dbNames != null) return;
    m_dbNames = new HashMap<String, String>();
    m_colids = new HashMap<String, Set<String>>();
    m_types = new HashMap<String, String>();
    m_dicomTags = new HashMap<String, String>();
    m_customFields = new HashMap<String, String>();
    try {
      ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT COLID, DBNAME, TYPE, DICOMTAG, CUSTOMFIELD, TABLENAME FROM "
          + IMEnvBase.getEnv("FIELDSTBL") + " NATURAL JOIN " + IMEnvBase.getEnv("TABLESTBL"));
      while(rs.next()) {
        m_dbNames.put(rs.getString("COLID"), rs.getString("DBNAME"));
        m_types.put(rs.getString("COLID"), rs.getString("TYPE"));
        m_dicomTags.put(rs.getString("COLID"), rs.getString("DICOMTAG"));
        if(rs.getString("CUSTOMFIELD").length() > 0) m_customFields.put(rs.getString("COLID"), rs.getString("CUSTOMFIELD"));
        m_colids.computeIfAbsent(rs.getString("TABLENAME"), t -> new LinkedHashSet<String>()).add(rs.getString("COLID"));
      }
      rs.close();
    } catch(SQLException e) {
      Helper.ERRORLOG("IMBaseFieldManager", "field definitions not read: " + e);
      m_dbNames = null;
    }
  }

  public static Set<String> getColidSet(String table) {
    load();
    return m_colids.getOrDefault(table, new LinkedHashSet<String>());
  }

  public static String staticGetDbName(String colid) {
    load();
    return m_dbNames == null ? null : m_dbNames.get(colid);
  }

  /** the type code of the field (PN, DA_TM, pr ...), null for an unknown field */
  public static String staticGetType(String colid) {
    load();
    return m_types == null ? null : m_types.get(colid);
  }

  /** the column of the field; for a date and time, "DATECOLUMN,TIMECOLUMN" */
  public String getDbName(String colid) {
    return staticGetType(colid) == null ? null : m_dbNames.get(colid);
  }

  /** the DICOM tag of the field (gggg,eeee; for a date and time "dateTag_timeTag"), "" when it has none */
  public String getDicomTag(String colid) {
    return staticGetType(colid) == null ? null : m_dicomTags.get(colid);
  }

  /** the archive's custom field (for a date and time "dateField_timeField") that keeps the field's value, null for none */
  public String getCustomField(String colid) {
    return staticGetType(colid) == null ? null : m_customFields.get(colid);
  }

  /** the field's value as text, through its type */
  public String displayText(String value, String colid, Result row, Properties displayProps) {
    return IMType.getTypeFor(colid).displayFieldText(value, colid, row, displayProps);
  }
}
