<%@ page import="mellevex.imsession.IMSession,mellevex.http.tabs.TabBean,mellevex.util.*" %><%
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    String actions = request.getParameter("actions");
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("BUTTON_VALIDATE_USER_ACTIONS") %></TITLE><% TabBean.writeStyleOnly(s); %></HEAD>
<BODY class=BgLight><H3><%= LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_USER_ACTIONS") %></H3><TABLE cellpadding=2>
<%  // a line of a .conf file is name=value; empty lines and # comments are passed over
    for (String line : (actions == null ? "" : actions).split("\r?\n")) {
      String t = line.trim();
      boolean ok = t.isEmpty() || t.startsWith("#") || t.indexOf('=') > 0; %>
<TR><TD><TT><%= Helper.htmlEncode(line) %></TT></TD><TD><%= ok ? "" : "<B class=Error>" + LocalizedMessage.getSimpleMessage("USER_ACTIONS_NOT_NAME_VALUE") + "</B>" %></TD></TR>
<%  } %></TABLE></BODY></HTML>
<% } %>
