/*
 * Collects a title, a width, an HTML message and buttons; print then writes them as one table. The
 * table has a header row from Helper.header3D, the message row, and a row of the buttons' HTML in
 * the order they were added.
 */
package mellevex.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/** a dialog box: a title, a message (HTML) and a row of buttons */
public class MessageBox {
  private String m_title;
  private String m_width;
  private String m_message = "";
  private List<Button> m_buttons = new ArrayList<Button>();

  public MessageBox(String title, String width) {
    m_title = title;
    m_width = width;
  }

  public void setMessage(String html) {
    m_message = html;
  }

  public void addButton(Button b) {
    m_buttons.add(b);
  }

  public void print(JspWriter out) throws IOException {
    out.println("<TABLE class=\"MessageBox\" width=\"" + m_width + "\" border=1 cellspacing=0 cellpadding=4>");
    out.println(Helper.header3D(Helper.htmlEncode(m_title)));
    // The message is written as given, while the title above is HTML-encoded.
    out.println("<TR><TD align=center>" + m_message + "</TD></TR>");
    out.print("<TR><TD align=center>");
    for(Button b : m_buttons) {
      out.print(b.getHtml() + "&nbsp;");
    }
    out.println("</TD></TR></TABLE>");
  }
}
