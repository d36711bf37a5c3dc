package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** the field definitions: which fields (column ids) a table has, and their database columns */
public class IMBaseFieldManager {
  private static Map<String, String> m_dbNames = null;
  private static Map<String, Set<String>> m_colids = null;

  private static synchronized void load() {
    if(m_dbNames != null) return;
    m_dbNames = new HashMap<String, String>();
    m_colids = new HashMap<String, Set<String>>();
    try {
      ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT COLID, DBNAME, TABLENAME FROM "
          + IMEnvBase.getEnv("FIELDSTBL") + " NATURAL JOIN " + IMEnvBase.getEnv("TABLESTBL"));
      while(rs.next()) {
        m_dbNames.put(rs.getString("COLID"), rs.getString("DBNAME"));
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
}
