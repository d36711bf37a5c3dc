/*
 * Tracks a study's "changed" state as an enumerated type and decides whether to flag it visually.
 * The presentation mode is read from and written to the GUI configuration. isIndicatedAsChanged
 * combines that mode with the study row's stored CHANGED value and its displayed main status.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IMTypeCHGD extends IMTypeEnum
{

  /**
   * These are indexes into CHANGEDSTATES, so EXTENDED (2) selects "New"; the CHANGED column is
   * compared against these strings, not against the numbers.
   */
  public static final int UNCHANGED = 0;
  public static final int CHANGED = 1;
  public static final int EXTENDED = 2;

  public static final String[] CHANGEDSTATES = { "None",
                                                 "Changed",
                                                 "New"
                                               };
  public String[] enumValues() { return CHANGEDSTATES; }

  /**
   * These are the three accepted presentation modes; NONE or any other configured string makes
   * isIndicatedAsChanged return false.
   */
  public static final String NONE = "none";
  public static final String NEWONLY = "newOnly";
  public static final String ANYCHANGE = "anyChange";

  public static final String[] CHANGEDPRESENTATIONS = { NONE, NEWONLY, ANYCHANGE };

  /** Get the changedIndication presentation mode. */
  public static String getChangedPresentation()
  {
    // Falls back to NONE when the property is absent, so an unconfigured installation shows no
    // changed indication.
    return IMEnv.getConfigProperty(
                                   IMEnv.GUI_CONF,
                                   "changedIndicationMode",
                                   NONE
                                  );
  }

  /** Set the changedIndication presentation mode. */
  public static void setChangedPresentation(String mode)
  {
    IMProperties.setValueInFile(IMEnv.GUI_CONF, "changedIndicationMode", mode);
  }

  /** Check if configured presentation of changed status and actual status of
    * the supplied Study warrants visual indication as "changed".
    */
  public static boolean isIndicatedAsChanged(String studyUid)
  {
    String presentation = getChangedPresentation(); // the configured presentation

    String query =
      "select CHANGED, MAINST from "
      + IMEnvBase.getEnv("STUDYTBL")
      + " where STYIUID=?";
    String status = "";     // the displayed main status
    // Starting at "None" means a missing row, or a query failure before the row is read, leaves
    // nothing indicated under either mode.
    String chgdState = CHANGEDSTATES[UNCHANGED];  // database chgdState, "None" unless read
    try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query))
    {
    stmt.setString(1, studyUid);
    ResultSet rs = stmt.executeQuery();
    if (rs.first())
    {
      chgdState = rs.getString("CHANGED");
      IMType mainstatm = IMType.getTypeFor("STAT");
      status = Helper.htmlEncode(
        mainstatm.displayFieldText(
                                   rs.getString("MAINST"),
                                   "STAT",
                                   null,
                                   null
                                  )
      );
    }
    else
    {
      // A study with no row is treated as unviewed, which suppresses the indication whatever the
      // mode.
      status = "Unviewed";   // overriding other concerns
      Helper.DEBUG(
                   "IMTypeCHGD.isIndicatedAsChanged",
                   "ERROR: study " + studyUid + " not found in database!"
                  );
    }
    }
    catch (SQLException sqle)
    {
    Helper.DEBUG("IMTypeCHGD.isIndicatedAsChanged", Helper.throwable2String(sqle));
    }
    // Only the literal "Unviewed" counts as not viewed; the empty status left by a query failure
    // still counts as viewed.
    boolean hasBeenViewed = !"Unviewed".equals(status);

    boolean isIndicated = false;
    if (ANYCHANGE.equals(presentation))
    {
      // For example, under "anyChange" a viewed study whose CHANGED is "Changed" or "New" is
      // flagged. Under "newOnly" below, only "New" is flagged, so "Changed" gives false.
      isIndicated = hasBeenViewed & !CHANGEDSTATES[UNCHANGED].equals(chgdState);
    }
    else if (NEWONLY.equals(presentation))
    {
      isIndicated = hasBeenViewed & CHANGEDSTATES[EXTENDED].equals(chgdState);
    }

    return isIndicated;
  }

  /** Override the superclass definition. */
  public boolean isStrictEnum(String value)
  {
    return this.isStrictEnum(value, true);
  }


}
