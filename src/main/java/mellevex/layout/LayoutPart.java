package mellevex.layout;

/** a part of a page layout */
public abstract class LayoutPart {
  public static final OperatingMode VIEWING = new OperatingMode("viewing");
}
