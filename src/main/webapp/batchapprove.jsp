<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.ReportToolbox,mellevex.http.tabs.TabBean,mellevex.util.*" %><%
  // approves the reports of the studies selected in the worklist, after the report page's confirmation
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    String[] uids = request.getParameterValues("cStudy");
    boolean confirmed = request.getParameter("cConfirm") != null;
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("CASES_WORKLIST_BATCH_APPROVE_SELECTED_STUDIES") %></TITLE><% TabBean.writeStyleOnly(imSession); %></HEAD>
<BODY class=BgLight>
<% if (uids == null) { %><P><B><%= LocalizedMessage.getSimpleMessage("BATCH_NO_STUDY") %></B></P><% } else if (!confirmed) { %>
<FORM method=post action="/batchapprove.jsp"><H3><%= LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_REPORTTOOLBOX_CONFIRM_APPROVE_MSG") %></H3>
<% for (String uid : uids) { %><P><%= Helper.htmlEncode(uid) %><INPUT type=hidden name=cStudy value="<%= Helper.htmlEncode(uid) %>"></P>
<% } %><INPUT type=hidden name=cConfirm value=true><INPUT type=submit value="<%= LocalizedMessage.getSimpleMessage("BUTTON_APPROVE") %>"></FORM>
<% } else {
     for (String uid : uids) {
       String why = ReportToolbox.approveStudy(imSession, uid);
       if (why == null) Report.logChanges(imSession, uid, null, "report approved"); %>
<P><%= Helper.htmlEncode(uid) %>: <B><%= Helper.htmlEncode(why == null ? LocalizedMessage.getSimpleMessage("BATCH_APPROVED") : why) %></B></P>
<%   }
   } %><P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A></P>
</BODY></HTML>
<% } %>
