package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

/** the server's version and kind of installation, from SERVER_VERSION, SERVER_TYPE and CLONE_DATE */
public class VersionInfo {
  private String m_version = IMEnvBase.getEnv("SERVER_VERSION");
  private SERVER_TYPE m_type;
  private String m_cloneDate = IMEnvBase.getEnv("CLONE_DATE");

  public VersionInfo() {
    String type = IMEnvBase.getEnv("SERVER_TYPE");
    m_type = type == null ? SERVER_TYPE.RELEASE : SERVER_TYPE.valueOf(type);
  }

  public SERVER_TYPE getServerType() {
    return m_type;
  }

  public String getVersion() {
    return m_version;
  }

  /** the day the server was cloned, null if it was not */
  public String getCloneDate() {
    return m_cloneDate == null || m_cloneDate.length() == 0 ? null : m_cloneDate;
  }
}
