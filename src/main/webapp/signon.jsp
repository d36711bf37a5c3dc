<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.LogForm" %><%
  // the target of the sign-on form: no session is needed here
  IMSession imSession = new IMSession(request, response, out);
  String dest = request.getParameter("regDest");
  String msg = LogForm.signOn(imSession);
  if (msg == null) {
    response.sendRedirect(dest == null || dest.length() == 0 ? "/index.jsp" : dest);
  } else {
    LogForm.writeLogForm(imSession, msg, dest);
  }
%>
