/*
 * Builds the HTML fragments of a server administration page and writes back the settings those
 * fragments submit. Many getXxxForm and printXxxForm methods read a config file under CONF,
 * IFACE_VAR or HL7_VAR, fill gaps with hard-coded defaults, and render inputs as editable only
 * when the session holds the "@" right; the matching saveXxx methods take the posted values and
 * rewrite the same files. Status methods run shell commands or parse stored files and render
 * read-only tables, and diskUsageTable is the shared bar-chart renderer for disk and archive
 * usage. Lookup tables and one properties file are loaded once in static initializers and shared
 * by every caller, while getServerVersion lazily creates the single VersionInfo that
 * getVersionInfo then reads.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.scheduler.SchedulerInterface;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.types.enumeration.IMTypeni;
import mellevex.types.number.IMTypeAM;
import mellevex.types.number.IMTypeDateTimeInterval;
import mellevex.types.string.IMTypePN;
import mellevex.util.DeviceConfig;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.MakeSpaceTask;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;
import mellevex.util.SystemConfig;
import mellevex.util.UserPreferences;
import mellevex.util.ValTokenizer;
import mellevex.util.VolumeChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * Every member is static, so the class is used without instances; the static blocks below run
 * once, in source order, when the class is first loaded.
 */
public class DicomSrvToolbox {

  static final String INTEGRATION_VERSION = "7.1";

  /**
   * Cached version object; it stays null until getServerVersion runs, and getVersionInfo calls
   * that method first so its direct read of this field never sees null.
   */
  static VersionInfo m_serverVersion = null;

  /**
   * Maps the two-letter transfer syntax codes that SystemConfig stores to English labels; a
   * lowercase second letter labels a preferred encoding and an uppercase one the same encoding as
   * the only one. printDICOMOptionsForm uses it only in the read-only view, falling back to the
   * "xd" label for unknown codes.
   */
  public static final Properties TRANSFER_SYNTAXES = new Properties();
  static {
    TRANSFER_SYNTAXES.setProperty("xd", "SCU Defined");
    TRANSFER_SYNTAXES.setProperty("xb", "Prefer Big Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xe", "Prefer Little Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xi", "Prefer Little Endian Implicit VR");
    TRANSFER_SYNTAXES.setProperty("xB", "Only Big Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xE", "Only Little Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xI", "Only Little Endian Implicit VR");
  }

  /**
   * Values here are message keys for LocalizedMessage, not display text, so a caller must resolve
   * them before showing them.
   */
  public static final Properties HARDEDIT_OPTIONS = new Properties();
  static {
    HARDEDIT_OPTIONS.setProperty("AUTO", "JSPUTIL_DICOMTOOLBOX_HARD_EDIT_AUTO");
    HARDEDIT_OPTIONS.setProperty("NO", "termNO");
    HARDEDIT_OPTIONS.setProperty("YES", "termYES");
  }

  /**
   * Constants identifying commercial products
   */
  public static final String NAME_PACS = "eRAD PACS";
  /**
   * The four full names are the only values getProductType accepts from GUI_CONF; any other stored
   * text is replaced by its default.
   */
  public static final String NAME_RIS = "eRAD RIS/PACS";
  public static final String NAME_UNI = "uniRad";
  public static final String NAME_PB123 = "Practice Builder 1-2-3";

  /**
   * short Product Names
   */
  public static final String SHORT_NAME_PACS = "PACS";
  /**
   * Short names are reached by full name through SHORT_PRODUCT_NAMES in getShortProductType, never
   * used directly by the methods shown.
   */
  public static final String SHORT_NAME_RIS = "RIS-PACS";
  public static final String SHORT_NAME_UNI = "uniRAD";
  public static final String SHORT_NAME_PB123 = "PB123";

  /**@associates String*/
  public static final List<String> PRODUCT_NAMES;
  /**
   * SHORT_PRODUCT_NAMES maps each full name to its short name; PRODUCT_TYPE_PREFIXES holds an
   * entry for only one name, so getProductTypePrefix returns an empty string for the other three.
   */
  public static final Properties SHORT_PRODUCT_NAMES;
  public static final Properties PRODUCT_TYPE_PREFIXES;

  static {
    // List order is the option order of the product type select in getProductTypeForm.
    PRODUCT_NAMES = new ArrayList<>();
    SHORT_PRODUCT_NAMES = new Properties();
    PRODUCT_TYPE_PREFIXES = new Properties();

    PRODUCT_NAMES.add( NAME_PACS );
    PRODUCT_NAMES.add( NAME_RIS );
    PRODUCT_NAMES.add( NAME_UNI );
    PRODUCT_NAMES.add( NAME_PB123 );

    SHORT_PRODUCT_NAMES.setProperty( NAME_PACS, SHORT_NAME_PACS );
    SHORT_PRODUCT_NAMES.setProperty( NAME_RIS, SHORT_NAME_RIS );
    SHORT_PRODUCT_NAMES.setProperty( NAME_UNI, SHORT_NAME_UNI );
    SHORT_PRODUCT_NAMES.setProperty( NAME_PB123, SHORT_NAME_PB123 );

    // The single registered prefix; every other product type yields the empty default in
    // getProductTypePrefix.
    PRODUCT_TYPE_PREFIXES.setProperty( NAME_PB123, ".PB123" );
  }
  /**
   * Bar and legend colours keyed by the type strings that callers pass to diskUsageTable; a type
   * missing here is drawn in a grey default there.
   */
  static Properties prpColor;
  /**
   * Parallel arrays: dText[i] is the message key for option value dVal[i], and tText[i] for
   * tVal[i]. Index 0 of each text array is empty, which makes dateTagOpt and timeTagOpt emit that
   * option with no label.
   */
  static String[] dText, dVal, tText, tVal;

  /**
   * Loaded once at class load and never refreshed; isServerRegistered, getRegistrationStatus and
   * getServerID all take the path of the registration info file from its reginfo_retrived key.
   */
  private static IMProperties IBSETENVPRP;

  static {
    prpColor = new Properties();
    prpColor.setProperty( "System", "#000000" );
    prpColor.setProperty( "Data", "#c00000" );
    prpColor.setProperty( "Processed", "#00c000" );
    prpColor.setProperty( "Cache", "#0000c0" );
    prpColor.setProperty( "Free", "#c0c0c0" );

    // dVal[0] is a single space while tVal[0] is empty, so the blank date option and the blank
    // time option post different values.
    dText = new String[] {"","DATE_FORMAT_YEAR_LONG","DATE_FORMAT_YEAR_SHORT","DATE_FORMAT_MONTH_WRITTEN","DATE_FORMAT_MONTH_NUMBER","DATE_FORMAT_DAY"};
    dVal = new String[] {" ","Y","y","M","m","d"};
    tText = new String[] {"","TIME_FORMAT_WITHOUT_SECONDS","TIME_FORMAT_WITH_SECONDS"};
    tVal = new String[] {"","hh:mm","hh:mm:ss"};

    IBSETENVPRP = new IMProperties();
    // Read only here, so later edits to this file are not seen until the class is loaded again.
    IBSETENVPRP.recRead( "/etc/mellevex-base/setenv.prp", 1 );
  }

  /**
   * Draws a stacked horizontal bar inside a 500 px table, then a legend table with one row per
   * type and a Total row. The bar width is scaled by totalM / maxTotal so several disks share one
   * scale, and each segment is procents[i] * 5 * k px, i.e. 5 px per percent of this disk.
   * Example: totalM 200000, maxTotal 400000 gives k 0.5, a 250 px bar, and a 40% segment of 100
   * px. The four arrays must have equal length and maxTotal must be non-zero.
   */
  public static String diskUsageTable(String[] types, String[] labels, long[] sizes, long[] procents, long totalM,
                                      long maxTotal) throws IOException {

    StringBuffer sb = new StringBuffer();
    // k is this disk's share of the largest disk; when totalM equals maxTotal the bar spans the
    // full 500 px.
    double k = (double) totalM / maxTotal;
    long w = (long) ( 500. * k );
    sb.append( "<TABLE border=0 width=500 cellpadding=0 cellspacing=0><TR><TD>\n" );
    sb.append( "<TABLE border=0 width=\"" + w + "\" height=\"20\" cellpadding=0 cellspacing=0><TR>\n" );
    for ( int i = 0; i < types.length; i++ ) {
      // Integer truncation per segment means the segments can sum to a few pixels less than the
      // bar width.
      w = (long) ( procents[i] * 5 * k );
      // A type that holds data but rounds to 0% still gets a 1 px segment so it shows in the bar;
      // a type with size 0 keeps width 0.
      if ( procents[i] == 0 && sizes[i] > 0 ) w = 1;
      // Zero-width segments produce no cell at all.
      if ( w > 0 ) {
        sb.append( "<TD style=\"background-color: " + prpColor.getProperty( types[i], "#505050" ) + "\" width=\"");
        sb.append( w + "\"><IMG src=\"/cases/art/spacer.gif\" width=\"");
        sb.append( w + "\" height=\"20\" border=none");
        sb.append( "></TD>\n" );
      }
    }
    sb.append( "</TR></TABLE></TD></TR></TABLE><BR><TABLE border=0 width=\"300\">\n" );

    // The legend lists every type, including those that got no bar segment.
    for ( int i = 0; i < types.length; i++ ) {
      sb.append( "<TR><TD style=\"background-color: " + prpColor.getProperty( types[i], "#505050" ) + "\" width=\"20\">\n" );
      sb.append( "<IMG src=\"/cases/art/spacer.gif\" width=\"20\" height=\"20\" border=none></TD>\n" );
      sb.append( "<TD>&nbsp;&nbsp;&nbsp;" + labels[i] + "</TD>\n" );
      // Sizes are divided by 1024 and labelled M, so callers pass them in units 1024 times smaller
      // than a megabyte, as df -k output is.
      sb.append( "<TD align=right> " + sizes[i] / 1024 + "&nbsp;M</TD>\n" );
      sb.append( "<TD align=right> " + procents[i] + "&nbsp;%</TD></TR>\n" );
    }

    // The Total row always reads 100% and shows totalM, not the sum of the rows above.
    sb.append( "<TR><TD class=Light width=\"20\">\n" );
    sb.append( "<IMG src=\"/cases/art/spacer.gif\" width=\"20\" height=\"20\" border=none></TD>\n" );
    sb.append( "<TD>&nbsp;&nbsp;&nbsp;Total </TD>\n" );
    sb.append( "<TD align=right> " + totalM / 1024 + "&nbsp;M</TD>\n" );
    sb.append( "<TD align=right> 100&nbsp;%</TD></TR></TABLE><BR>\n" );

    return sb.toString();
  }

