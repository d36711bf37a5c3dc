<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.StudyToolbox,mellevex.http.tabs.TabBean,mellevex.exception.IMException,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    String[] uids = request.getParameterValues("cStudy");
    String message;
    try {
      StudyToolbox.mergeStudies(imSession, uids);
      message = LocalizedMessage.getSimpleMessage("MERGE_DONE") + " " + uids[0];
    } catch (IMException | java.sql.SQLException e) {
      message = e.getMessage();
    }
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("CASES_WORKLIST_MERGE_SELECTED_STUDIES") %></TITLE><% TabBean.writeStyleOnly(imSession); %></HEAD>
<BODY class=BgLight><P><B><%= Helper.htmlEncode(message) %></B></P>
<P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A></P>
</BODY></HTML>
<% } %>
