<%@ page import="mellevex.imsession.IMSession,mellevex.imsession.IMEnvBase,mellevex.jsputil.AttachmentManager,mellevex.jsputil.ReportToolbox,mellevex.layout.LayoutPart,mellevex.layout.LayoutRoot,mellevex.layout.datasource.ReportDataSource,mellevex.http.tabs.TabBean,mellevex.types.IMType,mellevex.types.date.IMTypeDA_TM,mellevex.types.enumeration.IMTypesi,mellevex.types.string.IMTypePN,mellevex.util.*,java.util.*" %><%
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    boolean ok = ReportToolbox.initSession(s);
    Properties sv = s.sessionVariables;
    if (ok && s.COOKIE.getProperty("sessionid") == null) {
      // without a session (the local system user) no report lock can be held: the report is shown read-only
      sv.setProperty("bReportRight", "false");
      sv.setProperty("bApproveRight", "false");
    }
    String study = sv.getProperty("sourceStudy");
    String ua = request.getHeader("user-agent");
    if (ok && study != null && ua != null && ua.startsWith("PracticeBuilder")) {
      // the desktop client's plain-text feed of the report
      if (ReportToolbox.checkUserAgent(s)) ReportToolbox.parseReport(s, study);
      return;
    }
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("REPORT_TITLE") %></TITLE><% TabBean.writeStyleOnly(s); %>
<script type="text/javascript" src="/js/report.js"></script></HEAD>
<BODY class=BgLight><center>
<%
    if (!ok || study == null || Report.fillStudyPrps(study, new Properties(), new Properties()) == null) {
      out.println("<H3>" + (ok ? Helper.htmlEncode(LocalizedMessage.getCompoundMessage("REPORT_UNKNOWN_STUDY", null, new Object[] {sv.getProperty("study")}, false))
          : LocalizedMessage.getSimpleMessage("REPORT_NO_STUDY")) + "</H3></center></BODY></HTML>");
      return;
    }
    Properties lockProps = new Properties();
    String op = s.getButtonParam("cOp");
    String error = null;
    if ("Save".equals(op)) {
      error = ReportToolbox.checkAndDoSave(s);
    } else if ("Approve".equals(op)) {
      ReportToolbox.checkAndDoApprove(s, lockProps, 1000);
    } else if ("Print".equals(op)) {
      // the printer fetches the page's print view from this server
      error = AttachmentManager.printHTML("http://" + IMEnvBase.getEnv("SERVERIP") + ":" + request.getLocalPort() + "/"
          + sv.getProperty("urlName") + "?" + sv.getProperty("urlParam") + "cPrintFriendly=true", s, null).trim();
      if (error.length() == 0) error = LocalizedMessage.getCompoundMessage("ATT_PRINTED", null, new Object[] {study}, false);
    } else if ("Correct".equals(op) && "true".equals(sv.getProperty("bApproveRight"))) {
      // only an approved (final) interpretation is set back
      String uid = request.getParameter("int0_sopiuid");
      if (!ReportToolbox.getState(uid).equals(((IMTypesi) IMType.getTypeFor("si")).displayText("APPROVED"))
          || !ReportToolbox.doCorrect(s, study, uid, request.getParameter("int0_typeid"), true))
        error = LocalizedMessage.getSimpleMessage("REPORT_NOT_CORRECTED");
    } else if ("true".equals(sv.getProperty("bReportRight"))) {
      String problem = ReportToolbox.checkReportLock(s, lockProps, 0);
      if (problem != null) sv.setProperty("messageType", problem);
    }
    if (ReportToolbox.checkAndPrintMessageWindow(s, lockProps)) return;
    if (op != null && op.matches("Save|Approve") && error == null && request.getParameter("cChangeID") != null)
      Report.logChanges(s, study, null, "report " + ("Save".equals(op) ? "saved" : "approved"));

    Properties prp = new Properties(), pInt = new Properties();
    Vector<Properties> ints = new Vector<Properties>();
    ReportToolbox.parseReport(s, prp, ints, new Vector<Properties>());
    boolean edit = "true".equals(sv.getProperty("bEdit")) && "true".equals(sv.getProperty("bReportRight"));
    if (edit) ReportToolbox.setPropertiesFromRequest(s, prp, ints, pInt);
    IMTypesi si = (IMTypesi) IMType.getTypeFor("si");
    String action = sv.getProperty("urlName") + "?" + sv.getProperty("urlParam");
%><TABLE width="100%" border=0 cellspacing=0><% ReportToolbox.printPageHeader(s, ""); %></TABLE>
<DIV align=right><%= LayoutRoot.createLayoutRoot("report").getHtml("", "true".equals(request.getParameter("cPrintFriendly")) ? LayoutPart.PRINTFRIENDLY
    : edit ? LayoutPart.EDITING : LayoutPart.VIEWING, new ReportDataSource(s, prp, ints, null), null) %></DIV>
