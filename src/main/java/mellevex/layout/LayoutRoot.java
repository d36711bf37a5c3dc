package mellevex.layout;

/** the top of a named page layout ("report" ...) */
public class LayoutRoot extends LayoutPart {
  private String m_name;

  protected LayoutRoot(String name) {
    m_name = name;
  }

  public static LayoutRoot createLayoutRoot(String name) {
    return new LayoutRoot(name);
  }

  public String getName() {
    return m_name;
  }
}
