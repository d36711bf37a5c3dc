<%@ page import="mellevex.imsession.IMSession,mellevex.imsession.IMEnvBase,mellevex.jsputil.DicomSrvToolbox,mellevex.http.tabs.TabBean,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    String cmp = request.getParameter("p_cmp");
    if ("Restart".equals(request.getParameter("p_op")) && cmp != null && cmp.matches("[a-z0-9]+")) {
      DicomSrvToolbox.restart(cmp);
    }
    // the disk check writes the disk information anew; with updateAndClean it makes space in the cache first
    String dop = request.getParameter("d_op");
    if ("updateDU".equals(dop) || "updateAndClean".equals(dop)) {
      String check = IMEnvBase.getEnv("TOOLS_HOME") + "/checkspace.sh";
      Helper.runCommand("updateDU".equals(dop) ? new String[] {check} : new String[] {check, "-c"}, null);
    }
    TabBean.readLicense(imSession);
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_TITLE") %></TITLE><% TabBean.writeStyleOnly(imSession); %></HEAD>
<BODY class=BgLight>
<%= DicomSrvToolbox.getServerStatus(imSession) %>
<%= DicomSrvToolbox.getDiskUsage(imSession) %>
<%= DicomSrvToolbox.getArchiveUsage() %>
<%= DicomSrvToolbox.getVolumeInformation() %>
<%= DicomSrvToolbox.getLicenseInfo(imSession) %>
<%= DicomSrvToolbox.getVersionInfo() %>
<%= DicomSrvToolbox.getRegistrationStatus() %>
</BODY></HTML>
<% } %>
