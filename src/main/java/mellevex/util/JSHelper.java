package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class JSHelper {

  /** a button with the localised label labelKey and tooltip titleKey; disabled greys it out */
  public static String getJsLocalizedButton(String labelKey, String titleKey, boolean disabled) {
    return "<span class=\"Button" + (disabled ? " Disabled" : "") + "\" title=\""
        + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(titleKey)) + "\">"
        + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "</span>";
  }

  /** the button with extra attributes (onclick ...) */
  public static String getJsLocalizedButton(String labelKey, String titleKey, boolean disabled, Properties attributes) {
    StringBuilder sb = new StringBuilder();
    for(String name : attributes.stringPropertyNames()) {
      sb.append(' ').append(name).append("=\"").append(Helper.htmlEncode(attributes.getProperty(name))).append('"');
    }
    return "<span" + sb + getJsLocalizedButton(labelKey, titleKey, disabled).substring("<span".length());
  }

  /** a submit button with the localised label that posts name=value (no name: a plain submit) */
  public static String getJsInputLocalizedButton(IMSession s, String labelKey, String name, String value) {
    return "<BUTTON type=submit" + (name.length() > 0 ? " name=\"" + name + "\" value=\"" + Helper.htmlEncode(value) + "\"" : "")
        + ">" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "</BUTTON>";
  }

  public static void printJsInclude(JspWriter out, String jsUrl) throws IOException {
    out.println("<script type=\"text/javascript\" src=\"" + jsUrl + "\"></script>");
  }

  /** an image button that runs jsCode; a width or height of 0 leaves the image's own */
  public static String getJsButtonLink(IMSession s, String jsCode, String imageName, int w, int h, String altText) {
    return "<a href=\"javascript:" + Helper.htmlEncode(jsCode) + "\"><img name=\"" + imageName
        + "\" src=\"/images/" + imageName + ".gif\" border=0"
        + (w > 0 ? " width=" + w : "") + (h > 0 ? " height=" + h : "")
        + " alt=\"" + Helper.htmlEncode(altText) + "\" title=\"" + Helper.htmlEncode(altText) + "\"></a>";
  }

  /** an image of the page's art (src from the root) with the tooltip alt */
  public static String getJsImage(IMSession s, String src, String alt) {
    return "<img src=\"" + Helper.htmlEncode(src) + "\" border=0 alt=\"" + Helper.htmlEncode(alt) + "\" title=\""
        + Helper.htmlEncode(alt) + "\">";
  }

  /** a map of strings, numbers, booleans and nulls as JSON text, safe inside a SCRIPT element */
  public static String toJSON(java.util.Map<?, ?> data) {
    StringBuilder sb = new StringBuilder("{");
    for(java.util.Map.Entry<?, ?> e : data.entrySet()) {
      if(sb.length() > 1) sb.append(',');
      sb.append(toJSON(String.valueOf(e.getKey()))).append(':');
      Object v = e.getValue();
      sb.append(v == null || v instanceof Number || v instanceof Boolean ? String.valueOf(v) : toJSON(v.toString()));
    }
    return sb.append('}').toString();
  }

  public static String toJSON(String s) {
    StringBuilder sb = new StringBuilder("\"");
    for(char c : s.toCharArray()) {
      if(c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20) sb.append(String.format("\\u%04x", (int) c));
      else sb.append(c);
    }
    return sb.append('"').toString();
  }
}
