/*
 * Backs the report view pages of a study: it prepares per-session state, turns submitted report
 * forms into property sets backed by temp files, runs an external parser script to read an
 * existing report, and saves, approves or re-states interpretations through Report.putrep.
 * initSession must run first, because most other methods read session keys it writes, such as
 * sourceStudy, bReportRight, bApproveRight, urlName and urlParam. The save and approve flows take
 * the study lock with checkReportLock and guard against resubmission with a flag file named after
 * cChangeID. They also leave messageType and confirmType in the session, which
 * checkAndPrintMessageWindow later turns into a message box with forms. Interpretations are
 * addressed by numbered prefixes int0_, int1_ and so on, and every loop over them stops at the
 * first missing index.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.macro.complex.ReportButtonsMacro;
import mellevex.layout.macro.input.TextInputMacro;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypesi;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.Lock;
import mellevex.util.MessageBox;
import mellevex.util.MultipartRequest;
import mellevex.util.OperLogEntry;
import mellevex.util.Report;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;
import mellevex.util.ValTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.Format;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * All members are static, so any state here, such as checkedStudies and the logger, is shared by
 * every request and session in the JVM.
 */
public class ReportToolbox {
   /**
    * Returned by both process-based parseReport variants when the parser output was read without a
    * version complaint.
    */
   public static final int PR_OK = 0;

   // parseReport return values
   public static final int PR_INVALID_VERSION = 1;
   /**
    * Returned when the parser could not be run or read (IOException, InterruptedException) or when
    * its output file is missing or empty.
    */
   public static final int PR_ERROR = 2;
   
   /**
    * checkUserAgent compares viewer user-agent strings with this value lexicographically; a viewer
    * string that sorts below it is refused.
    */
   public static final String supportedViewer = "PracticeBuilder 1-2-3 Version 3.6 (Build 01.0)";

   // checkAndGetApproveMessage
   public static final int CONFIRM_NONE = 0;
   /**
    * Bit flags that createSavePropertiesFromIS ORs into its result and that initSession-era pages
    * read back from confirmType; a value of 3 means both an approval and a backward status change
    * are pending.
    */
   public static final int CONFIRM_APPROVE = 1;
   public static final int CONFIRM_BACKWARD = 2;

   /**
    * Color values resolved once from TableProperties in the static block below and then shared as
    * constants.
    */
   public static final String colBodyText, colBodyLink, colBodyVlink;
   public static final String colMessageWindowBg, colEditLeftBg, colTextViewBg;

   /**
    * passParameterFile compares this with Charset.defaultCharset() by reference to decide whether
    * an uploaded text file must be read and rewritten.
    */
   public static final Charset LATIN1 = Charset.forName( "ISO-8859-1" );

   static {
      // Runs once at class load; each color constant gets the value TableProperties returns for
      // the named entry.
      final TableProperties tp = new TableProperties();
      colBodyText = tp.getColor( "BodyText" );
      colBodyLink = tp.getColor( "BodyLink" );
      colBodyVlink = tp.getColor( "BodyVlink" );
      colMessageWindowBg = tp.getColor( "StudyRowBg" );
      colEditLeftBg = tp.getColor( "FieldEditRow" );
      colTextViewBg = tp.getColor( "FilEditSelector" );
   }

   /**
    * Shared logger for this class; every message goes through DEBUG below.
    */
   protected static Syslog m_logger = new Syslog( "ReportToolbox", 0, IMEnvBase.getEnv( "LOG_FACILITY" ) );

   /**
    * With DEBUG fixed to true, every DEBUG(...) call in this class reaches the syslog.
    */
   protected static final boolean DEBUG = true;
   protected static void DEBUG( String msg ) {
      if( DEBUG ) {
         m_logger.syslog( 7, msg );
      }
   }

   /**
    * Source study ids whose save is running in checkAndDoSave. Because add returns false for an id
    * already present, a second concurrent save of the same study returns null without saving;
    * every exit path of a save removes the id again.
    */
   private static Set<String> checkedStudies = Collections.synchronizedSet( new HashSet<String>() );

   /**
    * Fills sessionVariables from the request and the study's stored state and database row, and
    * must run before the other session-based methods. It returns false only when neither cGr nor
    * cStudy is given, and in that case only urlName has been set.
    */
   public static boolean initSession( IMSession is ) {
      is.sessionVariables = new Properties();
      is.sessionVariables.setProperty( "urlName", "reportview.jsp" );

      // gets study from //cGr// or from //cStudy//
      String gr = is.imRequest.getVal( "cGr", is.imRequest.getVal( "cStudy" ) );

      // gets back URL from //cBack// parameter
      String back = is.request.getParameter( "cBack" );

      if( gr == null )
         return false;

      is.sessionVariables.setProperty( "study", gr );
      // sourceStudy starts as the requested study and is replaced by the store state's source
      // study only if loading the store state succeeds.
      String sourceStudy = gr;

      // The back link falls back from cBack to the Referer header and finally to a browser history
      // step, so "back" is never null afterwards.
      if( null == back ) {
         back = is.request.getHeader( "REFERER" );
         if( null == back )
            back = "javascript:self.history.back();";
      }
      is.sessionVariables.setProperty( "back", back );
      // urlParam ends with "&" so callers can append more query parameters; cBack is URL-encoded
      // because it is itself a URL.
      is.sessionVariables.setProperty( "urlParam", "cGr="  + gr  + "&cBack=" + Helper.URLEncode( back ) + "&" );
      // Each right is a single letter in regRights; for example regRights "RT" gives rRight and
      // tRight true and the other two false.
      boolean rRight = is.regRights.indexOf( 'R' ) != -1;
      boolean aRight = is.regRights.indexOf( 'G' ) != -1;
      boolean tRight = is.regRights.indexOf( 'T' ) != -1;
      boolean uRight = is.regRights.indexOf( 'A' ) != -1;

      // without a readable store state the study is treated as not editable
      boolean bDontEdit = true;
      // Any failure while loading the store state is swallowed, leaving bDontEdit true, so all
      // three rights below become false and sourceStudy stays equal to gr.
      try {
         final StoreState ss = new StoreState( gr );
         ss.load();
         bDontEdit = "yes".equals( ss.getAttribute( "DontEdit" ) );
         sourceStudy = ss.getSourceStudy( true );
         is.sessionVariables.setProperty( "sourceStudy", sourceStudy );
      } catch( Throwable t ) {}

      String curOp = is.request.getParameter( "cOp" );
      is.sessionVariables.setProperty( "bEdit", "Edit".equals( curOp ) ? "true" : "false" );

      // Worked case: regRights "TA" with DontEdit not "yes" gives bReportRight true, bApproveRight
      // false and bAdminRight true; with DontEdit "yes" all three are false whatever the letters.
      boolean bReportRight = (rRight || tRight) && !bDontEdit;
      boolean bApproveRight = (rRight || aRight) && !bDontEdit;
      boolean bAdminRight = uRight && !bDontEdit;

      // Stored as the strings "true"/"false", which later methods test with "true".equals.
      is.sessionVariables.setProperty( "bReportRight", "" + bReportRight );
      is.sessionVariables.setProperty( "bApproveRight", "" + bApproveRight );
      is.sessionVariables.setProperty( "bAdminRight", "" + bAdminRight );

      String linkSize = is.request.getParameter( "cSize" );
      if( linkSize != null )
         is.sessionVariables.setProperty( "imageSize", linkSize );

      // A messageType left over from an earlier request is cleared, so checkAndPrintMessageWindow
      // shows nothing unless this request's flow sets one again.
      is.sessionVariables.remove( "messageType" );
      try( final PreparedStatement ps = IMEnv.getDB()
               .prepareStatement( "select NUMOFIMG,PSTYIUID from "  + IMEnvBase.getEnv( "STUDYTBL" ) + " where STYIUID=?" ) ) {
         ps.setString( 1, gr );
         final ResultSet rs = ps.executeQuery();
         // Only the first row is read; HasImages is set only when NUMOFIMG is positive and is
         // never set to false here, and an empty PSTYIUID leaves proposedStudy unset.
         if( rs.next() ) {
            if( rs.getInt( "NUMOFIMG" ) > 0 ) {
               is.sessionVariables.setProperty( "HasImages", "true" );
            }
            String proposedStudy = rs.getString( "PSTYIUID" );
            if( null != proposedStudy && !"".equals( proposedStudy ) ) {
               is.sessionVariables.setProperty( "proposedStudy", proposedStudy );
            }
         }
      } catch( SQLException sqle ) {}

      // The cache and processed directories are created for the source study, not for the
      // requested one, since later processing uses sourceStudy.
      RepositoryHandler.createDirectory( RepositoryHandler.CACHE, sourceStudy, false );
      RepositoryHandler.createDirectory( RepositoryHandler.PROCESSED, sourceStudy, false );

      return true;
   } // initSession

   /**
    * If request is a multipart/form-data request, it opens the file specified by the parameter
    * "name" and returns its contents. If request is not a multipart request returns the parameter's
    * value. (If the parameter "name" is not found returns null;)
    */
   public static String getParFileContent( MultipartRequest request, String name ) {
      // In a multipart request the parameter value is the path of the uploaded temp file, so the
      // file is read; otherwise the value itself is the content.
      if( request.isMultiPart() )
         return Helper.readTextFile( request.getParameter( name ) );
      else
         return request.getParameter( name );
   } // getParFileContent


   /**
    * Copies the content of file "parname" to props (key -> fname)
    */
   public static boolean passParameterFile( MultipartRequest request, Properties props, String key, String parname, String content, int writeMode ) {
      // Stores under key the path of a temp file holding the parameter's content and returns true,
      // or returns false when nothing could be stored. Multipart: without given content, non-sound
      // uploads are read back when the default charset is not LATIN1; if content is still null the
      // upload path itself is stored, otherwise the upload is deleted and content written anew.
      // Non-multipart: the parameter value is the content. Names ending in "sound" are decoded to
      // a .snd file; other content is written as ISO text with writeMode.
      boolean isSound = null != parname && parname.endsWith( "sound" );
      if( request.isMultiPart() ) {
         final String tmpFileName = request.getParameter( parname );
         if( !isSound && null == content )
            if( LATIN1 != Charset.defaultCharset() )
               content = Helper.readTextFile( tmpFileName );

         // Reached with null content only for sound uploads or when the default charset is LATIN1,
         // so the uploaded file is kept as is and no copy is made.
         if( null == content ) {
            if( null != tmpFileName ) {
               props.setProperty( key, tmpFileName );
               return true;
            } else {
               return false;
            }
         } else {
            // The upload is deleted here because its content will be written to a fresh temp file
            // below.
            if( null != tmpFileName )
               new File( tmpFileName ).delete();
         }
      }
      String reqparam = (null == content) ? request.getParameter( parname ) : content;
      String fileName = null;
      if( reqparam == null )
         return false;
      try {
         // An empty sound value gives false before any file is created.
         if( isSound ) {
            if( reqparam.length() == 0 )
               return false;
            try {
               File voice = File.createTempFile( "report", ".snd", new File( IMEnvBase.getEnv( "TMP" ) ) );
               FileOutputStream fos = new FileOutputStream( voice );
               Report.decodeSound( reqparam, fos );
               fos.close();
               fileName = voice.getPath();
            } catch( Throwable t ) {}
         } else {
            fileName = File.createTempFile( "report", ".txt", new File( IMEnvBase.getEnv( "TMP" ) ) ).getPath();
            Helper.writeTextFileISO( fileName, reqparam, writeMode );
         }
      } catch( IOException e ) {}
      // fileName stays null when creating or writing the temp file failed, and the key is then not
      // set.
      if( fileName == null )
         return false;
      props.setProperty( key, fileName );
      return true;
   } // passParameterFile

