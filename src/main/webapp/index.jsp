<%@ page import="mellevex.imsession.IMSession,mellevex.imsession.IMEnvBase,mellevex.jsputil.TabToolbox,mellevex.http.tabs.TabBean,mellevex.util.*,java.io.File" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    // the start page chosen in the user's preferences, where that page is there
    String start = TabToolbox.STARTPAGESMAP.get(UserPreferences.getPrefValue(imSession.regID, "default_page"));
    if (start != null && new File(application.getRealPath(start)).exists()) {
      response.sendRedirect(start);
      return;
    }
%><HTML><HEAD><TITLE><%= IMEnvBase.getEnv("PRODUCT_NAME") %></TITLE><% TabBean.writeStyleOnly(imSession); %></HEAD>
<BODY class=BgLight>
<P><%= Helper.htmlEncode(LocalizedMessage.getCompoundMessage("SIGNED_ON_AS", null, new Object[] {imSession.regID}, false)) %></P>
<P><A href="/pref/preferences.jsp"><%= LocalizedMessage.getSimpleMessage("tabPreferences") %></A>
 | <A href="/signoff.jsp"><%= LocalizedMessage.getSimpleMessage("SIGN_OFF") %></A></P>
</BODY></HTML>
<% } %>
