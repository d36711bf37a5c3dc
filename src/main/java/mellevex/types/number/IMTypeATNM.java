/*
 * Displays a study's attachment count and, where the attachments can be reached, links it to the
 * attachments page. Static helpers build SQL conditions over the SOPCLUID and CONVTYPE columns
 * that recognise screen-capture-style and PDF attachments. hasAttachment answers from the study
 * table and, when this device has a scheduler, from the attachment list of the source study.
 */
package mellevex.types.number;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.AttachmentManager;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.jsputil.ViewAttachments;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class IMTypeATNM extends IMTypeNumber
{
  public final static String PDF_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.104.1";

  final static String SC_SOP_CLASS="1.2.840.10008.5.1.4.1.1.7";
  final static String MULTI_SC_SOP_CLASS="1.2.840.10008.5.1.4.1.1.7.4";

  public static String isSCAttachmentClause()
  {
    // Matches either of the two SC class UIDs when converted as 'WSD' or 'SD'. Wrapping in IS TRUE
    // turns a NULL comparison into false rather than unknown when the fragment is combined with
    // OR.
    return "((( "+"SOPCLUID" + " = '" + SC_SOP_CLASS + "' OR " +
                      "SOPCLUID" + " = '" + MULTI_SC_SOP_CLASS + "' ) AND "+
                      "( " + "CONVTYPE" + " = 'WSD' OR " +
                      "CONVTYPE" + " = 'SD' )" +

                      ") IS TRUE)";
  }

  public static String isPDFAttachmentClause()
  {
    return "( "+"SOPCLUID"+" = '"+IMTypeATNM.PDF_SOP_CLASS+"' IS TRUE )";
  }

  public static String isAttachmentClause()
  {
    return "( "+isSCAttachmentClause()+" OR "+isPDFAttachmentClause()+" )";
  }

  public String displayField(String stringValue, String shortcut, Result result,
                             Properties displayProps, IMSession imsession)
  {
    String studyUID = result.getValue("SYUI");

    // Shortcut "p001" counts both kinds of attachment; "ATNM" or "ATNO" alone counts only its own
    // kind.
    boolean ATNM = "p001".equals(shortcut) || "ATNM".equals(shortcut);
    boolean ATNO = "p001".equals(shortcut) || "ATNO".equals(shortcut);

    int attCount = 0;
    try
    {
      attCount = ViewAttachments.createVA( imsession, studyUID)
                                .getAttachmentCount(imsession, AttachmentManager.LOCATION.ATTACHMENTS, ATNM, ATNO);
    }
    catch (Exception e)
    {
      // A failed count is logged and shown as 0, so the cell still renders.
      Helper.ERRORLOG("typeATNM:display", Helper.throwable2String(e));
    }

    // The count is appended in parentheses after the formatted stored value.
    stringValue = displayText(stringValue) + " (" + attCount + ")";

    // Worklist rows link to the attachments page when attachments can be reached
    if (null == displayProps)
    {
      return Helper.htmlEncode(stringValue);
    }

    if (!( result instanceof WorklistResult))
    {
      return Helper.htmlEncode(stringValue);
    }
    // An order is linked only if the redirect can be built; only whether the call throws matters
    // here.
    if (StudyToolbox.isOrder(studyUID))
    {
      try {
        RedirectToolbox.getOrderAttachmentRedirect(imsession, studyUID);
      }
      catch (IMException e)
      {
        return Helper.htmlEncode(stringValue);
      }
    }
    else
    {
      // A non-order study counting only ATNO is linked only when the scheduler reports some
      // availability; any error counts as NONE.
      if (!ATNM && ATNO)
      {
        RedirectToolbox.AVAILABILITY a = RedirectToolbox.AVAILABILITY.NONE;
        try
        {
          a = RedirectToolbox.getSchedulerAvailability(studyUID);
        }
        catch (Exception e)
        {
        }
        if (a == RedirectToolbox.AVAILABILITY.NONE)
        {
          return Helper.htmlEncode(stringValue);
        }
      }
    }
    String href = "/cases/attachments.jsp?cStudy=" + Helper.URLEncodeUTF8(studyUID);
    return "<A HREF=\"" + href + "\">" + Helper.htmlEncode(stringValue) + "</A>";
  }

  public static boolean hasAttachment(String studyUID) throws IMException, SQLException
  {
    try (PreparedStatement ps=IMEnv.getDB().prepareStatement("SELECT NUMOFATT, SRCSTUDY from "+DBLayoutFactory.studyTable+" WHERE STYIUID=?"))
    {
      ps.setString(1, studyUID);
      ResultSet rs=ps.executeQuery();
      // A missing study row raises an error instead of returning false.
      if( !rs.first() )
        throw new RuntimeException("Studyiuid '"+studyUID+"' not found in database.");

      if( rs.getInt("NUMOFATT")>0 )
        return true;

      // Without a scheduler, only the study's own NUMOFATT counter is consulted. With one, the
      // attachments listed for the SRCSTUDY value decide, and any non-null list returns true.
      if( DotcomConfig.selfDevice().hasScheduler()==false )
        return false;

      Vector atts=AttachmentManager.listAttachmentsForStudy( rs.getString("SRCSTUDY") );
      return atts!=null;
    }
  }

}