   /**
    * Copies the content of file "parname" to props (key -> fname)
    */
   public static boolean passParameterFile( MultipartRequest request, Properties props, String key, String parname, int writeMode ) {
      // Same as the full variant with no content given, so the content always comes from the
      // request parameter or its uploaded file.
      return passParameterFile( request, props, key, parname, null, writeMode );
   }

   /**
    * Only multipart parameters name temp files; for plain requests the value is form text and
    * nothing is deleted.
    */
   public static void deleteTempFile( MultipartRequest request, String parname ) {
      if( request.isMultiPart() ) {
         String tmpFileName = request.getParameter( parname );
         if( tmpFileName != null )
            new File( tmpFileName ).delete();
      }
   } // deleteTempFile

   /**
    * Copies the value of parameter "parname" to the property "key".
    */
   public static boolean passParameterValue( MultipartRequest request, Properties props, Map<String, String> qReportForm, String key, String parname ) {
      // Values from the decoded reportformcontent win over the request parameter of the same name.
      // For an author field whose "qo_" copy differs, the override flag is recorded: parname
      // "int0_author" with key "INT0_AUTHOR" compares against "qo_int0_author" and sets
      // "INT0_OVERRIDE_RECORDED" to "true".
      if( qReportForm.containsKey( parname ) ) {
         String val = qReportForm.get( parname );
         if( parname.endsWith( "_author" ) ) {
            String qos = qReportForm.get( "qo_" + parname );
            if( null != qos && !qos.equals( val ) ) {
               // Strips the seven characters of "_AUTHOR" from the end of key, so key must end
               // with that suffix for the derived name to be right; "INT0_AUTHOR" (11 chars)
               // yields "INT0".
               String prefix = key.substring( 0, key.length() - "_AUTHOR".length() );
               props.setProperty( prefix + "_OVERRIDE_RECORDED", "true" );
            }
         }
         props.setProperty( key, val );
         return true;
      }
      // Returns false and leaves props untouched when the name is in neither source.
      String param = request.getParameter( parname );
      if( param == null )
         return false;
      props.setProperty( key, param );
      return true;
   } // passParameterValue

   /**
    * Copies request parameters to properties.
    * 
    * @param request
    *           Interactive Study's request
    */
   public static Properties createPrpFromParams( IMSession is, MultipartRequest request, HttpServletRequest req ) {
      // Builds the save property set from a report form: it decodes reportformcontent, renumbers
      // its interpretations to match the request's indices, then copies study, status, impression
      // and each interpretation's fields and files into props. Text and sound go to temp files via
      // passParameterFile, and NUM_OF_INTERPRETATIONS is the count of consecutive intN_typeid
      // request parameters.
      Properties props = new Properties();
      Map<String, String> qReportForm = new HashMap<String, String>();
      {
         // reportformcontent is a query-string-like text "k1=v1&k2=v2"; keys and values are
         // unescaped, and values whose key ends in "_html" use unescape mode 1 instead of 0.
         String qform = request.getParameter( "reportformcontent" );
         if( qform != null ) {
            StringTokenizer st = new StringTokenizer( qform, "&" );
            while( st.hasMoreTokens() ) {
               String var = st.nextToken();
               int eqi = var.indexOf( "=" );
               // Tokens without "=" are logged and skipped, so one malformed part does not drop
               // the rest.
               if( eqi < 0 ) {
                  Helper.DEBUG( "bad contentPart in reportformcontent: " + var );
                  continue;
               }
               String key = Helper.unescape( var.substring( 0, eqi ), 0 );
               qReportForm.put( key, Helper.unescape( var.substring( eqi + 1 ), key.endsWith( "_html" ) ? 1 : 0 ) );
            }
         }
      }

      // Maps each interpretation sopiuid found in reportformcontent to its original index as a
      // string, e.g. int3_sopiuid "X" gives X -> "3".
      Map<String, String> origInts = new HashMap<String, String>(); // sopiuid -> nth_int
      {
         for( int i = 0; qReportForm.get( "int"  + i + "_sopiuid" ) != null; i++ ) {
            origInts.put( qReportForm.get( "int"  + i + "_sopiuid" ), "" + i );
         }
      }

      Helper.DEBUG( "reportformcontent before: "  + Helper.toString( qReportForm ) );
      Map<String, String> integrated = new HashMap<String, String>(); // old_int_key -> value
      {
         // Request index i may differ from the original index in reportformcontent, so all keys of
         // the matching original interpretation are moved to index i. Example: original
         // int1_sopiuid is "B" and the request sends int0_sopiuid "B", so int1_text becomes
         // int0_text.
         for( int i = 0; request.getParameter( "int"  + i + "_typeid" ) != null; i++ ) {
            String sopiuid = request.getParameter( "int"  + i + "_sopiuid" );
            String origintnum = null;
            // A new interpretation without sopiuid takes the last original interpretation that
            // also had no sopiuid, because the inner loop keeps overwriting origintnum.
            if( null == sopiuid ) {
               for( int n = 0; qReportForm.get( "int"  + n + "_typeid" ) != null; n++ ) {
                  if( null == qReportForm.get( "int"  + n + "_sopiuid" ) ) {
                     origintnum = n + "";
                  }
               }
            } else if( origInts.containsKey( sopiuid ) ) {
               origintnum = origInts.get( sopiuid );
            }
            if( null != origintnum ) {
               Helper.DEBUG( "int"  + i + " -> int"  + origintnum );
               // Iterates over a copy of the key set because keys are removed from qReportForm
               // inside the loop.
               for( String oldKey : new HashSet<String>( qReportForm.keySet() ) ) {
                  if( oldKey.startsWith( "int"  + origintnum + "_" ) ) {
                     // The offset skips "int", the digits and "_": for origintnum "12" that is 3 +
                     // 2 + 1 = 6 characters, i.e. length of the digits plus 4.
                     final String key = "int"  + i + "_" + oldKey.substring( ( origintnum  + "" ).length()  + 4 );
                     integrated.put( key, qReportForm.get( oldKey ) );
                     qReportForm.remove( oldKey );
                  }
               }
            } else {
               DEBUG( "sopiuid not in reportformcontent: " + sopiuid );
            }
         }
      }
      // Moved keys are collected separately and merged only after the loop, so a key already
      // renumbered to index i is not found and moved again when a later request index matches that
      // original index.
      qReportForm.putAll( integrated );
      Helper.DEBUG( "reportformcontent after: "  + Helper.toString( qReportForm ) );

      // studyid
      passParameterValue( request, props, qReportForm, "STUDY", "study" );

      // status
      passParameterValue( request, props, qReportForm, "STATUS", "status" );

      // The request's proposedstudy wins over the value initSession stored from the database.
      String proposedStudy = request.getParameter( "proposedstudy" );
      if( proposedStudy == null && is.sessionVariables != null ) {
         proposedStudy = is.sessionVariables.getProperty( "proposedStudy" );
      }
      if( proposedStudy != null )
         props.put( "PROPOSED_STUDY", proposedStudy );

      passParameterValue( request, props, qReportForm, "RESULTS_SOPIUID", "res_sopiuid" );
      Helper.DEBUG( "after RESULTS_SOPIUID" );

      // impression
      if( qReportForm.containsKey( "impression" ) ) {
         String imp = qReportForm.get( "impression" );
         passParameterFile( request, props, "RESULTS_IMPRESSION_FILE", "impression", imp, -1 );
         String surroundedVal = qReportForm.get( "impression_html" );
         if( null == surroundedVal ) {
            deleteTempFile( request, "impression_html" );
         } else {
            props.put( "RESULTS_IMPRESSION_CHECKSUM", TextInputMacro.createChecksum( imp ) );
            passParameterFile( request, props, "RESULTS_IMPRESSION_HTML_FILE", "impression_html", surroundedVal, -1 );
         }
      } else {
         // Otherwise the impression comes from the request or its upload; when present, a checksum
         // is always stored and the HTML file is copied from its own parameter with writeMode 1.
         String imp = getParFileContent( request, "impression" );
         imp = Helper.convertUnicode( imp, 0 );
         if( null != imp ) {
            props.put( "RESULTS_IMPRESSION_CHECKSUM", TextInputMacro.createChecksum( imp ) );
            passParameterFile( request, props, "RESULTS_IMPRESSION_FILE", "impression", imp, -1 );
            passParameterFile( request, props, "RESULTS_IMPRESSION_HTML_FILE", "impression_html", 1 );
         }
      }

      // The fingerprint is looked up with getParameter first and getParam as a second source.
      String fingerprint = request.getParameter( "cFingerprint" );
      if( null == fingerprint ) {
         fingerprint = request.getParam( "cFingerprint" );
      }
      if( null != fingerprint )
         props.setProperty( "FINGERPRINT", fingerprint );

      // interpretations
      int intnum = 0;
      // Interpretations are read in index order until the first index without an intN_typeid
      // parameter; the props keys use the upper-case "INTn_" prefix.
      for( ; request.getParameter( "int"  + intnum + "_typeid" ) != null; intnum++ ) {
         final String key = "int"  + intnum + "_";
         final String prpPrefix = "INT"  + intnum + "_";
         passParameterValue( request, props, qReportForm, prpPrefix + "SOPIUID", key + "sopiuid" );
         passParameterValue( request, props, qReportForm, prpPrefix + "STATID", key + "statid" );
         passParameterValue( request, props, qReportForm, prpPrefix + "TYPEID", key + "typeid" );
         passParameterValue( request, props, qReportForm, prpPrefix + "FIGURE", key + "figure" );
         passParameterValue( request, props, qReportForm, prpPrefix + "AUTHOR", key + "author" );
         passParameterValue( request, props, qReportForm, prpPrefix + "TSCRIBER", key + "tscriber" );
         passParameterValue( request, props, qReportForm, prpPrefix + "DATE", key + "recdate" );
         passParameterValue( request, props, qReportForm, prpPrefix + "TIME", key + "rectime" );
         passParameterValue( request, props, qReportForm, prpPrefix + "OVERRIDE_RECORDED", key + "override_recorded" );
         passParameterValue( request, props, qReportForm, prpPrefix + "SOUND_SOPIUID", key + "dictuid" );
         passParameterValue( request, props, qReportForm, prpPrefix + "NORMALITY", key + "normality" );
         passParameterValue( request, props, qReportForm, prpPrefix + "BI_RADS", key + "birads" );
         // interpretation text
         if( qReportForm.containsKey( key + "text" ) ) {
            String interptext = qReportForm.get( key + "text" );
            passParameterFile( request, props, prpPrefix + "TEXT_FILE", key + "text", interptext, -1 );
            String surroundedintval = qReportForm.get( key + "text_html" );
            if( null == surroundedintval ) {
               deleteTempFile( request, key + "text_html" );
            } else {
               props.put( prpPrefix + "TEXT_CHECKSUM", TextInputMacro.createChecksum( interptext ) );
               passParameterFile( request, props, prpPrefix + "TEXT_HTML_FILE", key + "text_html", surroundedintval, -1 );
            }
         } else {
            String interptext = getParFileContent( request, key + "text" );
            interptext = Helper.convertUnicode( interptext, 0 );
            if( null != interptext ) {
               props.put( prpPrefix + "TEXT_CHECKSUM", TextInputMacro.createChecksum( interptext ) );
               passParameterFile( request, props, prpPrefix + "TEXT_FILE", key + "text", interptext, -1 );
               passParameterFile( request, props, prpPrefix + "TEXT_HTML_FILE", key + "text_html", 1 );
            }
         }
         // sound
         passParameterFile( request, props, prpPrefix + "SOUND_FILE", key + "sound", -1 );
         // The note uses writeMode 0 and takes its content from reportformcontent when present,
         // otherwise from the request.
         passParameterFile( request, props, prpPrefix + "NOTE_FILE", key + "note", qReportForm.get( key + "note" ), 0 );
      }
      // Set after the loop, so it equals the number of indices the loop walked through.
      props.put( "NUM_OF_INTERPRETATIONS", "" + intnum );
      Helper.DEBUG( "prp: " + Helper.toString( props ) );
      return props;
   } // createPrpFromParams

