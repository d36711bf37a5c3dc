package mellevex.types.string;

/** a series number: an integer string; the doctypes give the first one in hex */
public class IMTypeiS extends IMTypeString {

  /** the number after value (decimal), in hex as the doctype series numbers are written */
  public static String getNextValue(String value) {
    return Integer.toHexString(Integer.parseInt(value.trim()) + 1);
  }
}
