/*
 * Builds the HTML button row of the report page from the session variables. Save and Cancel appear
 * in edit mode with the report right; otherwise Edit appears with the report right alone. Unfinal
 * appears only when an approved interpretation exists and the admin right is set. Print, Print-on
 * and Back are always added.
 */
package mellevex.layout.macro.complex;

import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutRoot;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.Properties;

/** the buttons of the report page, as the session's rights and mode allow */
public class ReportButtonsMacro {
  private LayoutRoot m_parent;

  public ReportButtonsMacro(LayoutRoot parent) {
    m_parent = parent;
  }

  public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String focusID) {
    IMSession is = ds.getSession();
    Properties sv = is.sessionVariables;
    // The buttons append their parameter straight after urlParam, e.g. urlParam "cStudy=1&" gives
    // "?cStudy=1&cOp=Edit".
    String url = sv.getProperty("urlName") + "?" + sv.getProperty("urlParam");
    StringBuilder ret = new StringBuilder(prefix);
    if("true".equals(sv.getProperty("bEdit")) && "true".equals(sv.getProperty("bReportRight"))) {
      ret.append(new Button("javascript:doSubmit(self.document.reportForm,'Save');", "BUTTON_SAVE", "ALT_TEXT_SAVE_REPORT").getHtml());
      ret.append("&nbsp;" + new Button(url, "BUTTON_CANCEL", "BUTTON_CANCEL").getHtml());
    } else if("true".equals(sv.getProperty("bReportRight"))) {
      ret.append(new Button(url + "cOp=Edit", "BUTTON_EDIT", "BUTTON_EDIT_TITLE").getHtml());
    }
    // The data source must be a ReportDataSource, or the cast fails. Without interpretations
    // given, getFinalID reads the report itself.
    String finalID = ((ReportDataSource) ds).getFinalID();
    if(finalID != null && "true".equals(sv.getProperty("bAdminRight"))) {
      ret.append("&nbsp;" + new Button("unfinal.jsp?cStudy=" + Helper.URLEncode(sv.getProperty("sourceStudy")) + "&rID=" + Helper.URLEncode(finalID),
          "BUTTON_UNFINAL", "BUTTON_UNFINAL_TITLE").getHtml());
    }
    ret.append("&nbsp;" + new Button(url + "cPrintFriendly=true", "BUTTON_PRINT", "BUTTON_PRINT_TITLE").getHtml());
    // This link is written out by hand, with its href and label HTML-encoded; the label is the
    // message followed by the printer info.
    ret.append("&nbsp;<a class=\"Button\" href=\"" + Helper.htmlEncode(url + "cOp=Print") + "\">" + Helper.htmlEncode(
        LocalizedMessage.getSimpleMessage("BUTTON_PRINT_ON") + AttachmentManager.getPrinterInfoOnButton(is)) + "</a>");
    ret.append("&nbsp;" + new Button(sv.getProperty("back"), "BUTTON_BACK", "ALT_TEXT_BACK").getHtml());
    return ret.toString();
  }
}
