package mellevex.layout;

import java.util.Map;

/** a part of a layout that holds no other parts */
public abstract class ChildlessLayoutPart extends LayoutPart {

  protected ChildlessLayoutPart(LayoutPart parent, Map<String,Object> validProps) {
    super(parent, validProps);
  }

  public LayoutPart getDescendant(String id, LayoutPart exclude) {
    return this != exclude && id != null && id.equals(getID()) ? this : null;
  }
}
