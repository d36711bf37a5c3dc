package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** a part of a page layout: its properties are the attributes of its XML element */
public abstract class LayoutPart {
  public static final OperatingMode VIEWING = new OperatingMode("viewing");
  public static final OperatingMode EDITING = new OperatingMode("editing");
  public static final OperatingMode PRINTFRIENDLY = new OperatingMode("printfriendly");
  public static final OperatingMode XMLEDITING = new OperatingMode("xmlediting");
  private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

  protected LayoutPart m_parent;
  /** the properties a part may have: "" for free text, a Set of the allowed values otherwise */
  protected Map<String,Object> m_validProps;
  protected Properties m_properties = new Properties();

  protected LayoutPart() {
  }

  protected LayoutPart(LayoutPart parent, Map<String,Object> validProps) {
    m_parent = parent;
    m_validProps = validProps;
  }

  public String getProperty(String key, String def) {
    return m_properties.getProperty(key, def);
  }

  /** the part's id, null when it has none */
  public String getID() {
    return m_properties.getProperty("id");
  }

  public void setID(String id) {
    m_properties.setProperty("id", id);
  }

  public LayoutRoot getRoot() {
    LayoutPart p = this;
    while(p.m_parent != null) p = p.m_parent;
    return (LayoutRoot) p;
  }

  /** the part with this id in this part or below it (or in the whole layout), except exclude; null when none */
  public abstract LayoutPart getDescendant(String id, LayoutPart exclude);

  public boolean isIDinUse(String id, boolean wholeLayout) {
    return (wholeLayout ? getRoot() : this).getDescendant(id, null) != null;
  }

  /** each property must be a valid one, with one of its values where they are given */
  protected void checkProperties() throws IMException {
    for(String key : m_properties.stringPropertyNames()) {
      Object valid = m_validProps.get(key);
      if(valid == null) throw new IMException("Unknown property \"" + key + "\"!");
      if(valid instanceof Set && !((Set<?>) valid).contains(m_properties.getProperty(key))) {
        throw new IMException("Invalid " + key + ": \"" + m_properties.getProperty(key) + "\"!");
      }
    }
  }

  /** the element tag with the properties as attributes, on one line after prefix */
  protected String generateXML(String prefix, String tag) {
    StringBuilder sb = new StringBuilder(prefix + "<" + tag);
    for(String key : new TreeSet<String>(m_properties.stringPropertyNames())) {
      sb.append(" " + key + "=\"" + Helper.htmlEncode(m_properties.getProperty(key)) + "\"");
    }
    return sb.append("/>\n").toString();
  }

  /** reads the properties from the next line of in, which must be the element tag (<tag .../>, or <tag ...> that opens it) */
  protected void parseXML(String prefix, BufferedReader in, String tag) throws IMException {
    String line;
    try {
      do line = in.readLine(); while(line != null && line.trim().length() == 0);
    } catch(IOException e) {
      throw new IMException("Layout not read: " + e.getMessage());
    }
    if(line == null || !line.trim().matches("<" + tag + "\\b.*>")) throw new IMException("<" + tag + "> expected: " + line);
    m_properties.clear();
    Matcher m = ATTRIBUTE.matcher(line);
    while(m.find()) {
      m_properties.setProperty(m.group(1), m.group(2).replace("&quot;", "\"").replace("&#39;", "'").replace("&#10;", "\n")
          .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
    }
  }

  /** a table of fields (named prefix + property) for the properties of propsList; extraRows are added when not null */
  protected String getPropertiesForm(String prefix, IMSession s, Map<String,Object> validProps, List<String> propsList, String extraRows) {
    StringBuilder sb = new StringBuilder("<TABLE class=Properties>");
    for(String key : propsList) {
      String name = Helper.htmlEncode(prefix + key), value = m_properties.getProperty(key, "");
      sb.append("<TR><TD>" + Helper.htmlEncode(key) + "</TD><TD>");
      if(validProps.get(key) instanceof Set) {
        sb.append("<SELECT name=\"" + name + "\"><OPTION value=\"\"></OPTION>");
        for(Object v : new TreeSet<Object>((Set<?>) validProps.get(key))) {
          sb.append("<OPTION" + (v.equals(value) ? " selected" : "") + ">" + Helper.htmlEncode(v.toString()) + "</OPTION>");
        }
        sb.append("</SELECT>");
      } else {
        sb.append("<INPUT type=text name=\"" + name + "\" value=\"" + Helper.htmlEncode(value) + "\">");
      }
      sb.append("</TD></TR>");
    }
    return sb.append(extraRows == null ? "" : extraRows).append("</TABLE>").toString();
  }

  /** sets the properties from the fields of the properties form (an empty field removes its property) */
  public void setPropertiesFromRequest(String prefix, IMSession s) {
    for(String key : m_validProps.keySet()) {
      String value = s.request.getParameter(prefix + key);
      if(value == null) continue;
      if(value.trim().length() == 0) m_properties.remove(key);
      else m_properties.setProperty(key, value.trim());
    }
  }

  /** the part's HTML in mode: in XMLEDITING its properties form, otherwise getNonXmlEditingHtml; "" when it is not visible */
  public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String focusID) {
    if(!isVisible(mode, ds)) return "";
    if(!XMLEDITING.equals(mode)) return getNonXmlEditingHtml(prefix, mode, ds, focusID);
    return "<FIELDSET><LEGEND>" + getClass().getSimpleName() + " " + Helper.htmlEncode(getProperty("id", "")) + "</LEGEND>"
        + getPropertiesForm(prefix, ds.getSession()) + "</FIELDSET>\n";
  }

  protected boolean isVisible(OperatingMode mode, LayoutDataSource ds) {
    return true;
  }

  public abstract String getType();

  public abstract void check() throws IMException;

  public abstract String generateXML(String prefix);

  public abstract void parseXML(String prefix, BufferedReader in) throws IMException;

  public abstract String getPropertiesForm(String prefix, IMSession s);

  public abstract String getNonXmlEditingHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String focusID);
}
