<%@ page import="mellevex.imsession.IMSession,mellevex.http.tabs.TabBean,mellevex.jsputil.*,mellevex.util.*" %><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    String study = imSession.getMpRequest().getParameter("cStudy");
    ViewAttachments va = ViewAttachments.createVA(imSession, study);
    String msg = null;
    try {
      msg = va.processForm(imSession);
    } catch (Throwable t) {
      Helper.ERRORLOG("attachments", imSession.getDescribingURLString() + ": " + Helper.throwable2String(t));
      msg = Helper.htmlEncode(t.getMessage());
    }
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("ATT_TITLE") %></TITLE><% TabBean.writeStyleOnly(imSession); %></HEAD>
<BODY class=BgLight><H3><%= LocalizedMessage.getSimpleMessage("ATT_TITLE") %>: <%= Helper.htmlEncode(study) %></H3>
<% if (msg != null) { %><P class=message><%= msg %></P><% } %>
<%= va.getListHTML(imSession) %>
<P><%= AttachmentManager.getPrinterInfo(imSession) %></P>
<%= va.getUploadHTML(imSession) %>
</BODY></HTML>
<% } %>
