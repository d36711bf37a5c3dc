<%@ page import="mellevex.imsession.IMSession,mellevex.exception.IMException,mellevex.http.tabs.TabBean,mellevex.layout.*,mellevex.layout.datasource.ReportDataSource,mellevex.util.*" %><%
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    LayoutRoot root = LayoutRoot.createLayoutRoot("report");
    String message = null;
    if (!s.hasRight("A")) {
      message = LocalizedMessage.getSimpleMessage("LAYOUT_NO_RIGHT");
    } else if ("POST".equals(request.getMethod())) {
      root.setPropertiesFromRequest("", s);
      try {
        root.check();
        root.save();
        message = LocalizedMessage.getSimpleMessage("LAYOUT_SAVED");
        root = LayoutRoot.createLayoutRoot("report");
      } catch (IMException e) {
        message = e.getMessage();
      }
    }
%><HTML><HEAD><TITLE><%= Helper.htmlEncode(LocalizedMessage.getCompoundMessage("LAYOUT_EDIT_TITLE", null, new Object[] {root.getName()}, false)) %></TITLE>
<% TabBean.writeStyleOnly(s); %></HEAD>
<BODY class=BgLight>
<% if (message != null) { %><P><B><%= Helper.htmlEncode(message) %></B></P><% } %>
<% if (s.hasRight("A")) { %><FORM method=post action="/imadmin/layout.jsp">
<%= root.getHtml("", LayoutPart.XMLEDITING, new ReportDataSource(s, null, null, null), null) %>
<INPUT type=submit value="<%= LocalizedMessage.getSimpleMessage("ALT_TEXT_SAVE") %>"></FORM><% } %>
</BODY></HTML>
<% } %>
