<%@ page import="mellevex.imsession.*,mellevex.imtables.*,mellevex.jsputil.TaskToolbox,mellevex.tables.TableDescriptor,mellevex.http.tabs.TabBean,mellevex.exception.IMException,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    if (!imSession.hasRight("A")) { out.print(LocalizedMessage.getSimpleMessage("ADMIN_ONLY")); return; }
    String action = request.getParameter("cAction"), time = request.getParameter("cTime"), command = request.getParameter("cCommand");
    String[] sel = request.getParameterValues("cSel");
    String msg = "", form = "";
    try {
      for (int i = 0; action != null && sel != null && i < sel.length; i++) {
        if ("edit".equals(action)) form += "<INPUT type=hidden name=cSel value=\"" + Helper.htmlEncode(sel[i]) + "\">";
        else if ("save".equals(action)) TaskToolbox.edit(sel[i], time == null || time.trim().length() == 0 ? null : time, command, false);
        else if ("suspend".equals(action)) TaskToolbox.edit(sel[i], null, null, true);
        else if ("schedule".equals(action)) TaskToolbox.edit(sel[i], request.getParameter("cName"), null, false);
        else if ("delete".equals(action)) TaskToolbox.delete(sel[i]);
      }
      if (form.length() > 0) {
        IMProperties task = sel.length == 1 ? TaskToolbox.read(sel[0]) : new IMProperties();
        form = "<FORM method=post action=\"/imadmin/tasks.jsp\">" + form + "<TABLE><TR><TD>" + LocalizedMessage.getSimpleMessage("FIELD_TTIM")
            + "</TD><TD><INPUT name=cTime size=20 value=\"" + Helper.htmlEncode(task.getProperty("TIME", "")) + "\"></TD></TR><TR><TD>"
            + LocalizedMessage.getSimpleMessage("FIELD_TCMD") + "</TD><TD><INPUT name=cCommand size=60 value=\"" + Helper.htmlEncode(task.getProperty("COMMAND", ""))
            + "\"></TD></TR></TABLE>" + JSHelper.getJsInputLocalizedButton(imSession, "TASKS_SAVE", "cAction", "save") + "</FORM>";
      }
    } catch (IMException e) {
      form = "";
      msg = "<P><B>" + Helper.htmlEncode(e.getMessage()) + "</B></P>";
    }
    TableDescriptor td = new TableDescriptor(new String[] {"TTIM", "TCMD", "TSTA", "TSKF"});
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("TASKS_TITLE") %></TITLE>
<% TabBean.writeStyleOnly(imSession); JSHelper.printJsInclude(out, "/js/tables.js"); %></HEAD>
<BODY class=BgLight><%= msg %><%= form %>
<%= new ComboAction(td, ComboAction.TYPE_TASK_BATCH, imSession.regRights).getContent(imSession, null, null) %>
<%= td.getHtml(imSession, TaskToolbox.getTasks(), new ComboAction(td, ComboAction.TYPE_TASK, imSession.regRights)) %>
<P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A></P>
</BODY></HTML>
<% } %>
