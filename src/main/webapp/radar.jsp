<%@ page import="mellevex.imsession.IMSession,mellevex.layout.*,mellevex.layout.datasource.ReportDataSource,mellevex.util.*" %><%
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("RADAR_TITLE") %></TITLE></HEAD><BODY class=BgLight>
<% if (!s.hasRight("6")) { %><H3><%= LocalizedMessage.getSimpleMessage("RADAR_NO_RIGHT") %></H3><% } else {
    String auth = RadarElement.getAuthJSON(new ReportDataSource(s, null, null, null), LayoutRoot.createLayoutRoot("report"), s); %>
<script type="text/javascript">
var auth = JSON.parse(<%= JSHelper.toJSON(auth) %>);
if (auth.SessionId) location.replace(<%= JSHelper.toJSON(RadarElement.getRadarUrlBase()) %> + "/session/" + encodeURIComponent(auth.SessionId));
else document.write("<H3>" + <%= JSHelper.toJSON(LocalizedMessage.getSimpleMessage("RADAR_NO_SESSION")) %> + "</H3>");
</script>
<% } %></BODY></HTML>
<% } %>