   /**
    * Makes a new property from the parameters which start with the specified prefix (the prefix
    * will be deleted from the name of a property)
    */
   public static Properties makeProp( IMSession is, String prefix ) {
      // Copies every request parameter starting with prefix into a new Properties under its name
      // with the prefix cut off; e.g. prefix "int0_recdate_" turns "int0_recdate_X" into "X".
      // Returns an empty set when none match.
      Properties result = new Properties();
      int prefixLength = prefix.length();
      Enumeration parnames = is.request.getParameterNames();

      while( parnames.hasMoreElements() ) {
         String parname = (String)parnames.nextElement();

         if( parname.startsWith( prefix ) )
            result.setProperty( parname.substring( prefixLength ), is.request.getParameter( parname ) );
      }

      return result;
   }

   /**
    * Parses study's report.
    * 
    * @param sourceStudy
    *           Study's id.
    * @param prp
    *           New properties containing report data.
    * @param oInts
    *           Interpretation properties of the original report.
    * @param oExts
    *           External properties of the original report.
    */
   public static int parseReport( String sourceStudy, Properties prp, Vector<Properties> oInts, Vector<Properties> oExts ) throws IOException, InterruptedException {
      // Runs parserep.sh for the study and reads its standard output line by line.
      // "numofinterpretations=N" and "numofexternals=N" create N empty property sets;
      // "int<n>_<key>=<value>" and "ext<n>_<key>=<value>" fill set n; every other "key=value" line
      // goes into prp. Values are URL-decoded. A line starting with "INVALID VERSION" stops
      // reading and yields PR_INVALID_VERSION.
      int retCode = PR_OK;
      Properties[] ints = null, exts = null;
      String parRepCmd[] = { IMEnvBase.getEnv( "SR_HOME" )+ "/parserep.sh", "-S", sourceStudy, "-w" };
      Process p = null;

      // Passing an environment array to exec replaces the whole environment of the child, so the
      // script sees only HOME.
      String cmdEnv[] = { "HOME="  + IMEnvBase.getEnv( "HOME" ) };
      p = Runtime.getRuntime().exec( parRepCmd, cmdEnv );

      // The script output is decoded as ISO-8859-1, matching the Latin-1 files this class writes.
      BufferedReader in = new BufferedReader( new InputStreamReader( p.getInputStream(), "ISO-8859-1" ) );
      String line;
      int tmp;
      while( null != (line = in.readLine()) )
         if( line.startsWith( "INVALID VERSION" ) ) {
            retCode = PR_INVALID_VERSION;
            break;
         } else if( line.startsWith( "numofinterpretations=" ) ) {
            int numinterp = -1;
            try {
               // 21 is the length of "numofinterpretations="; an unparsable count leaves numinterp
               // at -1 and the line is ignored.
               numinterp = Integer.parseInt( line.substring( 21 ) );
            } catch( Throwable e ) {}
            if( numinterp == -1 )
               continue;// error
            ints = new Properties[numinterp];
            for( int i = 0; i < numinterp; i++ )
               ints[i] = new Properties();
            continue;
         } else if( line.startsWith( "numofexternals=" ) ) {
            int numexterns = -1;
            try {
               // 15 is the length of "numofexternals=".
               numexterns = Integer.parseInt( line.substring( 15 ) );
            } catch( Throwable e ) {}
            if( numexterns == -1 )
               continue;// error
            exts = new Properties[numexterns];
            for( int i = 0; i < numexterns; i++ )
               exts[i] = new Properties();
            continue;
         } else if( line.startsWith( "int" ) ) {
            int num = -1;
            if( (tmp = line.indexOf( "_" )) == -1 )
               continue;// error
            try {
               num = Integer.parseInt( line.substring( 3, tmp ) );
            } catch( Throwable e ) {}
            if( num == -1 || ints == null || num >= ints.length )
               continue;// error
            int e = line.indexOf( "=", tmp );
            if( e == -1 )
               continue;// error
            String k = line.substring( tmp + 1, e );
            String v = "";
            try {
               v = line.substring( e + 1 );
               v = Helper.URLDecode( v );
            } catch( Throwable ex ) {}
            ints[num].setProperty( k, v );
            continue;
         } else if( line.startsWith( "ext" ) ) {
            // ext
            int num = -1;
            if( (tmp = line.indexOf( "_" )) == -1 )
               continue;// error
            try {
               num = Integer.parseInt( line.substring( 3, tmp ) );
            } catch( Throwable e ) {}
            if( num == -1 || exts == null || num >= exts.length )
               continue;// error
            int e = line.indexOf( "=", tmp );
            if( e == -1 )
               continue;// error
            String k = line.substring( tmp + 1, e );
            String v = "";
            try {
               v = line.substring( e + 1 );
               v = Helper.URLDecode( v );
            } catch( Throwable ex ) {}
            exts[num].setProperty( k, v );
            continue;
         } else {
            // Lines without "=" are dropped; the key is everything before the first "=".
            int e = line.indexOf( "=" );
            if( e == -1 )
               continue;// error

            String k = line.substring( 0, e );
            String v = "";
            try {
               v = line.substring( e + 1 );
               v = Helper.URLDecode( v );
            } catch( Throwable ex ) {}
            prp.setProperty( k, v );
            continue;
         }

      // The process is waited for and then destroyed after its output stream is closed; after an
      // INVALID VERSION break the remaining output is not read.
      in.close();
      p.waitFor();
      p.destroy();

      // Sets are appended in index order; sets that no line filled are still added, empty.
      if( ints != null )
         for( int i = 0; i < ints.length; i++ )
            oInts.add( ints[i] );
      if( exts != null )
         for( int i = 0; i < exts.length; i++ )
            oExts.add( exts[i] );

      return retCode;
   }

   /**
    * Uses the session's sourceStudy; I/O or interruption errors are printed into the page as
    * "EXCEPTION ..." and reported as PR_ERROR.
    */
   public static int parseReport( IMSession is, Properties prp, Vector<Properties> oInts, Vector<Properties> oExts ) {
      String sourceStudy = is.sessionVariables.getProperty( "sourceStudy" );

      try {
         return parseReport( sourceStudy, prp, oInts, oExts );
      } catch( IOException e ) {
         try {
            is.out.println( "EXCEPTION "  + e.toString() );
         } catch( IOException e1 ) {}
         return PR_ERROR;
      } catch( InterruptedException e ) {
         try {
            is.out.println( "EXCEPTION "  + e.toString() );
         } catch( IOException e1 ) {}
         return PR_ERROR;
      }
   }

   /**
    * Top-level request parameters that printHiddenParameters carries over into hidden fields.
    */
   public static String []resultsParams = { "impression", "status", "results_sopiuid" };

   /**
    * Prints out the report buttons.
    */
   public static void printButtons( IMSession is ) throws IOException {
      // Nothing is printed when the request says it comes from the web viewer.
      if( "true".equals( is.imRequest.getVal( "isWebViewer" ) ) ) {
         return;
      }
      ReportButtonsMacro rbMacro = new ReportButtonsMacro( LayoutRoot.createLayoutRoot( "report" ) );
      is.out.println( rbMacro.getHtml( "", LayoutPart.VIEWING, new ReportDataSource( is, null, null, null ), null ) );
   } // printButtons

