<%@ page import="mellevex.imsession.*,mellevex.imtables.*,mellevex.tables.TableDescriptor,mellevex.http.tabs.TabBean,mellevex.exception.IMException,mellevex.util.*,java.util.Map" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    TableDescriptor td = new TableDescriptor(WorklistResult.COLUMNS);
    Map<String, String> filters = td.processFilters(request.getParameterMap());
    int maxStat = mellevex.jsputil.StudyToolbox.getMaxDeletableStatus();
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></TITLE>
<% TabBean.writeStyleOnly(imSession); JSHelper.printJsInclude(out, "/js/worklist.js"); %></HEAD>
<BODY class=BgLight>
<FORM name="queryForm" method="get" action="/worklist.jsp"><TABLE border=0 cellspacing=1 cellpadding=2>
<%= td.getFilterForm(filters) %>
<TR><TD colspan=4><INPUT type=submit value="<%= LocalizedMessage.getSimpleMessage("WORKLIST_SEARCH") %>"></TD></TR>
</TABLE></FORM>
<%= new ComboAction(td, ComboAction.TYPE_BATCH, imSession.regRights).getContent(imSession, null, null) %>
<%
    try {
      out.print(td.getHtml(imSession, WorklistResult.select(td, filters),
          new ComboAction(td, IMEnvBase.getEnv("STUDYTBL"), imSession.regRights, maxStat, false)));
    } catch (IMException | java.sql.SQLException e) {
      out.print("<P><B>" + Helper.htmlEncode(e.getMessage()) + "</B></P>");
    }
%>
<P><A href="/pref/preferences.jsp"><%= LocalizedMessage.getSimpleMessage("tabPreferences") %></A>
 | <A href="/signoff.jsp"><%= LocalizedMessage.getSimpleMessage("SIGN_OFF") %></A></P>
</BODY></HTML>
<% } %>
