<%@ page import="mellevex.imsession.IMSession,mellevex.http.RMISubstitute" %><%
  // another server of the network runs a remote call here (RMISubstitute.invokeThere)
  IMSession s = new IMSession(request, response, out);
  response.setContentType("text/plain");
  String answer = RMISubstitute.answer(s.regIP, request.getParameter("call"));
  if (answer != null) out.print(answer);
  else response.sendError(403);
%>
