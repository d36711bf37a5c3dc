<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.StudyToolbox,mellevex.http.tabs.TabBean,mellevex.exception.IMException,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    String[] uids = request.getParameterValues("cStudy");
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("OPER_DELETE") %></TITLE><% TabBean.writeStyleOnly(imSession); %></HEAD>
<BODY class=BgLight>
<% if (uids == null) { %><P><B><%= LocalizedMessage.getSimpleMessage("BATCH_NO_STUDY") %></B></P><% }
   for (int i = 0; uids != null && i < uids.length; i++) {
     String result = LocalizedMessage.getSimpleMessage("STUDY_DELETED");
     try {
       StudyToolbox.deleteStudy(imSession, uids[i]);
     } catch (IMException | java.sql.SQLException e) {
       result = e.getMessage();
     } %><P><%= Helper.htmlEncode(uids[i]) %>: <B><%= Helper.htmlEncode(result) %></B></P>
<% } %><P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A></P>
</BODY></HTML>
<% } %>
