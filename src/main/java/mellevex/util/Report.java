/*
 * Builds report modification scripts for a study and runs an external processreport.sh script on
 * them, either on this device or by forwarding the request to the device that serves the study.
 * putrep and getReportModified first ask Dotcom for a proxy ID: with none, the work is done here,
 * otherwise the request is posted to a remote JSP page. On the local path, putReport loads study
 * attributes through fillStudyPrps, checks the edit flag and the study lock, and then
 * CreateReportSOPI writes the dictation, interpretation, results and study-attribute lines into
 * one text file and runs the script on it. The request Properties is shared state: the builder
 * methods read its INTn_ and RESULTS_ keys and write generated UIDs back into it, so later
 * builders see what earlier ones created. rmiImportReport routes an already built script to the
 * device that owns the study.
 */
package mellevex.util;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.types.enumeration.IMTypesi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

public class Report
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Created lazily by initDebugLog, which only putReport and putrep call; until then debugLog
   * drops every message.
   */
  private static Syslog debugLogger = null;
  /**
   * Roots that createSOPIUID puts in front of new instance UIDs; each object kind has its own
   * root, so results, interpretation and dictation UIDs never share a prefix.
   */
  private static final String RESULTS_UID_ROOT = "1.2.826.0.1.3680043.2.93.12";
  private static final String INTERPRETATION_UID_ROOT = "1.2.826.0.1.3680043.2.93.13";
  private static final String DICTATION_UID_ROOT = "1.2.826.0.1.3680043.2.93.14";
  /**
   * Written as the creator UID of every newly created dictation item.
   */
  private static final String CREATOR_UID = "1.2.826.0.1.3680043.2.93.6.1";
  /**
   * Characters escaped by modEncode: the string at position n of convStr replaces the character at
   * position n here, so a newline becomes backslash-n and a backslash becomes two backslashes.
   */
  private static String convChars = "\n\\";
  private static String[] convStr = { "\\n", "\\\\" };

  /**
   * Reads the log facility from the LOG_FACILITY environment setting; called at the start of
   * putReport and putrep.
   */
  private static void initDebugLog() {
    if (null == debugLogger) {
      debugLogger = new Syslog("Report", 
        0, 
        IMEnvBase.getEnv("LOG_FACILITY"));
    }
  }

  private static void debugLog(String debugMessage) {
    if (null == debugLogger) return;
    if (debugMessage == null) return;
    debugLogger.syslog(7, debugMessage);
  }

  /**
   * Result has the form root.timestamp.counter; two calls that get the same timestamp text are
   * told apart only by the counter part.
   */
  private static String createSOPIUID(String UIDroot) {
    String timestamp = Helper.longToDateTime(System.currentTimeMillis());
    String counter = String.valueOf(Helper.getCounter());
    String uid = UIDroot + "." + timestamp + "." + counter;

    return uid;
  }

  /**
   * Loads one study row and maps its columns to DICOM tags. It returns column name to value, or
   * null when no study row is found. It also fills prps with tag to value and vrtbl with tag to
   * VR, and it throws SQLException and IMException from the database and study lookups.
   */
  public static Properties fillStudyPrps(String styiuid,
		  								 Properties prps, 
		  								 Properties vrtbl) 
  	throws SQLException, IMException {

    // The study row is read with the UID returned here, while the object query further down uses
    // styiuid as given.
    String instiuid = StudyToolbox.getSourceStudyDB(styiuid);

    Properties tmpStudyPrps = new Properties();
    Properties studyPrps = null;
    String studyTbl = IMEnvBase.getEnv("STUDYTBL");
    String objectTbl = IMEnvBase.getEnv("OBJECTTBL");
    Connection connection = IMEnv.getDB();

    // Get fields and tags list.
    String fieldsInfoQuery = "select DBNAME," + 
      							"DICOMTAG," + 
      							"VR from " + 
      							IMEnvBase.getEnv("FIELDSTBL") + 
      							" natural join " + 
      							IMEnvBase.getEnv("TABLESTBL") + 
      							" where DICOMTAG<>'' and ((TABLENAME='" + 
      							studyTbl + 
      							"' and MODFLAG='')" +
      							" OR (TABLENAME='"+objectTbl+"' and DBNAME='OMODALITY'))";

    try (PreparedStatement fieldsInfoStmt = connection.prepareStatement(fieldsInfoQuery)) {
    
      ResultSet fieldsResult = null;

      for (fieldsResult = fieldsInfoStmt.executeQuery(); 
      	fieldsResult.next(); ) {

        String vr  = fieldsResult.getString("VR");
        String dbn = fieldsResult.getString("DBNAME");
        String dct = fieldsResult.getString("DICOMTAG");

        if ((vr != null) && (dbn != null) && (dct != null)) {

          // Only non-empty all-uppercase VR values are kept: "CS" passes, while "cs" or "Cs" is
          // skipped, and a skipped column is left out of both vrtbl and tmpStudyPrps.
          if ((!"".equals(vr)) && vr.equals(vr.toUpperCase())) {
            vrtbl.setProperty(dct, vr);
            // tmpStudyPrps is keyed by column name and yields the tag, so that the study row below
            // can be turned into tag/value pairs.
            tmpStudyPrps.setProperty(dbn, dct);
          }
        }
      }

      fieldsResult.close();
    }

    // Get attributes of study including MINSOPIUID.
    String studyInfoQuery = "select * from " + 
							 	studyTbl + 
							 	" where STYIUID=?";

    try (PreparedStatement studyInfoStmt = connection.prepareStatement(studyInfoQuery)) {
      studyInfoStmt.setString(1, instiuid);

      ResultSet studyInfoResult = null;

      studyInfoResult = studyInfoStmt.executeQuery();
      // Only the first matching row is used. With no row, studyPrps stays null and the method
      // returns null, which putReport treats as a missing study; vrtbl has already been filled
      // even then.
      if (studyInfoResult.next()) {

        studyPrps = new Properties();

        ResultSetMetaData meta = studyInfoResult.getMetaData();
        int cnt = meta.getColumnCount();
        for (int i = 1; i <= cnt; i++) {

          String value = studyInfoResult.getString(i);

          if (value != null) {
            // One trailing backslash is cut, so "MR\CT\" is stored as "MR\CT"; null columns are
            // skipped and reach neither map.
            if (value.endsWith("\\")) {
              value = value.substring(0, value.length() - 1);
            }
            studyPrps.setProperty(meta.getColumnName(i), value);
            // Columns that have no entry in tmpStudyPrps (no tag, a VR that is not uppercase, or a
            // non-empty MODFLAG) end up in studyPrps only, not in prps.
            String dct = tmpStudyPrps.getProperty(meta.getColumnName(i));
            if (dct != null) {
              prps.setProperty(dct, value);
            }
          }
        }

      }

      studyInfoResult.close();
    }

    if (studyPrps == null) {
      return null;
    }

    // Get modality from the object table.
    final String reportSopClass = IMEnvBase.getEnv("PBREPORT_SOPCLASS");
    String minsopiuid = studyPrps.getProperty("MINSOPIUID");
    String modality = null;

    // Returns the object holding the study's MINSOPIUID and any object of the report SOP class, in
    // no set order.
    String objectInfoQuery = "select SOPCLUID, OMODALITY from " + 
								objectTbl + 
								" where STYIUID=?" + 
								" AND ( SOPIUID=?" + 
								" OR SOPCLUID=? )";
    
    try (PreparedStatement objectInfoStmt = connection.prepareStatement(objectInfoQuery)) {
      objectInfoStmt.setString(1, styiuid);
      // String.valueOf passes a missing MINSOPIUID or report class as the text "null" rather than
      // as SQL NULL.
      objectInfoStmt.setString(2, String.valueOf(minsopiuid));
      objectInfoStmt.setString(3, String.valueOf(reportSopClass));

      ResultSet objectInfoResult = null;

      for (objectInfoResult = objectInfoStmt.executeQuery(); 
      	objectInfoResult.next(); ) {

        String sopclass = objectInfoResult.getString(1);
        String objectModality = objectInfoResult.getString("OMODALITY");

        // Rows with an empty modality are skipped before the class check, so a report object
        // without a modality does not clear the value.
        if ((null == objectModality) || ("".equals(objectModality))) {
          continue;
        }
        // A report object means no modality is taken.
        if (reportSopClass.equals(sopclass)) {
          modality = null;
          break;
        }
        // The first non-empty modality wins and later ones are ignored.
        if (null == modality) {
          modality = objectModality;
        }

      }

      objectInfoResult.close();
    }

    if (modality != null) {

      // Only set when a modality was chosen; otherwise any value studyPrps already holds is kept.
      studyPrps.setProperty("OMODALITY", modality);

      String dct = tmpStudyPrps.getProperty("OMODALITY");
      if (dct != null) {
        prps.setProperty(dct, modality);
      }
    }

    return studyPrps;
  }

  /**
   * Returns null for null. Otherwise each newline becomes backslash-n and each backslash is
   * doubled, so a value such as a\b followed by a line break becomes one line, a\\b\n, and stays
   * within one attribute line of the script.
   */
  private static String modEncode(String in) {

    if (in == null) return null;

    StringBuffer out = new StringBuffer();

    for (int i = 0; i < in.length(); i++) {

      int idx = convChars.indexOf(in.charAt(i));

      if (idx != -1)
        out.append(convStr[idx]);
      else
        out.append(in.charAt(i));
    }

    return out.toString();
  }

  /**
   * Produces one line for each tag in prps that also has a VR in vrtbl, in Properties enumeration
   * order. For example, prps "0008,0060"="MR" with vrtbl "0008,0060"="CS" gives "(0008,0060) CS
   * [MR]". It returns "" when either map is null.
   */
  private static String createModFromPrps(Properties prps, 
		  								  Properties vrtbl) {

    StringBuffer buf = new StringBuffer();

    if ((prps == null) || (vrtbl == null)) {
      return "";
    }

    Enumeration prpEnum = prps.propertyNames();

    while (prpEnum.hasMoreElements()) {

      String ptag = (String)prpEnum.nextElement();
      String attrVal = prps.getProperty(ptag);
      String vr = vrtbl.getProperty(ptag);

      if ((vr != null) && (attrVal != null)) {
        String value = modEncode(attrVal);
        buf.append("(" + ptag + ") " + vr + " [" + value + "]\n");
      }
    }

    return buf.toString();
  }

  /**
   * Each input character carries six bits: a group b0..b3 gives the 24-bit value (b0&63) |
   * (b1&63)<<6 | (b2&63)<<12 | (b3&63)<<18, written low byte first as three bytes. getBytes uses
   * the platform default charset. Any Throwable, including a write error, ends decoding without
   * telling the caller, and out is left open for the caller to close.
   */
  public static void decodeSound(String stIn, FileOutputStream out) {
    try {
      byte[] bytesIn = stIn.getBytes();
      int len = bytesIn.length;
      byte[] threeBytes = new byte[3];
      // Each group of four characters carries 6 bits apiece, packed into three bytes.
      for (int i = 0; i + 4 < len; i += 4) {
        // Worked case: four 'A' characters (65, low six bits 1) give bytes 0x41, 0x10 and 0x04,
        // that is 1 + 1<<6 + 1<<12 + 1<<18 = 0x041041.
        threeBytes[0] = (byte) ((bytesIn[i] & 0x3F) | ((bytesIn[(i + 1)] & 0x3) << 6));
        threeBytes[1] = (byte) (((bytesIn[(i + 1)] & 0x3C) >> 2) | (
          (bytesIn[(i + 2)] & 0xF) << 4));
        threeBytes[2] = (byte) (((bytesIn[(i + 2)] & 0x30) >> 4) | (
          (bytesIn[(i + 3)] & 0x3F) << 2));

        out.write(threeBytes);
      }
    }
    catch (Throwable t)
    {
    }
  }

  /**
   * Appends a (f215,1033) sequence with one item for each interpretation that has an
   * INTn_SOUND_FILE, and writes new UIDs back into information for createInterpretationMod to
   * read. Nothing is appended when NUM_OF_INTERPRETATIONS is missing, not a number or not
   * positive, or when no item qualifies.
   */
  private static void createDictationMod(IMSession ims, 
		  								 Properties information, 
		  								 StringBuffer mod)
  {
    String strNumOfInterpr = information.getProperty("NUM_OF_INTERPRETATIONS");
    StringBuffer dictationMod = null;
    String interpretationSOPI = null;
    String soundSOPI = null;
    String soundFile = null;
    int numOfInterpr = 0;

    debugLog("createDictationMod");
    try {
      // parseInt throws on null or non-numeric text; the exception is swallowed, the count stays 0
      // and the next check returns.
      numOfInterpr = Integer.parseInt(strNumOfInterpr);
    } catch (Throwable e) {
    }
    if (numOfInterpr <= 0) return;

    String timestamp = Helper.longToDateTime(System.currentTimeMillis());
    // Relies on the timestamp text being at least eight characters long: the first eight go into
    // the DA values and the rest into TM.
    String date = timestamp.substring(0, 8);
    String time = timestamp.substring(8);

    dictationMod = new StringBuffer();
    for (int i = 0; i < numOfInterpr; i++) {
      soundFile = information.getProperty("INT" + i + 
        "_SOUND_FILE");
      debugLog("createDictationMod : " + soundFile + " [ " + i + " ] ");
      if (null == soundFile) {
        continue;
      }
      // A sound file from a user without right J is removed from information, so
      // createInterpretationMod later finds no INTn_SOUND_SOPIUID for it and writes no sound
      // reference.
      if (!ims.hasRight("J")) {
        Helper.ERRORLOG("Report", "Dictation was recevied from user " + ims.regID + " having no right to dictate");
        information.remove("INT" + i + "_SOUND_FILE");
        information.remove("INT" + i + "_SOUND_SOPIUID");
      } else {
        soundSOPI = information.getProperty("INT" + i + 
          "_SOUND_SOPIUID");
        interpretationSOPI = 
          information.getProperty("INT" + i + "_SOPIUID");
        // An interpretation without a UID gets one now and is flagged INTn_CREATED=true, which
        // makes createInterpretationMod treat it as a new object and reuse this UID.
        if (null == interpretationSOPI) {
          interpretationSOPI = createSOPIUID(INTERPRETATION_UID_ROOT);
          information.setProperty("INT" + i + "_SOPIUID", interpretationSOPI);
          information.setProperty("INT" + i + "_CREATED", "true");
        }
  
        debugLog("interpretationSOPI : " + interpretationSOPI + "; soundSOPI : " + soundSOPI);
        dictationMod.append(" (fffe,e000) na # item begin\n");
        // No sound UID means a new dictation object, which gets date, time, creator UID and a
        // fresh UID stored back in information. An existing dictation object gets only its UID,
        // the sound file and the interpretation link.
        if (null == soundSOPI) {
          soundSOPI = createSOPIUID(DICTATION_UID_ROOT);
          information.setProperty("INT" + i + "_SOUND_SOPIUID", soundSOPI);
          dictationMod.append("  (0008,0012) DA [" + date + "]\n");
          dictationMod.append("  (0008,0013) TM [" + time + "]\n");
          dictationMod.append("  (0008,0014) UI [" + CREATOR_UID + "]\n");
          dictationMod.append("  (0008,0018) UI [" + soundSOPI + "]\n");
          dictationMod.append("  (f215,100e) OB =" + soundFile + "\n");
          dictationMod.append("  (f215,1035) UI [" + interpretationSOPI + "]\n");
        } else {
          dictationMod.append("  (0008,0018) UI [" + soundSOPI + "]\n");
          dictationMod.append("  (f215,100e) OB =" + soundFile + "\n");
          dictationMod.append("  (f215,1035) UI [" + 
            interpretationSOPI + "]\n");
        }
        dictationMod.append(" (fffe,e00d) na # item end\n");
      }
    }

    if (dictationMod.length() == 0) {
      return;
    }

    if (dictationMod.length() > 0) {
      mod.append("(f215,1033) SQ # PB Dictation Sequence\n");
      mod.append(dictationMod);
      mod.append("(fffe,e0dd) na # sequence end\n");
    }
  }

  /**
   * Synchronized on the class, so calls run one at a time. Returns the millisecond clock and the
   * counter in base 36, with the counter cut to its last five digits: counter 60466176 (36^5) is
   * "100000" and becomes "00000", while counter 35 stays "z".
   */
  private static synchronized String createID() {
    String timestamp = Long.toString(System.currentTimeMillis(), 36);
    String counter = Integer.toString(Helper.getCounter(), 36);

    if (counter.length() > 5) {
      counter = counter.substring(counter.length() - 5);
    }
    return timestamp + "." + counter;
  }

  /**
   * Turns "" into null so that empty request values are handled like absent ones; null stays null.
   */
  private static String notEmpty(String value) {
    if ("".equals(value)) {
      return null;
    }
    return value;
  }

  /**
   * Appends one item for interpretation modNumber to mod. Nothing is appended when INTn_STATID is
   * missing, or when an existing object yields no lines. Lines are built in two buffers:
   * createModifyMod for lines that are always sent, and createOnlyMod for lines placed inside the
   * (f215,1041) item that the code labels the Create Only Sequence. At the end createOnlyMod is
   * nested into createModifyMod.
   */
  private static void createInterpretationMod(IMSession ims, 
		  									  Properties information, 
		  									  int modNumber, 
		  									  StringBuffer mod)
  {
    String styiuid = information.getProperty("STUDY");
    String propstyiuid = information.getProperty("PROPOSED_STUDY");
    String interpretationSOPI = information.getProperty("INT" + modNumber + "_SOPIUID");
    String objectCreated = information.getProperty("INT" + modNumber + "_CREATED", "false");
    String interpretationFile = information.getProperty("INT" + modNumber + "_TEXT_FILE");
    String HTMLfile = information.getProperty("INT" + modNumber + "_TEXT_HTML_FILE");
    String HTMLchecksum = information.getProperty("INT" + modNumber + "_TEXT_CHECKSUM");
    String notesfile = information.getProperty("INT" + modNumber + "_NOTE_FILE");
    String statid = information.getProperty("INT" + modNumber + "_STATID");
    // Status values found in the enumeration's map are translated before use and others pass
    // unchanged, so the APPROVED and CREATED comparisons below see the translated value.
    if (IMTypesi.MAIN_STATUS_2_STATUS_ID.containsKey(statid)) {
      statid = IMTypesi.MAIN_STATUS_2_STATUS_ID.get(statid);
    }
    String typid = information.getProperty("INT" + modNumber + 
      "_TYPEID", "AMENDMENT");
    String normality = information.getProperty("INT" + modNumber + "_NORMALITY", "");
    String birads = information.getProperty("INT" + modNumber + "_BI_RADS", "");
    String figure = information.getProperty("INT" + modNumber + "_FIGURE");

    // originalAuthor keeps the author given in the request, while author may fall back to the
    // session user's name. In the text block below, an explicit author goes into the always-sent
    // lines and a fallback author only into the create-only lines; the other places use author
    // either way.
    String author = notEmpty(information.getProperty("INT" + modNumber + "_AUTHOR"));
    String originalAuthor = author;
    if (null == author) {
      // Any failure to look up the name leaves author null.
      try {
        author = Helper.getUserName(ims.regID);
      }
      catch (Throwable t)
      {
      }

    }

    String transcriber = notEmpty(information.getProperty("INT" + modNumber + 
      "_TSCRIBER"));
    String approver = notEmpty(information.getProperty("INT" + modNumber + 
      "_APPROVER"));
    String soundSOPI = notEmpty(information.getProperty("INT" + modNumber + "_SOUND_SOPIUID"));
    String recdate = notEmpty(information.getProperty("INT" + modNumber + "_DATE"));
    String rectime = notEmpty(information.getProperty("INT" + modNumber + "_TIME"));
    String overrideRecorded = information.getProperty("INT" + modNumber + "_OVERRIDE_RECORDED", "false");

    String impressionFile = null;
    // Only interpretation 0 takes the results impression file into account when deciding
    // textExists.
    if (modNumber == 0) {
      impressionFile = information.getProperty("RESULTS_IMPRESSION_FILE");
    }
    boolean useDICOMRecDate = false;
    if ("true".equals(overrideRecorded)) {
      useDICOMRecDate = true;
    }
    boolean create = false;
    // Either _CREATED=true, set by createDictationMod, or a missing UID marks the object as new.
    if (("true".equals(objectCreated)) || (null == interpretationSOPI)) {
      create = true;
    }
    // Rights are read as letters: R in regRights allows approval and T lets the user be named
    // transcriber, while J is checked through hasRight.
    boolean approveRight = (ims.regRights != null) && (ims.regRights.indexOf('R') > -1);
    boolean transcribeRight = (ims.regRights != null) && 
      (ims.regRights.indexOf('T') > -1);
    boolean dictateRight = ims.hasRight("J");
    String propinterpreteduid = null != propstyiuid ? propstyiuid : styiuid;
    debugLog("createInterpretationMod : " + modNumber);
    if (null == statid) {
      return;
    }
    String timestamp = Helper.longToDateTime(System.currentTimeMillis());
    String date = timestamp.substring(0, 8);
    String time = timestamp.substring(8);

    StringBuffer createOnlyMod = new StringBuffer();
    StringBuffer createModifyMod = new StringBuffer();
    boolean authorPut = false;
    boolean transcriberPut = false;
    // File.length returns 0 for a missing file, so missing or empty text and impression files give
    // false and skip the text block.
    boolean textExists = (interpretationFile != null && new File(interpretationFile).length() > 0L)
      || (impressionFile != null && new File(impressionFile).length() > 0L);

    // With INTn_OVERRIDE_RECORDED=true, the recorded date, time, author and transcriber come from
    // the request; authorPut and transcriberPut stop later blocks from adding a second (4008,010c)
    // or (4008,010a).
    if (useDICOMRecDate) {
      if (null != recdate) {
        createModifyMod.append("(4008,0100) DA [" + recdate + "]\n");
      }
      if (null != rectime) {
        createModifyMod.append("(4008,0101) TM [" + rectime + "]\n");
      }

      if (null != author) {
        authorPut = true;
        createModifyMod.append("(4008,010c) PN [" + author + "]\n");
      }

      if (null != transcriber) {
        transcriberPut = true;
        createModifyMod.append("(4008,010a) PN [" + transcriber + "]\n");
      }
    }
    debugLog("createInterpretationMod : soundSOPIUID = " + soundSOPI);

    // A sound reference is written only for users with right J; its LO value joins the target
    // study UID and the sound UID, for example "1.2.3/4.5.6".
    if ((null != soundSOPI) && (dictateRight)) {
      String soundReference = propinterpreteduid + "/" + soundSOPI;
      // Without the override, the current date and time become the recorded values here, which is
      // why the text block writes them only when there is no sound UID.
      if (!useDICOMRecDate) {
        createModifyMod.append("(4008,0100) DA [" + date + "]\n");
        createModifyMod.append("(4008,0101) TM [" + time + "]\n");
        if (null != author) {
          createModifyMod.append("(4008,010c) PN [" + author + "]\n"); authorPut = true;
        }
      }
      if (null != author) {
        createModifyMod.append("(4008,0102) PN [" + author + "]\n");
      }
      createModifyMod.append("(4008,0103) LO [" + soundReference + "]\n");
      createModifyMod.append("(f215,1036) UI [" + soundSOPI + "]\n");
    }

    if (textExists) {
      if ((!useDICOMRecDate) && (null == soundSOPI)) {
        createOnlyMod.append("(4008,0100) DA [" + date + "]\n");
        createOnlyMod.append("(4008,0101) TM [" + time + "]\n");
      }

      // For APPROVED the second date/time pair goes into the create-only lines; for any other
      // status it is always sent.
      if ("APPROVED".equals(statid)) {
        createOnlyMod.append("(4008,0108) DA [" + date + "]\n");
        createOnlyMod.append("(4008,0109) TM [" + time + "]\n");
      }
      else {
        createModifyMod.append("(4008,0108) DA [" + date + "]\n");
        createModifyMod.append("(4008,0109) TM [" + time + "]\n");
      }
      if (!transcriberPut) {
        if (null != transcriber) {
          createModifyMod.append("(4008,010a) PN [" + transcriber + 
            "]\n");
        }
        else if (transcribeRight) {
          String name = Helper.getUserName(ims.regID);
          createOnlyMod.append("(4008,010a) PN [" + name + "]\n");
        }
      }
      if (!authorPut) {
        if (null != originalAuthor) {
          createModifyMod.append("(4008,010c) PN [" + originalAuthor + 
            "]\n");
          authorPut = true;
        } else if (null != author) {
          createOnlyMod.append("(4008,010c) PN [" + author + "]\n");
          authorPut = true;
        }
      }
    }
    if (null != statid) {
      // An APPROVED status is written only by a user with right R; any other status is written for
      // everyone. For example, APPROVED without R gives neither (4008,0212) nor the approval
      // sequence.
      if ((!"APPROVED".equals(statid)) || (approveRight))
      {
        createModifyMod.append("(4008,0212) CS [" + statid + "]\n");
      }
      if (("APPROVED".equals(statid)) && (approveRight)) {
        createModifyMod.append("(4008,0111) SQ\n");
        createModifyMod.append(" (fffe,e000) na # item begin\n");
        createModifyMod.append("  (4008,0112) DA [" + date + 
          "]\n");
        createModifyMod.append("  (4008,0113) TM [" + time + 
          "]\n");
        // The approver is taken from INTn_APPROVER, then the session user's name, then author; if
        // all are null, the item holds date and time only.
        if (null != approver) {
          createModifyMod.append("  (4008,0114) PN [" + approver + 
            "]\n");
        } else {
          String approver1 = Helper.getUserName(ims.regID);
          if (approver1 != null) {
            createModifyMod.append("  (4008,0114) PN [" + approver1 + 
              "]\n");
          } else if (null != author) {
            createModifyMod.append("  (4008,0114) PN [" + author + 
              "]\n");
          }
        }
        createModifyMod.append(" (fffe,e00d) na # item end\n");
        createModifyMod.append("(fffe,e0dd) na # sequence end\n");
      }
      // For any status other than CREATED, an author not yet written goes into the create-only
      // lines.
      if (!"CREATED".equals(statid))
      {
        if ((!authorPut) && (null != author))
          createOnlyMod.append("(4008,010c) PN [" + author + "]\n");
      }
    }
    if (null != figure) {
      String figureTmp = Helper.URLEncode(figure);
      createModifyMod.append("(f215,1003) LT [" + figureTmp + "]\n");
    }

    // File references are written as FILE:path, and only when the file exists at this moment; a
    // path that does not exist is left out without notice.
    if (null != notesfile)
    {
      File tmpF = new File(notesfile);
      if (tmpF.exists()) {
        createModifyMod.append("(4008,4000) ST [FILE:" + notesfile + 
          "]\n");
      }
    }

    if (null != interpretationFile)
    {
      File tmpF = new File(interpretationFile);
      if (tmpF.exists()) {
        createModifyMod.append("(4008,010b) ST [FILE:" + 
          interpretationFile + "]\n");
      }
    }

    if (null != HTMLfile)
    {
      File tmpF = new File(HTMLfile);
      if (tmpF.exists()) {
        createModifyMod.append("(f215,100c) ST [FILE:" + HTMLfile + 
          "]\n");
      }
    }

    if (null != HTMLchecksum) {
      createModifyMod.append("(f215,100d) LO [" + HTMLchecksum + 
        "]\n");
    }

    if (!"".equals(normality)) {
      createModifyMod.append("(f215,1006) CS [" + normality + "]\n");
    }

    if (!"".equals(birads)) {
      createModifyMod.append("(f215,1007) CS [" + birads + "]\n");
    }

    // A new object always gets a UID (reused from information when set, for example the one
    // createDictationMod made), a fresh ID from createID and the type, and the UID is stored back
    // in information.
    if (create)
    {
      String SOPI;
      if (null == interpretationSOPI) {
        SOPI = createSOPIUID(INTERPRETATION_UID_ROOT);
      }
      else
        SOPI = interpretationSOPI;

      String uid = createID();

      information.setProperty("INT" + modNumber + "_SOPIUID", SOPI);

      createOnlyMod.append("(0008,0018) UI [" + SOPI + "]\n");
      createOnlyMod.append("(4008,0200) SH [" + uid + "]\n");
      createOnlyMod.append("(4008,0210) CS [" + typid + "]\n");
    }
    else if (createModifyMod.length() > 0){

      createModifyMod.append("(0008,0018) UI [" + 
        interpretationSOPI + "]\n");
    }

    debugLog("createInterpretationMod : createOnlyModLength = " + 
      createOnlyMod.length());

    // createOnlyMod is wrapped in its own one-item (f215,1041) sequence, nested inside the
    // interpretation item.
    if (createOnlyMod.length() > 0) {
      createModifyMod.append("(f215,1041) SQ # Create Only Sequence\n");
      createModifyMod.append(" (fffe,e000) na # item begin\n");
      createModifyMod.append(createOnlyMod);
      createModifyMod.append(" (fffe,e00d) na # item end\n");

      createModifyMod.append("(fffe,e0dd) na # sequence end\n");
    }

    debugLog("createInterpretationMod : modLength = " + 
      createModifyMod.length());

    // The caller wraps the items of all interpretations in one (f215,1032) sequence.
    if (createModifyMod.length() > 0) {
      mod.append(" (fffe,e000) na # item begin\n");
      mod.append(createModifyMod);
      mod.append(" (fffe,e00d) na # item end\n");
    }
  }

  /**
   * A missing RESULTS_SOPIUID always produces a new results object with a fresh UID and ID, stored
   * back in information. An existing one is written only when an impression file, HTML file or
   * checksum line was added. Either way the lines go into a one-item (f215,1031) sequence.
   */
  private static void createResultsMod(Properties information, StringBuffer mod)
  {
    String impressionFile = information.getProperty("RESULTS_IMPRESSION_FILE");
    String HTMLfile = information.getProperty("RESULTS_IMPRESSION_HTML_FILE");
    String HTMLchecksum = information.getProperty("RESULTS_IMPRESSION_CHECKSUM");
    String SOPI = information.getProperty("RESULTS_SOPIUID");

    StringBuffer resultsMod = new StringBuffer();

    if (null != impressionFile)
    {
      File tmpF = new File(impressionFile);
      if (tmpF.exists()) {
        resultsMod.append("(4008,0300) ST [FILE:" + impressionFile + 
          "]\n");
      }
    }

    if (null != HTMLfile)
    {
      File tmpF = new File(HTMLfile);
      if (tmpF.exists()) {
        resultsMod.append("(f215,100a) ST [FILE:" + HTMLfile + "]\n");
      }

    }

    if (null != HTMLchecksum) {
      resultsMod.append("(f215,100b) LO [" + HTMLchecksum + "]\n");
    }

    if (null == SOPI)
    {
      SOPI = createSOPIUID(RESULTS_UID_ROOT);

      String uid = createID();

      information.setProperty("RESULTS_SOPIUID", SOPI);

      resultsMod.append("(0008,0018) UI [" + SOPI + "]\n");
      resultsMod.append("(4008,0040) SH [" + uid + "]\n");
    } else if (resultsMod.length() > 0) {
      resultsMod.append("(0008,0018) UI [" + SOPI + "]\n");
    }

    if (resultsMod.length() > 0) {
      mod.append("(f215,1031) SQ\n");
      mod.append(" (fffe,e000) na # item begin\n");
      mod.append(resultsMod);
      mod.append(" (fffe,e00d) na # item end\n");
      mod.append("(fffe,e0dd) na # sequence end\n");
    }
  }

  /**
   * Builds the full modification script for one report save, runs processreport.sh on it and
   * returns the script's exit code, which putReport compares with 0. createDictationMod must run
   * before createInterpretationMod, because it writes the interpretation and sound UIDs that the
   * latter reads.
   */
  public static int CreateReportSOPI(IMSession ims, 
		  							 Properties information, 
		  							 Properties prps, 
		  							 Properties vrtbl, 
		  							 boolean saveReportPer)
  {
    String strNumOfInterpr;
    String styiuid = information.getProperty("STUDY");
    String propstyiuid = information.getProperty("PROPOSED_STUDY");
    strNumOfInterpr = information.getProperty("NUM_OF_INTERPRETATIONS");
    String userID = information.getProperty("USERID");
    String filenameMod = null;
    int numOfInterpr = 0;

    try
    {
      numOfInterpr = Integer.parseInt(strNumOfInterpr);
    } catch (Throwable e) {
    }
    // Taken once and added to the mod file name after the millisecond clock, so two calls in the
    // same millisecond get different names as long as the counter differs.
    String counter = String.valueOf(Helper.getCounter());

    debugLog("Num of interpretations : " + numOfInterpr);

    StringBuffer mod = new StringBuffer();

    createDictationMod(ims, information, mod);
    if (numOfInterpr > 0) {
      StringBuffer tmpMod = new StringBuffer();

      for (int i = 0; i < numOfInterpr; i++) {
        createInterpretationMod(ims, information, i, tmpMod);
      }

      if (tmpMod.length() > 0) {
        mod.append("(f215,1032) SQ\n");
        mod.append(tmpMod);
        mod.append("(fffe,e0dd) na # sequence end\n");
      }
    }

    createResultsMod(information, mod);

    // The FINGERPRINT text is passed through a temporary file referenced as FILE:path; if that
    // file cannot be created or written, the error is logged and the script is built without it.
    String statePrp = information.getProperty("FINGERPRINT");
    if (statePrp != null)
    {
      try {
        File tmpFile = File.createTempFile("state", ".txt", 
          new File(IMEnvBase.getEnv("TMP")));
        Helper.writeTextFile(tmpFile.getAbsolutePath(), statePrp);
        mod.append("(f215,103a) UT [FILE:" + tmpFile.getAbsolutePath() + 
          "]\n");
      } catch (IOException e) {
        Helper.ERRORLOG("Report.CreateResultsMod", Helper.throwable2String(e));
      }
    }
    else {
      Helper.DEBUG("Report.createResultsMod", "study fingerprint is NULL");
    }

    // The study attributes gathered by fillStudyPrps are appended last; createModFromPrps returns
    // "" rather than null when a map is missing.
    String tmpMod = createModFromPrps(prps, vrtbl);

    if (tmpMod != null) {
      mod.append(tmpMod);
    }
    filenameMod = IMEnvBase.getEnv("TMP") + "/dcmmod.PbR." + 
      System.currentTimeMillis() + "." + counter;

    Helper.writeTextFileISO(filenameMod, mod.toString(), 0);

    // The same text also goes to a fixed file in TMP, which is overwritten on every call.
    Helper.writeTextFileISO(IMEnvBase.getEnv("TMP") + "/Report.createReportSOPI.txt", mod.toString(), 0);
    debugLog("filenameMod: " + filenameMod + "; study: " + styiuid + "; proposed study: " + propstyiuid);

    // The command is the script, the mod file and, when USERID is set (putReport sets it from the
    // session), the user ID; HOME is the only environment entry passed.
    String[] cmd;
    if (userID == null)
    {
      cmd = new String[2];
    }
    else {
      cmd = new String[3];
    }
    String[] args = new String[1];
    cmd[0] = (IMEnvBase.getEnv("IFACE_HOME") + "/processreport.sh");
    cmd[1] = filenameMod;
    if (userID != null) {
      cmd[2] = userID;
    }
    args[0] = ("HOME=" + IMEnvBase.getEnv("HOME"));

    RunCommandResult rcr = Helper.runCommandEx(cmd, args);

    Helper.writeTextFile(filenameMod, null);

    return rcr.getExitCode();
  }

  /**
   * Deletion errors and a false result from delete are both ignored, so a missing file causes no
   * failure.
   */
  private static void removeFile(String filename) {
    try {
      if (null != filename) {
        new File(filename).delete();
      }
    }
    catch (Throwable t)
    {
    }
  }

  /**
   * Deletes the impression file and, for each counted interpretation, its sound, text and note
   * files named in the request.
   */
  private static void removeMultipartFiles(Properties prps) {
    removeFile(prps.getProperty("RESULTS_IMPRESSION_FILE"));
    String strNumOfInterpr = prps.getProperty("NUM_OF_INTERPRETATIONS");
    int numOfInterpr = 0;
    try {
      numOfInterpr = Integer.parseInt(strNumOfInterpr);
    } catch (Throwable e) {
    }
    if (numOfInterpr > 0)
      for (int i = 0; i < numOfInterpr; i++) {
        removeFile(prps.getProperty("INT" + i + "_SOUND_FILE"));
        removeFile(prps.getProperty("INT" + i + "_TEXT_FILE"));
        removeFile(prps.getProperty("INT" + i + "_NOTE_FILE"));
      }
  }

  /**
   * Saves a report on this device. It returns "OK" when processreport.sh exits with 0, and
   * "FAILED" when the study data cannot be read, editing is disabled, the lock check fails or the
   * script fails. When response is given, it receives the lock details.
   */
  public static String putReport(IMSession ims, Properties info, boolean saveReportPer, Properties response)
  {
    String styiuid = info.getProperty("STUDY");
    String propinterpreteduid = info.getProperty("PROPOSED_STUDY");

    initDebugLog();

    Properties vrtbl = new Properties();
    Properties prps = new Properties();
    Properties stPrps = null;
    // interpreteduid is used only in the debug message.
    String interpreteduid = null != propinterpreteduid ? propinterpreteduid : styiuid;
    debugLog("putReport() [Study: " + styiuid + "; ProposedStudy: " + propinterpreteduid + "; targetStudy: " + interpreteduid + "]");

    String toLock = styiuid;
    try {
      // A proposed study is tried first; if it has data, it also becomes the study whose lock is
      // checked.
      if (propinterpreteduid != null)
      {
        stPrps = fillStudyPrps(propinterpreteduid, prps, vrtbl);
      }

      if (stPrps == null) {
        // Falls back to the original study's data, with the Study Instance UID tag 0020,000d
        // replaced by the proposed UID, so the written attributes name the proposed study.
        stPrps = fillStudyPrps(styiuid, prps, vrtbl);
        if (propinterpreteduid != null) {
          prps.setProperty("0020,000d", propinterpreteduid);
        }
      } else {
        toLock = propinterpreteduid;
      }
      if (stPrps == null) {
        debugLog("Could not get study data from the database for study " + styiuid);
        return "FAILED";
      }

    }
    catch (SQLException se)
    {
      debugLog("Could not get study data from the database for study " + styiuid);

      return "FAILED";
    } catch (IMException ime) {
      debugLog("Could not get study data from the database for study " + styiuid);
      return "FAILED";
    }

    // Set only when the report targets a proposed study, the lock is on the original study, and
    // that study's state names an owner device other than "NULL"; in that case the lock is checked
    // through IMLock.lockStudy with CheckLock instead of through a local lock.
    boolean checkLockOnOwner = false;
    try
    {
      StoreState ss = new StoreState(toLock);
      ss.load();
      if ("yes".equals(ss.getAttribute("DontEdit"))) {
        debugLog("Editing report is disabled for study " + 
          toLock);
        return "FAILED";
      }

      if ((propinterpreteduid != null) && (!propinterpreteduid.equals(toLock)))
      {
        String ownerDevice = ss.getAttribute("OwnerDevice");
        if ((ownerDevice != null) && (!"NULL".equals(ownerDevice))) {
          checkLockOnOwner = true;
        }
      }

    }
    catch (Throwable t)
    {
      Helper.DEBUG("", Helper.throwable2String(t));
    }
    IMLock sl = null;

    if (checkLockOnOwner)
    {
      // A new Properties is made when none was passed, because lockStudy reports its result in the
      // IMLock property.
      if (response == null) {
        response = new Properties();
      }
      IMLock.lockStudy(ims, toLock, 
        "CheckLock", response);

      if (!"OK".equals(response.getProperty("IMLock")))
      {
        debugLog("checkLock on OwnerDevice failed, getLockInfo returns: " + 
          Helper.props2String(response));
        return "FAILED";
      }
    }
    else
    {
      sl = IMLock.createLocalStudyLock(toLock, ims);
      if (!sl.checkLock())
      {
        debugLog("checkLock failed");

        // Lock details go to the caller's response with IMLock=FAILED, or only to the debug log
        // when there is no response.
        if (response == null) {
          Properties tmp = new Properties();
          sl.getLockInfo(tmp);
          debugLog("checkLock failed, getLockInfo returns: " + 
            Helper.props2String(tmp));
        } else {
          sl.getLockInfo(response);
          response.setProperty("IMLock", "FAILED");
        }

        return "FAILED";
      }
    }

    if (ims.regID != null) {
      info.setProperty("USERID", ims.regID);
    }
    debugLog("call CreateReportSOPI");

    int code = CreateReportSOPI(ims, info, prps, vrtbl, true);
    debugLog("CreateReportSOPI result: " + code);

    // Request files are deleted whatever the exit code was.
    removeMultipartFiles(info);
    // With a local lock and saveReportPer set, the lock is released. Otherwise, when the report
    // went to a proposed study while the original study held the lock, a lock is placed on the
    // proposed study, reusing IMLockID from response when one is available.
    if ((null != sl) && (saveReportPer)) {
      debugLog("putReport() unlock");
      sl.unlock();
    } else if ((propinterpreteduid != null) && (!propinterpreteduid.equals(toLock)))
    {
      debugLog("putReport() copy lock to new study: " + 
        propinterpreteduid);
      sl = IMLock.createLocalStudyLock(propinterpreteduid, ims, 
        response == null ? null : response.getProperty("IMLockID"));
      sl.lock();
    }

    String resultString = "FAILED";
    if (0 == code) resultString = "OK";

    return resultString;
  }

  /**
   * Returns "&name=value" with the value URL-encoded, or "" when the property is absent; the
   * leading "&" lets callers join the parts and strip the first one.
   */
  private static String passPropertyValue(Properties prps, String prpname, String postname)
  {
    String value = prps.getProperty(prpname);
    if (value == null) {
      return "";
    }
    return "&" + postname + "=" + Helper.URLEncode(value);
  }

  /**
   * Works like passPropertyValue but sends the file's text content; a missing property or an
   * unreadable file gives "".
   */
  private static String passPropertyFile(Properties prps, String prpname, String postname)
  {
    String fname = prps.getProperty(prpname);
    if (fname == null) {
      return "";
    }

    String value = Helper.readTextFile(fname);
    if (value == null) {
      return "";
    }
    return "&" + postname + "=" + Helper.URLEncode(value);
  }

  /**
   * Builds the form body for the remote putrep.jsp page from the same keys the local path uses,
   * mapping for example INT0_STATID to int0_statid.
   */
  private static String createPostDataFromPrp(Properties prps, boolean saveReportPer)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(passPropertyValue(prps, "STUDY", "study"));
    sb.append(passPropertyValue(prps, "PROPOSED_STUDY", "proposedstudy"));
    sb.append(passPropertyValue(prps, "RESULTS_SOPIUID", "res_sopiuid"));
    sb.append(passPropertyFile(prps, "RESULTS_IMPRESSION_FILE", "impression"));
    sb.append(passPropertyFile(prps, "RESULTS_IMPRESSION_HTML_FILE", "impression_html"));
    int i = 0;

    // Interpretations are sent, counting from 0, for as long as INTn_TYPEID exists: with INT0 and
    // INT2 set but no INT1_TYPEID, only INT0 is sent, and NUM_OF_INTERPRETATIONS is not consulted.
    while (prps.getProperty("INT" + i + "_TYPEID") != null) {
      String lowName = "int" + i + "_";
      String upName = "INT" + i + "_";

      sb.append(passPropertyValue(prps, upName + "SOPIUID", lowName + 
        "sopiuid"));
      sb.append(passPropertyValue(prps, upName + "STATID", lowName + 
        "statid"));
      sb.append(passPropertyValue(prps, upName + "TYPEID", lowName + 
        "typeid"));
      sb.append(passPropertyValue(prps, upName + "FIGURE", lowName + 
        "figure"));
      sb.append(passPropertyValue(prps, upName + "NORMALITY", lowName + 
        "normality"));
      sb.append(passPropertyValue(prps, upName + "BI_RADS", lowName + 
        "birads"));
      sb.append(passPropertyValue(prps, upName + "AUTHOR", lowName + 
        "author"));
      sb.append(passPropertyValue(prps, upName + "TSCRIBER", lowName + 
        "tscriber"));
      sb.append(passPropertyValue(prps, upName + "DATE", lowName + 
        "recdate"));
      sb.append(passPropertyValue(prps, upName + "TIME", lowName + 
        "rectime"));
      sb.append(passPropertyValue(prps, upName + "OVERRIDE_RECORDED", lowName + "override_recorded"));

      sb.append(passPropertyFile(prps, upName + "TEXT_FILE", lowName + "text"));
      sb.append(passPropertyFile(prps, upName + "TEXT_HTML_FILE", lowName + "text_html"));
      sb.append(passPropertyFile(prps, upName + "NOTE_FILE", lowName + "note"));
      i++;
    }

    // Carries saveReportPer to the remote side as the unlock field.
    sb.append("&unlock=" + saveReportPer);

    return sb.toString();
  }

  /**
   * Same as the three-argument form with saveReportPer set to true.
   */
  public static boolean putrep(IMSession ims, Properties info)
  {
    return putrep(ims, info, true);
  }

  /**
   * Returns true when the save succeeded here or when the remote answer ends in OK. With no proxy
   * ID, the report is saved through putReport; otherwise it is posted to /cases/putrep.jsp on the
   * proxy device. An error during the proxy lookup returns false.
   */
  public static boolean putrep(IMSession ims, Properties info, boolean saveReportPer)
  {
    initDebugLog();

    String styiuid = info.getProperty("STUDY");
    String propinterpreteduid = info.getProperty("PROPOSED_STUDY");

    String pid = null;
    try {
      if (propinterpreteduid == null)
        pid = Dotcom.getProxyID(ims, styiuid, false);
      else {
        pid = Dotcom.getOrderReportProxyID(ims, styiuid, 
          propinterpreteduid);
      }
    } catch (IMException ie) {
      return false;
    } catch (SQLException se) {
      return false;
    }

    debugLog("putrep proxyID:" + pid);
    if (pid == null) {
      debugLog("call putReport");

      String result = putReport(ims, info, saveReportPer, null);

      debugLog("putReport result: " + result);

      return "OK".equals(result); }
    String postData;
    if (saveReportPer) {
      postData = createPostDataFromPrp(info, true);
    } else {
      postData = createPostDataFromPrp(info, saveReportPer);
    }
    // Drops the leading "&" of the first field, so "&study=1.2" becomes "study=1.2".
    if (postData.length() > 0) {
      postData = postData.substring(1);
    }

    String answer = Proxy.issueProxyURL(ims, pid, "/cases/putrep.jsp", postData, new Properties());

    // For example, the answer "Saved\nOK\n" trims to end in OK, so ret is true; unless SILENT is
    // "true", "Saved\n" (everything before the last OK) is then printed to the session output.
    boolean ret = answer != null && answer.trim().endsWith("OK");

    if ("true".equals(info.getProperty("SILENT"))) {
      return ret;
    }

    if (ret) {
      int j = answer.lastIndexOf("OK");
      try {
        ims.out.print(answer.substring(0, j));
      } catch (Throwable t) {
      }
    }
    return ret;
  }

  /**
   * Reads the study's stored state and is true only when StudyOwner is exactly "yes"; a load
   * failure propagates as IMException.
   */
  public static boolean isOurStudy(String styiuid)
    throws IMException
  {
    StoreState state = new StoreState(styiuid);
    state.load();
    return "yes".equals(state.getAttribute("StudyOwner"));
  }

  /**
   * Returns the output of getlastmodified.sh for the study, or "" when any Throwable occurs.
   */
  public static String getLastModified(String styiuid)
  {
    String lastModified = "";
    try
    {
      String[] cmd = { IMEnvBase.getEnv("SR_HOME") + "/getlastmodified.sh", "-S", styiuid };

      String[] eparam = { "HOME=" + IMEnvBase.getEnv("HOME") };

      RunCommandResult rcr = Helper.runCommandEx(cmd, eparam);
      lastModified = rcr.getOutput();
    }
    catch (Throwable t)
    {
    }
    return lastModified;
  }

  /**
   * Locks the study for report editing here, or asks the proxy device for the report state. On the
   * local path the result always comes back through params and the method returns null. On the
   * remote path it returns the answer's key=value lines, or null when the proxy lookup or the
   * request fails. lock defaults to "Lock".
   */
  public static Properties getReportModified(IMSession ims, String styiuid, String lock, Properties params)
  {
    String pid = null;
    try {
      pid = Dotcom.getProxyID(ims, styiuid, false);
    } catch (IMException ie) {
      return null;
    } catch (SQLException se) {
      return null;
    }
    Syslog syslog = new Syslog("getReportModified", 
      0, 
      IMEnvBase.getEnv("LOG_FACILITY"));
    syslog.syslog(7, "proxyID:" + pid);

    if (pid == null) {
      // Any non-null regRights counts as a study right, and retrieval also needs RETG. The session
      // must also have a user and a sessionid cookie; otherwise null is returned and params is
      // left untouched.
      boolean hasStudyRight = ims.regRights != null;
      boolean hasRightToRetrieve = (hasStudyRight) && (ims.hasRight("RETG"));

      if ((ims.regID == null) || (ims.COOKIE.getProperty("sessionid") == null) || (!hasRightToRetrieve))
      {
        return null;
      }

      boolean editable = false;
      StoreState state = new StoreState(styiuid);
      // A load error is ignored, and the DontEdit check then uses whatever state holds, with "no"
      // as the default.
      try {
        state.load();
      } catch (IMException e) {
      }
      editable = !"yes".equals(state.getAttribute("DontEdit", "no"));

      if (!editable) {
        syslog.syslog(7, "UNEDITABLE");
        params.setProperty("IMLock", "UNEDITABLE");
        return null;
      }
      IMLock lck = IMLock.createLocalStudyLock(styiuid, ims);
      lck.localLock(lock == null ? "Lock" : lock, params);
      return null;
    }

    String postData = "study=" + Helper.URLEncode(styiuid) + 
      "&lock=" + (lock == null ? "Lock" : lock);

    // Adds this session's ID and this host, as encoded by RedirectToolbox, to the post.
    postData = postData + "&ParentSession=" + ims._sid + 
      "&RefererHost=" + RedirectToolbox.getThisHostEnc(ims);

    String answer = Proxy.issueProxyURL(ims, pid, "/cases/getreporttime.jsp", postData, params);

    if (answer == null) {
      return null;
    }

    BufferedReader in = new BufferedReader(new StringReader(answer));
    String line = null;
    Properties entries = new Properties();
    try {
      // Each line is split at its first "=": "IMLock=OK" gives key IMLock and value OK, and
      // "a=b=c" gives key a and value b=c. A line without "=" makes substring throw and is
      // skipped.
      while (null != (line = in.readLine())) {
        String key = null;
        String value = null;
        try {
          int i = line.indexOf("=");
          key = line.substring(0, i);
          value = line.substring(i + 1);
          entries.setProperty(key, value);
        }
        catch (Throwable t)
        {
        }
      }
    }
    catch (IOException ioe)
    {
    }
    return entries;
  }

  /**
   * Writes an operation log entry for a report change at syslog level 6 on LOG_OPER_FACILITY.
   * Patient name and modality come from rpr or, when rpr is null, from fillStudyPrps; if that
   * fails, both are logged as null.
   */
  public static void logChanges(IMSession ims, String styiuid, 
								Properties rpr, String msg) {
    String pname = null;
    String modality = null;

    Properties stPrps = rpr;
    if (stPrps == null) {
      try
      {
        stPrps = fillStudyPrps(styiuid, 
          new Properties(), 
          new Properties());
      }
      catch (SQLException se)
      {
      }
      catch (IMException ime)
      {
      }
    }
    if (stPrps != null) {
      pname = stPrps.getProperty("PNAME");
      // Reads the key MODALITY, whereas fillStudyPrps stores a modality found in the object table
      // under OMODALITY.
      modality = stPrps.getProperty("MODALITY");
    }

    Syslog peSyslog = new Syslog("putrep", 
      0, 
      IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    OperLogEntry ole = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "report");
    ole.setField(OperLogEntry.FIELD.USER, ims.regID);
    ole.setField(OperLogEntry.FIELD.STUDY, styiuid);
    ole.setField(OperLogEntry.FIELD.PNAME, pname);
    ole.setField(OperLogEntry.FIELD.MODALITY, modality);
    ole.setField(OperLogEntry.FIELD.MESSAGE, msg);

    ole.log(peSyslog, 6);
  }

  /**
   * Writes each attached file whose name does not yet exist with its text content, leaving
   * existing files as they are. It then writes mod to a new file in TMP and runs processreport.sh
   * with that file, recordID and "HTTP:true" or "HTTP:false", returning the script's exit code.
   * isHTTP must not be null, because toString is called on it.
   */
  private static Integer importReport(String mod, Properties attachedFiles, String recordID, Boolean isHTTP)
  {
    Enumeration fileEnum = attachedFiles.propertyNames();
    while (fileEnum.hasMoreElements()) {
      String fname = (String)fileEnum.nextElement();
      String value = attachedFiles.getProperty(fname);
      if (!new File(fname).exists()) {
        Helper.writeTextFile(fname, value);
      }
    }
    String timestamp = Helper.longToDateTime(System.currentTimeMillis());
    String file = IMEnvBase.getEnv("TMP") + "/importreportmod." + timestamp + "." + Helper.getCounter();

    Helper.writeTextFile(file, mod.toString());

    String[] cmd = new String[4];
    String[] eparam = new String[1];

    cmd[0] = (IMEnvBase.getEnv("IFACE_HOME") + "/processreport.sh");
    cmd[1] = file;

    cmd[2] = recordID;
    cmd[3] = ("HTTP:" + isHTTP.toString());
    eparam[0] = ("HOME=" + IMEnvBase.getEnv("HOME"));

    RunCommandResult rcr = Helper.runCommandEx(cmd, eparam);

    return new Integer(rcr.getExitCode());
  }

  /**
   * A device that is not database-only imports the script itself. A database-only device forwards
   * the call. For an unidentified study (styiuid null) it goes to the child device named by SaveOn
   * in reportsaving.cfg, unless Unidentified is NACK. Otherwise it goes to the study's owner
   * device from its stored state. A refused, missing or unknown target raises IMException.
   */
  public static Integer rmiImportReport(RMISubstitute.RMIContext ctx, String styiuid, String mod, Properties attachedFiles, String recordID, Boolean isHTTP)
    throws SQLException, IMException, IOException, ClassNotFoundException
  {
    if (!DotcomConfig.selfDevice().isDbOnly()) {
      return importReport(mod, attachedFiles, recordID, isHTTP);
    }

    if (styiuid == null) {
      IMProperties imp = new IMProperties();
      imp.recRead(IMEnvBase.getEnv("CONF") + "/reportsaving.cfg");
      if ("NACK".equals(imp.getProperty("Unidentified"))) {
        throw new IMException("Study could not be identified");
      }
      String target = imp.getProperty("SaveOn");
      if (target == null) {
        throw new IMException("No HUB is configured to save reports for unidentified studies on");
      }

      if (!DotcomConfig.selfDevice().isChild(target)) {
        throw new IMException("The HUB configured to save reports for unidentified studies on is unrecognized");
      }

      return (Integer)RMISubstitute.invokeThere(ctx, target, Report.class, "rmiImportReport", new Object[] { styiuid, mod, attachedFiles, recordID, isHTTP });
    }

    StoreState state = new StoreState(styiuid);
    state.load();

    String ownerDevID = state.getOwnerDevice();
    if ("NULL".equals(ownerDevID)) {
      throw new IMException("Ownerdevice could not be detected for study " + styiuid);
    }

    return (Integer)RMISubstitute.invokeThere(ctx, ownerDevID, Report.class, "rmiImportReport", new Object[] { styiuid, mod, attachedFiles, recordID, isHTTP });
  }
}
