<%@ page import="mellevex.imsession.IMSession,mellevex.dotcom.*" %><%
  // a child server asks who holds the session cSessionid of this server (IMSession.getSessionInfoFromParent)
  IMSession s = new IMSession(request, response, out);
  response.setContentType("text/plain");
  if (DotcomConfig.getConfig().isNetworkAddress(s.regIP)) out.print(Dotcom.getSessionInfo(request.getParameter("cSessionid")));
  else response.sendError(403);
%>
