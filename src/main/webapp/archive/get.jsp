<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.PriorToolbox,mellevex.http.tabs.TabBean,mellevex.exception.IMException,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    String[] devStudy = imSession.imRequest.getVal("cDevStudy", "").split("[ +]", 2);
    String moveTo = request.getParameter("cMoveTo");
    String message;
    try {
      if (devStudy.length < 2) throw new IMException(LocalizedMessage.getSimpleMessage("QR_NO_STUDY"));
      PriorToolbox.retrieve(devStudy[0], devStudy[1], moveTo);
      message = LocalizedMessage.getSimpleMessage(moveTo == null ? "QR_RETRIEVING" : "QR_MOVING") + " " + devStudy[1] + " (" + devStudy[0] + (moveTo == null ? "" : " > " + moveTo) + ")";
    } catch (IMException e) {
      message = e.getMessage();
    }
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("GENERIC_GET") %></TITLE><% TabBean.writeStyleOnly(imSession); %></HEAD>
<BODY class=BgLight>
<P><B><%= Helper.htmlEncode(message) %></B></P>
<P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A>
 | <A href="/archive/qr.jsp"><%= LocalizedMessage.getSimpleMessage("tabQueryRetrieve") %></A></P>
</BODY></HTML>
<% } %>
