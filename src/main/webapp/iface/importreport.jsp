<%@ page import="mellevex.imsession.IMSession,mellevex.util.*,java.util.Properties" %><%
  // an interface program hands in a report: its modification file (mod) for the study, as processreport.sh reads it
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    response.setContentType("text/plain");
    MultipartRequest mp = s.getMpRequest();
    String mod = mp.getParameter("mod");
    Integer rc = mod == null || mp.getParameter("recordID") == null ? null : Report.rmiImportReport(null, mp.getParameter("study"), mod, new Properties(), mp.getParameter("recordID"), Boolean.TRUE);
    out.print(rc != null && rc.intValue() == 0 ? "OK" : "FAILED");
  }
%>
