<%@ page import="mellevex.imsession.*,mellevex.imtables.*,mellevex.lists.GenericUserList,mellevex.tables.TableDescriptor,mellevex.http.tabs.TabBean,mellevex.exception.IMException,mellevex.util.*,java.util.Properties" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    String action = request.getParameter("cAction"), name = request.getParameter("cName");
    String[] sel = request.getParameterValues("cSel");
    String msg = "";
    try {
      if ("save".equals(action)) GenericUserList.save(imSession, request.getParameter("cForGroup") != null ? GenericUserList.groupOwner(imSession) : imSession.getProfileUser(),
          name, new TableDescriptor(WorklistResult.COLUMNS).processFilters(request.getParameterMap()));
      else if ("merge".equals(action) && sel != null) GenericUserList.merge(imSession, sel, name);
      else for (int i = 0; action != null && sel != null && i < sel.length; i++) {
        if ("delete".equals(action)) GenericUserList.delete(imSession, sel[i]);
        else if ("rename".equals(action)) GenericUserList.rename(imSession, sel[i], name);
        else if ("override".equals(action)) GenericUserList.override(imSession, sel[i]);
      }
    } catch (IMException e) {
      msg = "<P><B>" + Helper.htmlEncode(e.getMessage()) + "</B></P>";
    }
    TableDescriptor td = new TableDescriptor(new String[] {"LUSR", "LLST"});
    Properties pars = new Properties();
    pars.setProperty("listType", GenericUserList.FILTERS);
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("LISTS_TITLE") %></TITLE>
<% TabBean.writeStyleOnly(imSession); JSHelper.printJsInclude(out, "/js/tables.js"); %></HEAD>
<BODY class=BgLight><%= msg %>
<%= new ComboAction(td, ComboAction.TYPE_LIST_BATCH, imSession.regRights).getContent(imSession, null, null) %>
<%= td.getHtml(imSession, GenericUserList.getLists(imSession), new ComboAction(td, ComboAction.TYPE_LIST, imSession.regRights, pars)) %>
<P><A href="/worklist.jsp"><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></A></P>
</BODY></HTML>
<% } %>
