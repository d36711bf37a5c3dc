/*
 * Loads DICOM settings into one property set and exposes each setting as a typed getter with a
 * fixed default. Setters change only the set in memory. Nothing reaches disk until save writes the
 * whole set, including values read from the site file, to $DICOM_CONFIG.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

/** the settings of this server's DICOM server, kept in $DICOM_CONFIG (a .rec file) over the site's $CONF/dicom.rec, which the DICOM server reads at its start */
public class SystemConfig extends DeviceConfig {
  private IMProperties m_props = new IMProperties();

  public SystemConfig() {
    // The site file is read before $DICOM_CONFIG, and both feed the same m_props.
    m_props.recRead(IMEnvBase.getEnv("CONF") + "/dicom.rec");
    m_props.recRead(IMEnvBase.getEnv("DICOM_CONFIG"));
  }

  private int getInt(String key, int def) {
    try {
      // A missing key passes null to parseInt, which throws NumberFormatException, so absent and
      // non-numeric values both give def; for example, PORT=abc gives 104.
      return Integer.parseInt(m_props.getProperty(key));
    } catch(NumberFormatException e) {
      return def;
    }
  }

  private DcBool getBool(String key) {
    // An absent key is looked up as the constant DEFAULT; valueOf throws for a name with no
    // matching constant, and that exception is not caught here.
    return DcBool.valueOf(m_props.getProperty(key, "DEFAULT"));
  }

  public int getPortTCP() { return getInt("PORT", 104); }
  public void setPortTCP(int v) { m_props.setProperty("PORT", "" + v); }
  public int getPortTLS() { return getInt("PORT_TLS", 2762); }
  public void setPortTLS(int v) { m_props.setProperty("PORT_TLS", "" + v); }
  public String getAETitle() { return m_props.getProperty("AE_TITLE", "MELLEVEX"); }
  public void setAETitle(String v) { m_props.setProperty("AE_TITLE", v); }
  /** null when no archive query AE is set */
  public String getArchiveAETitle() { return m_props.getProperty("ARCHIVE_AE"); }
  public void setArchiveAETitle(String v) {
    // An empty string removes the key, so getArchiveAETitle returns null again.
    if("".equals(v)) m_props.remove("ARCHIVE_AE"); else m_props.setProperty("ARCHIVE_AE", v);
  }
  public String getPreferredTS() { return m_props.getProperty("PREFERRED_TS", "xd"); }
  public void setPreferredTS(String v) { m_props.setProperty("PREFERRED_TS", v); }
  public int getMaxPDU() { return getInt("MAX_PDU", 16384); }
  public void setMaxPDU(int v) { m_props.setProperty("MAX_PDU", "" + v); }
  public int getSendTimeout() { return getInt("SEND_TIMEOUT", 60); }
  public void setSendTimeout(int v) { m_props.setProperty("SEND_TIMEOUT", "" + v); }
  public int getReceiveTimeout() { return getInt("RECEIVE_TIMEOUT", 60); }
  public void setReceiveTimeout(int v) { m_props.setProperty("RECEIVE_TIMEOUT", "" + v); }
  public int getConnectionTimeout() { return getInt("CONNECTION_TIMEOUT", 30); }
  public void setConnectionTimeout(int v) { m_props.setProperty("CONNECTION_TIMEOUT", "" + v); }
  public int getWaitTimeout() { return getInt("WAIT_TIMEOUT", 300); }
  public void setWaitTimeout(int v) { m_props.setProperty("WAIT_TIMEOUT", "" + v); }
  public int getQueryRetrieveLimit() { return getInt("QR_LIMIT", 1000); }
  public void setQueryRetrieveLimit(int v) { m_props.setProperty("QR_LIMIT", "" + v); }
  public String getStorescuFlags() { return m_props.getProperty("STORESCU_FLAGS", ""); }
  /**
   * A null value is stored as the empty string, the same as the getter's default.
   */
  public void setStorescuFlags(String v) { m_props.setProperty("STORESCU_FLAGS", v == null ? "" : v); }
  public DcBool getCaseInsensitive() { return getBool("CASE_INSENSITIVE"); }
  public void setCaseInsensitive(DcBool v) { m_props.setProperty("CASE_INSENSITIVE", v.name()); }
  public DcBool getEmptyMatching() { return getBool("EMPTY_MATCHING"); }
  public void setEmptyMatching(DcBool v) { m_props.setProperty("EMPTY_MATCHING", v.name()); }
  public DcBool getRemovePrivateTags() { return getBool("REMOVE_PRIVATE_TAGS"); }
  public void setRemovePrivateTags(DcBool v) { m_props.setProperty("REMOVE_PRIVATE_TAGS", v.name()); }
  public DcBool getSendingUpdates() { return getBool("SENDING_UPDATES"); }
  public void setSendingUpdates(DcBool v) { m_props.setProperty("SENDING_UPDATES", v.name()); }
  public DcBool getKeepAliveBetweenStudies() { return getBool("KEEP_ALIVE"); }
  public void setKeepAliveBetweenStudies(DcBool v) { m_props.setProperty("KEEP_ALIVE", v.name()); }

  public void save() {
    // Everything in m_props is written out, so keys that came only from the site file are written
    // to $DICOM_CONFIG too.
    m_props.recWrite(IMEnvBase.getEnv("DICOM_CONFIG"));
  }
}
