<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.ViewAttachments" %><%
  // the attachment files of a study (cStudy) or an order (cOrder) with their links, in key=value lines
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    response.setContentType("text/plain");
    s.setNonCacheable();
    try {
      out.print(ViewAttachments.getAttachmentList(s, request.getParameter("cStudy"), request.getParameter("cOrder")));
    } catch (RuntimeException e) {
      out.print("ERROR=" + e.getMessage());
    }
  }
%>
