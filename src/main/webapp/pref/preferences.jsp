<%@ page import="mellevex.imsession.IMSession,mellevex.http.tabs.TabBean,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    UserPreferences.SaveNotification notification = null;
    boolean refresh = false;
    if ("POST".equals(request.getMethod())) {
      UserPreferences up = new UserPreferences(imSession.regID);
      up.load();
      up.processForm(imSession);
      boolean saved = up.save();
      refresh = saved && up.isRefreshNeeded();
      imSession.setLocale();
      notification = new UserPreferences.SaveNotification(saved ? "PREF_SAVED" : "PREF_NOT_SAVED");
    }
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("tabPreferences") %></TITLE>
<% TabBean.writeStyleOnly(imSession); UserPreferences.guiPrintJSInclude(imSession); %>
<% if (refresh) { %><SCRIPT>if (top != self) top.location.reload();</SCRIPT><% } %>
</HEAD><BODY class=BgLight onLoad="onMediaTypeSelected( false )">
<FORM name="prefForm" method="post" action="/pref/preferences.jsp">
<TABLE border=0 cellspacing=0 cellpadding=4 width="100%">
<%
    UserPreferences.guiPrintPageHeaderRow(imSession, LocalizedMessage.getSimpleMessage("tabPreferences"), "prefForm", notification);
    UserPreferences.guiPrintSectionHeaderRow(imSession, LocalizedMessage.getSimpleMessage("PREF_SECTION_GENERAL"));
    UserPreferences.guiPrintSettingRow(imSession, LocalizedMessage.getSimpleMessage("PREF_LANGUAGE"), UserPreferences.SELECT_LANGUAGE, "language");
    UserPreferences.guiPrintSettingRow(imSession, LocalizedMessage.getSimpleMessage("PREF_DEFAULT_PAGE"), UserPreferences.SELECT_DEFAULT_PAGE, "default_page");
    UserPreferences.guiPrintSettingRow(imSession, LocalizedMessage.getSimpleMessage("PREF_QV_THUMBNAIL"), UserPreferences.SELECT_QV_THUMBNAIL, "qv_thumbnail_size");
    UserPreferences.guiPrintSectionHeaderRow(imSession, LocalizedMessage.getSimpleMessage("PREF_SECTION_BURN"));
    UserPreferences.guiPrintSettingRow(imSession, LocalizedMessage.getSimpleMessage("PREF_MEDIA_TYPE"), UserPreferences.SELECT_MEDIA_TYPE, "burn_media_type");
    UserPreferences.guiPrintSettingRow(imSession, LocalizedMessage.getSimpleMessage("PREF_COMPRESSION"), UserPreferences.SELECT_MEDIA_COMPRESSION, "burn_compression");
    UserPreferences.guiPrintSettingRow(imSession, LocalizedMessage.getSimpleMessage("PREF_ADD_VIEWER"), new UserPreferences.Checkbox(), "burn_add_viewer");
    UserPreferences.guiPrintSettingRow(imSession, LocalizedMessage.getSimpleMessage("PREF_OMIT_SR"), new UserPreferences.Checkbox(), "burn_omit_sr");
    UserPreferences.guiPrintSectionHeaderRow(imSession, LocalizedMessage.getSimpleMessage("PREF_SECTION_WEBVIEWER"));
    UserPreferences.guiPrintSettingRow(imSession, LocalizedMessage.getSimpleMessage("PREF_DOUBLECLICK"), new UserPreferences.TextField(), "webviewer_doubleclick_speed");
    UserPreferences.guiPrintSettingRow(imSession, LocalizedMessage.getSimpleMessage("PREF_DYNAMIC_HELP"), new UserPreferences.Checkbox(), "webviewer_dynamic_help");
    UserPreferences.guiPrintSettingRow(imSession, LocalizedMessage.getSimpleMessage("PREF_REPORTAREA"), new UserPreferences.TextField(), "webviewer_reportarea_size");
    UserPreferences.guiPrintSettingRow(imSession, LocalizedMessage.getSimpleMessage("PREF_SHOW_SCANNED"), new UserPreferences.Checkbox(), "webviewer_show_scanned");
    UserPreferences.guiPrintPageFooterRow(imSession, "prefForm");
%>
</TABLE></FORM>
<A href="/index.jsp"><%= LocalizedMessage.getSimpleMessage("PREF_DEFAULT_PAGE") %></A></BODY></HTML>
<% } %>
