package mellevex.http.tabs;

import mellevex.imsession.IMSession;

import java.io.IOException;

/** the tab bar and the look of the pages */
public class TabBean {

  public TabBean() {
  }

  public static void writeStyleOnly(IMSession s) throws IOException {
    s.out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/mellevex.css\">");
    s.isStyleWritten = true;
  }
}