   /**
    * Prints one table row of three cells: letterhead, the report title and either the report
    * buttons or, in print-friendly mode, a blank line. Only the button cell's width depends on
    * editing, 21% instead of 33%.
    */
   public static void printPageHeader( IMSession is, String rtitles ) throws IOException {
      JspWriter out = is.out;
      boolean bEdit = "true".equals( is.sessionVariables.getProperty( "bEdit" ) );
      boolean bReportRight = "true".equals( is.sessionVariables.getProperty( "bReportRight" ) );
      boolean bPrintFriendly = "true".equals( is.request.getParameter( "cPrintFriendly" ) );
      boolean bEditing = bEdit && bReportRight;

      String bgColorClass = bPrintFriendly ? "BgLight" : "BgShadow";
      String titleWidth = bEditing ? "34%" : "34%";
      String instNameWidth = bEditing ? "33%" : "33%";
      String buttonWidth = bEditing ? "21%" : "33%";

      // The letterhead is the CONF/institution file followed by the session's instname on a new
      // line, HTML-encoded; if both are absent or empty, "&nbsp" is printed instead.
      String sLetterheadText = Helper.readTextFile( IMEnvBase.getEnv( "CONF" )+ "/institution" );
      String instName = is.sessionVariables.getProperty( "instname" );
      if( null != instName ) {
         if( null != sLetterheadText && !"".equals( sLetterheadText )  )
            sLetterheadText = sLetterheadText + "\n" + instName;
         else
            sLetterheadText = instName;
      }
      if( null != sLetterheadText  && !"".equals( sLetterheadText )  )  {
         sLetterheadText = Helper.htmlEncode( sLetterheadText, false, true );
      } else {
         sLetterheadText = "&nbsp";
      }

      out.println( "<TR>" );
      out.println( "<TD class='instname "  + bgColorClass + "' " + "width=\""  + instNameWidth + "\">" );
      out.println( sLetterheadText );
      out.println( "</td>" );
      out.print( "<TD align=center class='rtitle "  + bgColorClass + "' " + "width=\"" );
      out.println( titleWidth + "\">" );
      out.println( rtitles  + "&nbsp;Report" );
      out.println( "</TD>" );
      out.println( "<TD align=\"center\" width=\""  + buttonWidth + "\" CLASS=deftd>" );
      if( bPrintFriendly ) {
         out.println( "&nbsp;<BR>" );
      } else {
         printButtons( is );
      }
      out.println( "</TD></TR>" );
   }

   /**
    * Returns whether the interpretation's statid is "APPROVED" (missing counts as "CREATED"). Its
    * figure text is split on newlines: "ID" lines add a frame.jsp URL built from the text after
    * the first three characters, "clip" lines add the text after the first six characters to
    * picSizes. Session values change only when at least one ID line was found; picSum grows by
    * that count and picNum<InterpretationNum> is set to it.
    */
   public static boolean processInterpretation( IMSession is, Properties intprop ) {
      boolean approved = false;
      String intatt = intprop.getProperty( "figure" );
      String num = intprop.getProperty( "InterpretationNum" );
      int count = 0;
      int sum = 0;

      approved = "APPROVED".equals( intprop.getProperty( "statid", "CREATED" ) );

      if( intatt != null ) {
         String pics, picsizes, picsumstr;

         pics = is.sessionVariables.getProperty( "pics", "" );
         picsizes = is.sessionVariables.getProperty( "picSizes", "" );
         picsumstr = is.sessionVariables.getProperty( "picSum", "0" );

         try {
            sum = Integer.parseInt( picsumstr );
         } catch( Throwable e ) {}

         ValTokenizer tk = new ValTokenizer( intatt, '\n' );
         while( tk.hasMoreTokens() ) {
            String pair = tk.nextToken();
            if( pair.startsWith( "ID" ) ) {
               count++;
               pics = pics + "frame.jsp"  + "?f=" + pair.substring( 3 ).trim() + "\n";
            } else if( pair.startsWith( "clip" ) )
               picsizes = picsizes + pair.substring( 6 ).trim() + "\n";
         }
         if( count > 0 ) {
            is.sessionVariables.setProperty( "picSum", "" + (sum + count) );
            is.sessionVariables.setProperty( "picNum"  + num, "" + count );
            is.sessionVariables.setProperty( "pics", pics );
            is.sessionVariables.setProperty( "picSizes", picsizes );
         }
      }

      return approved;
   }

   /**
    * Locks the session's source study.
    */
   public static String checkReportLock( IMSession is, Properties intprop, int maxwait ) {
      return checkReportLock( is, is.sessionVariables.getProperty( "sourceStudy" ), intprop, maxwait );
   }

   /**
    * Guards against the same confirmed form being processed twice: the first call for a given
    * cChangeID writes a flag file TMP/<id> and returns true, later calls see the file and return
    * false. getName keeps only the last path element of the id. Synchronized on the class, so
    * check and write do not interleave between requests.
    */
   private static synchronized boolean checkAndCreateFlagFile( IMSession is ) {
      String chid = is.request.getParameter( "cChangeID" );
      if( null == chid )
         return false;
      chid = new File( chid ).getName();
      if( new File( IMEnvBase.getEnv( "TMP" )+ "/"+ chid ).exists() )
         return false;
      Helper.writeTextFile( IMEnvBase.getEnv( "TMP" )+ "/"+ chid, "ON" );
      return true;
   }

   /**
    * Sets one interpretation to APPROVED through setState.
    */
   public static boolean doApprove( IMSession is, String study, String sopiuid, String typeid, boolean overwrite ) {
      return setState( is, study, sopiuid, typeid, "APPROVED", overwrite );
   } // doApprove

   /**
    * Builds a one-interpretation save set (STATUS "100", INT0_* fields, SILENT) and hands it to
    * Report.putrep. The approver name is added only when it can be looked up from regID; a failed
    * lookup just omits it.
    */
   private static boolean setState( IMSession is, String study, String sopiuid, String typeid, String state, boolean overwrite ) {
      Properties prp = new Properties();
      prp.setProperty( "STUDY", study );
      prp.setProperty( "STATUS", "100" );
      prp.setProperty( "NUM_OF_INTERPRETATIONS", "1" );
      prp.setProperty( "INT0_SOPIUID", sopiuid );
      prp.setProperty( "INT0_TYPEID", typeid );
      prp.setProperty( "INT0_STATID", state );
      prp.setProperty( "SILENT", "true" );
      String username = null;
      try {
         username = Helper.getUserName( is.regID );
      } catch( Throwable t ) {}
      if( null != username )
         prp.setProperty( "INT0_APPROVER", username );
      return Report.putrep( is, prp, overwrite );        
   }

   /**
    * Sets one interpretation to RECORDED through setState.
    */
   public static boolean doCorrect( IMSession is, String study, String sopiuid, String typeid, boolean overwrite ) {
      return setState( is, study, sopiuid, typeid, "RECORDED", overwrite );   
   } // doCorrect

   /**
    * Returns the display text of the interpretation's ISTATUS through the "si" type, or "" when no
    * row matches the sopiuid.
    */
   public static String getState( String sopiuid ) throws SQLException {
      final String sql = "select ISTATUS from "  + IMEnvBase.getEnv( "REPORTTBL" ) + " where INTSOPIUID=?";
      try( final PreparedStatement ps = IMEnv.getDB().prepareStatement( sql ) ) {
         ps.setString( 1, sopiuid );
         final ResultSet rs = ps.executeQuery();

         String value = "";
         if( rs.first() ) {
            final IMTypesi i = (IMTypesi)IMType.getTypeFor( "si" );
            value = i.displayText( rs.getString( "ISTATUS" ) );
         }
         rs.close();
         return value;
      }
   }

   /**
    * Two-step approval of int0. Returns false when the operation is not Approve or the right is
    * missing. The first request (no cConfirm) checks the lock and always leaves a messageType,
    * "Confirmation" when the lock is fine, with confirmType 1, and returns true so the caller
    * shows the message. The confirmed request skips the lock check, approves once per cChangeID
    * and returns false; a repeated cChangeID returns true without approving.
    */
   public static boolean checkAndDoApprove( IMSession is, Properties prp, int maxwait ) throws IMException {
      boolean bApproveRight = "true".equals( is.sessionVariables.getProperty( "bApproveRight" ) );
      boolean bApprove = "Approve".equals( is.request.getParameter( "cOp" ) );
      boolean bConfirm = null != is.request.getParameter( "cConfirm" );

      String sourceStudy = is.sessionVariables.getProperty( "sourceStudy" );
      String sopiuid = is.request.getParameter( "int0_sopiuid" );
      String typeid = is.request.getParameter( "int0_typeid" );

      if( bApprove && bApproveRight ) {
         String problem = null;
         if( !bConfirm ) {
            problem = checkReportLock( is, prp, maxwait );
            if( problem == null )
               problem = "Confirmation";
         }
         if( problem == null ) {
            if( !checkAndCreateFlagFile( is ) )
               return true;

            // RemoteWarning is set only when the approval succeeded and the study is not one of
            // ours according to Report.isOurStudy.
            if( doApprove( is, sourceStudy, sopiuid, typeid, true ) && !Report.isOurStudy( sourceStudy ) ) {
               is.sessionVariables.setProperty( "RemoteWarning", "true" );
            }
         }
         if( problem != null ) {
            is.sessionVariables.setProperty( "messageType", problem );
            is.sessionVariables.setProperty( "confirmType", "1" );
         }
         return !bConfirm;
      }
      return false;
   } // End checkAndDoApprove

   /**
    * the worklist's batch approval of one study, as the report page's confirmed Approve: with the approve right, under the
    * report lock, the last interpretation that is not approved yet; null when approved, else why not
    */
   public static String approveStudy( IMSession is, String study ) throws IOException, InterruptedException {
      String sourceStudy = study;
      boolean bDontEdit = true;
      try {
         final StoreState ss = new StoreState( study );
         ss.load();
         bDontEdit = "yes".equals( ss.getAttribute( "DontEdit" ) );
         sourceStudy = ss.getSourceStudy( true );
      } catch( IMException e ) {}
      if( bDontEdit || !is.hasRight( "RG" ) )
         return LocalizedMessage.getSimpleMessage( "REPORT_NO_RIGHT" );
      Vector<Properties> ints = new Vector<Properties>();
      parseReport( sourceStudy, new Properties(), ints, new Vector<Properties>() );
      Properties todo = null;
      for( Properties ip : ints )
         if( ip.getProperty( "sopiuid" ) != null && !"APPROVED".equals( ip.getProperty( "statid" ) ) )
            todo = ip;
      if( todo == null )
         return LocalizedMessage.getSimpleMessage( "REPORT_NOTHING_TO_APPROVE" );
      Properties lockProps = new Properties();
      // Waits up to 1000 ms for a newer report to settle; the lock properties supply the owner
      // name for the "Break" message.
      String problem = checkReportLock( is, sourceStudy, lockProps, 1000 );
      if( "Break".equals( problem ) )
         return LocalizedMessage.getCompoundMessage( "STUDY_LOCK_LOCKED_BY_NO_BREAK", new Format[] { null, null },
               new Object[] { IMTypePN.displayOrdinaryText( lockProps.getProperty( "IMLockOwner", LocalizedMessage.getSimpleMessage( "GENERIC_ANOTHER_USER" ) ) ), "" }, true );
      if( problem != null )
         return LocalizedMessage.getSimpleMessage( "Modified".equals( problem ) ? "EXCEPTION_MELLEVEX_JSPUTIL_REPORTTOOLBOX_MODIFIED_MSG" : "EXCEPTION_MELLEVEX_JSPUTIL_REPORTTOOLBOX_CANT_LOCK_MSG" );
      if( !doApprove( is, sourceStudy, todo.getProperty( "sopiuid" ), todo.getProperty( "typeid", "" ), true ) )
         return LocalizedMessage.getSimpleMessage( "EXCEPTION_MELLEVEX_JSPUTIL_REPORTTOOLBOX_SAVE_DATA" );
      return null;
   }

