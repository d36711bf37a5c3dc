package mellevex.imsession;

import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase {
  /** the configuration folder ($CONF) */
  public static final String ENV_CONF = getEnv("CONF");
  public static final String SECURITY_REC = getEnv("CONF") + "/security.rec";
  /** the settings of the pages (changedIndicationMode, UsePersonNameFilter ...) */
  public static final String GUI_CONF = getEnv("CONF") + "/gui.rec";
  /** the site's settings (siteID) */
  public static final String SITE_CONF = getEnv("CONF") + "/site.rec";
  /** the installation's values of the layouts' SystemMisc fields (RadarAccount, RadarPSK ...) */
  public static final String MISC_CONF = getEnv("CONF") + "/misc.rec";

  private static Connection m_db = null;

  /** the database connection named by DB_URL, DB_USER and DB_PASSWORD, opened again when it was lost */
  public static synchronized Connection getDB() throws SQLException {
    if(m_db == null || !m_db.isValid(2)) {
      m_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
    }
    return m_db;
  }

  /** the whole .rec file */
  public static IMProperties getConfigProperties(String file) {
    IMProperties p = new IMProperties();
    p.recRead(file);
    return p;
  }

  /** the .rec file laid over its default file */
  public static IMProperties getConfigProperties(String file, String defaultFile) {
    IMProperties p = getConfigProperties(defaultFile);
    p.recRead(file);
    return p;
  }

  public static String getConfigProperty(String file, String key) {
    return getConfigProperty(file, key, null);
  }

  /** one value of a .rec file, or def when it is not there */
  public static String getConfigProperty(String file, String key, String def) {
    return getConfigProperties(file).getProperty(key, def);
  }

  public static void debugLog(String msg) {
    Syslog.debugLog("IMEnv", msg);
  }
}
