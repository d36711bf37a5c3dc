<%@ page import="mellevex.imsession.IMSession,mellevex.util.*,java.util.Properties" %><%
  // takes, breaks or checks the lock of a study's report for another server and answers the lock and last-modified lines
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    response.setContentType("text/plain");
    String study = request.getParameter("study");
    Properties p = new Properties();
    Report.getReportModified(s, study, request.getParameter("lock"), p);
    p.setProperty("LastModifiedDateTime", Report.getLastModified(study).trim());
    for (String k : p.stringPropertyNames()) {
      if (k.startsWith("IM")) response.setHeader(k, p.getProperty(k));
      out.println(k + "=" + p.getProperty(k));
    }
  }
%>