   /**
    * Writes content to a new temp file in tmpdir and stores its path under key; on IOException the
    * key is left unset.
    */
   private static void addAsFile( String content, Properties prop, String key, String prefix, String suffix, File tmpdir, int writeMode ) {
      try {
         String fname = File.createTempFile( prefix, suffix, tmpdir ).getPath();
         Helper.writeTextFileISO( fname, content, writeMode );
         prop.setProperty( key, fname );
      } catch( IOException e ) {}
   }

   /**
    * Fills saveprop from the report editor's request and returns the CONFIRM_* flags the change
    * needs. The count of interpretations comes from consecutive intN_statid parameters.
    * Interpretations without a real change are skipped, but NUM_OF_INTERPRETATIONS still counts
    * every index, so skipped indices simply have no INTn_ keys. Missing statids count as 50; a
    * parse failure leaves the ids at 0 or at the value parsed before the failure.
    */
   public static int createSavePropertiesFromIS( IMSession is, Properties saveprop ) {
      int confirmMode = 0;
      int intnum = 0;
      for( ; is.request.getParameter( "int"  + intnum + "_statid" ) != null; intnum++ )
         ;
      File tmpdir = new File( IMEnvBase.getEnv( "TMP" ) );

      saveprop.setProperty( "STUDY", is.sessionVariables.getProperty( "sourceStudy" ) );
      String proposedStudy = is.sessionVariables.getProperty( "proposedStudy" );
      if( proposedStudy != null )
         saveprop.setProperty( "PROPOSED_STUDY", proposedStudy );
      String impression = is.request.getParameter( "impression" );
      impression = Helper.convertUnicode( impression, 0 );
      if( impression != null )
         addAsFile( impression, saveprop, "RESULTS_IMPRESSION_FILE", "repview_imp", ".txt", tmpdir, -1 );
      String result_imp_checksum = null;
      String surroundedVal = is.request.getParameter( "impression_html" );
      if( surroundedVal != null ) {
         addAsFile( surroundedVal, saveprop, "RESULTS_IMPRESSION_HTML_FILE", "repview_imp", ".html", tmpdir, 1 );
         if( result_imp_checksum == null )
            result_imp_checksum = TextInputMacro.createChecksum( impression );
      }
      if( result_imp_checksum != null )
         saveprop.setProperty( "RESULTS_IMPRESSION_CHECKSUM", result_imp_checksum );
      String res_sopiuid = is.request.getParameter( "results_sopiuid" );
      if( res_sopiuid != null )
         saveprop.setProperty( "RESULTS_SOPIUID", res_sopiuid );

      saveprop.setProperty( "NUM_OF_INTERPRETATIONS", ""  + intnum );

      for( int i = 0; i < intnum; i++ ) {
         final String prpPrefix = "INT"  + i + "_";
         final String key = "int"  + i + "_";
         final String sopiuid = is.request.getParameter( key + "sopiuid" );
         final String author = is.request.getParameter( key + "author" );
         final String tscriber = is.request.getParameter( key + "tscriber" );
         final String text = Helper.convertUnicode( is.request.getParameter( key + "text" ), 0 );
         final String text_html = is.request.getParameter( key + "text_html" );
         String text_checksum = null;
         if( text_html != null )
            text_checksum = TextInputMacro.createChecksum( text );
         final String note = is.request.getParameter( key + "note" );
         final String birads = is.request.getParameter( key + "birads" );
         final String newtype = is.request.getParameter( key + "typeid" );
         final String newstat = is.request.getParameter( key + "statid" );
         final String normality = is.request.getParameter( key + "normality" );
         final String oldstat = is.request.getParameter( key + "statid_orig" );
         final boolean isnew = "true".equals( is.request.getParameter( key + "isNew" ) );
         String recdate = null, rectime = null;
         try {
            IMType dateType, timeType;
            Properties prop = ReportToolbox.makeProp( is, key + "recdate_" );
            // An empty date part throws to skip both date and time, leaving recdate and rectime
            // null.
            if( prop.size() == 0 )
               throw new IMException();
            dateType = IMType.getTypeFor( "DA" );
            recdate = dateType.convertInput( prop );
            prop = ReportToolbox.makeProp( is, key + "rectime_" );
            timeType = IMType.getTypeFor( "TM" );
            rectime = timeType.convertInput( prop );
            // Four-digit times get seconds appended, e.g. "1430" becomes "143000".
            if( rectime.length() == 4 )
               rectime = rectime + "00";
         } catch( IMException imex ) {}
         int newstatid = 0, oldstatid = 0;
         try {
            newstatid = newstat == null ? 50 : Integer.parseInt( newstat );
            oldstatid = oldstat == null ? 50 : Integer.parseInt( oldstat );
         } catch( Throwable e ) {}

         // Skip rules: a new interpretation with status 50 or less, no text and a typeid other
         // than "REPORT" is dropped; an existing one without a text parameter and with unchanged
         // status is dropped.
         if( isnew ) {
            if( newstatid <= 50 && (text == null || "".equals( text )) && ! "REPORT".equals( newtype ) )
               continue;
         } else if( text == null && newstatid == oldstatid )
            continue;

         if( sopiuid != null )
            saveprop.setProperty( prpPrefix + "SOPIUID", sopiuid );
         if( author != null && !"".equals( author ) )
            saveprop.setProperty( prpPrefix + "AUTHOR", author );
         if( tscriber != null && !"".equals( tscriber ) )
            saveprop.setProperty( prpPrefix + "TSCRIBER", tscriber );
         if( text != null )
            addAsFile( text, saveprop, prpPrefix + "TEXT_FILE", "repview_int"  + i, ".txt", tmpdir, -1 );
         if( text_html != null )
            addAsFile( text_html, saveprop, prpPrefix + "TEXT_HTML_FILE", "repview_int"  + i, ".html", tmpdir, 1 );
         if( note != null )
            addAsFile( note, saveprop, prpPrefix + "NOTE_FILE", "repview_int", ".note", tmpdir, 0 );
         if( birads != null )
            saveprop.setProperty( prpPrefix + "BI_RADS", birads );
         if( text_checksum != null )
            saveprop.setProperty( prpPrefix + "TEXT_CHECKSUM", text_checksum );
         // Any lower new status than the original, e.g. "30" over "60", marks a backward change
         // needing confirmation.
         if( newstatid < oldstatid )
            confirmMode |= CONFIRM_BACKWARD;

         if( newtype != null )
            saveprop.setProperty( prpPrefix + "TYPEID", newtype );

         if( newstat != null )
            saveprop.setProperty( prpPrefix + "STATID", ((IMTypesi)IMType.getTypeFor( "si" )).getStatusFromPBStatus( newstat ) );

         if( normality != null && !"".equals( normality ) )
            saveprop.setProperty( prpPrefix + "NORMALITY", normality );

         // The approver and CONFIRM_APPROVE are added only on a transition into APPROVED, not when
         // the interpretation was already approved.
         if( "APPROVED".equals( ((IMTypesi)IMType.getTypeFor( "si" )).getStatusFromPBStatus( newstat ) ) && !"APPROVED".equals( ((IMTypesi)IMType.getTypeFor( "si" )).getStatusFromPBStatus( oldstat ) ) ) {
            String username = null;
            try {
               username = Helper.getUserName( is.regID );
            } catch( Throwable t ) {}
            if( null != username )
               saveprop.setProperty( prpPrefix + "APPROVER", username );
            confirmMode |= CONFIRM_APPROVE;
         }

         if( recdate != null ) {
            saveprop.setProperty( prpPrefix + "DATE", recdate );
            if( rectime != null )
               saveprop.setProperty( prpPrefix + "TIME", rectime );

            // A converted recording date always marks the recorded date and time as overridden.
            saveprop.setProperty( prpPrefix +  "OVERRIDE_RECORDED", "true" );
         }
      }
      if( is.regID != null )
         saveprop.setProperty( "USERID", is.regID );

      return confirmMode;
   } // createSavePropertiesFromIS

   /**
    * Deletes the impression text and HTML files and each interpretation's text and HTML files
    * named in a save set; note and sound files listed there are not deleted by this method.
    */
   public static void deleteFilesFromSavePrp( Properties prop ) {
      if( prop.getProperty( "RESULTS_IMPRESSION_FILE" ) != null )
         new File( prop.getProperty( "RESULTS_IMPRESSION_FILE" ) ).delete();
      if( prop.getProperty( "RESULTS_IMPRESSION_HTML_FILE" ) != null )
         new File( prop.getProperty( "RESULTS_IMPRESSION_HTML_FILE" ) ).delete();
      int interpNum = 0;
      try {
         // A missing or unparsable count leaves 0, so only the impression files are removed.
         interpNum = Integer.parseInt( prop.getProperty( "NUM_OF_INTERPRETATIONS" ) );
      } catch( Throwable e ) {}
      for( int i = 0; i < interpNum; i++ ) {
         if( prop.getProperty( "INT"  + i + "_TEXT_FILE" ) != null )
            new File( prop.getProperty( "INT"  + i + "_TEXT_FILE" ) ).delete();
         if( prop.getProperty( "INT"  + i + "_TEXT_HTML_FILE" ) != null )
            new File( prop.getProperty( "INT"  + i + "_TEXT_HTML_FILE" ) ).delete();
      }
   } // deleteFilesFromSavePrp

   /**
    * Save from the web UI.
    */
   public static String checkAndDoSave( IMSession is ) {
     return checkAndDoSave( is, true );
   }

