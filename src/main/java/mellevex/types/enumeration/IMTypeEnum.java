package mellevex.types.enumeration;

import mellevex.types.IMType;

/** a field that holds one of a fixed list of values */
public abstract class IMTypeEnum extends IMType {

  public abstract String[] enumValues();

  /** whether value is one of enumValues() */
  public boolean isStrictEnum(String value, boolean caseSensitive) {
    for(String v : enumValues()) {
      if(caseSensitive ? v.equals(value) : v.equalsIgnoreCase(value)) return true;
    }
    return false;
  }
}