<% if (error != null) { %><H3 class=Error><%= Helper.htmlEncode(error) %></H3><% } %>
<% if (edit) { %><FORM action="<%= Helper.htmlEncode(action) %>" method=post name="reportForm">
<% ReportToolbox.printCommonHidden(s); %>
<INPUT type=hidden name=cChangeID value="<%= System.currentTimeMillis() + "." + Helper.getCounter() %>">
<% if (prp.getProperty("results_sopiuid") != null) { %><INPUT type=hidden name=results_sopiuid value="<%= Helper.htmlEncode(prp.getProperty("results_sopiuid")) %>"><% } %>
<% } %><TABLE width="100%" border=1 cellspacing=0 cellpadding=4>
<%= Helper.header3D(LocalizedMessage.getSimpleMessage("REPORT_IMPRESSION")) %>
<TR><TD><% if (edit) { %><TEXTAREA name=impression rows=4 cols=90><%= Helper.htmlEncode(prp.getProperty("impression")) %></TEXTAREA><%
  } else { %><%= Helper.htmlEncode(prp.getProperty("impression"), true, false) %><% } %>&nbsp;</TD></TR>
<%
    for (int i = 0; i < ints.size() + (edit ? 1 : 0); i++) {
      Properties ip = i < ints.size() ? ints.get(i) : pInt;
      String uid = ip.getProperty("sopiuid"), statid = ip.getProperty("statid", "CREATED"), key = "int" + i + "_";
      String before = sv.getProperty("pics", "");
      boolean approved = ReportToolbox.processInterpretation(s, ip);
      String pics = sv.getProperty("pics", "").substring(before.length());
%><%= Helper.header3D(LocalizedMessage.getSimpleMessage(uid == null ? "REPORT_NEW_INTERPRETATION" : "REPORT_INTERPRETATION") + " " + (i + 1)) %>
<TR><TD><%= LocalizedMessage.getSimpleMessage("REPORT_STATUS") %>: <B><%= uid == null ? "" : Helper.htmlEncode(ReportToolbox.getState(uid)) %></B>
 &nbsp; <%= LocalizedMessage.getSimpleMessage("REPORT_AUTHOR") %>: <%= Helper.htmlEncode(IMTypePN.displayOrdinaryText(ip.getProperty("author", ""))) %>
 &nbsp; <%= LocalizedMessage.getSimpleMessage("REPORT_RECORDED") %>: <%= new IMTypeDA_TM().displayReport(ip.getProperty("recdate", "") + "_" + ip.getProperty("rectime", "")) %>
<% if (approved) { %> &nbsp; <%= LocalizedMessage.getSimpleMessage("REPORT_APPROVED_BY") %>: <%= Helper.htmlEncode(IMTypePN.displayOrdinaryText(ip.getProperty("approver", ""))) + " " + new IMTypeDA_TM().displayReport(ip.getProperty("appdate", "")) %><% } %><BR>
<%    if (edit) {
        String orig = "50";
        if (uid != null) { %><INPUT type=hidden name=<%= key %>sopiuid value="<%= Helper.htmlEncode(uid) %>"><% } else { %><INPUT type=hidden name=<%= key %>isNew value=true><% } %>
<INPUT type=hidden name=<%= key %>typeid value="<%= Helper.htmlEncode(ip.getProperty("typeid", ints.isEmpty() ? "REPORT" : "AMENDMENT")) %>">
<SELECT name=<%= key %>statid><%
        for (Map.Entry<String, String> e : IMTypesi.MAIN_STATUS_2_STATUS_ID.entrySet()) {
          boolean sel = e.getValue().equals(statid) || e.getKey().equals(statid);
          if (sel) orig = e.getKey(); %><OPTION value="<%= e.getKey() %>"<%= sel ? " selected" : "" %>><%= Helper.htmlEncode(si.displayText(e.getValue())) %></OPTION><%
        } %></SELECT><INPUT type=hidden name=<%= key %>statid_orig value="<%= orig %>"><BR>
<TEXTAREA name=<%= key %>text rows=8 cols=90><%= Helper.htmlEncode(ip.getProperty("text")) %></TEXTAREA>
<%    } else { %><%= Helper.htmlEncode(ip.getProperty("text"), true, false) %>
<%      if (!approved && "true".equals(sv.getProperty("bApproveRight"))) { %><FORM action="<%= Helper.htmlEncode(action) %>" method=post><%= ReportToolbox.getCommonHidden(s, "", "Approve") %>
<INPUT type=hidden name=int0_sopiuid value="<%= Helper.htmlEncode(uid) %>"><INPUT type=hidden name=int0_typeid value="<%= Helper.htmlEncode(ip.getProperty("typeid", "")) %>"><INPUT type=hidden name=int0_statid value="100">
<INPUT type=submit value="<%= LocalizedMessage.getSimpleMessage("BUTTON_APPROVE") %>"></FORM><%
        } else if (approved && "true".equals(sv.getProperty("bApproveRight"))) { %><FORM action="<%= Helper.htmlEncode(action) %>" method=post><%= ReportToolbox.getCommonHidden(s, "", "Correct") %>
<INPUT type=hidden name=int0_sopiuid value="<%= Helper.htmlEncode(uid) %>"><INPUT type=hidden name=int0_typeid value="<%= Helper.htmlEncode(ip.getProperty("typeid", "")) %>">
<INPUT type=submit value="<%= LocalizedMessage.getSimpleMessage("BUTTON_CORRECT") %>"></FORM><%
        }
      }
      for (String f : pics.split("\n")) if (f.length() > 0) { %><IMG src="<%= Helper.htmlEncode(f) %>" width=96 alt="<%= LocalizedMessage.getSimpleMessage("REPORT_KEY_IMAGES") %>"><% } %></TD></TR>
<%  } %></TABLE><% if (edit) { %></FORM><% } %>
</center></BODY></HTML>
<% } %>
