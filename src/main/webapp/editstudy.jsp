<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.EditToolbox,mellevex.http.tabs.TabBean,mellevex.exception.*,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    // one study, or several (the worklist's batch edit): what is entered is saved into each
    String[] uids = request.getParameterValues("cStudy");
    if (uids == null) uids = new String[] {""};
    String query = "";
    for (String uid : uids) query += (query.length() > 0 ? "&" : "") + "cStudy=" + Helper.URLEncode(uid);
    boolean save = "POST".equals(request.getMethod());
    String message = null, form = "";
    try {
      if (save) {
        for (String uid : uids) EditToolbox.isStudyEditable(imSession, uid, "", "");
        for (String uid : uids) EditToolbox.saveStudy(imSession, uid, uids.length > 1);
        message = LocalizedMessage.getSimpleMessage("EDIT_SAVED");
      } else {
        form = EditToolbox.getEditForm(imSession, uids);
      }
    } catch (IMException e) {
      message = e.getMessage();
      if (save && !(e instanceof IMGeneralException)) form = EditToolbox.getEditForm(imSession, uids);
    }
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("GENERIC_EDIT") %></TITLE>
<% TabBean.writeStyleOnly(imSession); JSHelper.printJsInclude(out, "/js/worklist.js"); %></HEAD>
<BODY class=BgLight>
<% if (message != null) { %><P><B><%= Helper.htmlEncode(message) %></B></P><% } %>
<% if (form.length() > 0) { %><FORM name="editForm" method="post" action="/editstudy.jsp?<%= Helper.htmlEncode(query) %>">
<TABLE border=0 cellspacing=1 cellpadding=2>
<%= form %>
<TR><TD colspan=2><INPUT type=submit value="<%= LocalizedMessage.getSimpleMessage("ALT_TEXT_SAVE") %>"></TD></TR>
</TABLE></FORM><% } %>
<P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A></P>
</BODY></HTML>
<% } %>
