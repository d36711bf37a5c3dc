<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.ViewAttachments" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    ViewAttachments.showAttachment(imSession);
  }
%>