  /**
   * Runs HOME/component/<comp>/ctrl status and turns its output into one table row: the server
   * name (a link to restart when one is given), the status, a restart control, and the stamp
   * file's modification time when that file exists. Output "OK" or "DISABLED", compared after
   * trimming, is shown localized and gets a greyed restart label; any other output is shown as
   * returned and gets a clickable restart link to srvinfo.jsp.
   */
  public static String serverStatusRow(IMSession session, String comp, String serverName, String restart, String help,
                                       String stampFileName) throws
      IOException {

    StringBuffer sb = new StringBuffer();
    String[] cmpStatus = new String[2];
    String[] cmpEnv = new String[1];

    cmpStatus[0] = IMEnvBase.getEnv("HOME") + "/component/" + comp + "/ctrl";
    cmpStatus[1] = "status";
    // The status command gets only HOME in its environment.
    cmpEnv[0] = "HOME=" + IMEnvBase.getEnv("HOME");

    String s = Helper.runCommand( cmpStatus, cmpEnv );
    // A null result becomes an empty string, which matches neither known status and therefore
    // falls into the branch that offers a restart link.
    if ( s == null ) s = "";
    String sTime = getPrintableFileTime( stampFileName );

    sb.append( "<TR><TD>" );
    // The name is wrapped in a link only when restart is non-null; help then becomes the
    // mouse-over status text.
    if ( restart != null ) sb.append( "<A HREF=\"" + restart + "\" " + "onMouseOver=\"window.status='" + help +
        "'; return true;\">" );
    sb.append( serverName );
    if ( restart != null ) sb.append( "</A>" );

    if ( "DISABLED".equals( s.trim() ) )
      sb.append( ":</TD><TD>" + LocalizedMessage.getSimpleMessage("GENERIC_DISABLED").toUpperCase() + "</TD><TD>" );
    else if ( "OK".equals( s.trim() ) )
      sb.append( ":</TD><TD>" + LocalizedMessage.getSimpleMessage("BUTTON_OK") + "</TD><TD>" );
    else
      sb.append( ":</TD><TD>" + s + "</TD><TD>" );

    // A healthy or disabled component shows the restart label as disabled text; only unexpected
    // status output gets the restart link with p_op=Restart and the component name.
    if ( "DISABLED".equals( s.trim() ) || "OK".equals( s.trim() ) )
      sb.append( "<span class=FontDisabled" +
          ">" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_RESTART") + "</span>" );
    else
      sb.append( "<A href=\"srvinfo.jsp?p_op=Restart&p_cmp=" + comp + "\">" +
          JSHelper.getJsLocalizedButton("BUTTON_RESTART","BUTTON_RESTART",false) + "</A>" );
    sb.append( "</TD>" );
    // The time column appears only when getPrintableFileTime found the stamp file.
    if ( sTime != null )
      sb.append( "<TD colspan=2>" + sTime + "</td>" );
    sb.append( "</TR>\n" );

    return sb.toString();
  }

  /**
   * Variant without a restart link or help text; getServerStatus uses it for all three rows.
   */
  public static String serverStatusRow(IMSession session, String comp, String serverName, String stampFileName) throws
      IOException {

    return serverStatusRow( session, comp, serverName, null, null, stampFileName );
  }

  /**
   * Returns the file's last-modified time formatted with the pattern "MMM d, yyyy HH:mm:ss z" in
   * the JVM's default locale and time zone, or null when the file does not exist. The catch of
   * Throwable also turns a null file name into a null result instead of an exception.
   */
  public static String getPrintableFileTime(String fileName) {
    String sTime = null;
    try {
      File file = new File( fileName );
      if ( file.exists() ) {
        long stamp = file.lastModified();
        sTime = new SimpleDateFormat("MMM d, yyyy HH:mm:ss z").format( new Date( stamp ) );
      }
    } catch ( Throwable t) {
    }
    return sTime;
  }

  /**
   * Returns one OPTION line per entry of dVal, marking SELECTED the one equal to s; s must be
   * non-null, and a value outside dVal leaves no option selected. Entries with an empty message
   * key get an empty label.
   */
  public static String dateTagOpt(String s) {
    StringBuffer sb = new StringBuffer( "\n" );
    for ( int i = 0; i < dVal.length; i++ ) {
      String text = "";
      if ( !dText[i].equals( "" ) ) { text = LocalizedMessage.getSimpleMessage(dText[i]); }
      sb.append( "<OPTION VALUE=\"" + dVal[i] + "\"" + ( s.equals( dVal[i] ) ? " SELECTED" : "" ) +
          ">" + text + "\n" );
    }
    return sb.toString();
  }

  /**
   * Same pattern as dateTagOpt over tText and tVal; getDateFormattingForm passes "", "hh:mm" or
   * "hh:mm:ss", which are exactly the tVal values.
   */
  public static String timeTagOpt(String s) {
    StringBuffer sb = new StringBuffer("\n");
    for ( int i = 0; i < tText.length; i++ ) {
      String text = "";
      if ( !tText[i].equals( "" ) ) {
        text = LocalizedMessage.getSimpleMessage(tText[i]);
      }
      sb.append( "<OPTION VALUE=\"" + tVal[i] + "\"" + ( s.equals( tVal[i] ) ? " SELECTED" : "" ) +
          ">" + text + "\n" );
    }
    return sb.toString();
  }

  /**
   * Option values and labels come from the parallel FORMATSVALUE and FORMATSTEXT arrays of
   * IMTypeDateTimeInterval, iterated by the length of FORMATSTEXT, so FORMATSVALUE must be at
   * least as long.
   */
  public static String intervalTagOpt(String s) {
    StringBuffer sb = new StringBuffer( "\n" );
    for ( int i = 0; i < IMTypeDateTimeInterval.FORMATSTEXT.length; i++ ) {
      sb.append( "<OPTION VALUE=\"" + IMTypeDateTimeInterval.FORMATSVALUE[i] + "\"" +
          ( s.equals( IMTypeDateTimeInterval.FORMATSVALUE[i]) ? " SELECTED" : "" ) +
          ">" + LocalizedMessage.getSimpleMessage(IMTypeDateTimeInterval.FORMATSTEXT[i]) + "\n" );
    }
    return sb.toString();
  }

  /**
   * Option values are array indexes, not format strings: s is compared with the index as text, so
   * s "2" selects NUMBERFORMATS[2] and a non-numeric s selects nothing.
   */
  public static String amountTagOpt(String s) {
    StringBuffer sb = new StringBuffer( "\n" );
    for ( int i = 0; i < IMTypeAM.NUMBERFORMATS.length; i++ ) {
      sb.append( "<OPTION value=\"" + i + "\"" + ( s.equals( "" + i ) ? " SELECTED" : "" ) +
          ">" + IMTypeAM.NUMBERFORMATS[i] + "\n" );
    }
    return sb.toString();
  }

  /**
   * Builds one OPTION line; value must be non-null, while a null selected just leaves it
   * unselected. Example: value "jpg", display "JPEG", selected "jpg" gives <OPTION
   * VALUE="jpg"selected>JPEG followed by a newline.
   */
  public static String getOption(String value, String display, String selected) {
    StringBuffer sb = new StringBuffer();
    sb.append( "<OPTION VALUE=\"" + value + "\"" );
    if ( value.equals( selected ) ) sb.append( "selected" );
    sb.append( ">" + display + "\n" );
    return sb.toString();
  }

  /**
   * Reads the fields posted by printDICOMOptionsForm, passes each numeric or AE field through a
   * DeviceConfig converter with a field label, and stores the results in a fresh SystemConfig. An
   * exception from any converter leaves the method before sysConf.save is reached. After saving,
   * an operator log entry records who changed what.
   */
  public static void saveConfQR(HttpServletRequest request, String userId, Syslog log) throws IMException {

    SystemConfig sysConf = new SystemConfig();
    String val;

    val = request.getParameter( "port" );
    // Both ports pass bounds 0 and 65535 to the converter.
    sysConf.setPortTCP( DeviceConfig.convert2Int( val, "TCP Port", 0, 65535 ) );
    val = request.getParameter( "portTLS" );
    sysConf.setPortTLS( DeviceConfig.convert2Int( val, "TLS Port", 0, 65535 ) );
    val = request.getParameter( "ae" );
    sysConf.setAETitle( DeviceConfig.convert2AE( val, "Storage AE", false ) );
    val = request.getParameter( "arch" );
    sysConf.setArchiveAETitle( DeviceConfig.convert2AE( val, "Archive Query AE", true ) );
    val = request.getParameter( "ts" );
    sysConf.setPreferredTS( DeviceConfig.convert2TS( val, "Preferred transfer syntax" ) );
    val = request.getParameter( "pdu" );
    // The remaining numeric fields pass Integer.MIN_VALUE as the second bound, unlike the two
    // ports.
    sysConf.setMaxPDU( DeviceConfig.convert2Int( val, "PDU size", 0, Integer.MIN_VALUE ) );
    val = request.getParameter( "sendto" );
    sysConf.setSendTimeout( DeviceConfig.convert2Int( val, "Send timeout", 0, Integer.MIN_VALUE ) );
    val = request.getParameter( "recvto" );
    sysConf.setReceiveTimeout( DeviceConfig.convert2Int( val, "Receive timeout", 0, Integer.MIN_VALUE ) );
    val = request.getParameter( "conto" );
    sysConf.setConnectionTimeout( DeviceConfig.convert2Int( val, "Connection timeout", 0, Integer.MIN_VALUE ) );
    val = request.getParameter( "waitto" );
    sysConf.setWaitTimeout( DeviceConfig.convert2Int( val, "Wait timeout", 0, Integer.MIN_VALUE ) );
    val = request.getParameter( "querylimit" );
    sysConf.setQueryRetrieveLimit( DeviceConfig.convert2Int( val, "Query/Retrieve limit", 0, Integer.MIN_VALUE ) );
    // The storescu flags are stored as posted, with no conversion or check here.
    sysConf.setStorescuFlags( request.getParameter( "storescu" ) );

    val = request.getParameter( "cbQRcaseMode" );
    // The checkbox shown is labelled as case sensitive, so a checked box (value "true") stores
    // caseInsensitive FALSE and an unchecked one stores TRUE; printDICOMOptionsForm applies the
    // reverse mapping when it pre-checks the box.
    sysConf.setCaseInsensitive( "true".equals( val ) ? DeviceConfig.DcBool.FALSE : DeviceConfig.DcBool.TRUE );

    val = request.getParameter( "cbQRemptyMatching" );
    // Browsers post nothing for an unchecked checkbox, so a missing parameter stores FALSE for
    // this and the following flags.
    sysConf.setEmptyMatching( "true".equals( val ) ? DeviceConfig.DcBool.TRUE : DeviceConfig.DcBool.FALSE );

    val = request.getParameter( "cbRemovePrivateTags" );
    sysConf.setRemovePrivateTags( "true".equals( val ) ? DeviceConfig.DcBool.TRUE : DeviceConfig.DcBool.FALSE );

    val = request.getParameter( "cbSendingUpdates" );
    sysConf.setSendingUpdates( "true".equals( val ) ? DeviceConfig.DcBool.TRUE : DeviceConfig.DcBool.FALSE );

    val = request.getParameter( "cbKeepAlive" );
    sysConf.setKeepAliveBetweenStudies( "true".equals( val ) ? DeviceConfig.DcBool.TRUE : DeviceConfig.DcBool.FALSE );

    sysConf.save();
    // The log entry records the raw posted strings rather than the converted values, and only the
    // fields listed below.
    OperLogEntry ole = new OperLogEntry( OperLogEntry.LEVEL.ADMIN, "serverdicom" );
    ole.setField( OperLogEntry.FIELD.USER, userId );
    ole.setField( OperLogEntry.FIELD.SERVER_DICOM_TCP_PORT, request.getParameter( "port" ) );
    ole.setField( OperLogEntry.FIELD.SERVER_DICOM_TLS_PORT, request.getParameter( "portTLS" ) );
    ole.setField( OperLogEntry.FIELD.SERVER_DICOM_STORAGE_AE, request.getParameter( "ae" ) );
    ole.setField( OperLogEntry.FIELD.SERVER_DICOM_ARCHIVE_AE, request.getParameter( "arch" ) );
    ole.setField( OperLogEntry.FIELD.SERVER_DICOM_PREFERRED_TS, request.getParameter( "ts" ) );
    ole.setField( OperLogEntry.FIELD.SERVER_DICOM_MAX_PDU, request.getParameter( "pdu" ) );
    ole.setField( OperLogEntry.FIELD.SERVER_DICOM_RECEIVE_TIMEOUT, request.getParameter( "recvto" ) );
    ole.setField( OperLogEntry.FIELD.SERVER_DICOM_SEND_TIMEOUT, request.getParameter( "sendto" ) );
    ole.setField( OperLogEntry.FIELD.SERVER_DICOM_CASESENSITIVE, request.getParameter( "cbQRcaseMode" ) );
    ole.setField( OperLogEntry.FIELD.SERVER_DICOM_EMPTYMATCHING, request.getParameter( "cbQRemptyMatching" ) );
    ole.log( log, 6 );
  }

  /**
   * Writes CONF/security.rec as quoted key=value lines. optSecure is included whenever non-null;
   * optTimeout must be non-empty and pass Helper.containsOnly with "0..9", or an
   * IMGeneralException carrying the localized message is thrown before the file is written.
   */
  public static void saveSecurityRec(String optSecure, String optTimeout) throws
      IMGeneralException {
    String sFile = "";
    if ( optSecure != null )
      sFile = sFile + "optSecure=\"" + optSecure + "\"\n";
    if ( optTimeout != null && optTimeout.length() > 0 && Helper.containsOnly( optTimeout, "0..9" ) )
      sFile = sFile + "optTimeout=\"" + optTimeout + "\"\n";

    else
      throw new IMGeneralException( LocalizedMessage.getSimpleMessage("EXCEPTION_TIMEOUT_ONLY_NUMBER"), "imadmin/dicomsrv.jsp",
          "Security config Error", null );

    // The file's new content is exactly the lines collected in sFile.
    String securityFileName = IMEnvBase.getEnv( "CONF" ) + "/security.rec";
    Helper.writeTextFile( securityFileName, sFile );
  }

  /**
   * Reads HL7_VAR/server.cfg. A file that yields no keys is replaced by a full default set (toggle
   * off, port 2575, empty application and facility IDs); afterwards SEND_COMPLETED and
   * UPDATE_PATIENT_IN_STUDIES are filled in when absent, so callers can always rely on those two
   * keys.
   */
  public static IMProperties readHL7Config() {
    String cfgFile = IMEnvBase.getEnv("HL7_VAR") + "/server.cfg";
    IMProperties cfg = new IMProperties();
    cfg.recRead( cfgFile );
    if ( cfg.isEmpty() ) {
      cfg.setProperty( "HL7_TOGGLE", "off" );
      cfg.setProperty( "HL7_PORT", "2575" );
      cfg.setProperty( "HL7_APP_ID", "" );
      cfg.setProperty( "HL7_FAC_ID", "" );
      cfg.setProperty( "SEND_COMPLETED", "no" );
      cfg.setProperty( "UPDATE_PATIENT_IN_STUDIES", "0" );
    }
    if ( !cfg.containsKey( "SEND_COMPLETED" ) ) {
      cfg.setProperty( "SEND_COMPLETED", "no" );
    }
    if ( !cfg.containsKey( "UPDATE_PATIENT_IN_STUDIES" ) ) {
      cfg.setProperty( "UPDATE_PATIENT_IN_STUDIES", "0" );
    }
    return cfg;
  }

  /**
   * Saves the HL7 server configuration and rewrites the local line of the HL7 device config.
   *
   * @param toggle        String
   * @param port          String
   * @param appID         String
   * @param facID         String
   * @param sendCompleted String
   * @param pUpdate       String
   * @return boolean true if any value changed
   */
  public static boolean saveHL7Config(String toggle, String port, String appID, String facID, String sendCompleted,
                                      String pUpdate) {
    // Every argument must be non-null, since equals is called on it.
    String cfgFile = IMEnvBase.getEnv("HL7_VAR") + "/server.cfg";
    // Starting from readHL7Config means keys not touched below, and the defaults it adds, are
    // written back too.
    IMProperties cfg = readHL7Config();
    boolean changed = false;
    // Properties.setProperty returns the previous value, so each line flags a change when the new
    // value differs from the old one; a key that was absent returns null and counts as changed.
    changed |= !toggle.equals( cfg.setProperty( "HL7_TOGGLE", toggle ) );
    changed |= !port.equals( cfg.setProperty( "HL7_PORT", port ) );
    changed |= !appID.equals( cfg.setProperty( "HL7_APP_ID", appID ) );
    changed |= !facID.equals( cfg.setProperty( "HL7_FAC_ID", facID ) );
    changed |= !sendCompleted.equals( cfg.setProperty( "SEND_COMPLETED", sendCompleted ) );
    changed |= !pUpdate.equals( cfg.setProperty( "UPDATE_PATIENT_IN_STUDIES", pUpdate ) );
    // The config is written even when no value changed.
    cfg.recWrite( cfgFile );

    // Rebuilds the HL7 device config: its first line is replaced by "LOCAL - - - appID facID", an
    // empty ID being written as "-", and every later line is kept. Example: appID "APP", facID ""
    // gives the first line "LOCAL - - - APP -".
    StringBuffer sb = new StringBuffer( "LOCAL - - - " );
    if ( "".equals( appID ) ) appID = "-";
    if ( "".equals( facID ) ) facID = "-";
    sb.append( appID + " " + facID + "\n" );
    String template = Helper.readTextFile( IMEnvBase.getEnv("HL7_DEVICE_CONFIG") );
    // A missing device config is treated as one empty line, so the result is the LOCAL line alone.
    // If the template has no newline, indexOf yields -1 and substring(0) keeps the whole text
    // after the new line.
    if ( template == null ) template = "\n";
    sb.append( template.substring( template.indexOf( '\n' ) + 1 ) );
    Helper.writeTextFile( IMEnvBase.getEnv("HL7_DEVICE_CONFIG"), sb.toString() );
    return changed;
  }

  /**
   * Shared by saveSystemRec and getTimerSettingsForm so both work on the same CONF/system.rec.
   */
  public static IMProperties readSystemRec() {
    IMProperties systemConf = new IMProperties();
    systemConf.recRead( IMEnvBase.getEnv( "CONF" ) + "/system.rec" );
    return systemConf;
  }

  /**
   * Both values are parsed before trimming, so surrounding spaces raise NumberFormatException,
   * while the trimmed text is what gets stored. A negative value throws IMException; the curl
   * check comes after the lock timeout is set in memory but before anything is written, so the
   * file changes only when both pass.
   */
  public static void saveSystemRec(String sysTimeout, String curlTimeout) throws IMException {
    IMProperties rec = readSystemRec();
    if ( Integer.parseInt( sysTimeout ) < 0 )
      throw new IMException();
    rec.setProperty( "SYSTEM_LOCK_TIMEOUT", sysTimeout.trim() );

    if ( Integer.parseInt( curlTimeout ) < 0 )
      throw new IMException();
    rec.setProperty( "CURL_TIMEOUT", curlTimeout.trim() );

    rec.recWrite( IMEnvBase.getEnv( "CONF" ) + "/system.rec" );
    String[] apascmd = new String[3];
    String[] apasenv = new String[1];
    // After the write, DOTCOM_HOME/proliferate.sh -f is run on the saved file with only HOME set;
    // its output is not used here.
    apascmd[0] = IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh";
    apascmd[1] = "-f";
    apascmd[2] = IMEnvBase.getEnv( "CONF" ) + "/system.rec";
    apasenv[0] = "HOME=" + IMEnvBase.getEnv( "HOME" );
    Helper.runCommand( apascmd, apasenv );
  }

  /**
   * Merges four media export limits into the properties IMEnv.getConfigProperties loads from the
   * CONF and CASES_HOME cdburn.conf paths, then writes CONF/cdburn.conf only if a value changed.
   * Each setProperty returns the old value, and i gets bit 1 when it differs. mi, mb and xd are
   * accepted only as positive integers and stored normalized, e.g. "007" becomes "7"; unparsable
   * or non-positive values are ignored without an error.
   */
  public static void saveBurnCfg(String mi, String mb, String ms, String xd) {
    IMProperties cfg = IMEnv.getConfigProperties( IMEnvBase.getEnv("CONF") + "/cdburn.conf",
        IMEnvBase.getEnv("CASES_HOME") + "/cfg/cdburn.conf" );
    int i = 0;

    try {
      int imi = Integer.parseInt( mi );
      if ( imi > 0 ) {
        mi = "" + imi;
        i |= mi.equals( cfg.setProperty( "maxinprocess", mi ) ) ? 0 : 1;
      }
    } catch (
        Throwable t2) {
    }

    try {
      int imb = Integer.parseInt( mb );
      if ( imb > 0 ) {
        mb = "" + imb;
        i |= mb.equals( cfg.setProperty( "maxburn", mb ) ) ? 0 : 1;
      }
    } catch (
        Throwable t1) {
    }

    // maxspace may be cleared: null or empty is stored as the empty string, and any other text
    // must parse as an int but is stored as typed, not normalized.
    if ( ms == null ) ms = "";
    boolean b = true;
    if ( !"".equals( ms ) ) {
      try {
        Integer.parseInt( ms );
      } catch (
          Throwable t) {
        b = false;
      }
    }
    if ( b ) i |= ms.equals( cfg.setProperty( "maxspace", ms ) ) ? 0 : 1;

    try {
      int ixd = Integer.parseInt( xd );
      if ( ixd > 0 ) {
        xd = "" + ixd;
        i |= xd.equals( cfg.setProperty( "expireddays", xd ) ) ? 0 : 1;
      }
    } catch (
        Throwable t2) {
    }
    // Nothing is written when every value matched what was loaded.
    if ( i != 0 ) {
      cfg.recWrite( IMEnvBase.getEnv("CONF") + "/cdburn.conf" );
    }
  }

  /**
   * Reads IFACE_VAR/edit.cfg, overrides only the arguments that are non-null, and writes the file
   * back only when it holds at least one key, so an all-null call on a missing file creates
   * nothing.
   */
  public static void saveEditCfg(String editMode,
                                 String correctionMode,
                                 String editShortcut,
                                 String deleteMode) {
    IMProperties cProps = new IMProperties();
    cProps.recRead( IMEnvBase.getEnv("IFACE_VAR") + "/edit.cfg" );
    if ( null != editMode )
      cProps.setProperty( "EditMode", editMode );
    if ( null != correctionMode )
      cProps.setProperty( "CorrectionMode", correctionMode );
    if ( null != editShortcut )
      cProps.setProperty( "EditShortcut", editShortcut );
    if ( null != deleteMode )
      cProps.setProperty( "DeleteMode", deleteMode );

    if ( !cProps.isEmpty() ) {
      cProps.recWrite( IMEnvBase.getEnv("IFACE_VAR") + "/edit.cfg" );
    }
  }


  /**
   * Builds the whole content of CONF/daily.rec from the non-blank arguments, trimmed and quoted; a
   * null or blank argument leaves its key out of the new text. getRegularTasksForm reads these
   * same four keys back.
   */
  public static void saveDailyRec(String pf, String ps, String po, String pl) {
    String txt = "";
    if ( null != pf && pf.trim().length() > 0 )
      txt += "PurgeFinal=\"" + pf.trim() + "\"\n";
    if ( null != ps && ps.trim().length() > 0 )
      txt += "PurgeStudy=\"" + ps.trim() + "\"\n";
    if ( null != po && po.trim().length() > 0 )
      txt += "PurgeOrder=\"" + po.trim() + "\"\n";
    if ( null != pl && pl.trim().length() > 0 )
      txt += "PurgeLimit=\"" + pl.trim() + "\"\n";
    Helper.writeTextFile( IMEnvBase.getEnv( "CONF" ) + "/daily.rec", txt );
  }

  /**
   * Both values must parse as int or IMException is thrown before anything is written. A value of
   * zero or less leaves the key as it was read, but the file is still rewritten.
   */
  public static void saveLimitConf(String safetyFreeLimit, String minimalCacheSize) throws IMException {

    IMProperties cProps = new IMProperties();
    cProps.recRead( IMEnvBase.getEnv( "CONF" ) + "/limit.conf" );

    int sfl, mcs;
    try {
      sfl = Integer.parseInt( safetyFreeLimit );
    } catch ( Throwable t) {
      throw new IMException();
    }
    try {
      mcs = Integer.parseInt( minimalCacheSize );
    } catch ( Throwable t) {
      throw new IMException();
    }
    if ( sfl > 0 ) cProps.setProperty( "SAFETY_FREE_LIMIT", String.valueOf( sfl ) );
    if ( mcs > 0 ) cProps.setProperty( "MINIMAL_CACHE_SIZE", String.valueOf( mcs ) );

    cProps.recWrite( IMEnvBase.getEnv( "CONF" ) + "/limit.conf" );
  }

  /**
   * Stores the text exactly as posted; getInstitutionInfoForm reads the same file back into its
   * textarea.
   */
  public static void saveInstitution(String institution) {
    Helper.writeTextFile( IMEnvBase.getEnv( "CONF" ) + "/institution", institution );
  }

  /**
   * Stores the posted list as is; getLocalIPsForm reads the same file back.
   */
  public static void saveLocalIPsCfg(String localIPs) {
    Helper.writeTextFile( IMEnvBase.getEnv( "CONF" ) + "/localIPs.cfg", localIPs );
  }

  /**
   * Stops the component through its ctrl script, pauses 2 seconds, then starts it. The start goes
   * through Runtime.exec with a null environment, so the child inherits the JVM's environment, and
   * the call returns once the process is spawned without waiting for it or reading its output.
   */
  public static void restart(String component) throws IOException {
    String[] restartCmp = new String[2];
    String home = IMEnvBase.getEnv( "HOME" );
    restartCmp[0] = home + "/component/" + component + "/ctrl";
    restartCmp[1] = "stop";
    Helper.runCommand( restartCmp, null );
    try {
      // An interrupt during the pause is swallowed and the start still runs.
      Thread.sleep( 2000 );
    }
    catch (
        InterruptedException ex) {
    }
    restartCmp[1] = "start";
    Runtime.getRuntime().exec( restartCmp, null );
  }

  /**
   * Heading with the ProductName from GUI_CONF, an uptime line from the modification time of
   * RUN/medsrv.run when that file exists, then status rows for the dicom, hl7 and taskd
   * components. Each row's stamp is the component's pid file, so the time shown is when that file
   * last changed.
   */
  public static String getServerStatus(IMSession session) throws IOException {
    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getCompoundMessage("IMADMIN_SRVINFO_SERVER_STATUS", new Format[]{null},new Object[]{IMEnv.getConfigProperty(IMEnv.GUI_CONF, "ProductName", DicomSrvToolbox.NAME_PACS)},true) + ":</H3>");
    String sprUpTime = getPrintableFileTime( IMEnvBase.getEnv("RUN") + "/medsrv.run" );
    if ( sprUpTime != null )
      sb.append( "<H4>" + LocalizedMessage.getCompoundMessage("IMADMIN_SRVINFO_SERVER_UP", new Format[]{null},new Object[]{sprUpTime},true) + "</H4>" );
    sb.append( "<TABLE class=BgMedLight>" );
    sb.append( serverStatusRow( session, "dicom",
        LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_DICOM_STORAGE_SERVER"),
        IMEnvBase.getEnv("DICOM_PID") ) );
    sb.append( serverStatusRow( session, "hl7",
        LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_HL7_MESSAGE_SERVER"),
        IMEnvBase.getEnv("HL7_PID") ) );
    sb.append( serverStatusRow( session, "taskd",
        LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_TASK_QUEUE_SERVER"),
        IMEnvBase.getEnv("TASKD_HOME") + "/taskd.pid" ) );
    sb.append( "</TABLE>" );
    return sb.toString();
  }

