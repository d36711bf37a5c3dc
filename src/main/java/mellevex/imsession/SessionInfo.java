/*
 * A plain holder: a user name that is null until set, a prefetch flag that is false until set, and
 * license names kept in the order added; the constructor does not keep the session.
 */
package mellevex.imsession;

import java.util.ArrayList;
import java.util.List;

/** what the parent server answers about one of its sessions */
class SessionInfo {
  private String m_user = null;
  private boolean m_prefetch = false;
  private List<String> m_licenses = new ArrayList<String>();

  SessionInfo(IMSession s) {
  }

  void setUser(String user) {
    m_user = user;
  }

  String getUser() {
    return m_user;
  }

  void setPrefetch(boolean prefetch) {
    m_prefetch = prefetch;
  }

  boolean isPrefetch() {
    return m_prefetch;
  }

  void addLicense(String license) {
    m_licenses.add(license);
  }

  List<String> getLicenses() {
    return m_licenses;
  }
}
