<%@ page import="mellevex.imsession.IMSession,mellevex.http.tabs.TabBean,mellevex.jsputil.ViewAttachments,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    if (!imSession.hasRight("A")) { out.print(LocalizedMessage.getSimpleMessage("ADMIN_ONLY")); return; }
    String msg = ViewAttachments.processAdminForm(imSession);
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("ATT_ADMIN_TITLE") %></TITLE><% TabBean.writeStyleOnly(imSession); %></HEAD>
<BODY class=BgLight><H3><%= LocalizedMessage.getSimpleMessage("ATT_ADMIN_TITLE") %></H3>
<% if (msg != null) { %><P class=message><%= msg %></P><% } %>
<%= ViewAttachments.getAdminListHTML() %>
</BODY></HTML>
<% } %>
