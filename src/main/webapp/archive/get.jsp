<%@ page import="mellevex.imsession.IMSession,mellevex.jsputil.DotcomToolbox,mellevex.jsputil.PriorToolbox,mellevex.http.tabs.TabBean,mellevex.exception.IMException,mellevex.util.*" %><%
  // the retrieve link of a worklist row and the Q/R rows' Get and Move, cDevStudy=<source> <study>: the source sends the study here
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    String[] devStudy = imSession.imRequest.getVal("cDevStudy", "").split("[ +]", 2);
    String moveTo = request.getParameter("cMoveTo");
    String message;
    try {
      if (devStudy.length < 2) throw new IMException(LocalizedMessage.getSimpleMessage("QR_NO_STUDY"));
      // a server of the network (null: the source is none), else a DICOM node
      message = moveTo == null ? DotcomToolbox.retrieveStudy(imSession, devStudy[0], devStudy[1]) : null;
      if (message == null) {
        PriorToolbox.retrieve(devStudy[0], devStudy[1], moveTo);
        message = Helper.htmlEncode(LocalizedMessage.getSimpleMessage(moveTo == null ? "QR_RETRIEVING" : "QR_MOVING") + " " + devStudy[1] + " (" + devStudy[0] + (moveTo == null ? "" : " > " + moveTo) + ")");
      }
    } catch (IMException e) {
      message = Helper.htmlEncode(e.getMessage());
    }
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("GENERIC_GET") %></TITLE><% TabBean.writeStyleOnly(imSession); %></HEAD>
<BODY class=BgLight>
<P><B><%= message %></B></P>
<P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A>
 | <A href="/archive/qr.jsp"><%= LocalizedMessage.getSimpleMessage("tabQueryRetrieve") %></A></P>
</BODY></HTML>
<% } %>
