<%@ page import="mellevex.imsession.*,mellevex.util.*" %><%
  // a trusted caller (an administrator, or a program of this machine) hands a user over (cUser, from the address cIP):
  // answers the new session's id (SID=), with which the user's browser opens /index.jsp?sessionid=<id>
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    response.setContentType("text/plain");
    s.setNonCacheable();
    String user = request.getParameter("cUser"), ip = request.getParameter("cIP");
    java.sql.PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT ID FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?");
    ps.setString(1, user);
    boolean known = ps.executeQuery().next();
    ps.close();
    if (!s.hasRight("A")) out.println("ERROR=" + LocalizedMessage.getSimpleMessage("ADMIN_ONLY"));
    else if (user == null || !known) out.println("ERROR=" + LocalizedMessage.getCompoundMessage("SSO_UNKNOWN_USER", null, new Object[] {user}, false));
    else out.println("SID=" + IMSession.singleSignon(user, ip == null ? request.getRemoteAddr() : ip));
  }
%>
