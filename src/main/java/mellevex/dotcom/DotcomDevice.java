package mellevex.dotcom;

import java.util.List;

/** one server of the network */
public class DotcomDevice {
  private String m_id;
  private String m_parent;
  private String m_url;
  boolean m_dbOnly = false;
  /** the words of the device's line of devices.cfg: id, parent, url and its flags */
  List<String> m_words = List.of();

  DotcomDevice(String id, String parent, String url) {
    m_id = id;
    m_parent = parent;
    m_url = url;
  }

  public String getId() {
    return m_id;
  }

  /** the id of the server above, null at the top */
  public String getParent() {
    return m_parent;
  }

  /** where the server's pages are served, such as http://host:8080 */
  public String getUrl() {
    return m_url;
  }

  /** whether the server deviceId is below this one in the network */
  public boolean isChild(String deviceId) {
    return !m_id.equals(deviceId) && DotcomConfig.getConfig().getSubtree(m_id).contains(deviceId);
  }

  /** a "Database Only" server holds no image data (a fourth word "dbonly" on its line of devices.cfg) */
  public boolean isDbOnly() {
    return m_dbOnly;
  }

  /** the server runs a scheduler unless its line says "noscheduler" */
  public boolean hasScheduler() {
    return !m_words.contains("noscheduler");
  }

  /** the server keeps no object table of its own when its line says "noobjecttable" */
  public boolean isNoObjectTable() {
    return m_words.contains("noobjecttable");
  }
}
