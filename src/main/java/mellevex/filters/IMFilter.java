package mellevex.filters;

import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.Map;
import java.util.Properties;

/** the input of a filter in the query form: a text field f&lt;filter&gt; that takes the filter string */
public class IMFilter {
  /** the signs of the search styles in a filter shown in words: exact, starts with, contains, then the same negated */
  public static String[] CBSIGNS = {"", "&gt;", "~", "NOT ", "NOT &gt;", "NOT ~"};
  /** the message keys of the search styles */
  static String[] CBNAMES = {"FILTER_EXACT", "FILTER_STARTS", "FILTER_CONTAINS", "FILTER_NOT_EXACT", "FILTER_NOT_STARTS", "FILTER_NOT_CONTAINS"};

  protected int m_filterMode;

  public IMFilter(int mode) {
    m_filterMode = mode;
  }

  /** the name of the check box of a search style */
  String getCBName(String prefix, String filterName, int style) {
    return prefix + filterName + "_" + style;
  }

  /** the check boxes of the search styles, style checked (-1: none); checking one clears the others */
  String getCBPart(String prefix, String filterName, int style) {
    String s = "";
    for(int i = 0; i < CBNAMES.length; i++) {
      s += "<INPUT type=checkbox name=\"" + getCBName(prefix, filterName, i) + "\"" + (i == style ? " checked" : "")
          + " onclick=\"for(var i=0;i<" + CBNAMES.length + ";i++){var e=this.form['" + prefix + filterName + "_'+i];if(e!=this)e.checked=false;}\">"
          + LocalizedMessage.getSimpleMessage(CBNAMES[i]) + "&nbsp;\n";
    }
    return s;
  }

  String getRegisterFilterScript(String filterName) {
    return "<script language=javascript>registerFilter(\"" + filterName + "\");</script>";
  }

  public String input(String filterName, String fieldName, String filterString, Properties options) {
    return "\n<TR>\n<TD class=BgContrast>&nbsp;&nbsp;" + Helper.htmlEncode(options.getProperty("UIName"), true) + " </TD>\n"
        + "<TD class=BgShadow colspan=3 nowrap>" + getRegisterFilterScript(filterName)
        + "<INPUT type=text name=\"f" + filterName + "\" value=\"" + Helper.htmlEncode(filterString) + "\""
        + " onFocus='activatedFilter(\"" + filterName + "\", true)'></TD>\n</TR>\n";
  }

  /** the filter string posted for the filter, "" for none */
  public String process(String formName, Map<String, String[]> params, Properties options) {
    String[] v = params.get("f" + formName);
    return v == null ? "" : v[0].trim();
  }
}
