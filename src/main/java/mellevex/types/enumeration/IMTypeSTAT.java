package mellevex.types.enumeration;

import mellevex.util.LocalizedMessage;

/** the main status of a study: -1 scheduled, 0 unviewed, 1 viewed, 2 reported, 3 approved */
public class IMTypeSTAT extends IMTypeEnum {
  private static final String[] VALUES = {"-1", "0", "1", "2", "3"};

  public String[] enumValues() {
    return VALUES;
  }

  public String displayText(String value) {
    return isStrictEnum(value, true) ? LocalizedMessage.getSimpleMessage("IMTYPESTAT_" + value) : super.displayText(value);
  }
}
