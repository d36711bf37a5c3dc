<%@ page import="mellevex.imsession.IMSession,mellevex.util.*" %><%
  // a trusted caller (an administrator, or a program of this machine) hands a user over (cUser, from the address cIP):
  // answers the new session's id (SID=), with which the user's browser opens /index.jsp?sessionid=<id>
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    response.setContentType("text/plain");
    s.setNonCacheable();
    String user = request.getParameter("cUser"), ip = request.getParameter("cIP");
    if (!s.hasRight("A")) out.println("ERROR=" + LocalizedMessage.getSimpleMessage("ADMIN_ONLY"));
    else if (user == null || Helper.getUserName(user) == null) out.println("ERROR=" + LocalizedMessage.getCompoundMessage("SSO_UNKNOWN_USER", null, new Object[] {user}, false));
    else out.println("SID=" + IMSession.singleSignon(user, ip == null ? request.getRemoteAddr() : ip));
  }
%>
