<%@ page import="mellevex.imsession.*,mellevex.imtables.*,mellevex.jsputil.FolderToolbox,mellevex.tables.TableDescriptor,mellevex.http.tabs.TabBean,mellevex.exception.IMException,mellevex.util.*,java.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    String action = request.getParameter("cAction"), folder = request.getParameter("cFolder"), name = request.getParameter("cName");
    String msg = "";
    try {
      if ("add".equals(action)) {
        TableDescriptor wl = new TableDescriptor(WorklistResult.COLUMNS);
        List<String> studies = new ArrayList<String>();
        for (WorklistResult r : WorklistResult.select(wl, wl.processFilters(request.getParameterMap()))) studies.add(r.getValue("SYUI"));
        FolderToolbox.addStudies(imSession, name, studies);
      }
      else if ("delete".equals(action)) FolderToolbox.delete(imSession, folder);
      else if ("rename".equals(action)) FolderToolbox.rename(imSession, folder, name);
    } catch (IMException | java.sql.SQLException e) {
      msg = "<P><B>" + Helper.htmlEncode(e.getMessage()) + "</B></P>";
    }
    TableDescriptor td = new TableDescriptor(new String[] {"FLDR"});
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("FOLDERS_TITLE") %></TITLE>
<% TabBean.writeStyleOnly(imSession); JSHelper.printJsInclude(out, "/js/tables.js"); %></HEAD>
<BODY class=BgLight><%= msg %>
<%= td.getHtml(imSession, FolderToolbox.getFolders(imSession), new ComboAction(td, ComboAction.TYPE_FOLDER, imSession.regRights)) %>
<P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A></P>
</BODY></HTML>
<% } %>
