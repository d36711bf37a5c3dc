<%@ page import="mellevex.imsession.IMSession,mellevex.http.tabs.TabBean,mellevex.jsputil.DotcomToolbox,mellevex.util.*" %><%
  // the retrieve link of a worklist row, cDevStudy=<source> <study>: the source sends the study here
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    String[] devStudy = (request.getParameter("cDevStudy") + " ").split(" ", 2);
    String dev = devStudy[0], study = devStudy[1].trim();
    // a server of the network (null: dev is none)
    String msg = DotcomToolbox.retrieveStudy(s, dev, study);
    if (msg == null) msg = LocalizedMessage.getCompoundMessage("GET_UNKNOWN_SOURCE", null, new Object[] {dev}, true);
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("GET_TITLE") %></TITLE><% TabBean.writeStyleOnly(s); %></HEAD>
<BODY class=BgLight><H3><%= msg %></H3><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("BUTTON_BACK") %></A></BODY></HTML>
<% } %>
