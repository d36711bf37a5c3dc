<%@ page import="mellevex.imsession.IMSession,mellevex.http.tabs.TabBean,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_VALIDATE_REPOSITORY_SETTINGS") %></TITLE><% TabBean.writeStyleOnly(imSession); %></HEAD>
<BODY class=BgLight>
<%= imSession.hasRight("@") ? new RepositoryValidator().validateAll() : LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_NOT_ALLOWED") %>
<P><A href="/srvinfo.jsp"><%= LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_TITLE") %></A></P>
</BODY></HTML>
<% } %>
