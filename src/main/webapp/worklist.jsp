<%@ page import="mellevex.imsession.*,mellevex.imtables.*,mellevex.tables.*,mellevex.lists.GenericUserList,mellevex.jsputil.FolderToolbox,mellevex.http.tabs.TabBean,mellevex.exception.IMException,mellevex.util.*,java.util.Map,java.util.Properties" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    TableDescriptor td = new TableDescriptor(WorklistResult.COLUMNS);
    Map<String, String> filters = td.processFilters(request.getParameterMap());
    String cList = request.getParameter("cList"), cFolder = request.getParameter("cFolder"), cGroup = request.getParameter("cGroup"), msg = "";
    if (cList != null) try { filters = GenericUserList.load(cList); } catch (IMException e) { msg = "<P><B>" + Helper.htmlEncode(e.getMessage()) + "</B></P>"; }
    int maxStat = mellevex.jsputil.StudyToolbox.getMaxDeletableStatus();
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></TITLE>
<% TabBean.writeStyleOnly(imSession); JSHelper.printJsInclude(out, "/js/worklist.js"); JSHelper.printJsInclude(out, "/js/tables.js"); %></HEAD>
<BODY class=BgLight><%= msg %><% if (request.getParameter("cBack") != null) { %><P><A href="<%= Helper.htmlEncode(request.getParameter("cBack")) %>"><%= LocalizedMessage.getSimpleMessage("BUTTON_BACK") %></A></P><% } %>
<FORM name="queryForm" method="get" action="/worklist.jsp"><TABLE border=0 cellspacing=1 cellpadding=2>
<%= td.getFilterForm(filters) %>
<TR><TD colspan=4><INPUT type=submit value="<%= LocalizedMessage.getSimpleMessage("WORKLIST_SEARCH") %>"> <INPUT name=cName>
 <BUTTON formaction="/lists.jsp" name=cAction value=save><%= LocalizedMessage.getSimpleMessage("LISTS_SAVE") %></BUTTON><% if (imSession.hasRight("G")) { %><INPUT type=checkbox name=cForGroup><%= LocalizedMessage.getSimpleMessage("LISTS_FOR_GROUP") %><% } %>
 <BUTTON formaction="/folders.jsp" name=cAction value=add><%= LocalizedMessage.getSimpleMessage("FOLDERS_ADD") %></BUTTON></TD></TR>
</TABLE></FORM>
<%= new ComboAction(td, ComboAction.TYPE_BATCH, imSession.regRights).getContent(imSession, null, null) %>
<%
    try {
      Properties back = new Properties();
      back.setProperty("cBack", request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
      final ComboAction rowAction = new ComboAction(td, IMEnvBase.getEnv("STUDYTBL"), imSession.regRights, maxStat, false), groupAction = new ComboAction(td, ComboAction.TYPE_ORDERGROUP, imSession.regRights, back);
      out.print(td.getHtml(imSession, cFolder != null ? WorklistResult.get(FolderToolbox.getStudies(cFolder)) : cGroup != null ? WorklistResult.selectGroup(cGroup) : WorklistResult.select(td, filters),
          new Action(td.getTableProperties(), null) { public String getContent(IMSession s, Result r, String c) throws java.io.IOException { return rowAction.getContent(s, r, c) + groupAction.getContent(s, r, c); } }));
    } catch (IMException | java.sql.SQLException e) {
      out.print("<P><B>" + Helper.htmlEncode(e.getMessage()) + "</B></P>");
    }
%>
<P><A href="/pref/preferences.jsp"><%= LocalizedMessage.getSimpleMessage("tabPreferences") %></A>
 | <A href="/lists.jsp"><%= LocalizedMessage.getSimpleMessage("LISTS_TITLE") %></A> | <A href="/folders.jsp"><%= LocalizedMessage.getSimpleMessage("FOLDERS_TITLE") %></A>
 | <A href="/archive/qr.jsp"><%= LocalizedMessage.getSimpleMessage("tabQueryRetrieve") %></A> | <A href="/archive/media.jsp"><%= LocalizedMessage.getSimpleMessage("tabMedia") %></A>
 | <A href="/imadmin/tasks.jsp"><%= LocalizedMessage.getSimpleMessage("TASKS_TITLE") %></A> | <A href="/signoff.jsp"><%= LocalizedMessage.getSimpleMessage("SIGN_OFF") %></A></P>
</BODY></HTML>
<% } %>
