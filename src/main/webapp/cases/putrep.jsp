<%@ page import="mellevex.imsession.IMSession,mellevex.dotcom.Dotcom,mellevex.jsputil.ReportToolbox,mellevex.util.*,java.util.Properties" %><%
  // the desktop client's upload of a report (multipart or url-encoded); answered with text ending in OK or FAILED;
  // the upload of a study that another server owns is forwarded there
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    response.setContentType("text/plain");
    MultipartRequest mp = s.getMpRequest();
    String owner = Dotcom.getProxyID(s, mp.getParameter("study"), false);
    if (owner != null) {
      String answer = Proxy.forwardUpload(s, owner, "/cases/putrep.jsp");
      out.print(answer != null && answer.trim().endsWith("OK") ? "OK" : "FAILED");
      return;
    }
    Properties prp = ReportToolbox.createPrpFromParams(s, mp, request);
    boolean ok = Report.putrep(s, prp, !"false".equals(mp.getParameter("unlock")));
    if (ok) Report.logChanges(s, prp.getProperty("STUDY"), null, "report uploaded");
    out.print(ok ? "OK" : "FAILED");
  }
%>