   /**
    * Saves the editor's report when cOp is Save and the session has the report right. Returns null
    * on success, when nothing is to do, when a save of the same source study is already running,
    * when confirmation is needed, and on a repeated cChangeID; on failure it returns a message and
    * sets bEdit true. calledFromWebUI is passed on to Report.putrep.
    */
   public static String checkAndDoSave( IMSession is, boolean calledFromWebUI ) {
      String sourceStudy = is.sessionVariables.getProperty( "sourceStudy" );
      String studyForOwner = is.sessionVariables.getProperty( "proposedStudy" );
      boolean savingAs = studyForOwner != null;
      if( studyForOwner == null )
         studyForOwner = sourceStudy;

      // add fails when another request is already saving this source study, so this request
      // returns at once without touching the set.
      if( !checkedStudies.add( sourceStudy ) ) {
         return null;
      }
      DEBUG( "checkAndDoSave: starting" );
      String problem = null;
      boolean bReportRight = "true".equals( is.sessionVariables.getProperty( "bReportRight" ) );
      boolean bSave = "Save".equals( is.request.getParameter( "cOp" ) );
      boolean bConfirm = null != is.request.getParameter( "cConfirm" );

      if( bSave && bReportRight ) {
         int confirmMode = 0;
         try {
            Properties prp = new Properties();
            confirmMode = createSavePropertiesFromIS( is, prp );
            DEBUG( "checkAndDoSave: #1" );
            // Any confirm flag without cConfirm discards the temp files and leaves the
            // confirmation to the IMException handler below.
            if( confirmMode != 0 && !bConfirm ) {
               deleteFilesFromSavePrp( prp );
               checkedStudies.remove( sourceStudy );
               throw new IMException( "Confirmation need" );
            }
            DEBUG( "checkAndDoSave: #2" );
            if( !checkAndCreateFlagFile( is ) ) {
               deleteFilesFromSavePrp( prp );
               DEBUG( "checkAndDoSave: returning null: ! checkAndCreateFlagFile(is)" );
               checkedStudies.remove( sourceStudy );
               return null;
            }
            DEBUG( "checkAndDoSave: #3" );
            prp.setProperty( "SILENT", "true" );
            if( !Report.putrep( is, prp, calledFromWebUI ) ) {
               deleteFilesFromSavePrp( prp );
               checkedStudies.remove( sourceStudy );
               throw new Throwable(LocalizedMessage.getSimpleMessage( "EXCEPTION_ERROR_SAVING_DATA" ));
            }
            DEBUG( "checkAndDoSave: #4" );
            if( !Report.isOurStudy( studyForOwner ) ) {
               is.sessionVariables.setProperty( "RemoteWarning", "true" );
            }
            DEBUG( "checkAndDoSave: #5" );
            deleteFilesFromSavePrp( prp );
            DEBUG( "checkAndDoSave: #6" );
         } catch( IMException lie ) {
            // The confirmation path records which flags need confirming; afterwards execution
            // continues below, removes the study id and returns null.
            is.sessionVariables.setProperty( "messageType", "Confirmation" );
            problem = null;
            is.sessionVariables.setProperty( "confirmType", ""  + confirmMode );
         } catch( Throwable t ) {
            StringWriter sw = new StringWriter();
            t.printStackTrace( new PrintWriter( sw ) );
            DEBUG( "checkAndDoSave:Throwable caught! "  + t.getClass() + ": " + sw.toString() );
            // Failures keep the page in edit mode, and the message falls back to a generic save
            // error when the exception carries none.
            is.sessionVariables.setProperty( "bEdit", "true" );
            problem = t.getMessage();
            if( null == problem || "".equals( problem ) )
               problem = LocalizedMessage.getSimpleMessage( "EXCEPTION_MELLEVEX_JSPUTIL_REPORTTOOLBOX_SAVE_DATA" );
            checkedStudies.remove( sourceStudy );
            return problem;
         }
         DEBUG( "checkAndDoSave:SUCCESS!" );
         checkedStudies.remove( sourceStudy );
         // When saving as a proposed study, the session switches to it, so later links and hidden
         // fields point at the new study.
         if( savingAs ) {
            is.sessionVariables.setProperty( "study", studyForOwner );
            String back = is.sessionVariables.getProperty( "back" );
            is.sessionVariables.setProperty( "urlParam", "cGr="  + studyForOwner + "&cBack=" + Helper.URLEncode( back ) + "&" );
            is.sessionVariables.remove( studyForOwner );
         }
         return null;
      } else {
         DEBUG( "checkAndDoSave: nothing to do:"  + bSave+ ", "  + bReportRight );
         checkedStudies.remove( sourceStudy );
         return null;
      }
   }

   /**
    * Copies text, statid, author and the converted recording date and time from the intN_ request
    * parameters into intprop, setting only values present. A conversion failure on the date leaves
    * both null; a failure on the time keeps the converted date.
    */
   public static void setIntPropertiesFromRequest( IMSession is, Properties intprop, int i ) {
      final String key = "int"  + i + "_";
      String review = is.request.getParameter( key + "text" );
      String status = is.request.getParameter( key + "statid" );
      String author = is.request.getParameter( key + "author" );
      String recdate = null, rectime = null;
      try {
         IMType dateType, timeType;
         Properties prop = ReportToolbox.makeProp( is, key + "recdate_" );
         dateType = IMType.getTypeFor( "DA" );
         recdate = dateType.convertInput( prop );
         prop = ReportToolbox.makeProp( is, key + "rectime_" );
         timeType = IMType.getTypeFor( "TM" );
         rectime = timeType.convertInput( prop );
         if( rectime.length() == 4 )
            rectime = rectime + "00";
      } catch( IMException imex ) {}
      if( review != null )
         intprop.setProperty( "text", review );
      if( status != null )
         intprop.setProperty( "statid", status );
      if( author != null )
         intprop.setProperty( "author", author );
      if( recdate != null )
         intprop.setProperty( "recdate", recdate );
      if( rectime != null )
         intprop.setProperty( "rectime", rectime );
   } // End setIntPropertiesFromRequest

   /**
    * Overlays request values onto parsed report data: top-level status and impression go into prp;
    * each request interpretation with a sopiuid updates the original with the same sopiuid, and
    * ones without a sopiuid all write into pInt, so the last one wins.
    */
   public static void setPropertiesFromRequest( IMSession is, Properties prp, Vector<Properties> oInts, Properties pInt ) {
      String status = is.request.getParameter( "status" );
      String imp = is.request.getParameter( "impression" );
      if( status != null )
         prp.setProperty( "status", status );
      if( imp != null )
         prp.setProperty( "impression", imp );
      int numOfInts = oInts.size();
      int i = 0;
      for( ; is.request.getParameter( "int"  + i + "_statid" ) != null; i++ ) {
         String cSopiuid = is.request.getParameter( "int"  + i + "_sopiuid" );
         if( cSopiuid == null ) {
            setIntPropertiesFromRequest( is, pInt, i );
            continue;
         }

         for( int k = 0; k < numOfInts; k++ ) {
            Properties rInt = oInts.elementAt( k );
            String oSopiuid = rInt.getProperty( "sopiuid" );
            if( cSopiuid.equals( oSopiuid ) )
               setIntPropertiesFromRequest( is, rInt, i );
         }
      }
   } // End setPropertiesFromRequest

   public static void printCommonHidden( IMSession is ) throws IOException {
      is.out.println( getCommonHidden( is, "" ) );
   }

   public static String getCommonHidden( IMSession is, String indent ) {
      return getCommonHidden( is, indent, null );
   }

   /**
    * Builds the hidden fields every report form posts back: ParentSession and RefererHost for
    * parent sessions, cBack, cOp (empty unless operation is given), and, through a page script
    * function writeHidden, the lock id and cGr. The lock id comes from the session, or a fresh one
    * is generated, so the form always carries one.
    */
   public static String getCommonHidden( IMSession is, String indent, String operation ) {
      String studyID = is.sessionVariables.getProperty( "study" );
      String sourceStudy = is.sessionVariables.getProperty( "sourceStudy" );
      String back = is.sessionVariables.getProperty( "back" );

      String lockID = IMLock.getLockIDFromIS( is, sourceStudy );
      if( lockID == null )
         lockID = Lock.generateID();

      StringBuilder ret = new StringBuilder();

      if( is.isParentSession ) {
         ret.append( indent+ "<INPUT type=\"hidden\" name=\"ParentSession\" value=\"" + Helper.htmlEncode( is.request.getParameter( "ParentSession" ) ) + "\">\n" );
         String refHost = is.request.getParameter( "RefererHost" );
         if( refHost != null )
            ret.append( indent+ "<INPUT type=\"hidden\" name=\"RefererHost\" value=\"" + Helper.htmlEncode( refHost ) + "\">\n" );
      }
      ret.append( indent+ "<INPUT type=\"hidden\" name=\"cBack\" value=\"" + Helper.htmlEncode( back ) + "\">\n" );
      ret.append( indent+ "<INPUT type=\"hidden\" name=\"cOp\"" + (operation != null ? " value=\"" + operation + "\"" : "") + ">" );

      ret.append( indent+ "<script language='javascript'>\n" );
      ret.append( indent+ "  writeHidden('cIMLockID', " + JSHelper.toJSON( lockID ) + ");\n" );
      // The study id is concatenated into a string first, so a missing study is written as the
      // text "null".
      ret.append( indent+ "  writeHidden('cGr', " + JSHelper.toJSON( "" + studyID ) + ");\n" );
      ret.append( indent + "</script>\n" );

      return ret.toString();
   }

   /**
    * Reposts the common fields, the resultsParams present in the request and every intN_ parameter
    * for consecutive N having a statid, so a confirm or break form resubmits the whole edit.
    */
   public static void printHiddenParameters( IMSession is ) throws IOException {
      printCommonHidden( is );
      for( int i = 0; i < ReportToolbox.resultsParams.length; i++ ) {
         String param = is.request.getParameter( ReportToolbox.resultsParams[i] );
         if( param != null )
            is.out.println( "<INPUT type=\"hidden\" name=\""+ ReportToolbox.resultsParams[i] + "\" value=\"" + Helper.htmlEncode( param ) + "\">" );
      }
      for( int intnum = 0; is.request.getParameter( "int"  + intnum + "_statid" ) != null; intnum++ )
         printHiddenParameters( is, "int"  + intnum + "_" );
   } // printHiddenParameters

   /**
    * Reads confirmType from the session: 1 gives the approve message, 3 (approve and backward) the
    * combined message, and 0, 2, a missing or an unparsable value give "".
    */
   public static String checkAndGetApproveMessage( IMSession is ) {
      int confirmType = -1;
      try {
         confirmType = Integer.parseInt( is.sessionVariables.getProperty( "confirmType" ) );
      } catch( Throwable t ) {}
      if( confirmType == -1 )
         return "";
      if( (confirmType & CONFIRM_APPROVE) != CONFIRM_APPROVE )
         return "";
      if( confirmType == CONFIRM_APPROVE )
         return LocalizedMessage.getSimpleMessage( "MELLEVEX_JSPUTIL_REPORTTOOLBOX_CONFIRM_APPROVE_MSG" );

      return LocalizedMessage.getSimpleMessage( "MELLEVEX_JSPUTIL_REPORTTOOLBOX_COMBINED_CONFIRM_MSG" );
   }

