<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.ReportToolbox,mellevex.http.RMISubstitute,mellevex.http.tabs.TabBean,mellevex.util.*" %><%
  // sets the final report rID of a study back to preliminary
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    boolean ok = ReportToolbox.initSession(s);
    String study = s.sessionVariables.getProperty("sourceStudy");
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("BUTTON_UNFINAL") %></TITLE><% TabBean.writeStyleOnly(s); %></HEAD>
<BODY class=BgLight><center><H3><%
    if (!ok || study == null || request.getParameter("rID") == null || !"true".equals(s.sessionVariables.getProperty("bAdminRight"))) {
      out.print(LocalizedMessage.getSimpleMessage("REPORT_NO_RIGHT"));
    } else {
      boolean done = false;
      try {
        done = ReportToolbox.rmiUnfinalReport(new RMISubstitute.RMIContext(), study, request.getParameter("rID"), request.getParameter("cReason"), s.regID);
      } catch (Exception e) {
        Helper.ERRORLOG("unfinal.jsp", e.toString());
      }
      out.print(LocalizedMessage.getSimpleMessage(done ? "REPORT_UNFINAL_DONE" : "REPORT_UNFINAL_FAILED"));
    }
%></H3><A href="reportview.jsp?<%= Helper.htmlEncode(s.sessionVariables.getProperty("urlParam", "")) %>"><%= LocalizedMessage.getSimpleMessage("BUTTON_BACK") %></A>
</center></BODY></HTML>
<% } %>
