package mellevex.types.string;

import mellevex.types.IMType;

import java.util.HashSet;
import java.util.Set;

/** a string field: filtered with the search syntax of IMFilterString */
public class IMTypeString extends IMType {
  /** the types (as Class.toString()) whose values are lists separated by backslashes */
  public static final Set<String> STRING_ARRAY_TYPES = new HashSet<String>();
}
