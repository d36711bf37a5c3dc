<%@ page import="mellevex.imsession.*,mellevex.imtables.*,mellevex.jsputil.PriorToolbox,mellevex.tables.TableDescriptor,mellevex.http.tabs.TabBean,mellevex.exception.IMException,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    TableDescriptor td = new TableDescriptor(QRResult.COLUMNS);
    String dir = IMEnvBase.getEnv("MEDIA_DIR");
    String get = request.getParameter("cGet");
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("tabMedia") %></TITLE>
<% TabBean.writeStyleOnly(imSession); JSHelper.printJsInclude(out, "/js/worklist.js"); JSHelper.printJsInclude(out, "/js/qr.js"); %></HEAD>
<BODY class=BgLight>
<%
    try {
      if (get != null) {
        PriorToolbox.importMedia(td, dir, get);
        out.print("<P><B>" + LocalizedMessage.getSimpleMessage("QR_RETRIEVING") + " " + Helper.htmlEncode(get) + "</B></P>");
      }
      out.print(td.getHtml(imSession, QRResult.readMedia(td, dir), new ComboAction(td, ComboAction.TYPE_MEDIA, imSession.regRights)));
    } catch (IMException e) {
      out.print("<P><B>" + Helper.htmlEncode(e.getMessage()) + "</B></P>");
    }
%>
<P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A>
 | <A href="/archive/qr.jsp"><%= LocalizedMessage.getSimpleMessage("tabQueryRetrieve") %></A></P>
</BODY></HTML>
<% } %>
