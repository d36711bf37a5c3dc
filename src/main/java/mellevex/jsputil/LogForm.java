/*
 * Writes the sign-on form and checks what it posts. writeLogForm prints a page whose form posts
 * cUser, cPassword and the hidden regDest to /signon.jsp. signOn then looks that user up in the
 * access table, tests the server restriction and only then calls loginUser on the session.
 */
package mellevex.jsputil;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** the sign-on page and its target, signon.jsp */
public class LogForm {

  public static void writeLogForm(IMSession s, String message, String destinationUrl) throws IOException {
    s.out.println("<HTML><HEAD><TITLE>" + Helper.htmlEncode(IMEnvBase.getEnv("PRODUCT_NAME")) + " - "
        + LocalizedMessage.getSimpleMessage("LOGON_TITLE") + "</TITLE>");
    TabBean.writeStyleOnly(s);
    s.out.println("</HEAD><BODY class=BgLight><BR><BR><CENTER>");
    s.out.println("<FORM method=post action=\"/signon.jsp\"><TABLE border=1 cellpadding=0 cellspacing=0 width=\"40%\">");
    s.out.println(Helper.header3D(LocalizedMessage.getSimpleMessage("LOGON_TITLE")));
    // The message shows above the fields in red; it is HTML-encoded, so text taken from a request
    // prints as text.
    s.out.println("<TR><TD align=center><TABLE border=0><TR><TD colspan=2><FONT COLOR=#FF0000>"
        + Helper.htmlEncode(message) + "</FONT></TD></TR>");
    s.out.println("<TR><TD>" + LocalizedMessage.getSimpleMessage("LOGON_USER") + "</TD><TD><INPUT name=cUser></TD></TR>");
    s.out.println("<TR><TD>" + LocalizedMessage.getSimpleMessage("LOGON_PASSWORD")
        + "</TD><TD><INPUT type=password name=cPassword></TD></TR>");
    // regDest carries destinationUrl through the post; encoding keeps a quote in the URL from
    // ending the attribute.
    s.out.println("<TR><TD colspan=2 align=right><INPUT type=hidden name=regDest value=\""
        + Helper.htmlEncode(destinationUrl) + "\"><INPUT type=submit value=\""
        + LocalizedMessage.getSimpleMessage("LOGON_BUTTON") + "\"></TD></TR></TABLE></TD></TR></TABLE></FORM>");
    s.out.println("</CENTER></BODY></HTML>");
  }

  /**
   * checks the posted cUser and cPassword against the users' table and signs the user on
   * @return null when signed on, else the message why not
   */
  public static String signOn(IMSession s) throws SQLException {
    // The database hashes the posted password with SHA2-256 and compares it with PASSWD, so an
    // unknown user and a wrong password both give no row and the same message.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT RESTRICTSERVER FROM " + IMEnvBase.getEnv("ACCESSTBL")
        + " WHERE ID=? AND PASSWD=SHA2(?,256)")) {
      ps.setString(1, s.request.getParameter("cUser"));
      ps.setString(2, s.request.getParameter("cPassword"));
      ResultSet rs = ps.executeQuery();
      if(!rs.next()) {
        return LocalizedMessage.getSimpleMessage("LOGON_REFUSED");
      }
      // A user who matches may still be bound to other servers by RESTRICTSERVER, which the
      // session judges.
      if(!s.isUserLegalOnThisServer(rs.getString("RESTRICTSERVER"))) {
        return LocalizedMessage.getSimpleMessage("LOGON_NOT_HERE");
      }
    }
    // Reached only after both checks pass, when the try block has already closed the statement.
    s.loginUser(s.request.getParameter("cUser"), null);
    return null;
  }
}
