package mellevex.jsputil;

import mellevex.util.LocalizedMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/** the tabs that a user may choose as the start page */
public class TabToolbox {
  /** the English name of a start page: its address */
  public static final Map<String, String> STARTPAGESMAP = new LinkedHashMap<String, String>();
  /** the English name of a start page: the message key of its label */
  public static final Map<String, String> STARTPAGESRESOURCEMAP = new LinkedHashMap<String, String>();

  static {
    addStartPage("tabWorkList", "/worklist.jsp");
    addStartPage("tabPreferences", "/pref/preferences.jsp");
  }

  private static void addStartPage(String messageKey, String url) {
    String name = LocalizedMessage.getEnglishMessage(messageKey);
    STARTPAGESMAP.put(name, url);
    STARTPAGESRESOURCEMAP.put(name, messageKey);
  }
}
