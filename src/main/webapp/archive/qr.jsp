<%@ page import="mellevex.imsession.*,mellevex.imtables.*,mellevex.tables.TableDescriptor,mellevex.http.tabs.TabBean,mellevex.exception.IMException,mellevex.util.*,java.util.Map" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    TableDescriptor td = new TableDescriptor(QRResult.COLUMNS);
    Map<String, String> filters = td.processFilters(request.getParameterMap());
    Map<String, String[]> nodes = QRResult.getNodes();
    String node = request.getParameter("cNode");
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("tabQueryRetrieve") %></TITLE>
<% TabBean.writeStyleOnly(imSession); JSHelper.printJsInclude(out, "/js/worklist.js"); JSHelper.printJsInclude(out, "/js/qr.js"); %>
<SCRIPT language="JavaScript">qrNodes = [<% for (String n : nodes.keySet()) { %><%= JSHelper.toJSON(n) %>, <% } %>];</SCRIPT></HEAD>
<BODY class=BgLight>
<FORM name="queryForm" method="get" action="/archive/qr.jsp"><TABLE border=0 cellspacing=1 cellpadding=2>
<%= td.getFilterForm(filters) %>
<TR><TD class=BgContrast>&nbsp;&nbsp;<%= LocalizedMessage.getSimpleMessage("QR_NODE") %></TD><TD colspan=3><SELECT name="cNode">
<% for (String n : nodes.keySet()) { %><OPTION<%= n.equals(node) ? " selected" : "" %>><%= Helper.htmlEncode(n) %></OPTION><% } %>
</SELECT></TD></TR>
<TR><TD colspan=4><INPUT type=submit value="<%= LocalizedMessage.getSimpleMessage("WORKLIST_SEARCH") %>"></TD></TR>
</TABLE></FORM>
<%
    if (node != null) {
      try {
        out.print(td.getHtml(imSession, QRResult.query(td, node, filters), new ComboAction(td, ComboAction.TYPE_QR, imSession.regRights)));
      } catch (IMException e) {
        out.print("<P><B>" + Helper.htmlEncode(e.getMessage()) + "</B></P>");
      }
    }
%>
<P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A>
 | <A href="/archive/media.jsp"><%= LocalizedMessage.getSimpleMessage("tabMedia") %></A></P>
</BODY></HTML>
<% } %>
