package mellevex.filters;

import mellevex.util.Helper;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/** a filter chosen from a list: the chosen values joined by OR */
public class IMFilterSelect {

  public static String selectBox(String filterName, String fieldName, String[] options, List defaultSelected) {
    String s = "<SELECT multiple name=\"f" + filterName + "sel\">\n";
    for(String o : options) {
      // a value stored negated as "!x" still shows option x as selected
      boolean sel = defaultSelected != null && (defaultSelected.contains(o) || defaultSelected.contains("!" + o));
      s += "<OPTION value=\"" + Helper.htmlEncode(o) + "\"" + (sel ? " SELECTED" : "") + ">" + Helper.htmlEncode(o) + "\n";
    }
    return s + "</SELECT>";
  }

  /** the chosen values as a filter string, "" when none is chosen */
  public static String processSelection(String formName, Map<String, String[]> params, Properties options) {
    String s = "";
    for(String v : params.getOrDefault("f" + formName + "sel", new String[0])) {
      // each value is quoted after Helper.protect and joined by ';'; choosing a and b gives
      // "a";"b" when protect leaves them as they are
      s += (s.length() > 0 ? ";" : "") + "\"" + Helper.protect(v) + "\"";
    }
    return s;
  }
}
