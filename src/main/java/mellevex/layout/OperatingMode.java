package mellevex.layout;

/** how a layout is shown: viewing, editing ... */
public final class OperatingMode {
  private final String m_name;

  OperatingMode(String name) {
    m_name = name;
  }

  public String toString() {
    return m_name;
  }
}
