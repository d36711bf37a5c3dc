package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** the top of a named page layout ("report" ...), kept in $CONF/layouts/<name>.xml */
public class LayoutRoot extends LayoutPart {
  public static final String TAG = "layout";
  private String m_name;
  private List<LayoutPart> m_children = new ArrayList<LayoutPart>();

  protected LayoutRoot(String name) {
    m_name = name;
  }

  /** the layout as its file holds it; empty when there is no file or it cannot be read */
  public static LayoutRoot createLayoutRoot(String name) {
    LayoutRoot root = new LayoutRoot(name);
    if(root.getFile().exists()) {
      try (BufferedReader in = Files.newBufferedReader(root.getFile().toPath(), StandardCharsets.UTF_8)) {
        root.parseXML("", in);
      } catch(IOException | IMException e) {
        Helper.ERRORLOG("LayoutRoot", root.getFile() + ": " + e.getMessage());
        root.m_children.clear();
      }
    }
    return root;
  }

  public String getName() {
    return m_name;
  }

  private File getFile() {
    return new File(IMEnv.ENV_CONF + "/layouts/" + m_name + ".xml");
  }

  /** writes the layout back to its file */
  public void save() throws IOException {
    Files.writeString(getFile().toPath(), generateXML(""), StandardCharsets.UTF_8);
  }

  public String getType() {
    return TAG;
  }

  public LayoutPart getDescendant(String id, LayoutPart exclude) {
    for(LayoutPart p : m_children) {
      LayoutPart d = p.getDescendant(id, exclude);
      if(d != null) return d;
    }
    return null;
  }

  /** checks every part; the messages of the parts refused, together */
  public void check() throws IMException {
    String msg = "";
    for(LayoutPart p : m_children) {
      try {
        p.check();
      } catch(IMException e) {
        msg += (msg.length() > 0 ? " " : "") + e.getMessage();
      }
    }
    if(msg.length() > 0) throw new IMException(msg);
  }

  public String generateXML(String prefix) {
    StringBuilder sb = new StringBuilder(prefix + "<" + TAG + " name=\"" + Helper.htmlEncode(m_name) + "\">\n");
    for(LayoutPart p : m_children) sb.append(p.generateXML(prefix + "  "));
    return sb.append(prefix + "</" + TAG + ">\n").toString();
  }

  /** reads the opening tag, then a part for each element up to the closing tag */
  public void parseXML(String prefix, BufferedReader in) throws IMException {
    parseXML(prefix, in, TAG);
    m_children.clear();
    try {
      while(true) {
        in.mark(65536);
        String line = in.readLine();
        if(line == null) throw new IMException("</" + TAG + "> missing");
        if(line.trim().equals("</" + TAG + ">")) return;
        if(line.trim().length() == 0) continue;
        in.reset();
        String tag = line.trim().replaceFirst("^<(\\w+).*", "$1");
        if(!RadarElement.TAG.equals(tag)) throw new IMException("Unknown part: " + line.trim());
        LayoutPart part = new RadarElement(this);
        part.parseXML(prefix + "  ", in);
        m_children.add(part);
      }
    } catch(IOException e) {
      throw new IMException("Layout not read: " + e.getMessage());
    }
  }

  /** the layout itself has no properties to edit: its parts have */
  public String getPropertiesForm(String prefix, IMSession s) {
    return "";
  }

  public void setPropertiesFromRequest(String prefix, IMSession s) {
    for(int i = 0; i < m_children.size(); i++) m_children.get(i).setPropertiesFromRequest(prefix + i + "_", s);
  }

  public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String focusID) {
    return getNonXmlEditingHtml(prefix, mode, ds, focusID);
  }

  /** the HTML of the parts, each with its field prefix (prefix + its position + "_") */
  public String getNonXmlEditingHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String focusID) {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < m_children.size(); i++) sb.append(m_children.get(i).getHtml(prefix + i + "_", mode, ds, focusID));
    return sb.toString();
  }
}
