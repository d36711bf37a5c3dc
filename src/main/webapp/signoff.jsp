<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.LogForm,mellevex.util.LocalizedMessage" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    IMSession.passiveSession(imSession._sid, "Signoff", null, null, null);
    LogForm.writeLogForm(imSession, LocalizedMessage.getSimpleMessage("SIGNED_OFF"), "/index.jsp");
  }
%>
