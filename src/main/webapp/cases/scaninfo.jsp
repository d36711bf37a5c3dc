<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.ViewAttachments" %><%
  // the scanning client's questions (its settings, the doctypes, an order's or a study's schedule), in key=value lines
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    response.setContentType("text/plain");
    s.setNonCacheable();
    out.print(ViewAttachments.getScanInfo(s, request.getParameter("cCategory"), request.getParameter("cDoctype"),
      request.getParameter("cDefault"), request.getParameter("cOrder"), request.getParameter("cStudy")));
  }
%>
