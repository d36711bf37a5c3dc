<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.ReportToolbox,mellevex.util.*,java.util.Properties" %><%
  // the desktop client's upload of a report (multipart or url-encoded); answered with text ending in OK or FAILED
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    response.setContentType("text/plain");
    MultipartRequest mp = s.getMpRequest();
    Properties prp = ReportToolbox.createPrpFromParams(s, mp, request);
    boolean ok = Report.putrep(s, prp, !"false".equals(mp.getParameter("unlock")));
    if (ok) Report.logChanges(s, prp.getProperty("STUDY"), null, "report uploaded");
    out.print(ok ? "OK" : "FAILED");
  }
%>