   /**
    * Returns the red backward warning when bit 2 is set, i.e. for confirmType 2 or 3, else "".
    */
   public static String checkAndGetSetBackwardMessage( IMSession is ) {
      int confirmType = -1;
      try {
         confirmType = Integer.parseInt( is.sessionVariables.getProperty( "confirmType" ) );
      } catch( Throwable t ) {}
      if( confirmType == -1 )
         return "";
      if( (confirmType & CONFIRM_BACKWARD) != CONFIRM_BACKWARD )
         return "";

      return "<font color=\"#ff0000\">"
            + LocalizedMessage.getSimpleMessage( "MELLEVEX_JSPUTIL_REPORTTOOLBOX_SET_BACKWARD_MSG" )
            + "</font>";
   }

   /**
    * Adds the confirm and cancel buttons; the confirm button submits confirmForm with buttonLabel
    * as the operation. Only confirmType 1 changes the label to "Approve" or "Save" and uses the
    * approve image; 2 changes only the alt text; 3 keeps the defaults.
    */
   public static void addConfirmButton( MessageBox mb, IMSession is ) {
      int confirmType = -1;
      try {
         confirmType = Integer.parseInt( is.sessionVariables.getProperty( "confirmType" ) );
      } catch( Throwable t ) {}
      if( confirmType == -1 )
         return;
      boolean isApprove = "Approve".equals( is.request.getParameter( "cOp" ) );
      String buttonLabel = LocalizedMessage.getSimpleMessage( "ALT_TEXT_SAVE" );
      String altText = LocalizedMessage.getSimpleMessage( "ALT_TEXT_SAVE_REPORT" );
      String img = "BUTTON_OK";
      if( confirmType == CONFIRM_APPROVE ) {
         buttonLabel = isApprove ? "Approve" : "Save";
         altText = "ALT_TEXT_YES_APPROVE";
         img = "BUTTON_APPROVE";
      } else if( confirmType == CONFIRM_BACKWARD ) {
         altText = "ALT_TEXT_YES_SET_STATUS_BACKWARDS";
      }
      mb.addButton( new Button( "javascript:doSubmit(self.document.confirmForm,'"
            + buttonLabel + "');", img, altText ) );
      mb.addButton( new Button( "javascript:self.history.back();", "BUTTON_CANCEL",
            "BUTTON_CANCEL" ) );
   } // addConfirmButton

   /**
    * Returns false when no messageType is set. Otherwise prints the box for Modified, Interrupted,
    * Break or Confirmation, with its own form of hidden parameters for Break and Confirmation,
    * then closes the page markup and returns true; for any other messageType only the closing
    * markup is printed.
    */
   public static boolean checkAndPrintMessageWindow( IMSession is, Properties lockProps ) throws IOException {
      String messageType = is.sessionVariables.getProperty( "messageType" );

      if( null == messageType )
         return false;

      JspWriter out = is.out;
      String urlName = is.sessionVariables.getProperty( "urlName" );
      String urlParam = is.sessionVariables.getProperty( "urlParam" );

      boolean isApprove = "Approve".equals( is.request.getParameter( "cOp" ) );

      MessageBox mb = null;

      if( "Modified".equals( messageType ) ) {
         mb = new MessageBox( LocalizedMessage.getSimpleMessage( "GENERIC_MODIFIED" ), "60%" );
         mb.setMessage( "<H2><BR>" + LocalizedMessage.getSimpleMessage( "EXCEPTION_MELLEVEX_JSPUTIL_REPORTTOOLBOX_MODIFIED_MSG" ) + "<BR><BR></H2>" );
         mb.addButton( new Button( urlName + "?"  + urlParam, "BUTTON_BACK", "ALT_TEXT_BACK" ) );
      } else if( "Interrupted".equals( messageType ) ) {
         mb = new MessageBox( LocalizedMessage.getSimpleMessage( "EXCEPTION_CASES_LOCK_UNAVAILABLE" ), "60%" );
         mb.setMessage( "<H2><BR>" + LocalizedMessage.getSimpleMessage( "EXCEPTION_MELLEVEX_JSPUTIL_REPORTTOOLBOX_CANT_LOCK_MSG" ) + "<BR><BR></H2>" );
         mb.addButton( new Button( urlName + "?"  + urlParam, "BUTTON_BACK", "ALT_TEXT_BACK" ) );
      } else if( "Break".equals( messageType ) ) {
         // Owner and age come from the lock properties that checkReportLock filled; a missing
         // owner is shown as a generic other user.
         String lockOwner = lockProps.getProperty( "IMLockOwner" );
         String lockAge = lockProps.getProperty( "IMLockAge" );
         if( null == lockOwner )
            lockOwner = LocalizedMessage.getSimpleMessage( "GENERIC_ANOTHER_USER" );
         else {
            lockOwner = IMTypePN.displayOrdinaryText( lockOwner );
         }
         mb = new MessageBox( LocalizedMessage.getSimpleMessage( "GENERIC_LOCKED" ), "60%" );
         String lockmessage;
         // Only users with the "A1" right get the breakable wording and the break button, which
         // reposts the edit with cBreak=true.
         if( is.hasRight( "A1" ) )
            lockmessage = "STUDY_LOCK_LOCKED_BY";
         else
            lockmessage = "STUDY_LOCK_LOCKED_BY_NO_BREAK";
         mb.setMessage( "<H2><BR>" + LocalizedMessage.getCompoundMessage( lockmessage, new Format[] { null, null }, new Object[] { lockOwner, getLockAgeMessage( lockAge ) }, true ) + "<BR><BR></H2>" );

         if( is.hasRight( "A1" ) ) {
            mb.addButton( new Button( "javascript:doSubmit(self.document.breakForm,'"
                  + (isApprove ? "Approve" : "Edit") + "');",
                  "BUTTON_BREAK", "BUTTON_BREAK_TITLE" ) );
         }
         mb.addButton( new Button( urlName + "?"  + urlParam, "BUTTON_CANCEL", "BUTTON_CANCEL" ) );
         out
               .println( "<FORM action=\""  + urlName + "\" method=post name=\"breakForm\">" );
         out.println( "<INPUT type=\"hidden\" name=\"cBreak\" value=\"true\">" );
         printHiddenParameters( is );
         out.println( "</FORM>" );
      } else if( "Confirmation".equals( messageType ) ) {
         mb = new MessageBox( LocalizedMessage.getSimpleMessage( "CONFIRMATION" ), "60%" );
         mb.setMessage( "<table border=0 cellpadding=0 cellspacing=0><tr><td><h3>"
               + checkAndGetApproveMessage( is )
               + checkAndGetSetBackwardMessage( is )
               + "</H3></td></tr></table>" );
         addConfirmButton( mb, is );
         out
               .println( "<FORM action=\""  + urlName + "\" method=post name=\"confirmForm\">" );
         out.println( "<INPUT type=\"hidden\" name=\"cConfirm\" value=\"true\">" );
         printHiddenParameters( is );
         // A fresh cChangeID per rendered confirmation (time plus counter) lets
         // checkAndCreateFlagFile process the confirmed submit only once.
         out.println( "<INPUT type=\"hidden\" name=\"cChangeID\" value=\""  + System.currentTimeMillis() + "." + Helper.getCounter() + "\">" );
         out.println( "</FORM>" );
      }
      if( mb != null )
         mb.print( out );

      out.println( "</center></body></html>" );

      return true;
   } // checkAndPrintMessageWindow

   /**
    * Checks user agent.
    * 
    * @return true if user agent is supported otherwise return false
    */
   public static boolean checkUserAgent( IMSession is ) throws IOException {
      // Only user agents starting with the viewer prefix are checked; an older one gets a
      // plain-text "text=" reply and false, and any other client passes with true.
      String ua = is.request.getHeader( "user-agent" );
      if( ua != null && ua.startsWith( "PracticeBuilder 1-2-3 Version" ) ) {
         if( ua.compareTo( supportedViewer ) < 0 ) {
            String errmsg = "text="
                  + Helper.URLEncode( "\n\n     *******************************************************************************\n      "
                        + LocalizedMessage.getSimpleMessage( "MELLEVEX_JSPUTIL_REPORTTOOLBOX_VERSION_OUT_OF_DATE_MSG" )
                        + "     ******************************************************************************* \n" );
            is.response.setHeader( "IMLock", "NORIGHT" );
            is.response.setContentType( "text/plain" );
            is.response.setContentLength( errmsg.length() + 1 );
            is.out.println( errmsg );
            return false;
         }
      }
      return true;
   } // End checkUserAgent

   /**
    * Runs parserep.sh writing to a unique temp file, with "-e" for embedded sound and "-w"
    * otherwise, then streams that file as the text/plain response. An empty file gives an empty
    * response and PR_ERROR; an "INVALID VERSION" first line returns PR_INVALID_VERSION with
    * nothing written. The temp file is deleted in every case where it exists.
    */
   public static int parseReport( IMSession is, String study ) throws IOException {
      JspWriter out = is.out;
      String embmode = is.request.getParameter( "embedded_sound" );
      boolean embedded = "true".equals( embmode );

      String outputFile = IMEnvBase.getEnv( "TMP" )+ "/getrep."
            + System.currentTimeMillis() + "." + Helper.getCounter();
      String[] cmd = new String[6]; 
      cmd[0] = IMEnvBase.getEnv("SR_HOME") + "/parserep.sh";
      cmd[1] = "-S";
      cmd[2] = study;
      cmd[3] = "-o";
      cmd[4] = outputFile;
      cmd[5] = embedded ? "-e" : "-w"  ;
      
      Helper.runCommand( cmd, null ) ;

      File of = new File( outputFile );
      if( of.exists() ) {
         BufferedReader br = new BufferedReader( new FileReader( outputFile ) );
         try {
            String firstLine = br.readLine();
            if( firstLine == null ) {
               is.response.setContentType( "text/plain" );
               is.response.setContentLength( 0 );
               return PR_ERROR;
            }
            if( firstLine.startsWith( "INVALID VERSION" ) ) {
               return PR_INVALID_VERSION;
            }

            is.response.setContentType( "text/plain" );
            // The content length is the file's byte length, while the first line is rewritten
            // through println.
            is.response.setContentLength( (int)of.length() );
            out.println( firstLine );
            char buf[] = new char[4096];
            int s;
            while( -1 != (s = br.read( buf )) ) {
               out.write( buf, 0, s );
            }
         } finally {
            br.close();
            of.delete();
         }
      } else {
         return PR_ERROR;
      }
      return PR_OK;
   } // End parseReport

