/*
 * Renders a row's action cell as an anchor whose address, tooltip and text come from three
 * templates; fill replaces each $$NAME$$ with that field of the row, URL-encoding it in the
 * address and HTML-encoding it elsewhere.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** a link built from templates in which $$COL$$ stands for the row's value of field COL */
public class LinkAction extends Action {
  private static final Pattern FIELD = Pattern.compile("\\$\\$(\\w+)\\$\\$");
  private final String m_url;
  private final String m_html;
  private final String m_title;

  public LinkAction(TableDescriptor td, String keyCol, String urlTemplate, String htmlTemplate, String titleTemplate) {
    super(td.getTableProperties(), null);
    m_url = urlTemplate;
    m_html = htmlTemplate;
    m_title = titleTemplate;
  }

  /** the template with the row's values, URL-encoded or HTML-encoded */
  private static String fill(String template, Result row, boolean url) {
    Matcher m = FIELD.matcher(template);
    StringBuffer sb = new StringBuffer();
    while(m.find()) {
      // A field the row lacks becomes an empty string, so its placeholder simply vanishes.
      String v = row.getValue(m.group(1), "");
      // quoteReplacement keeps a $ or backslash in a value from being read as a group reference.
      m.appendReplacement(sb, Matcher.quoteReplacement(url ? Helper.URLEncode(v) : Helper.htmlEncode(v)));
    }
    return m.appendTail(sb).toString();
  }

  public String getContent(IMSession s, Result row, String cellID) throws IOException {
    return "<A HREF=\"" + fill(m_url, row, true) + "\" TITLE=\"" + fill(m_title, row, false) + "\">" + fill(m_html, row, false) + "</A>";
  }
}
