package mellevex.jsputil;

/** how the server was installed: from a release, as a clone of another server, or as an integration build */
public enum SERVER_TYPE {
  RELEASE("Release"), CLONED("Cloned"), INTEGRATION("Integration");

  private final String m_name;

  SERVER_TYPE(String name) {
    m_name = name;
  }

  public String getTypeName() {
    return m_name;
  }
}