   /**
    * Moves the file "<PBREPORT_SOPCLASSPREFIX>.<uid>" from IMAGE_DATA into dicomDir, creating
    * dicomDir with a single mkdir; the rename result and any error are ignored.
    */
   public static void moveOldReportToDicomData( String dicomDir, String uid ) {
      File fbr = new File( dicomDir );
      String fname = IMEnvBase.getEnv( "PBREPORT_SOPCLASSPREFIX" ) + "." + uid;
      File f = new File( fbr, fname );
      try {
         File tmp = new File( IMEnvBase.getEnv( "IMAGE_DATA" )+ "/"+ fname );
         if( tmp.exists() ) {
            if( !fbr.exists() )
               fbr.mkdir();
            tmp.renameTo( f );
         }
      } catch( Throwable t ) {}
   }

   /**
    * Formats a lock age in milliseconds. Below one minute it gives whole seconds, e.g. 45000 gives
    * "45 <seconds>". Otherwise it splits minutes into days, hours and minutes, skipping zero
    * parts, with "and" after the second-to-last part shown: 9000000 ms is 150 minutes, giving " 2
    * <hours> <and>  30 <minutes> ". Zero or an unparsable value gives "".
    */
   public static String getLockAge( String lockage ) {
      String print = "";
      try {
         long age = Long.parseLong( lockage );
         if( age == 0 )
            throw new Throwable();
         if( age >= 60000 ) {
            age = age / 60000; // converted to minutes
            // now we have to print this in Days, Hours, Minutes

            String[] strdiv = { LocalizedMessage.getSimpleMessage( "MELLEVEX_JSPUTIL_REPORTTOOLBOX_MINUTES" ), LocalizedMessage.getSimpleMessage( "MELLEVEX_JSPUTIL_REPORTTOOLBOX_HOURS" ), LocalizedMessage.getSimpleMessage( "MELLEVEX_JSPUTIL_REPORTTOOLBOX_DAYS" ) };
            long[] retdiv = new long[strdiv.length];
            retdiv[0] = age % 60;
            age = age / 60;
            retdiv[1] = age % 24;
            age = age / 24;
            retdiv[2] = age;

            int counter = 0;

            for( int i = 0; i < retdiv.length; i++ )
               if( retdiv[i] > 0 )
                  counter++;

            for( int i = retdiv.length - 1; i >= 0; i-- ) {
               if( retdiv[i] > 0 ) {
                  // counter starts at the number of non-zero parts and is decremented once per
                  // printed part, so it equals 2 exactly at the second-to-last printed part.
                  print = print + " " + retdiv[i] + " " + strdiv[i] + (counter-- == 2 ? (" " + LocalizedMessage.getSimpleMessage( "MELLEVEX_IMFILTER_AND" ) + " ") : " ");
               }
            }
         } else {
            print = (age / 1000) + " " + LocalizedMessage.getSimpleMessage( "MELLEVEX_JSPUTIL_REPORTTOOLBOX_SECONDS" );
         }
      } catch( Throwable t ) {
         print = "";
      }
      return print;
   } // getLockAge

   /**
    * Prefixes a non-empty age with a line break and the "for" message; an empty age stays "".
    */
   public static String getLockAgeMessage( String lockage ) {
      String print = getLockAge( lockage );
      if( null != print && !"".equals( print ) )
         print = "<br>" + LocalizedMessage.getSimpleMessage( "STUDY_LOCK_FOR" ) + " "
               + print;
      return print;
   }

   /**
    * Checks whether the report is modified in the database.
    * 
    * @param rProp
    *           Report properties loaded from database (Report.getReportModified())
    * @param study
    *           Study whose last modification time is read (Report.getLastModified())
    * @return true if rProp has newer data than the study's last modification time
    */
   public static boolean hasNewerReport( Properties rProp, String study ) {
      // Compares timestamps as strings, so both must share a format that sorts like time; a null
      // rProp or a missing LastModifiedDateTime ("") gives false.
      if( rProp != null && rProp.getProperty( "LastModifiedDateTime", "" ).compareTo( Report.getLastModified( study ) ) > 0 )
         return true;
      else
         return false;
   }

   /**
    * Locks the study.
    */
   public static String checkReportLock( IMSession is, String study, Properties lockProps, int maxwait ) {
      // Locks the study, or breaks an existing lock when cBreak is "true". Returns null when
      // locked and the report is current; "Modified" when the report stayed newer after polling
      // every 50 ms for up to maxwait ms (1000 gives at most 20 waits), releasing the lock first;
      // "Interrupted" or "Break" when no lock was obtained. lockProps receives the lock details
      // for the caller's message.
      boolean breaklock = "true".equals( is.request.getParameter( "cBreak" ) );
      Properties rProp = null;
      String problem = null;

      if( breaklock )
         rProp = Report.getReportModified( is, study, "Break", lockProps );
      else
         rProp = Report.getReportModified( is, study, "Lock", lockProps );

      if( "OK".equals( lockProps.getProperty( "IMLock" ) ) && null != lockProps.getProperty( "IMLockID" ) ) {
         // Check for modification while we were waiting for the lock.
         if( rProp != null ) {
           int waited =0;
           while( hasNewerReport( rProp , study )
                  && waited < maxwait ){ // db entry (lastModTime) may be updated 
               try{ Thread.sleep( 50 ); }catch( InterruptedException ie ){}
               waited += 50;
            }

            if( hasNewerReport( rProp, study ) ) { // new last modified
               IMLock.lockStudy(is, study, "Unlock", new Properties()); // unlock from this session
               problem = "Modified";
            }
         }
      } else {
         problem = "true".equals( lockProps.getProperty( "IM_INTERRUPTED" ) ) ? "Interrupted" : "Break";
      }
      return problem;
   } // checkReportLock

   /**
    * Gets properties from database.
    */
   public static Properties getDBProperties( String study ) {
      // Reads the study row joined with its object row whose SOPIUID is the study's MINSOPIUID,
      // storing every non-null column under its column name. Without a row or on an SQL error only
      // the defaults below are present.
      Properties dbProp = new Properties();
      try( PreparedStatement ps = IMEnv
               .getDB()
               .prepareStatement(
                     "select * from "
                           + IMEnvBase.getEnv( "STUDYTBL" )
                           + " as s, "
                           + IMEnvBase.getEnv( "OBJECTTBL" )
                           + " as o where s.STYIUID=?"
                           + " and s.STYIUID=o.STYIUID and s.MINSOPIUID=o.SOPIUID" ) ) {
         ps.setString( 1, study );
         ResultSet rs = ps.executeQuery();

         ResultSetMetaData md = rs.getMetaData();
         int colnum = md.getColumnCount();

         if( rs.next() ) {
            for( int i = 1; i <= colnum; i++ ) {
               String key = md.getColumnName( i );
               String value = rs.getString( i );
               if( key != null && value != null )
                  dbProp.setProperty( key, value );
            }
         }

         rs.close();
      } catch( SQLException sqle ) {}

      if( dbProp.getProperty( "NAMEOFPHREAD" ) == null )
         dbProp.setProperty( "NAMEOFPHREAD", "" );
      // A missing NOOFFRAMES or the placeholder "----" becomes "1".
      if( dbProp.getProperty( "NOOFFRAMES", "----" ).equals( "----" ) )
         dbProp.setProperty( "NOOFFRAMES", "1" );
      if( dbProp.getProperty( "MAINST" ) == null )
         dbProp.setProperty( "MAINST", "0" );

      return dbProp;
   } // End getDBProperties

   /**
    * Prints hidden input elements created from request parameters which start with prefix.
    * 
    * @param prefix
    *           Required prefix.
    */
   public static void printHiddenParameters( IMSession is, String prefix ) throws IOException {
      // Both the name and the value are HTML-encoded, so the original parameters come back
      // unchanged on repost.
      Enumeration enum_ = is.request.getParameterNames();

      while( enum_.hasMoreElements() ) {
         String prn = (String)enum_.nextElement();

         if( prn.startsWith( prefix ) )
            is.out.println( "<INPUT type=\"hidden\" name=\"" + Helper.htmlEncode( prn ) + "\" value=\"" + Helper.htmlEncode( is.request.getParameter( prn ) ) + "\">" );
      }
   } // End printHiddenParameters

   /**
    * Report unfinalization.
    */
   public static boolean unfinalReport( String study, String rID, String reason, String regID ) {
      // Runs unfinal.sh for the study and report id; exit code 0 means success, anything else is
      // written to the error log with output and error text. An operation log entry with user,
      // report id and reason is written whether or not the call succeeded.
      boolean result = false;

      String cmd[] = { IMEnvBase.getEnv( "TOOLS_HOME" )+ "/unfinal.sh", study, rID };
      RunCommandResult res = Helper.runCommandEx( cmd );
      if( res.getExitCode() == 0 )
         result = true;
      else {
         String stdOut = res.getOutput();
         String errOut = res.getError();
         Helper.ERRORLOG( "unfinal.jsp", "unfinal.sh call ("  + Helper.array2String( cmd ) + ") returned " + res.getExitCode() + " (" + stdOut + ") (" + errOut + ")" );
      }

      OperLogEntry ole = new OperLogEntry( OperLogEntry.LEVEL.STUDY, "unfinal" );
      ole.setField( OperLogEntry.FIELD.USER, regID );
      ole.setField( OperLogEntry.FIELD.FNAME, rID );
      ole.setField( OperLogEntry.FIELD.STUDY, study );
      ole.setBasicStudyFields( new IMSession( regID ), study );
      if( result )
         ole.setField( OperLogEntry.FIELD.CHANGES, "stat=preliminary" );
      ole.setField( OperLogEntry.FIELD.MESSAGE, "reason: " + reason + ", result: "
            + (result ? "SUCCEEDED" : "FAILED") );
      ole.log( "unfinal.jsp", 0, 6 );
      return result;
   } // unfinalReport

   // unfinalise a report, must be executed at the device that owns the study.
   public static Boolean rmiUnfinalReport( RMISubstitute.RMIContext rmic, String study, String rID, String reason, String regID ) throws IMException, SQLException, IOException, ClassNotFoundException {
      // Runs unfinalReport locally when this device owns the study; otherwise forwards the same
      // call to the owner device, where the ownership check is made again. An owner reported as
      // "NULL" raises IMException.
      StoreState ss = new StoreState( study );
      ss.load();
      if( "yes".equals( ss.getAttribute( "StudyOwner" ) ) ) {
         return new Boolean( unfinalReport( study, rID, reason, regID ) );
      } else {
         String server = ss.getOwnerDevice();
         if( "NULL".equals( server ) ) {
            throw new IMException( "Ownerdevice could not be detected for study "  + study );
         }
         return (Boolean)RMISubstitute.invokeThere( rmic, server, ReportToolbox.class, "rmiUnfinalReport", new Object[] { study, rID, reason, regID } );
      }
   } // rmiUnfinalReport
}