  /**
   * Builds the disk usage section. The heading shows the age of VAR/disk_info; while
   * VAR/diskCheckSpaceInProgress exists a recalculating notice replaces the update links. Usage
   * data comes from MakeSpaceTask.parseDiskInfo as a map from CACHE, PROCESSED and DATA to
   * per-disk property sets, and each disk with TOTAL, USED and FREE gets its own table.
   */
  public static String getDiskUsage(IMSession session) {
    File file = new File( IMEnvBase.getEnv("VAR") + "/diskCheckSpaceInProgress" );
    String printableFileName = IMEnvBase.getEnv("VAR") + "/disk_info";
    String diskInfoTime = getPrintableFileTime( printableFileName );
    StringBuffer sb = new StringBuffer( "&nbsp;" );
    sb.append( "<H3>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_DISK_USAGE") + " " + ( diskInfoTime == null ? "" : "<font size=+0>(" + diskInfoTime + ")</font>" ) + ":" );
    // The update links post d_op=updateDU or d_op=updateAndClean back to srvinfo.jsp; they are
    // hidden while a recalculation marker is present.
    if ( file.exists() )
      sb.append( "<font size=-1 color=brown><BR>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_RECALCULATION") + "</font>" );
    else
      sb.append( "<font size=-1><BR><BR><a href='srvinfo.jsp?d_op=updateDU'>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_UPDATE_DISK_USAGE") + "</a><BR>" +
          "<a href='srvinfo.jsp?d_op=updateAndClean'>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_UPDATE_DISK_AND_CLEAN") + "</a>" +
          "</font>" );

    // Users with the "@" right also get a link to repo.jsp.
    if(session.hasRight( "@" ))
      sb.append( "<font size=-1><BR><BR><a href='repo.jsp'>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_VALIDATE_REPOSITORY_SETTINGS") + "</a></font>");
    sb.append( "</H3>" );
    try {
      Map dis = MakeSpaceTask.parseDiskInfo();
      // dks collects the union of disk keys over the three categories, so a disk listed in only
      // one of them still gets a table; a missing category becomes an empty map so the lookups
      // below return null instead of failing.
      Set dks = new HashSet();
      Map mapCache = (Map) dis.get( "CACHE" );
      if ( mapCache == null ) mapCache = new HashMap();
      else dks.addAll( mapCache.keySet() );
      Map mapProcessed = (Map) dis.get( "PROCESSED" );
      if ( mapProcessed == null ) mapProcessed = new HashMap();
      else dks.addAll( mapProcessed.keySet() );
      Map mapData = (Map) dis.get( "DATA" );
      if ( mapData == null ) mapData = new HashMap();
      else dks.addAll( mapData.keySet() );
      long maxTotalM = -1;
      // First pass: maxTotalM becomes the largest TOTAL over all disks and categories, the common
      // scale passed to every diskUsageTable call.
      for ( Iterator it = dks.iterator(); it.hasNext(); ) {
        String k = (String) it.next();
        Properties pCache = (Properties) mapCache.get( k );
        Properties pProcessed = (Properties) mapProcessed.get( k );
        Properties pData = (Properties) mapData.get( k );
        Properties[] pprp = {pCache, pProcessed, pData};
        for ( int i = 0; i < pprp.length; i++ ) {
          if ( pprp[i] != null )
          try {
            long totalM = Long.parseLong( pprp[i].getProperty( "TOTAL" ) );
            if ( totalM > maxTotalM ) maxTotalM = totalM;
          } catch ( NullPointerException npe) {
          }
        }
      }

      for ( Iterator it = dks.iterator(); it.hasNext(); ) {
        long totalM = -1, usedM = -1, freeM = -1;
        // myUsedM is indexed like pprp: 0 cache, 1 processed, 2 data. totalM, usedM and freeM are
        // overwritten by each category present, so the last non-null one in the order cache,
        // processed, data supplies them.
        long[] myUsedM = {0, 0, 0};
        String k = (String) it.next();
        Properties pCache = (Properties) mapCache.get( k );
        Properties pProcessed = (Properties) mapProcessed.get( k );
        Properties pData = (Properties) mapData.get( k );
        Properties[] pprp = {pCache, pProcessed, pData};
        for ( int i = 0; i < pprp.length; i++ ) {
          if ( pprp[i] != null ) {
            try {
              totalM = Long.parseLong( pprp[i].getProperty( "TOTAL" ) );
            } catch ( NullPointerException npe) {
            }
            try {
              usedM = Long.parseLong( pprp[i].getProperty( "USED" ) );
            } catch ( NullPointerException npe) {
            }
            try {
              freeM = Long.parseLong( pprp[i].getProperty( "FREE" ) );
            } catch ( NullPointerException npe) {
            }
            try {
              myUsedM[i] = Long.parseLong( pprp[i].getProperty( "MYUSED" ) );
            } catch ( NullPointerException npe) {
            }
          }
        }
        // -1 marks a value never read; a disk is drawn only when all three were found.
        if ( freeM != -1 && usedM != -1 && totalM != -1 ) {
          // System usage is whatever part of USED is not one of this server's three categories.
          // Example: USED 800 with MYUSED 100, 200 and 300 for cache, processed and data gives
          // 200. Each percentage is integer division by totalM, so the five values may sum to less
          // than 100.
          long systemM = usedM - myUsedM[0] - myUsedM[1] - myUsedM[2];
          sb.append( "<h4>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_DISK") + " " + k + "</h4>" );
          // Order matters: System, Data (myUsedM[2]), Processed (myUsedM[1]), Cache (myUsedM[0]),
          // Free, and the type strings select the prpColor entries.
          sb.append( diskUsageTable( new String[]{"System", "Data", "Processed", "Cache", "Free"},
              new String[]{LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_SYSTEM"), LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_DATA"), LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PROCESSED"), LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_CACHE"), LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_FREE")},
              new long[]{systemM, myUsedM[2], myUsedM[1], myUsedM[0], freeM},
              new long[]{systemM * 100 / totalM, myUsedM[2] * 100 / totalM, myUsedM[1] * 100 / totalM,
              myUsedM[0] * 100 / totalM, freeM * 100 / totalM},
              totalM, maxTotalM ) );
        }
      }

    }
    catch (
        Throwable t) {
      // Any failure, including a cast on unexpected map contents, ends rendering with the red
      // no-info notice; tables appended before the failure stay in the output.
      Helper.DEBUG( "DicomSrvToolbox.getDiskUsage", Helper.throwable2String( t ) );
      sb.append( "<font color=red><h3>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_NO_INFO") + "</font>" );
    }
    return sb.toString();
  }

  /**
   * Each value starts from the environment variable of the same name, is overridden by
   * CONF/limit.conf, and falls back to 10 or 15 if still missing. Only sessions whose regRights
   * contain "@" get a form with two-character inputs (freelimit, mincache) and a Change button
   * posting d_op; others see the values as text.
   */
  public static String getDiskLimitForm(IMSession session) {
    IMProperties p = new IMProperties();
    try {
      // A failure here is ignored; if the first setProperty fails, the second is not attempted,
      // and the file and hard-coded defaults below still apply.
      p.setProperty( "SAFETY_FREE_LIMIT", IMEnvBase.getEnv( "SAFETY_FREE_LIMIT" ) );
      p.setProperty( "MINIMAL_CACHE_SIZE", IMEnvBase.getEnv( "MINIMAL_CACHE_SIZE" ) );
    } catch ( Throwable t) {
    }
    p.recRead( IMEnvBase.getEnv( "CONF" ) + "/limit.conf" );
    String safetyFreeLimit = p.getProperty( "SAFETY_FREE_LIMIT" );
    String minimalCacheSize = p.getProperty( "MINIMAL_CACHE_SIZE" );
    if ( safetyFreeLimit == null ) safetyFreeLimit = "10";
    if ( minimalCacheSize == null ) minimalCacheSize = "15";

    boolean support = false;
    if ( session.regRights.indexOf( "@" ) > -1 ) {
      support = true;
    } else {
      support = false;
    }
    StringBuffer sb = new StringBuffer( "&nbsp;" );
    sb.append( "<H3>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DISK_LIMIT_SETTINGS") + "</H3>" +
        ( support ? "<FORM METHOD=POST>" : "" ) + "\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SAFETY_FREE_LIMIT") + ":</TD><TD>" +
        ( support ? "<INPUT TYPE=\"TEXT\" NAME=\"freelimit\" VALUE=\"" + safetyFreeLimit + "\" SIZE=2 MAXLENGTH=2>" :
            safetyFreeLimit ) + " %</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_MINIMAL_CACHE_SIZE") + ":</TD><TD>" +
        ( support ? "<INPUT TYPE=\"TEXT\" NAME=\"mincache\" VALUE=\"" + minimalCacheSize + "\" SIZE=2 MAXLENGTH=2>" :
            minimalCacheSize ) + " %</TD>\n" );
    sb.append( "</TR>\n" );
    if ( support ) {
      sb.append( "<TR class=BgMedLight>\n" );
      sb.append( "<TD>&nbsp;</TD>\n" );
      sb.append( "<TD>\n" );
      sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","d_op","Change"));
      sb.append( "</TD>\n" );
      sb.append( "</TR>\n" );
    }
    sb.append( "</TABLE>\n" );
    if ( support ) sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Returns an empty string unless archive.cfg has Archive=yes. Otherwise it runs df -P -k on
   * ARCHIVE_DIR/<MountPoint> and draws one bar for archived data and free space, scaled to itself
   * so the bar fills the full width.
   */
  public static String getArchiveUsage() throws IOException {
    IMProperties a = new IMProperties();
    a.recRead( IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg" );
    if ( !"yes".equals( a.getProperty( "Archive", "no" ) ) ) return "";
    StringBuffer sb = new StringBuffer( "&nbsp;" );
    sb.append( "<H3>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_ARCHIVE_DISK_USAGE") + "</H3>" );
    String path = IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + a.getProperty( "MountPoint", "" );
    // With -P, df prints a header line and then a single line per file system: name, 1K blocks,
    // used, available, capacity with a percent sign, mount point.
    String dfResult = Helper.runCommand( new String[]{"df", "-P", "-k", path}, null );
    StringTokenizer st = new StringTokenizer( dfResult, "\n" );
    // Skips the header line.
    st.nextToken();
    // Runs exactly once, parsing the single data line.
    for ( int i = 1; i < 2; i++ ) {
      String line = st.nextToken();
      StringTokenizer st1 = new StringTokenizer( line );
      st1.nextToken();
      long totalM = Long.parseLong( st1.nextToken() );
      long usedM = Long.parseLong( st1.nextToken() );
      long freeM = Long.parseLong( st1.nextToken() );
      String procStr = st1.nextToken();
      // Strips the trailing percent sign: "37%" becomes 37, and the free share is computed as 100
      // - 37 = 63.
      String procNum = procStr.substring( 0, procStr.length() - 1 );
      long[] procents = {Long.parseLong( procNum ), 100 - Long.parseLong( procNum )};
      long[] sizes = {usedM, freeM};
      sb.append( diskUsageTable( new String[]{"Archived Data", "Free"}, new String[]{LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_ARCHIVED_DATA"), LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_FREE")}, sizes, procents, totalM, totalM ) );
    }
    return sb.toString();
  }

  /**
   * Shows predicted annual study count and size from VolumeChecker, and an annual order count
   * projected from the last 14 days.
   */
  public static String getVolumeInformation() {
    StringBuffer sb = new StringBuffer( "&nbsp;" );
    sb.append( "<H3>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_VOLUME_INFO") + "</H3>" );
    sb.append( "<TABLE class=BgMedLight width=40%>\n" );
    sb.append( "<TR><TD align=center><nobr>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PREDICTED_ANNUAL_STUDY_COUNT") + ":</nobr></td>\n" );
    sb.append( "<td>" + VolumeChecker.predictAnnualCount() + "</td></tr>\n" );
    sb.append( "<TR><TD align=center><nobr>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PREDICTED_ANNUAL_STUDY_SIZE") + ":</nobr></td>\n" );
    sb.append( "<td>" + IMType.getTypeFor( "SSIZ" ).displayFieldText( "" + VolumeChecker.predictAnnualVolume(), null, null, null ) + "</td></tr>\n" );
    sb.append( "<TR><TD align=center><nobr>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PREDICTED_ANNUAL_ORDER_COUNT") + ":</nobr></td>\n" );
    int diff = 14;
    GregorianCalendar calendar = new GregorianCalendar();
    String to = Helper.calcDayStr( calendar );
    // The window runs from 14 days before today to today, both as day strings from
    // Helper.calcDayStr.
    calendar.add( GregorianCalendar.DAY_OF_YEAR, -diff );
    String from = Helper.calcDayStr( calendar );
    // Integer projection to a year: orders * 365 / 14, e.g. 28 orders in the window gives 730.
    sb.append( "<td>" + ( SchedulerInterface.getOrderNum( from, to ) * 365 / diff ) + "</td></tr>\n" );
    sb.append( "</TABLE>\n" );
    return sb.toString();
  }

  /**
   * Decodes the CT session variable into a status line, then shows user, device, study and order
   * limits and one yes/no row per licensed component. CT null or "err" is invalid; "ok" is
   * followed by a period read from index 3, where "0" means valid forever; "we" reads from index
   * 3, "gp" from index 2 and "over" from index 4 into the expiry messages. Example: "ok:30" gives
   * substring "30". Any other prefix leaves info empty.
   */
  public static String getLicenseInfo(IMSession session) {
    StringBuffer sb = new StringBuffer( "&nbsp;" );
    sb.append( "<H3>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_USER_LICENSE_INFO") + ":</H3>\n" );
    String ct = session.sessionVariables.getProperty( "CT" );
    String info = "";
    if ( ct == null || "err".equals( ct ) ) info = LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_INVALID");
    else if ( ct.startsWith( "ok" ) ) {
      if ( "0".equals( ct.substring( 3 ) ) ) info = LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_VALID_FOR_EVER");
      else info = LocalizedMessage.getCompoundMessage("IMADMIN_SRVINFO_VALID_FOR", new Format[]{null},new Object[]{ct.substring( 3 )},true);
    } else if ( ct.startsWith( "we" ) ) info = LocalizedMessage.getCompoundMessage("IMADMIN_SRVINFO_EXPIRES_SOON", new Format[]{null},new Object[]{ct.substring( 3 )},true);
    else if ( ct.startsWith( "gp" ) ) info = LocalizedMessage.getCompoundMessage("IMADMIN_SRVINFO_EXPIRED", new Format[]{null},new Object[]{ct.substring( 2 )},true);
    else if ( ct.startsWith( "over" ) ) info = LocalizedMessage.getCompoundMessage("IMADMIN_SRVINFO_EXPIRED", new Format[]{null},new Object[]{ct.substring( 4 )},true);
    // CTUserCount and CTDeviceCount are used without a null check, so both must be present in
    // sessionVariables; "0" means unlimited.
    String xUsers = session.sessionVariables.getProperty( "CTUserCount" );
    String userInfo = "";
    if ( xUsers.equals( "0" ) ) userInfo = LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_UNLIMITED_USERS");
    else userInfo = LocalizedMessage.getCompoundMessage("IMADMIN_SRVINFO_USERS_NUMBER", new Format[]{null},new Object[]{xUsers},true);
    String xDev = session.sessionVariables.getProperty( "CTDeviceCount" );
    String devInfo = "";
    if ( xDev.equals( "0" ) ) devInfo = LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_UNLIMITED_DEVICES");
    else devInfo = LocalizedMessage.getCompoundMessage("IMADMIN_SRVINFO_DEVICES_NUMBER", new Format[]{null},new Object[]{xDev},true);
    // Study and order counts treat a missing value like "0" and show the undefined-volume message.
    String xSt = session.sessionVariables.getProperty( "CTStudyCount" );
    String stInfo = "";
    if ( xSt == null || "0".equals( xSt ) ) stInfo = LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_UNDEFINED_VOLUME_STUDIES");
    else stInfo = LocalizedMessage.getCompoundMessage("IMADMIN_SRVINFO_STUDIES_NUMBER", new Format[]{null},new Object[]{xSt},true);
    String xOr = session.sessionVariables.getProperty( "CTOrderCount" );
    String orInfo = "";
    if ( xOr == null || "0".equals( xOr ) ) orInfo = LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_UNDEFINED_VOLUME_ORDERS");
    else orInfo = LocalizedMessage.getCompoundMessage("IMADMIN_SRVINFO_ORDERS_NUMBER", new Format[]{null},new Object[]{xOr},true);
    // Each component row asks TabBean.hasLicense for its own number; scheduling is checked through
    // hasSchedulerLicense instead.
    String licensedComponents =
        LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_LICENSED_COMPONENTES") + ":<BR>" +
            "<table>" +
            "<tr><td>Archive: " + ( TabBean.hasLicense( 4 ) ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            "<tr><td>CTRM: " + ( TabBean.hasLicense( 8192 ) ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            "<tr><td>DICOM printing: " + ( TabBean.hasLicense( 16 ) ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            "<tr><td>Dictation: " + ( TabBean.hasLicense( 1024 ) ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            "<tr><td>Exporting to DICOM Media: " + ( TabBean.hasLicense( 8 ) ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            "<tr><td>HL7 Interface: " + ( TabBean.hasLicense( 1 ) ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            "<tr><td>Notify: " + ( TabBean.hasLicense( 128 ) ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            "<tr><td>Prefetch: " + ( TabBean.hasLicense( 256 ) ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            "<tr><td>Q/R: " + ( TabBean.hasLicense( 2 ) ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            "<tr><td>Report editing: " + ( TabBean.hasLicense( 512 ) ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            "<tr><td>Scanning: " + ( TabBean.hasLicense( 64 ) ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            //scheduling is bit different
            "<tr><td>Scheduling: " + ( TabBean.hasSchedulerLicense() ? LocalizedMessage.getSimpleMessage("termYES") : LocalizedMessage.getSimpleMessage("termNO") ) + "</td></tr>" +
            "</table>";
    sb.append( "<TABLE class=BgMedLight width=40%>\n" );
    sb.append( "<TR>\n" );
    sb.append( "<TH>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_LICENSE_STATUS") + "</TH>\n" );
    sb.append( "</TR><TR>\n" );
    sb.append( "<TD align=center>" + info + "<BR>\n" );
    sb.append( userInfo + "<BR>\n" );
    sb.append( devInfo + "<BR>\n" );
    sb.append( stInfo + "<BR>\n" );
    sb.append( orInfo + "<BR>\n" );
    sb.append( licensedComponents + "</TD>\n" );
    sb.append( "</TR>\n</TABLE>\n" );
    return sb.toString();
  }

  /**
   * Writes straight to session.out rather than returning a string. Current values come from
   * SystemConfig and the IP line shows the output of hostname -i. With the "@" right every setting
   * is an input whose name is one saveConfQR reads, inside a POST form with a hidden p_op of "Save
   * and restart"; otherwise the values are printed as text.
   */
  public static void printDICOMOptionsForm(IMSession session) throws IOException {
    String[] ip = new String[2];
    ip[0] = "hostname";
    ip[1] = "-i";
    String ipNum = Helper.runCommand( ip, null );
    JspWriter out = session.out;
    SystemConfig sysConf = new SystemConfig();

    // current configuration
    int portTCP = sysConf.getPortTCP();
    int portTLS = sysConf.getPortTLS();
    String aeTitle = sysConf.getAETitle();
    String archiveAETitle = sysConf.getArchiveAETitle();
    String preferredTS = sysConf.getPreferredTS();
    int maxPDU = sysConf.getMaxPDU();
    int timeoutSend = sysConf.getSendTimeout();
    int timeoutRecv = sysConf.getReceiveTimeout();
    int timeoutConn = sysConf.getConnectionTimeout();
    int timeoutWait = sysConf.getWaitTimeout();
    // Mapping from the stored tri-state values: caseMode is on unless the stored value is exactly
    // TRUE, emptyMatching and removePrivateTags are on only when exactly TRUE, and sendingUpdates
    // and keepAlive are on unless exactly FALSE.
    boolean caseMode = sysConf.getCaseInsensitive() != DeviceConfig.DcBool.TRUE;
    boolean emptyMatching = sysConf.getEmptyMatching() == DeviceConfig.DcBool.TRUE;
    boolean removePrivateTags = sysConf.getRemovePrivateTags() == DeviceConfig.DcBool.TRUE;
    boolean sendingUpdates = sysConf.getSendingUpdates() != DeviceConfig.DcBool.FALSE;
    boolean keepAlive = sysConf.getKeepAliveBetweenStudies() != DeviceConfig.DcBool.FALSE;
    String storescuFlag = sysConf.getStorescuFlags();
    int queryRetrieveLimit = sysConf.getQueryRetrieveLimit();

    // Unlike the forms that scan regRights, this form asks session.hasRight.
    boolean support = session.hasRight( "@" );
    out.println( "&nbsp;<H3>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DICOM_SERVER_SETTINGS") + "</H3>" );
    if ( support ) out.println( "<FORM METHOD=POST>\n" );
    out.println( "<TABLE cellpadding=2>" );
    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_IP") + ":</TD><TD>" + ipNum + "</TD></TR>" );
    out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_TCP_PORT") + ":</TD><TD>" );
    if ( support ) out.print( "<INPUT TYPE=\"TEXT\" NAME=\"port\" VALUE=\"" + portTCP + "\" SIZE=5 MAXLENGTH=5>" );
    else out.print( portTCP );
    out.println( "</TD></TR>" );
    out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_TLS_PORT") + ":</TD><TD>" );
    if ( support ) out.print( "<INPUT TYPE=\"TEXT\" NAME=\"portTLS\" VALUE=\"" + portTLS + "\" SIZE=5 MAXLENGTH=5>" );
    else out.print( portTLS );
    out.println( "</TD></TR>" );
    out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_STORAGE_AE") + ":</TD><TD>" );
    out.print( support ? "<INPUT TYPE=\"TEXT\" NAME=\"ae\" VALUE=\"" + aeTitle + "\" SIZE=16 MAXLENGTH=16>" : aeTitle );
    out.println( "</TD></TR>" );
    // The archive AE row appears only when a value is configured, so without it no "arch" field is
    // posted.
    if ( archiveAETitle != null ) {
      out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_ARCHIVE_QUERY_AE") + ":</TD><TD>" );
      out.print( support ? "<INPUT TYPE=\"TEXT\" NAME=\"arch\" VALUE=\"" + archiveAETitle + "\" SIZE=16 MAXLENGTH=16>" :
          archiveAETitle );
      out.println( "</TD></TR>" );
    }
    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage(
        "IMADMIN_DICOMSRV_PREFERRED_TRANSFER_SYNTAX") + ":</TD><TD>" );
    if ( support ) {
      out.println( "<SELECT name=\"ts\">" );
      out.println( "<OPTION value=\"xd\"" + ( "xd".equals( preferredTS ) ? " SELECTED" : "" ) +
          ">" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_SCU_DEFINED") );
      out.println( "<OPTION value=\"xb\"" + ( "xb".equals( preferredTS ) ? " SELECTED" : "" ) +
          ">" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_P_BE_E_VR") );
      out.println( "<OPTION value=\"xe\"" + ( "xe".equals( preferredTS ) ? " SELECTED" : "" ) +
          ">" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_P_LE_E_VR") );
      out.println( "<OPTION value=\"xi\"" + ( "xi".equals( preferredTS ) ? " SELECTED" : "" ) +
          ">" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_P_LE_I_VR") );
      out.println( "<OPTION value=\"xB\"" + ( "xB".equals( preferredTS ) ? " SELECTED" : "" ) +
          ">" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_O_BE_E_VR") );
      out.println( "<OPTION value=\"xE\"" + ( "xE".equals( preferredTS ) ? " SELECTED" : "" ) +
          ">" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_O_LE_E_VR") );
      out.println( "<OPTION value=\"xI\"" + ( "xI".equals( preferredTS ) ? " SELECTED" : "" ) +
          ">" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_O_LE_I_VR") );
      out.println( "</SELECT>" );
    } else {
      // The read-only view shows the English label from TRANSFER_SYNTAXES, while the select shows
      // localized labels.
      out.println( TRANSFER_SYNTAXES.getProperty( preferredTS, "SCU Defined" ) );
    }
    out.println( "</TD></TR>" );
    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage(
        "IMADMIN_DICOMSRV_MAXIMUM_RECEIVE_PDU_SIZE") + ":</TD><TD>" );
    if ( support ) {
      out.println( "<SELECT name=\"pdu\">" );
      // These options have no value attribute, so the posted value is the option text, e.g.
      // "16384". A stored size outside these four leaves none selected, and the browser then shows
      // the first one.
      out.println( "<OPTION " + ( maxPDU == 8192 ? "selected" : "" ) + ">8192" );
      out.println( "<OPTION " + ( maxPDU == 16384 ? "selected" : "" ) + ">16384" );
      out.println( "<OPTION " + ( maxPDU == 32768 ? "selected" : "" ) + ">32768" );
      out.println( "<OPTION " + ( maxPDU == 65536 ? "selected" : "" ) + ">65536" );
      out.println( "</SELECT>" );
    } else {
      out.println( maxPDU );
    }
    out.println( "</TD></TR>" );
    out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SEND_TIMEOUT") + ":</TD><TD>" );
    if ( support ) out.print( "<INPUT TYPE=\"TEXT\" NAME=\"sendto\" VALUE=\"" + timeoutSend + "\" SIZE=5 MAXLENGTH=5>" );
    else out.print( timeoutSend );
    out.println( "</TD></TR>" );
    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_RECEIVE_TIMEOUT") + ":</TD><TD>" );
    if ( support ) out.print( "<INPUT TYPE=\"TEXT\" NAME=\"recvto\" VALUE=\"" + timeoutRecv + "\" SIZE=5 MAXLENGTH=5>" );
    else out.print( timeoutRecv );
    out.println( "</TD></TR>" );
    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_CONNECTION_TIMEOUT") + ":</TD><TD>" );
    if ( support ) out.print( "<INPUT TYPE=\"TEXT\" NAME=\"conto\" VALUE=\"" + timeoutConn + "\" SIZE=5 MAXLENGTH=5>" );
    else out.print( timeoutConn );
    out.println( "</TD></TR>" );
    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_WAIT_TIMEOUT") + ":</TD><TD>" );
    if ( support ) out.print( "<INPUT TYPE=\"TEXT\" NAME=\"waitto\" VALUE=\"" + timeoutWait + "\" SIZE=5 MAXLENGTH=5>" );
    else out.print( timeoutWait );
    out.println( "</TD></TR>" );
    out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_STORESCU_FLAG") + ":</TD><TD>" );
    out.print( support ? "<INPUT TYPE=\"TEXT\" NAME=\"storescu\" VALUE=\"" +
        storescuFlag + "\" SIZE=5 MAXLENGTH=5>" : storescuFlag );

    out.println( "</TD></TR>" );
    out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_CASE_SENSITIVE") + ":</TD><TD>" );
    // The box is checked when caseMode is true, i.e. when caseInsensitive is not TRUE; saveConfQR
    // turns a checked box back into caseInsensitive FALSE.
    if ( support )
      out.print( "<INPUT TYPE=CHECKBOX NAME=\"cbQRcaseMode\" VALUE=\"true\"" + ( caseMode ? "CHECKED" : "" ) + ">" );
    else out.print( caseMode ? "yes" : "no" );
    out.println( "</TD></TR>" );
    out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_EMPTY_MATCHING") + ":</TD><TD>" );
    if ( support )
      out.print( "<INPUT TYPE=CHECKBOX NAME=\"cbQRemptyMatching\" VALUE=\"true\"" + ( emptyMatching ? "CHECKED" : "" ) + ">" );
    else out.print( emptyMatching ? "yes" : "no" );
    out.println( "</TD></TR>" );
    out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_QUERY_RETRIEVE_LIMIT") + ":</TD><TD>" );
    if ( support ) out.print( "<INPUT TYPE=\"TEXT\" NAME=\"querylimit\" VALUE=\"" + queryRetrieveLimit + "\" SIZE=5 MAXLENGTH=5>" );
    else out.print( queryRetrieveLimit );
    out.println( "</TD></TR>" );
    out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_REMOVE_PRIVATE_TAGS") + ":</TD><TD>" );
    if ( support )
      out.print( "<INPUT TYPE=CHECKBOX NAME=\"cbRemovePrivateTags\" VALUE=\"true\"" + ( removePrivateTags ? "CHECKED" : "" ) +
          ">" );
    else out.print( removePrivateTags ? "yes" : "no" );
    out.println( "</TD></TR>" );
    out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SENDING_UPDATES") + ":</TD><TD>" );
    if ( support )
      out.print( "<INPUT TYPE=CHECKBOX NAME=\"cbSendingUpdates\" VALUE=\"true\"" + ( sendingUpdates ? "CHECKED" : "" ) + ">" );
    else out.print( sendingUpdates ? "yes" : "no" );
    out.println( "</TD></TR>" );
    out.print( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_ASSOCIATION_HEARTBEAT") + ":</TD><TD>" );
    if ( support ) out.print( "<INPUT TYPE=CHECKBOX NAME=\"cbKeepAlive\" VALUE=\"true\"" + ( keepAlive ? "CHECKED" : "" ) + ">" );
    else out.print( keepAlive ? "yes" : "no" );
    out.println( "</TD></TR>" );
    // Only editable forms get the restart warning, the hidden p_op and the save button.
    if ( support ) {
      out.println( "<TR class=BgMedLight><TD>" );
      out.println( "<FONT color=\"red\"><B> " + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_WARNING_RESTART") + "</B></FONT>" );
      out.println( "</TD><TD>" );
      out.println( "<input type=\"hidden\" name=\"p_op\" value = \"Save and restart\">" );
      out.println( JSHelper.getJsInputLocalizedButton(session,"BUTTON_SAVE_RESTART", "", "") );
      out.println( "</TD></TR>" );
    }
    out.println( "</TABLE>" );
    if ( support ) out.println( "</FORM>" );
  }

  /**
   * Renders the HL7 settings from readHL7Config. With "@" in regRights the fields hl7Toggle,
   * hl7Port, hl7AppID, hl7FacID, hl7SendCompleted and hl7PatientUpdate are editable and submitted
   * with p_op_s=SaveHL7; otherwise the values appear as text.
   */
  public static String getHL7OptionsForm(IMSession session) {
    IMProperties cfg = DicomSrvToolbox.readHL7Config();
    // HL7 counts as on only for the exact string "on"; any other value shows as off.
    boolean hl7Toggle = "on".equals( cfg.getProperty( "HL7_TOGGLE" ) );
    boolean support = false;
    if ( session.regRights.indexOf( "@" ) > -1 ) {
      support = true;
    } else {
      support = false;
    }
    String yes = LocalizedMessage.getSimpleMessage("termYES", true);
    String no = LocalizedMessage.getSimpleMessage("termNO", true);
    String on = LocalizedMessage.getSimpleMessage("termON", true);
    String off = LocalizedMessage.getSimpleMessage("termOFF", true);

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_HL7_SERVER_SETTINGS") + "</H3>\n");
    if ( support ) sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_HL7_COMMUNICATIONS") + ":</TD>\n" );
    sb.append( "<TD>\n" );
    if ( support ) {
      sb.append( "<SELECT name=\"hl7Toggle\">\n" );
      sb.append( "<OPTION VALUE=\"on\" " + ( hl7Toggle ? "SELECTED" : "" ) + ">" + on + "\n" );
      sb.append( "<OPTION VALUE=\"off\" " + ( !hl7Toggle ? "SELECTED" : "" ) + ">" + off + "\n" );
      sb.append( "</SELECT>\n" );
    } else sb.append( hl7Toggle ? on : off );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_HL7_PORT") + ":</TD><TD>" +
        ( support ? "<INPUT TYPE=\"TEXT\" NAME=\"hl7Port\" VALUE=\"" + cfg.getProperty( "HL7_PORT" ) + "\" SIZE=5 MAXLENGTH=5>"
            : cfg.getProperty( "HL7_PORT" ) ) + "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_HL7_APPLICATION_ID") + ":</TD><TD>" +
        ( support ? "<INPUT TYPE=\"TEXT\" NAME=\"hl7AppID\" VALUE=\"" + cfg.getProperty( "HL7_APP_ID" ) + "\" SIZE=16 MAXLENGTH=16>"
            : cfg.getProperty( "HL7_APP_ID" ) ) + "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_HL7_FACILITY_ID") + ":</TD><TD>" +
        ( support ? "<INPUT TYPE=\"TEXT\" NAME=\"hl7FacID\" VALUE=\"" + cfg.getProperty( "HL7_FAC_ID" ) + "\" SIZE=16 MAXLENGTH=16>"
            : cfg.getProperty( "HL7_FAC_ID" ) ) + "</TD>\n" );
    sb.append( "</TR>\n" );

    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_HL7_SEND_COMPLETED") + ":</TD><TD>\n" );
    // Send-completed counts as yes only for the exact string "yes".
    boolean sendCompleted = "yes".equals( cfg.getProperty( "SEND_COMPLETED" ) );
    if ( support ) {
      sb.append( "<SELECT name=\"hl7SendCompleted\">\n" );
      sb.append( "<OPTION VALUE=\"yes\" " + ( sendCompleted ? "SELECTED" : "" ) + ">" + yes + "\n" );
      sb.append( "<OPTION VALUE=\"no\" " + ( sendCompleted ? "" : "SELECTED" ) + ">" + no + "\n" );
      sb.append( "</SELECT>\n" );
    } else sb.append( sendCompleted ? yes : no );
    sb.append( "</TD></TR>\n" );

    // The "0" default matters only if the key is absent, which readHL7Config already prevents.
    String sDays = cfg.getProperty( "UPDATE_PATIENT_IN_STUDIES", "0" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_HL7_UPDATE_PATIENT_IN_STUDIES") + ":</TD><TD>\n" );
    if ( support )
      sb.append( "<INPUT TYPE=\"TEXT\" NAME=\"hl7PatientUpdate\" VALUE=\"" + sDays + "\" SIZE=3 MAXLENGTH=3>" );
    else sb.append( sDays );
    sb.append( " " );
    sb.append( LocalizedMessage.getSimpleMessage("termDAYS") );
    sb.append( "</TD></TR>\n" );
    if ( support ) {
      sb.append( "<TR class=BgMedLight>\n" );
      sb.append( "<TD>&nbsp;</TD>\n" );
      sb.append( "<TD>\n" );
      sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_SAVE","p_op_s","SaveHL7"));
      sb.append( "</TD>\n" );
      sb.append( "</TR>\n" );
    }
    sb.append( "</TABLE>\n" );
    if ( support ) sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Loads CONF/daily.rec and renders four purge settings in days; read failures are ignored so
   * every field can fall back. PurgeLimit defaults to 7. When PurgeFinal or PurgeStudy is absent,
   * the older PurgeShort or PurgeLong key is parsed instead, taking the text between its first
   * character and first space, e.g. "+30 rest" gives "30".
   */
  public static String getRegularTasksForm(IMSession session) {
    String purgeStudy, purgeFinal, purgeOrder, purgeLimit;
    IMProperties daily = new IMProperties();
    // Try-with-resources closes the stream; a missing file leaves daily empty and every key falls
    // back.
    try (FileInputStream fis = new FileInputStream( IMEnvBase.getEnv( "CONF" ) + "/daily.rec" )) {
      daily.recLoad( fis );
    } catch ( Throwable t) {
    }
    purgeFinal = daily.getProperty( "PurgeFinal" );
    purgeStudy = daily.getProperty( "PurgeStudy" );
    purgeOrder = daily.getProperty( "PurgeOrder" );
    purgeLimit = daily.getProperty( "PurgeLimit", "7" );

    try {
      // If the older key is missing or has no space, the resulting exception is swallowed and the
      // field ends up blank below.
      if ( purgeFinal == null ) {
        String s = daily.getProperty( "PurgeShort" );
        purgeFinal = s.substring( 1, s.indexOf( ' ' ) );
      }
    } catch ( Throwable t) {
    }
    try {
      if ( purgeStudy == null ) {
        String s = daily.getProperty( "PurgeLong" );
        purgeStudy = s.substring( 1, s.indexOf( ' ' ) );
      }
    } catch ( Throwable t) {
    }

    if ( purgeFinal == null ) purgeFinal = "";
    if ( purgeStudy == null ) purgeStudy = "";
    if ( purgeOrder == null ) purgeOrder = "";
    if ( purgeLimit == null ) purgeLimit = "";

    boolean support = false;
    // Only "@" users get inputs (study, final, order, limit) and a Change button posting r_op; the
    // keys read above are the ones saveDailyRec writes.
    if ( session.regRights.indexOf( "@" ) > -1 ) support = true;

    StringBuffer sb = new StringBuffer( "&nbsp;" );
    sb.append( "<H3>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_REGULAR_TASKS") + "</H3>\n" );
    if ( support ) sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PURGE_REGULAR_STUDIES") + ":</TD>\n" );
    sb.append( "<TD>\n" );
    if ( support ) {
      sb.append( "<INPUT type=\"text\" name=\"study\" size=6 maxlength=6 value=\"" + purgeStudy + "\"> " +
          LocalizedMessage.getSimpleMessage("termDAYS") + "\n" );
    } else sb.append( purgeStudy + " " + LocalizedMessage.getSimpleMessage("termDAYS") + "\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );

    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PURGE_FINAL_PRELIM_STUDIES") + ":</TD>\n" );
    sb.append( "<TD>\n" );
    if ( support ) {
      sb.append( "<INPUT type=\"text\" name=\"final\" size=6 maxlength=6 value=\"" +
          purgeFinal + "\"> " + LocalizedMessage.getSimpleMessage("termDAYS") + "\n" );
    } else sb.append( purgeFinal + " " + LocalizedMessage.getSimpleMessage("termDAYS") + "\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );

    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PURGE_ORDERS") + ":</TD>\n" );
    sb.append( "<TD>\n" );
    if ( support ) {
      sb.append( "<INPUT type=\"text\" name=\"order\" size=6 maxlength=6 value=\"" +
          purgeOrder + "\"> " + LocalizedMessage.getSimpleMessage("termDAYS") + "\n" );
    } else sb.append( purgeOrder + " " + LocalizedMessage.getSimpleMessage("termDAYS") + "\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );

    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_KEEP_NEW_STUDIES") + ":</TD>\n" );
    sb.append( "<TD>\n" );
    if ( support ) {
      sb.append( "<INPUT type=\"text\" name=\"limit\" size=6 maxlength=6 value=\"" +
          purgeLimit + "\"> " + LocalizedMessage.getSimpleMessage("termDAYS") + "\n" );
    } else sb.append( purgeLimit + " " + LocalizedMessage.getSimpleMessage("termDAYS") + "\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );

    if ( support ) {
      sb.append( "<TR class=BgMedLight>\n" );
      sb.append( "<TD>&nbsp;</td>\n" );
      sb.append( "<TD>\n" );
      sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","r_op","Change"));
      sb.append( "</td>\n" );
      sb.append( "</tr>\n" );
    }

    sb.append( "</table>\n" );
    if ( support ) sb.append( "</form>\n" );
    return sb.toString();
  }

  /**
   * Always editable: no right check is made. The stored text is HTML-encoded inside the textarea,
   * and the form is submitted with i_op=Change.
   */
  public static String getInstitutionInfoForm(IMSession session) {
    String institution = Helper.readTextFile( IMEnvBase.getEnv( "CONF" ) + "/institution" );
    if ( null == institution )
      institution = null;

    StringBuffer sb = new StringBuffer( "&nbsp;" );
    sb.append( "<H3>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_INSTITUTION_INFO") + "</H3>\n" );
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight valign=\"top\">\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_INSTITUTION_DATA") + "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<TEXTAREA name=\"institution\" cols=50 rows=6>" + Helper.htmlEncode( institution ) +
        "</TEXTAREA>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>&nbsp;</td>\n" );
    sb.append( "<TD>\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","i_op","Change"));
    sb.append( "</td>\n" );
    sb.append( "</tr>\n" );
    sb.append( "</table>\n" );
    sb.append( "</form>\n" );
    return sb.toString();
  }

  /**
   * Unlike the other forms, this one also saves. When the request carries l_op, oLimit is parsed,
   * written to CONF/searchSelectOptionsLimit.cfg and recorded in an operator log entry; any
   * failure puts a red not-saved message with the exception text above the form. The file is then
   * read back, so the form shows the stored value, defaulting to 200.
   */
  public static String getFilteredListSettingsForm(IMSession session) {
    Syslog sysLog = new Syslog( "DicomSrvToolbox", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY") );
    // Defs is used here only to get the user ID for the log entry.
    Defs defs = new Defs( session, null );
    int oLimit = 200;
    String confFileName = IMEnvBase.getEnv( "CONF" ) + "/searchSelectOptionsLimit.cfg";
    String notSaved = "";
    try {
      if ( session.request.getParameter( "l_op" ) != null ) {
        String o = session.request.getParameter( "oLimit" );
        // Non-numeric input throws here, before the file is written, so it never reaches the
        // config.
        oLimit = Integer.parseInt( o );
        Helper.writeTextFile( confFileName, String.valueOf( oLimit ) );
        OperLogEntry ole = new OperLogEntry( OperLogEntry.LEVEL.ADMIN, "serverfiltered" );
        ole.setField( OperLogEntry.FIELD.USER, defs.getUser() );
        ole.setField( OperLogEntry.FIELD.SERVER_FILTERED_LIMIT, o );
        ole.log( sysLog, 6 );
      }
    } catch ( Throwable t) {
      notSaved = "<FONT color=red><B>" + Helper.htmlEncode( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_NOT_SAVED") + ": " + t.getMessage() ) + "</B></FONT>\n";
    }
    // A missing or non-numeric file keeps oLimit as it is: 200, or the value just parsed from the
    // request.
    try {
      String rLimit = Helper.readTextFile( confFileName );
      if ( rLimit != null ) oLimit = Integer.parseInt( rLimit );
    } catch ( Throwable t) {
    }

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_FILTERED_LIST_SETTINGS") + "</H3>\n" + notSaved);
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD align=right>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_NUMBER_OF_OPTIONS_SELECT"));
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<INPUT type=\"txt\" name=\"oLimit\" size=2 maxlength=3 value=\"" + oLimit + "\">\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n<TD>&nbsp;</TD>\n<TD>" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","l_op","Change "));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Renders secure-connection, inactivity-timeout and password-policy settings, submitted with
   * p_op_c. The secure-connection options have no value attribute, so vSecure posts the localized
   * option text; the selection compares optSecure from SECURITY_REC against "Auto", "On" and
   * "Off", defaulting to "Off".
   */
  public static String getSecurityOptionsForm(IMSession session) {
    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SECURITY_SETTINGS") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SECURE_CONNECTION") + ":</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<SELECT name=\"vSecure\">\n" );
    sb.append( "<OPTION " + ( IMEnv.getConfigProperty( IMEnv.SECURITY_REC, "optSecure", "Off" ).equals( "Auto" )
        ? "SELECTED" : "" ) + ">" + LocalizedMessage.getSimpleMessage("SECURE_CONNECTION_AUTO") + "\n" );
    sb.append( "<OPTION " + ( IMEnv.getConfigProperty( IMEnv.SECURITY_REC, "optSecure", "Off" ).equals( "On" )
        ? "SELECTED" : "" ) + ">" + LocalizedMessage.getSimpleMessage("SECURE_CONNECTION_ON") + "\n" );
    sb.append( "<OPTION " + ( IMEnv.getConfigProperty( IMEnv.SECURITY_REC, "optSecure", "Off" ).equals( "Off" )
        ? "SELECTED" : "" ) + ">" + LocalizedMessage.getSimpleMessage("SECURE_CONNECTION_OFF") + "\n" );
    sb.append( "</SELECT>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_INACTIVITY_TIMEOUT"));
    sb.append( "</TD>\n" );
    // The timeout defaults to 60 when SECURITY_REC has no optTimeout.
    sb.append( "<TD><INPUT type=\"text\" name=\"vTimeout\" size=4 maxlength=4 value=\"" +
        IMEnv.getConfigProperty( IMEnv.SECURITY_REC, "optTimeout", "60" ) + "\"></TD>\n" );
    sb.append( "</TR>\n" );
    // Password policy comes from CONF/passwd.conf: strength defaults to "low" and minimum length
    // to empty.
    IMProperties passwordPolicy = new IMProperties();
    passwordPolicy.recRead( IMEnvBase.getEnv( "CONF" ) + "/passwd.conf" );
    String strength = passwordPolicy.getProperty( "strength", "low" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_MINIMUM_PASSWORD_STRENGTH") + ":</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<SELECT name=\"pwStrength\">\n" );
    sb.append( "<OPTION value=\"low\"" + ( "low".equals( strength ) ? "SELECTED" : "" ) + ">" +
        LocalizedMessage.getSimpleMessage("PASSWORD_LOW") + "\n" );
    sb.append( "<OPTION value=\"medium\"" + ( "medium".equals( strength ) ? "SELECTED" : "" ) + ">" +
        LocalizedMessage.getSimpleMessage("PASSWORD_MEDIUM") + "\n" );
    sb.append( "<OPTION value=\"high\"" + ( "high".equals( strength ) ? "SELECTED" : "" ) + ">" +
        LocalizedMessage.getSimpleMessage("PASSWORD_HIGH") + "\n" );
    sb.append( "</SELECT>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );

    String sLen = passwordPolicy.getProperty( "minimumlength", "" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_MINIMUM_PASSWORD_LENGTH") + ":</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<INPUT type=text name=\"pwLength\" size=3 maxlength=3 value=\"" + sLen + "\">\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );

    // Each flag is on only for the exact string "true"; the checkboxes are named pwBit0 to pwBit2
    // in the order upper case, lower case, numeric.
    boolean[] use = new boolean[]{"true".equals( passwordPolicy.getProperty( "useupper" ) ),
        "true".equals( passwordPolicy.getProperty( "uselower" ) ),
        "true".equals( passwordPolicy.getProperty( "usenumeric" ) )
    };
    String[] sUseName = new String[]{LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_UPPER_CASE"),
                                     LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_LOWER_CASE"),
                                     LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_NUMERIC")};
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_REQUIRED_CHARACTERS") + ":</TD>\n" );
    sb.append( "<TD>\n" );
    for ( int i = 0; i < 3; i++ ) {
      sb.append( "<INPUT type=checkbox name=\"pwBit" + i + "\" value=\"true\"" +
          ( use[i] ? " checked=true" : "" ) + ">" + sUseName[i] + "<br>\n" );
    }
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>&nbsp;</TD><TD>\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","p_op_c","Change"));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Empty for every product type except the one name that PRODUCT_TYPE_PREFIXES holds.
   */
  public static String getProductTypePrefix() {
    return PRODUCT_TYPE_PREFIXES.getProperty( getProductType(), "" );
  }

  /**
   * Never null, because getProductType returns only names in PRODUCT_NAMES and each of them has a
   * short name.
   */
  public static String getShortProductType() {
    return SHORT_PRODUCT_NAMES.getProperty( getProductType() );
  }
  /**
   * True when TabBean reports no license for number 2048.
   */
  private static boolean LooksLikePB123(){
    return !TabBean.hasLicense( 2048 );
  }
  /**
   * Reads ProductName from GUI_CONF with a default chosen by LooksLikePB123: NAME_PB123 without
   * license 2048, NAME_PACS with it. A stored value that is not exactly one of PRODUCT_NAMES,
   * including differently cased text, is replaced by that same default.
   */
  public static String getProductType() {
    String defaultValue = LooksLikePB123() ? DicomSrvToolbox.NAME_PB123
        : DicomSrvToolbox.NAME_PACS;
    String type = IMEnv.getConfigProperty( IMEnv.GUI_CONF, "ProductName", defaultValue );
    if ( !PRODUCT_NAMES.contains( type ) )
      type = defaultValue;
    return type;
  }

  /**
   * Returns an empty string for users without "@" in regRights. With license 2048 the product
   * names become a select with a Change button posting pt_op; without it the current type is shown
   * as text inside the same form and table tags.
   */
  public static String getProductTypeForm(IMSession session) {
    if ( session.regRights.indexOf( "@" ) == -1 ) return "";

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PRODUCT_TYPE_SETTINGS") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PRODUCT_TYPE") + ":</TD>\n" );
    sb.append( "<TD>\n" );
    String type = getProductType();
    if(TabBean.hasLicense( 2048 )){
    sb.append( "<SELECT name=\"productType\">\n" );
    for ( int i = 0; i < DicomSrvToolbox.PRODUCT_NAMES.size(); i++ ) {
      String value = DicomSrvToolbox.PRODUCT_NAMES.get( i );
      sb.append( "<OPTION " + ( type.equals( value ) ? "SELECTED" : "" ) + ">" + value + "\n" );
    }
    sb.append( "</SELECT>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>&nbsp;</TD><TD>\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","pt_op","Change"));
    } else {
      sb.append( type );
    }
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Shows the changed-state display mode from IMTypeCHGD. Without "@" in regRights the current
   * value is plain text and no form is emitted; otherwise a select is submitted with cp_op. The
   * FORM tag has no METHOD, so it submits with GET, unlike the POST forms around it.
   */
  public static String getChangedPresentationForm(IMSession session) {
    boolean readOnly = false;
    if ( session.regRights.indexOf( "@" ) > -1 ) {
      readOnly = false;
    } else {
      readOnly = true;
    }

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_CHANGED_STATE_SETTINGS") + "</H3>\n");
    if ( !readOnly ) sb.append( "<FORM>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DISPLAY_MODE") + ":</TD>\n" );
    sb.append( "<TD>\n" );
    String current = IMTypeCHGD.getChangedPresentation();
    if ( readOnly ) {
      sb.append( current );
    } else {
      sb.append( "<SELECT name=\"changedIndicationMode\">\n" );
      for ( int i = 0; i < IMTypeCHGD.CHANGEDPRESENTATIONS.length; i++ ) {
        String value = IMTypeCHGD.CHANGEDPRESENTATIONS[i];
        // Option labels come from message keys built from each value upper-cased, e.g. value
        // "mark" uses IMADMIN_DICOMSRV_DISPLAY_MODE_MARK.
        sb.append( "<OPTION VALUE=\"" + value + "\"" + ( current.equals( value ) ? " SELECTED" : "" ) +
            ">" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DISPLAY_MODE_" + value.toUpperCase()) +
            "</OPTION>\n" );
      }
      sb.append( "</SELECT>\n" );
    }
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    if ( !readOnly ) {
      sb.append( "<TR class=BgMedLight>\n" );
      sb.append( "<TD>&nbsp;</TD><TD>\n" );
      sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","cp_op","Change"));
      sb.append( "</TD>\n" );
      sb.append( "</TR>\n" );
    }
    sb.append( "</TABLE>\n" );
    if ( !readOnly ) sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Always editable: no right check. The label text and both checkboxes come from IMTypeni, each
   * box posts "true" only when checked, and the form is submitted with nd_op.
   */
  public static String getNormalitySettingsForm(IMSession session) {
    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_NORMALITY_SETTINGS") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DISPLAYED_LABEL_NORMALITY") + ":</td>\n" );
    sb.append( "<td><INPUT type=\"text\" name=\"nameOfNormality\" value=\"" +
        IMTypeni.getNormalityLabel() + "\"" + " size=\"20\"" + "></TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD colspan=2><INPUT type=\"checkbox\" name=\"showNormality\" value=\"true\"" +
        ( IMTypeni.isNormalityShown() ? " checked=true" : "" ) + ">\n" );
    sb.append( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SHOW_NORMALITY_STATUS") + "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD colspan=2><INPUT type=\"checkbox\" name=\"normalByDefault\" value=\"true\"" +
        ( IMTypeni.isNormalByDefault() ? " checked=true" : "" ) + ">\n" );
    sb.append( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DEFAULT_NORMALITY_STATE") + "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD colspan=2>\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","nd_op","Change"));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * The checkbox is inverted relative to the stored key: it is checked when SuppressLocalOnly is
   * "false", the default, and when checked it posts the value "false"; an unchecked box posts
   * nothing. Submitted with slo_op.
   */
  public static String getSuppressLocalOnlyForm(IMSession session) {

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PRIORS_SETTINGS") + "</H3>\n");
    sb.append( "<FORM method=post>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD><INPUT type=\"checkbox\" name=\"suppressLocalOnly\" value=\"false\"" + ( "false".equals( IMEnv.getConfigProperty( IMEnv.GUI_CONF, "SuppressLocalOnly", "false" ) ) ? " checked=true" : "" ) + ">\n" );
    sb.append( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_ENABLE_LOCAL_PRIORS") + "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","slo_op","Change"));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Lock timeout defaults to "0" and curl timeout to "150" when system.rec lacks them. The lock
   * timeout is editable by everyone; the curl timeout only with "@", otherwise it is sent back
   * unchanged through a hidden field so saveSystemRec still receives a value to parse. Submitted
   * with s_op.
   */
  public static String getTimerSettingsForm(IMSession session) {
    IMProperties systemRec = DicomSrvToolbox.readSystemRec();
    String timeout = systemRec.getProperty( "SYSTEM_LOCK_TIMEOUT" );
    if ( null == timeout )
      timeout = "0";

    String curl = systemRec.getProperty( "CURL_TIMEOUT" );
    if ( null == curl )
      curl = "150";

    boolean support = false;
    if ( session.regRights.indexOf( "@" ) > -1 ) {
      support = true;
    } else {
      support = false;
    }

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_TIMER_SETTINGS") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_LOCK_TIMEOUT")+"\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD><INPUT type=\"txt\" name=\"lTimeout\" size=4 maxlength=4 value=\"" + timeout + "\"></TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_CURL_TIMEOUT")+"\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>" );
    if ( support )
      sb.append( "<INPUT type=\"txt\" name=\"curlTimeout\" size=4 maxlength=4 value=\"" + curl + "\">" );
    else
      sb.append( "<INPUT type=\"hidden\" name=\"curlTimeout\" value=\"" + curl + "\">" + curl );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>&nbsp;</TD><TD>\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","s_op","Change"));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Renders the local IP list from CONF/localIPs.cfg, HTML-encoded in a textarea, with a format
   * hint and Change and Test buttons. SERVERIP must be set, since lastIndexOf is called on it.
   */
  public static String getLocalIPsForm(IMSession session) {
    String localIPs = Helper.readTextFile( IMEnvBase.getEnv("CONF") + "/localIPs.cfg" );
    if ( null == localIPs ) localIPs = "";
    String formats = "192.168.1.*&nbsp;or&nbsp;192.168.1.0/24<BR>\n";
    String serverIP = IMEnvBase.getEnv( "SERVERIP" );
    // The hint is built from the server's own address cut at its last dot: a.b.c.d gives "a.b.c.*
    // or a.b.c.0/24". Without a dot the fixed sample hint stays.
    int idx = serverIP.lastIndexOf( "." );
    if ( idx != -1 ) {
      formats = serverIP.substring( 0, idx ) + ".*&nbsp;or&nbsp;";
      formats = formats + serverIP.substring( 0, idx ) + ".0/24<BR>\n";
    }

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_LOCAL_IP") + "</H3>\n");
    sb.append( "<FORM METHOD=POST name=localIPs>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight valign=\"top\">\n" );
    sb.append( "<TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_LAN_ACCESSIBLE_IP") + "<BR><FONT size=-1><I>formats:<BR>" + formats + "</I></FONT></TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<TEXTAREA name=\"localIPs\" cols=25 rows=5>" + Helper.htmlEncode( localIPs ) +
        "</TEXTAREA>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>&nbsp;</td>\n" );
    sb.append( "<TD>\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","ip_op","Change"));
    // The Test link passes the current textarea content to previewIPs, a script the page must
    // define.
    sb.append( "&nbsp;&nbsp;<a href=\"JavaScript:previewIPs(document.localIPs.localIPs.value)\">" + JSHelper.getJsLocalizedButton("BUTTON_TEST","BUTTON_NULL",false) + "</a>" );
    sb.append( "</td>\n" );
    sb.append( "</tr>\n" );
    sb.append( "</table>\n" );
    sb.append( "</form>\n" );
    return sb.toString();
  }

  /**
   * Writes straight to session.out. Edit settings come from IFACE_VAR/edit.cfg with defaults
   * UserSoft, Soft, false and removeReferences; media export limits come from cdburn.conf with
   * defaults 3, 10, empty and 1000. With the "@" right each becomes an input or select submitted
   * with e_op; otherwise values are printed.
   */
  public static void printStudyOperationOptionsForm(IMSession session) throws IOException {
    IMProperties tProps = new IMProperties();
    tProps.recRead( IMEnvBase.getEnv("IFACE_VAR") + "/edit.cfg" );
    String editMode = tProps.getProperty( "EditMode", "UserSoft" );
    String correctionMode = tProps.getProperty( "CorrectionMode", "Soft" );
    String editShortcut = tProps.getProperty( "EditShortcut", "false" );
    String deleteMode = tProps.getProperty( "DeleteMode", "removeReferences" );

    IMProperties cfg = IMEnv.getConfigProperties( IMEnvBase.getEnv("CONF") + "/cdburn.conf",
        IMEnvBase.getEnv("CASES_HOME") + "/cfg/cdburn.conf" );
    String maxProcess = cfg.getProperty( "maxinprocess", "3" );
    String maxInIso = cfg.getProperty( "maxburn", "10" );
    String maxImage = cfg.getProperty( "maxspace", "" );
    String expired = cfg.getProperty( "expireddays", "1000" );

    JspWriter out = session.out;
    boolean support = false;
    if ( session.hasRight( "@" ) ) {
      support = true;
    } else {
      support = false;
    }

    out.println( "&nbsp;<H3>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_STUDY_OPERATION_SETTINGS") + "</H3>" );
    if ( support ) out.println( "<FORM METHOD=POST>" );


    out.println( "<TABLE cellpadding=2>" );

    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DEFAULT_EDITMODE") + ":<BR></TD>" );
    out.print( "<TD>" );
    if ( support ) {
      out.println( "<SELECT name=\"editMode\">" );
      out.print( DicomSrvToolbox.getOption( "UserSoft", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DEFAULT_EDITMODE_USERSOFT"), editMode ) );
      out.print( DicomSrvToolbox.getOption( "UserHard", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DEFAULT_EDITMODE_USERHARD"), editMode ) );
      out.print( DicomSrvToolbox.getOption( "Soft", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DEFAULT_EDITMODE_SOFT"), editMode ) );
      out.print( DicomSrvToolbox.getOption( "Hard", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DEFAULT_EDITMODE_HARD"), editMode ) );
      out.println( "</SELECT>" );
    } else {
      out.println( editMode );
    }
    out.println( "</TD></TR>" );

    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_CORRECTIONMODE") + ":<BR></TD>" );
    out.print( "<TD>" );
    if ( support ) {
      out.println( "<SELECT name=\"correctionMode\">" );
      out.print( DicomSrvToolbox.getOption( "Soft", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_CORRECTIONMODE_SOFT"), correctionMode ) );
      out.print( DicomSrvToolbox.getOption( "Hard", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_CORRECTIONMODE_HARD"), correctionMode ) );
      out.println( "</SELECT>" );
    } else {
      out.println( correctionMode );
    }
    out.println( "</TD></TR>" );

    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_EDIT_SHORTCUTS") + ":<BR></TD>" );
    out.print( "<TD>" );
    if ( support ) {
      out.println( "<SELECT name=\"editShortcuts\">" );
      out.print( DicomSrvToolbox.getOption( "false", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_EDIT_SHORTCUT_APPLY_TO_STUDY"), editShortcut ) );
      out.print( DicomSrvToolbox.getOption( "true", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_EDIT_SHORTCUT_APPLY_TO_SHORTCUT"), editShortcut ) );      out.println( "</SELECT>" );
    } else {
      // In the read-only view only the exact string "true" shows the shortcut label; any other
      // value shows the study label.
      if ( "true".equals( editShortcut ) ) out.println( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_EDIT_SHORTCUT_APPLY_TO_SHORTCUT") );
      else out.println( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_EDIT_SHORTCUT_APPLY_TO_STUDY") );
    }
    out.println( "</TD></TR>" );

    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DELETE_MODE") + ":<BR></TD>" );
    out.print( "<TD>" );
    if ( support ) {
      out.println( "<SELECT name=\"deleteMode\">" );
      // deleteMode cannot be null here because getProperty supplied a default, so the
      // concatenation just passes it on.
      out.print(DicomSrvToolbox.getOption("removeReferences", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DELETE_MODE_REMOVE_REFERENCES"), ""+deleteMode));
      out.print(DicomSrvToolbox.getOption("deleteImmediately", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DELETE_MODE_DELETE_IMMEDIATELY"), ""+deleteMode));

      out.println( "</SELECT>" );
    } else {
      // Only the exact value deleteImmediately shows that label; anything else shows remove
      // references.
      if ( "deleteImmediately".equals( deleteMode ) ) out.println( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DELETE_MODE_DELETE_IMMEDIATELY") );
      else out.println( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DELETE_MODE_REMOVE_REFERENCES") );
    }
    out.println( "</TD></TR>" );

    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SIMULTANEOUS_MEDIA_EXPORT") + ":<BR></TD>" );
    out.print( "<TD>" );
    if ( support ) {
      // Stored values are HTML-encoded before going into the value attributes of these inputs.
      out.println( "<INPUT TYPE=text size=3 maxlength=3 name=\"burnMaxProcess\" value=\"" + Helper.htmlEncode( maxProcess ) + "\">" );
    } else {
      out.println( maxProcess );
    }
    out.println( "</TD></TR>" );
    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_UNDOWNLOADED_MEDIA_EXPORT") + ":<BR></TD>" );
    out.print( "<TD>" );
    if ( support ) {
      out.println( "<INPUT TYPE=text size=3 maxlength=3 name=\"burnMaxIsoImage\" value=\"" + Helper.htmlEncode( maxInIso ) +
          "\">" );
    } else {
      out.println( maxInIso );
    }
    out.println( "</TD></TR>" );
    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_MEDIA_DISK_SPACE_THRESHOLD") + ":<BR></TD>" );
    out.print( "<TD>" );
    if ( support ) {
      out.println( "<INPUT TYPE=text size=16 maxlength=16 name=\"burnMaxSpace\" value=\"" + Helper.htmlEncode( maxImage ) +
          "\">" );
    } else {
      out.println( maxImage );
    }
    out.println( "</TD></TR>" );
    out.println( "<TR class=BgMedLight><TD>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_MEDIA_EXPORT_DOWNLOAD_TIMEOUT") + ":<BR></TD>" );
    out.print( "<TD>" );
    if ( support ) {
      out.println( "<INPUT TYPE=text size=6 maxlength=6 name=\"burnExpired\" value=\"" + Helper.htmlEncode( expired ) +
          "\">" );
    } else {
      out.println( expired );
    }
    out.println( "</TD></TR>" );

    if ( support ) {
      out.println( "<TR class=BgMedLight><TD>&nbsp;</TD><TD>" );
      out.print(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","e_op","Change"));
      out.println( "</TD></TR>" );
    }

    out.println( "</TABLE>" );
    if ( support ) out.println( "</FORM>" );
  }

  /**
   * Each name format array alternates part tokens and separators: even index i holds a token such
   * as "$2", naming IMTypePN.NAMEPARTS[2], and i+1 the separator after it, five pairs per row. Row
   * 0 edits ListNameFormat with field prefix "l", row 1 DefaultNameFormat with "d", giving names
   * lpart0 to lpart9 and dpart0 to dpart9.
   */
  public static String getNameFormattingForm(IMSession session) {
    IMTypePN pnType = (IMTypePN) IMType.getTypeFor( "PN" );
    String[] fList = IMTypePN.getNameFormat( "ListNameFormat" );
    String[] fCom = IMTypePN.getNameFormat( "DefaultNameFormat" );
    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PERSONAL_NAME_SETTINGS") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    for ( int row = 0; row < 2; row++ ) {
      // label holds the character code, used both to pick the row's array and, cast back to char,
      // as the field-name prefix.
      int label = ( row == 0 ? 'l' : 'd' );
      sb.append( "<TR class=BgMedLight>\n" );
      sb.append( "<TD>\n" );
      sb.append( ( label == 'l' ? LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_LIST_FORMAT") : LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_COMMON_FORMAT") ) + ":\n" );
      sb.append( "</TD>\n" );
      for ( int part = 0; part < 5; part++ ) {
        int i = 2 * part;
        String partFormat = ( label == 'l' ? fList[i] : fCom[i] );
        int formatIndex = -1;
        try {
          // A token whose text after the first character is not an integer, or a missing token,
          // keeps -1 and selects the empty option.
          formatIndex = Integer.parseInt( partFormat.substring( 1 ) );
        } catch ( Throwable t) {
        }
        String sep = ( label == 'l' ? fList[i + 1] : fCom[i + 1] );
        sb.append( "<td>\n" );
        sb.append( "<select name=" + (char) label + "part" + i + ">\n" );
        sb.append( "<option value=\"\"" + ( formatIndex == -1 ? "selected=true" : "" ) + "> &lt;" +
            LocalizedMessage.getSimpleMessage("termEMPTY") + "&gt;\n" );
        // The five name-part choices post "$0" to "$4", the same token form parsed above.
        for ( int j = 0; j < 5; j++ ) {
          sb.append( "<option value=\"$" + j + "\"" + ( j == formatIndex ? " selected=true" : "" ) + "> " +
              LocalizedMessage.getSimpleMessage(IMTypePN.NAMEPARTS[j]) + "\n" );
        }
        sb.append( "</select>\n" );
        sb.append( "</td>\n" );
        sb.append( "<td>\n" );
        sb.append( "<input type=text name=" + (char) label + "part" + ( i + 1 ) +
            " value=\"" + sep + "\" size=\"1\">\n" );
        sb.append( "</td>\n" );
      }
      sb.append( "</tr>\n" );
    }
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD colspan=3>\n" );
    // The samples render one fixed five-part caret-separated name through the current list format
    // and the common format, so the effect of the stored settings is visible next to the form.
    sb.append( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_LIST_SAMPLES") + ":<b>" +
        pnType.displayText( "Jones^John^J^Mr^Jr" ) + "</b>\n" );
    sb.append( "</TD>\n" );
    sb.append( "<TD colspan=4>\n" );
    sb.append( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_COMMOM_SAMPLES") + ":<b>" +
        IMTypePN.displayOrdinaryText( "Jones^John^J^Mr^Jr" ) + "</b>\n" );
    sb.append( "</TD>\n" );
    sb.append( "<TD colspan=3>\n" );

    // Option values "true", "simple" and "false" go with the full, simple and none labels. The
    // fallback "none" matches none of them, so when the key is unset no option is marked selected.
    String oldPersonNameFilter = IMEnv.getConfigProperty( IMEnv.GUI_CONF, "UsePersonNameFilter", "none" );
    sb.append( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_USE_PERSON_NAME_FILTER") + "<select name=\"cUsePersonNameFilter\">\n" );
    String[] options = {LocalizedMessage.getSimpleMessage("CASES_INDEX_FULL"),
                       LocalizedMessage.getSimpleMessage("ALT_TEXT_SIMPLE"),
                       LocalizedMessage.getSimpleMessage("ALT_TEXT_NONE")
    };
    String[] optionValues = {"true", "simple", "false"};
    for ( int i = 0; i < optionValues.length; i++ ) {
      String optionValue = optionValues[i];
      String selected = optionValue.equals( oldPersonNameFilter ) ? " selected" : "";
      sb.append( "<option value=\"" + optionValue + "\"" + selected + ">" + options[i] + "</option>\n" );
    }
    sb.append( "</select>\n" );

    sb.append( "</TD>\n" );
    sb.append( "<TD ALIGN=CENTER>\n" );
    sb.append( "<input type=\"hidden\" name=\"cNameFormat\" value=\"true\">\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_FORMAT","",""));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Date format parts come from dateformat.cfg split by IMTypeDA.divideFormatStr into t[0..4],
   * alternating date tags and separators. The time select is chosen by the length of
   * timeformat.cfg: under 5 characters selects blank, under 8 selects "hh:mm", longer selects
   * "hh:mm:ss", and a missing file counts as "hh:mm:ss". Example: "HH:mm" has 5 characters and
   * selects "hh:mm". All three selects post with p_op=Format.
   */
  public static String getDateFormattingForm(IMSession session) {
    String cFile = IMEnvBase.getEnv("CONF") + "/dateformat.cfg";
    String[] t = IMTypeDA.divideFormatStr( Helper.readTextFile( cFile ) );

    String tt = Helper.readTextFile( IMEnvBase.getEnv("CONF") + "/timeformat.cfg" );
    if ( tt == null ) tt = "hh:mm:ss";
    String[] ta = {"hh:mm:ss", "hh:mm", ""};
    String s2 = ta[0];
    if ( tt.length() < 5 ) s2 = ta[2];
    else if ( tt.length() < 8 ) s2 = ta[1];

    // A missing interval config falls back to IMTypeDateTimeInterval.DEFAULTFORMAT, which
    // intervalTagOpt then marks as selected.
    String iFormat = Helper.readTextFile( IMTypeDateTimeInterval.getConfigFileName() );
    if ( iFormat == null ) iFormat = IMTypeDateTimeInterval.DEFAULTFORMAT;
    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DATE_FORMAT") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DATE_FORMAT")+": \n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<SELECT name=\"dateTag0\">\n" );
    sb.append( dateTagOpt( t[0] ) );
    sb.append( "</SELECT>\n" );
    sb.append( "<INPUT type=TEXT name=\"dateSep1\" value=\"" + t[1] + "\" SIZE=2 MAXLENGTH=2>\n" );
    sb.append( "<SELECT name=\"dateTag2\">\n" );
    sb.append( dateTagOpt( t[2] ) );
    sb.append( "</SELECT>\n" );
    sb.append( "<INPUT type=TEXT name=\"dateSep3\" value=\"" + t[3] + "\" SIZE=2 MAXLENGTH=2>\n" );
    sb.append( "<SELECT name=\"dateTag4\">\n" );
    sb.append( dateTagOpt( t[4] ) );
    sb.append( "</SELECT>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_TIME_FORMAT")+":\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<SELECT name=\"timeTag\">\n" );
    sb.append( timeTagOpt( s2 ) );
    sb.append( "</SELECT>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_TIME_INTERVAL_FORMAT")+":\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<SELECT name=\"intervalTag\">\n" );
    sb.append( intervalTagOpt( iFormat ) );
    sb.append( "</SELECT>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append( "</TD>\n" );
    sb.append( "<TD ALIGN=CENTER>\n" );
    sb.append( "<input type=\"hidden\" name=\"p_op\" value=\"Format\">\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_FORMAT","",""));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    sb.append( "<BR>\n" );

    return sb.toString();
  }

  /**
   * The stored amount format, or IMTypeAM.DEFAULTFORMAT when the file is missing, is split by
   * parseFormat into prefix, number-format index and suffix, which fill amountPre, amountTag and
   * amountPost. Submitted with p_op=AmountFormat.
   */
  public static String getAmountFormattingForm(IMSession session) {
    String aForm = Helper.readTextFile( IMTypeAM.getConfigFileName() );
    if ( aForm == null ) aForm = IMTypeAM.DEFAULTFORMAT;
    String[] a = IMTypeAM.parseFormat( aForm );
    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_CURRENCY_FORMAT") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_CURRENCY_FORMAT")+": \n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<INPUT TYPE=\"TEXT\" name=\"amountPre\" value=\"" + a[0] + "\" size=3 maxlength=10 >" );
    sb.append( "<SELECT name=\"amountTag\">\n" );
    sb.append( amountTagOpt( a[1] ) );
    sb.append( "</SELECT>\n" );
    sb.append( "<INPUT TYPE=\"TEXT\" name=\"amountPost\" value=\"" + a[2] + "\" size=3 maxlength=10 >" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append( "</TD>\n" );
    sb.append( "<TD ALIGN=CENTER>\n" );
    sb.append( "<input type=\"hidden\" name=\"p_op\" value=\"AmountFormat\">\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_FORMAT","",""));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Values come from DualPropsConfigReader over the CONF and CASES_HOME fax.conf paths, each
   * defaulting to empty; submitted with p_op=FaxFormat.
   */
  public static String getFaxSettingsForm(IMSession session) {
    DualPropsConfigReader reader = new DualPropsConfigReader( IMEnvBase.getEnv("CONF") + "/fax.conf",
        IMEnvBase.getEnv("CASES_HOME") + "/cfg/fax.conf" );
    Properties prp = reader.getProperties();
    String pre = prp.getProperty( "faxnumberprefix", "" );
    String dri = prp.getProperty( "drivername", "" );

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_FAX_SETTINGS") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_LINE_ACCESS_NUMBERS")+":\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<INPUT TYPE=\"TEXT\" name=\"faxnumberprefix\" value=\"" + pre + "\" size=16>" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_FAX_DRIVER_NAME")+":\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<INPUT TYPE=\"TEXT\" name=\"drivername\" value=\"" + dri + "\" size=16>" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append( "</TD>\n" );
    sb.append( "<TD ALIGN=CENTER>\n" );
    sb.append( "<input type=\"hidden\" name=\"p_op\" value=\"FaxFormat\">\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","",""));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    sb.append( "<BR>\n" );
    return sb.toString();
  }

  /**
   * Reads scan.conf through DualPropsConfigReader over the CONF and CASES_HOME paths. Target type
   * options are jpg, pdf and prompt; the settings page option posts "true" to show or "hide" to
   * hide; JPEG compression defaults to 75. Submitted with p_op=ScanFormat.
   */
  public static String getScanSettingsForm(IMSession session) {
    DualPropsConfigReader reader = new DualPropsConfigReader( IMEnvBase.getEnv("CONF") + "/scan.conf",
        IMEnvBase.getEnv("CASES_HOME") + "/cfg/scan.conf" );
    Properties scanProperties = reader.getProperties();
    String scanTargetType = scanProperties.getProperty( "targettype", "" );
    String scanSettings = scanProperties.getProperty( "settings", "" );
    String scanJpgCompression = scanProperties.getProperty( "jpgcompression", "75" );

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SCAN_SETTINGS") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );

    sb.append( "<TD>\n" );
    sb.append( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SCAN_TARGETTYPE")+":\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<SELECT name=\"targettype\">\n" );
    sb.append( DicomSrvToolbox.getOption( "jpg", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_JPG"), scanTargetType ) );
    sb.append( DicomSrvToolbox.getOption( "pdf", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PDF"), scanTargetType ) );
    sb.append( DicomSrvToolbox.getOption( "prompt", LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PROMPT"), scanTargetType ) );
    sb.append( "</SELECT>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );

    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SCAN_SETTINGSPAGE")+":\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<SELECT name=\"settings\">\n" );
    sb.append( DicomSrvToolbox.getOption( "true", LocalizedMessage.getSimpleMessage("termSHOW"), scanSettings ) );
    sb.append( DicomSrvToolbox.getOption( "hide", LocalizedMessage.getSimpleMessage("termHIDE"), scanSettings ) );
    sb.append( "</SELECT>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );

    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SCAN_JPGCOMPRESION")+":\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<INPUT TYPE=\"TEXT\" name=\"jpgcompression\" value=\"" + scanJpgCompression + "\" size=3>" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );

    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append( "</TD>\n" );
    sb.append( "<TD ALIGN=CENTER>\n" );
    sb.append( "<input type=\"hidden\" name=\"p_op\" value=\"ScanFormat\">\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","",""));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Each of the three demographic texts is read from CONF and, when that file is missing, from
   * CASES_HOME/cfg. The study text is always shown; the order and patient textareas appear only
   * with the scheduler license, though all three files are read. Submitted with
   * p_op=ScanDemogChanged.
   */
  public static String getScanDemogForm(IMSession session) {
    String demogStudyName = "scandemogstudy.conf";
    String demogStudy = Helper.readTextFile( IMEnvBase.getEnv("CONF") + "/" + demogStudyName );
    if ( demogStudy == null )
      demogStudy = Helper.readTextFile( IMEnvBase.getEnv("CASES_HOME") + "/cfg/" + demogStudyName );

    String demogOrderName = "scandemogorder.conf";
    String demogOrder = Helper.readTextFile( IMEnvBase.getEnv("CONF") + "/" + demogOrderName );
    if ( demogOrder == null )
      demogOrder = Helper.readTextFile( IMEnvBase.getEnv("CASES_HOME") + "/cfg/" + demogOrderName );

    String demogPatientName = "scandemogpatient.conf";
    String demogPatient = Helper.readTextFile( IMEnvBase.getEnv("CONF") + "/" + demogPatientName );
    if ( demogPatient == null )
      demogPatient = Helper.readTextFile( IMEnvBase.getEnv("CASES_HOME") + "/cfg/" + demogPatientName );

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SCAN_DEMOGRAPHICS") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SCAN_DEMOGRAPHICS_STUDY")+"\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<TEXTAREA name=\"scandemogstudy\" cols=50 rows=6>" + Helper.htmlEncode( demogStudy ) + "</TEXTAREA>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );

    if ( TabBean.hasSchedulerLicense() ) {
      sb.append( "<TR class=BgMedLight>\n" );
      sb.append( "<TD>\n" );
      sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SCAN_DEMOGRAPHICS_ORDER")+"\n");
      sb.append( "</TD>\n" );
      sb.append( "<TD>\n" );
      sb.append( "<TEXTAREA name=\"scandemogorder\" cols=50 rows=6>" + Helper.htmlEncode( demogOrder ) + "</TEXTAREA>\n" );
      sb.append( "</TD>\n" );
      sb.append( "</TR>\n" );


      sb.append( "<TR class=BgMedLight>\n" );
      sb.append( "<TD>\n" );
      sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SCAN_DEMOGRAPHICS_PATIENT")+"\n");
      sb.append( "</TD>\n" );
      sb.append( "<TD>\n" );
      sb.append( "<TEXTAREA name=\"scandemogpatient\" cols=50 rows=6>" + Helper.htmlEncode( demogPatient ) + "</TEXTAREA>\n" );
      sb.append( "</TD>\n" );
      sb.append( "</TR>\n" );
    }

    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append( "</TD>\n" );
    sb.append( "<TD ALIGN=CENTER>\n" );
    sb.append( "<input type=\"hidden\" name=\"p_op\" value=\"ScanDemogChanged\">\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","",""));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    sb.append( "<BR>\n" );
    return sb.toString();
  }

  /**
   * The collect limit comes from log.conf through DualPropsConfigReader, defaulting to empty;
   * submitted with p_op=LogFormat.
   */
  public static String getLogSettingsForm(IMSession session) {
    DualPropsConfigReader reader =
        new DualPropsConfigReader( IMEnvBase.getEnv("CONF") + "/log.conf",
        IMEnvBase.getEnv("CASES_HOME") + "/cfg/log.conf" );
    Properties p = reader.getProperties();
    String collectLimit = p.getProperty( "collectlimit", "" );

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_LOG_SETTINGS") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_LOG_LIMIT")+":\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<INPUT TYPE=\"TEXT\" name=\"collectlimit\" value=\"" + collectLimit + "\" size=8>" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append( "</TD>\n" );
    sb.append( "<TD ALIGN=CENTER>\n" );
    sb.append( "<input type=\"hidden\" name=\"p_op\" value=\"LogFormat\">\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","",""));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    sb.append( "<BR>\n" );
    return sb.toString();
  }

  /**
   * Unlike the other forms there is no heading. The default language comes from langsettings.conf,
   * falling back to "enUS", and the select lists LocalizedMessage.parseAvailableLanguages(false),
   * skipping null entries. Submitted with p_op=LanguageFormat.
   */
  public static String getLanguageSettingsForm(IMSession session) {
    DualPropsConfigReader reader =
        new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/langsettings.conf",
        IMEnvBase.getEnv("CASES_HOME") + "/cfg/langsettings.conf");
    Properties p = reader.getProperties();
    String lang = p.getProperty("default", "enUS");

    StringBuffer sb = new StringBuffer();
    sb.append("<FORM METHOD=POST>\n");
    sb.append("<TABLE cellpadding=3>\n");
    sb.append("<TR>\n");
    sb.append("<TD>\n");
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_LANGUAGE_DEFAULT") + ":\n");
    sb.append("</TD>\n");
    sb.append("<TD>\n");
    sb.append("<SELECT name=\"default\">\n");

    List options = LocalizedMessage.parseAvailableLanguages(false);
    for (int i = 0; i < options.size(); i++) {
      UserPreferences.Option o = (UserPreferences.Option) options.get(i);
      if (o != null){
        sb.append(getOption(o.getValue(), o.getDisplay(), lang));
      }
    }
    sb.append("</SELECT>\n");
    sb.append("</TD>\n");
    sb.append("<TD ALIGN=CENTER>\n");
    sb.append("<input type=\"hidden\" name=\"p_op\" value=\"LanguageFormat\">\n");
    sb.append(JSHelper.getJsInputLocalizedButton(session, "BUTTON_CHANGE", "", ""));
    sb.append("</TD>\n");
    sb.append("</TR>\n");
    sb.append("</TABLE>\n");
    sb.append("</FORM>\n");
    return sb.toString();
  }

  /**
   * The group ID comes from radarsettings.conf, defaulting to empty, and its label from the
   * localized field name FIELD_URGI; submitted with p_op=RadarFormat.
   */
  public static String getRadarSettingsForm(IMSession session) {
    DualPropsConfigReader reader =
        new DualPropsConfigReader( IMEnvBase.getEnv("CONF") + "/radarsettings.conf",
        IMEnvBase.getEnv("CASES_HOME") + "/cfg/radarsettings.conf" );
    Properties p = reader.getProperties();
    String radarGroupID = p.getProperty( "radargroupid", "" );

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_RADAR_SETTINGS") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append( LocalizedMessage.getLocalFieldName("FIELD_URGI")+":\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<INPUT TYPE=\"TEXT\" name=\"radargroupid\" value=\"" + radarGroupID + "\" size=48>" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );

    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append( "</TD>\n" );
    sb.append( "<TD ALIGN=CENTER>\n" );
    sb.append( "<input type=\"hidden\" name=\"p_op\" value=\"RadarFormat\">\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","",""));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    sb.append( "<BR>\n" );
    return sb.toString();
  }

  /**
   * Loads useractions.conf from CONF or, failing that, CASES_HOME/cfg into an encoded textarea.
   * The Change button posts p_op=UserActionsChanged.
   */
  public static String getUserActionsForm(IMSession session) {
    String demogActionsName = "useractions.conf";
    String demogActions = Helper.readTextFile( IMEnvBase.getEnv("CONF") + "/" + demogActionsName );
    if ( demogActions == null )
      demogActions = Helper.readTextFile( IMEnvBase.getEnv("CASES_HOME") + "/cfg/" + demogActionsName );

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_USER_ACTIONS") + "</H3>\n");
    sb.append( "<FORM id=\"useractionsform\" METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_USER_ACTIONS_DETAILED")+"\n");
    sb.append( "</TD>\n" );
    sb.append( "<TD>\n" );
    sb.append( "<TEXTAREA name=\"useractions\" cols=50 rows=6>" + Helper.htmlEncode( demogActions ) + "</TEXTAREA>\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD>\n" );
    sb.append( "</TD>\n" );
    sb.append( "<TD ALIGN=CENTER>\n" );
    Properties buttonProps = new Properties();
    sb.append( "<A href=\"#\">" );
    // The Validate button opens validateUserActions.jsp in a new window, passing the textarea
    // content through the page's urlEncode script, and returns false so the surrounding link does
    // not navigate.
    buttonProps.setProperty( "onclick", "window.open('/imadmin/validateUserActions.jsp?actions=' + urlEncode( document.getElementById('useractionsform').useractions.value ), 'ValidateUserActions', 'menubar=no,location=no,resizable=yes,scrollbars=yes,status=yes,width=800,height=820'); return false;" );
    sb.append( JSHelper.getJsLocalizedButton( "BUTTON_VALIDATE", "BUTTON_VALIDATE_USER_ACTIONS", false, buttonProps ) );
    sb.append( "</A>&nbsp;&nbsp;" );
    sb.append( "<input type=\"hidden\" name=\"p_op\" value=\"UserActionsChanged\">\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","",""));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    sb.append( "<BR>\n" );
    return sb.toString();
  }

  /**
   * Relies on Helper.getTimeDate returning year, month, day, hour, minute and second at fixed
   * positions with one separator between each: characters 0-3, 5-6 and 8-9 form YYYYMMDD and
   * 11-12, 14-15 and 17-18 form HHMMSS, which the DA and TM types then format for display.
   */
  public static String getCurrentDate() {
    String sd = Helper.getTimeDate();
    String xd = sd.substring( 0, 4 ) + sd.substring( 5, 7 ) + sd.substring( 8, 10 );
    String xt = sd.substring( 11, 13 ) + sd.substring( 14, 16 ) + sd.substring( 17, 19 );
    return IMType.getTypeFor( "DA" ).display( xd ) + " " + IMType.getTypeFor( "TM" ).display( xt );
  }

  /**
   * Shows the server's current date and time; the button posts p_op=Refresh so the page is rebuilt
   * with a fresh value.
   */
  public static String getCurrentDateForm(IMSession session) {
    String d = getCurrentDate();
    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_DATE_AND_TIME_AT_PAGE") + "</H3>\n");
    sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD ALIGN=CENTER>\n" );
    sb.append( d + "\n" );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD ALIGN=CENTER>\n" );
    sb.append( "<input type=\"hidden\" name=\"p_op\" value=\"Refresh\">\n" );
    sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_REFRESH","",""));
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    sb.append( "</TABLE>\n" );
    sb.append( "</FORM>\n" );
    return sb.toString();
  }

  /**
   * Synchronized lazy creation, so concurrent first calls build one VersionInfo and every later
   * call returns the same object.
   */
  static synchronized public VersionInfo getServerVersion() {
    if ( m_serverVersion == null) {
      m_serverVersion = new VersionInfo();
    }
    return m_serverVersion;
  }
  /**
   * For an integration server the component listing comes from ls -l of HOME/component, with tail
   * dropping the first "total" line; otherwise it is read from ETC/component.ls and the heading
   * shows the version plus a clone date if present. A cloned server then turns the first listing
   * line into an HTML comment and adds the applyupdates.sh -q output. Each remaining line becomes
   * a table row.
   */
  public static String getVersionInfo() throws IOException {
    // Called for its effect of creating m_serverVersion, which the next line reads directly.
    getServerVersion();
    SERVER_TYPE serverType = m_serverVersion.getServerType();
    String listing = "";
    String versionString = "";
    String specialinfo = "";
    if(serverType == SERVER_TYPE.INTEGRATION) {
      String[] apascmd = new String[ 3 ];
      apascmd[ 0 ] = "sh";
      apascmd[ 1 ] = "-c";
      apascmd[ 2 ] = "ls -l "+IMEnvBase.getEnv("HOME")+"/component | tail -n +2";
      listing = Helper.runCommand( apascmd, null );
      versionString = serverType.getTypeName() + " Server";
    }
    else {
      listing = Helper.readTextFile( IMEnvBase.getEnv("ETC") + "/component.ls" );
      versionString = "Server Version " + m_serverVersion.getVersion();
    String cloneDate = m_serverVersion.getCloneDate();
      if(cloneDate != null)
        versionString = versionString + "-" + cloneDate;
    }
    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_VERSION_INFO") + "</H3>\n");
    sb.append( "<TABLE cellpadding=2>\n" );
    ValTokenizer st = new ValTokenizer( listing, '\n' );
    sb.append( "<TR class=BgMedLight><TD colspan=2 align=\"center\">\n" );
    sb.append( "<B>" + versionString + "</B>\n" );
    sb.append( "</td></tr>\n" );
    // For a cloned server the first listing line is held back as an HTML comment, so the row loop
    // below starts from the second line.
    if(serverType == SERVER_TYPE.CLONED) {
      if(st.hasMoreTokens()) {
        String svLine = st.nextToken();
        sb.append( "<!-- SV: " + svLine + "-->\n" );
      }
      String applyUpdates = IMEnvBase.getEnv("TOOLS_HOME") + "/applyupdates.sh";
      String[] comm = new String[]{applyUpdates, "-q"};
      // The English labels in the script output are replaced by their localized messages before
      // the text is HTML-encoded; the row is added only if something remains after trimming.
      specialinfo = Helper.runCommand( comm );
      if ( specialinfo != null ) {
       specialinfo = specialinfo.replace(
          "Last installed medley patch is:", LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_VERSION_MEDLEY_PATCH") ).replace(
          "Last installed asroot patch is:", LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_VERSION_ASROOT_PATCH") ).replace(
          "Last installed viewer patch is:", LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_VERSION_VIEWER_PATCH") ).replace(
          "Last installed plugins patch is:", LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_VERSION_PLUGINS_PATCH") );
       specialinfo = Helper.htmlEncode( specialinfo.trim(), true, true);
       if(specialinfo.length() > 0){
        sb.append( "<TR class=BgMedLight><TD colspan=2 align=\"center\">\n" );
        sb.append( specialinfo );
        sb.append( "</td></tr>\n" );
      }
     }

    }
    while ( st.hasMoreTokens() ) {
        String line = st.nextToken();
        sb.append( "<!-- LINE: " + line + "-->\n" );
        // A trailing slash is removed so name parsing treats directories and links alike.
        if ( line.endsWith( "/" ) ) line = line.substring( 0, line.length() - 1 );

        sb.append( "<TR class=BgMedLight>\n" );
        // Lines starting with "l" are symbolic links. Walking back over spaces from the end, index
        // precedes the target, index1 precedes "->" and index2 precedes the link name, so tm is
        // the link name and lnk the target's last path segment. Example: "... comp ->
        // /opt/x/comp-2" gives tm "comp" and lnk "comp-2".
        if ( line.startsWith( "l" ) ) {
          // symbolic link: "... name -> target"
          int index = line.lastIndexOf( ' ' );
          int index1 = line.lastIndexOf( ' ', index - 1 );
          int index2 = line.lastIndexOf( ' ', index1 - 1 );
          String lnk = line.substring( index + 1 );
          String tm = line.substring( index2 + 1, index1 );
          lnk = lnk.substring( lnk.lastIndexOf( '/' ) + 1 );
          sb.append( "<TD>" + tm + "</td>\n" );
          sb.append( "<TD>" + lnk + "</td>\n" );
        } else {
          // Any other line shows only its last space-separated word and an empty second cell.
          int index = line.lastIndexOf( ' ' );
          sb.append( "<TD>" + line.substring( index + 1 ) + "</td>\n" );
          sb.append( "<TD>&nbsp;</td>\n" );
        }
        sb.append( "</TR>\n" );
      }
      sb.append( "</table>\n" );
    return sb.toString();
  }

  /**
   * Reads the path of the registration info file from the setenv properties and checks its
   * server_registered value; only "yes" counts. A missing path key is written to the error log and
   * returns false.
   */
  public static boolean isServerRegistered() {
    String reginfo_retrived = DicomSrvToolbox.IBSETENVPRP.getProperty( "reginfo_retrived" );
    if ( reginfo_retrived == null ) {
      Helper.ERRORLOG( "DicomSrvToolbox", "The file /etc/mellevex-base/setenv.prp does not exist or misses the key \"reginfo_retrived\"." );
      return false;
    }
    return "yes".equals( IMProperties.readValueFromFile( reginfo_retrived, "server_registered", 1 ) );
  }

  public static String getSiteID() {
    return IMEnv.getConfigProperty( IMEnv.SITE_CONF, "siteID", "" );
  }

  /**
   * Saves siteID into SITE_CONF only for users with "@" in regRights and a non-empty value;
   * otherwise it returns silently. The right and the value are written to the debug log before the
   * check.
   */
  public static void saveSiteCfg(IMSession session) {
    boolean support = session.regRights.indexOf( "@" ) > -1;
    String siteID = session.imRequest.getVal( "siteID" );
    Helper.DEBUG( "DicomSrvToolbox.saveSiteCfg", "isSupport=" + support + ", siteID=" + siteID );
    if ( siteID == null || siteID.length() <= 0 || !support ) {
      return;
    }
    IMProperties.setValueInFile( IMEnv.SITE_CONF, "siteID", siteID );
  }

  /**
   * Users with "@" get a siteID input and a Change button posting site_op inside a form; others
   * see the value as text, and only the table is closed.
   */
  public static String getSiteSettingsForm(IMSession session) {
    boolean support = false;
    if ( session.regRights.indexOf( "@" ) > -1 ) {
      support = true;
    } else {
      support = false;
    }

    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SITE_SETTINGS") + "</H3>\n");
    if ( support ) sb.append( "<FORM METHOD=POST>\n" );
    sb.append( "<TABLE cellpadding=2>\n" );
    sb.append( "<TR class=BgMedLight>\n" );
    sb.append( "<TD align=right>\n" );
    sb.append( LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_SITE_ID") );
    sb.append( ":</TD>\n" );
    sb.append( "<TD>\n" );
    if ( support )
      sb.append( "<INPUT type=\"txt\" name=\"siteID\" size=12 maxlength=20 value=\"" + getSiteID() + "\">\n" );
    else
      sb.append( getSiteID() );
    sb.append( "</TD>\n" );
    sb.append( "</TR>\n" );
    if ( support ) {
      sb.append( "<TR class=BgMedLight>\n" );
      sb.append( "<TD>&nbsp;</TD>\n<TD>" );
      sb.append(JSHelper.getJsInputLocalizedButton(session,"BUTTON_CHANGE","site_op","Change"));
      sb.append( "</TD>\n" );
      sb.append( "</TR>\n" );
      sb.append( "</TABLE>\n" );
      sb.append( "</FORM>\n" );
    } else
      sb.append( "</TABLE>\n" );
    sb.append( "<BR>\n" );
    return sb.toString();
  }

  /**
   * Adds one centered single-cell row holding the given HTML.
   */
  private static void appendLine(StringBuffer sb, String line) {
    sb.append( "<TR class=BgMedLight><TD align=\"center\">\n" );
    sb.append( line );
    sb.append( "</td></tr>\n" );
  }

  /**
   * Skips the row when the value is null or empty, so missing registration fields produce no row
   * at all.
   */
  private static void appendLine(StringBuffer sb, String description, String value) {
    if ( value == null || value.length() == 0 )
      return;
    appendLine( sb, description + "<b>" + value + "</b>" );
  }

  /**
   * Shows whether the server is registered. When registered, the registration info file is read
   * again: if offline_server is "yes" only the offline line appears; otherwise up to four detail
   * rows follow, each omitted when its value is empty.
   */
  public static String getRegistrationStatus() {
    StringBuffer sb = new StringBuffer("&nbsp;<H3>"
        + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_SERVER_REGISTRATION_STATUS") + "</H3>\n");
    sb.append( "<TABLE cellpadding=2 class=BgMedLight>\n" );
    boolean isRegistered = DicomSrvToolbox.isServerRegistered();
    appendLine( sb, "<b>" + ( isRegistered
        ? LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_ISREGISTERED")
        : LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_NOTREGISTERED") ) + "</b>" );
    if ( isRegistered ) {
      String reginfo_retrived = DicomSrvToolbox.IBSETENVPRP.getProperty( "reginfo_retrived" );
      IMProperties reginfo = new IMProperties();
      reginfo.recRead( reginfo_retrived, 1 );
      if ( "yes".equals( reginfo.getProperty( "offline_server" ) ) ) {
        appendLine( sb, LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_SERVER_OFFLINE") );
      } else {
        appendLine( sb, LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_SERVER_REGISTERED_BY") + " ", reginfo.getProperty( "registered_by" ) );
        appendLine( sb, LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_SERVER_REGISTERED_AT") + " ", reginfo.getProperty( "registration_date" ) );
        appendLine( sb, LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_SERVER_ID_IS") + " ", reginfo.getProperty( "server_id" ) );
        appendLine( sb,LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_IDENTIFIER_SITEMAN")+": ", reginfo.getProperty( "server_tag" ) );
      }
    }
    sb.append( "</table>\n" );
    return sb.toString();
  }

  /**
   * Returns null when the server is not registered; otherwise server_id is read from the
   * registration info file on every call, with no caching.
   */
  public static String getServerID(){
    if ( isServerRegistered() ) {

      String reginfo_retrived = DicomSrvToolbox.IBSETENVPRP.getProperty( "reginfo_retrived" );
      return  IMProperties.readValueFromFile( reginfo_retrived, "server_id", 1 );
   }
   return null;
  }
}
