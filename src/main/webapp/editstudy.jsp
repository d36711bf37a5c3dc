<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.EditToolbox,mellevex.http.tabs.TabBean,mellevex.exception.*,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    String uid = request.getParameter("cStudy");
    boolean save = "POST".equals(request.getMethod());
    String message = null, form = "";
    try {
      if (save) {
        EditToolbox.saveStudy(imSession, uid);
        message = LocalizedMessage.getSimpleMessage("EDIT_SAVED");
      } else {
        form = EditToolbox.getEditForm(imSession, uid);
      }
    } catch (IMException e) {
      message = e.getMessage();
      if (save && !(e instanceof IMGeneralException)) form = EditToolbox.getEditForm(imSession, uid);
    }
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("GENERIC_EDIT") %></TITLE>
<% TabBean.writeStyleOnly(imSession); JSHelper.printJsInclude(out, "/js/worklist.js"); %></HEAD>
<BODY class=BgLight>
<% if (message != null) { %><P><B><%= Helper.htmlEncode(message) %></B></P><% } %>
<% if (form.length() > 0) { %><FORM name="editForm" method="post" action="/editstudy.jsp?cStudy=<%= Helper.URLEncode(uid) %>">
<TABLE border=0 cellspacing=1 cellpadding=2>
<%= form %>
<TR><TD colspan=2><INPUT type=submit value="<%= LocalizedMessage.getSimpleMessage("ALT_TEXT_SAVE") %>"></TD></TR>
</TABLE></FORM><% } %>
<P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A></P>
</BODY></HTML>
<% } %>
