package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * The datatype DA_TM combines a date (as defined by IMTypeDA) with a time
 * (as defined by IMTypeTM), connected with an underscore sign ("_").
 *
 * <br><br><b><font size=+1>Input of entry values:</font></b><br>
 * Input of values is done in an input mask that has separate fields for the date and
 * time values (see {@link #inputField(String, String, Properties, IMBaseFieldManager, boolean, IMSession) <b>inputField()</b>}).
 *
 * <br><br><b><font size=+1>Display:</b></font><br>
 * See {@link #displayText(String) <b>displayText()</b>}<br>
 *
 * <br><br><b><font size=+1>Canonical form:</font></b><br>
 * The canonical form for a date is as follows:
 * <pre>
 * CCYYMMDD_HHMMSS
 * </pre>
 * For detailed meaning of the fields and admissible values see the documentation
 * for IMTypeDA and IMTypeTM. Example: <tt>19611203_230101</tt> means
 * ''3rd of December 1961, 23:01:01''.<br>
 *
 * <br><br><b><font size=+1>String conventions:</font></b><br>
 * The empty string, <tt>&quot;&quot;</tt> and the underscore sign,
 * <tt>&quot;_&quot;</tt>, are treated identically: they both denote the special
 * case of a date that itself is unspecified.<br>
 *
 * See Also: {@link #inputField(String, String, Properties, IMBaseFieldManager, boolean, IMSession) <b>inputField()</b>}, {@link #displayTextFromTypes(String,String) <b>displayTextFromTypes()</b>}
 */

public class IMTypeDA_TM extends IMTypeDate {


   public IMTypeDA_TM() {}

   /**
    * Display date/time string from individual components.
    * Interprets the given strings according to the datatypes IMTypeDA and IMTypeTM.
    * @param date The canonical string for the date part.
    * @param time The canonical string for the time part.
    * @return A display string in human readable format.
    */
   public String displayTextFromTypes(String date, String time) {
      IMTypeDA dtDA=new IMTypeDA();
      IMTypeTM dtTM=new IMTypeTM();
      return dtDA.displayText(date)+" "+dtTM.displayText(time);
   }

   /**
    * Display date/time string from canonical string.
    * Interprets the given string according to the datatypes IMTypeDA and IMTypeTM.
    * @param entry_value The canonical string for the entry.
    * @return A displayable string.
    */
   public String displayText(String entry_value) {
      // null, "null" and "NULL" all display as empty.
      if (entry_value==null || entry_value=="" || "null".equals(entry_value) || "NULL".equals(entry_value)) return "";
      int idx=-1;
      // Removes every "." and ":" first, so "CCYYMMDD_HH:MM:SS" becomes "CCYYMMDD_HHMMSS" before
      // the split below.
      while ((-1!=(idx=entry_value.indexOf(".")))||(-1!=(idx=entry_value.indexOf(":")))) {
          entry_value=entry_value.substring(0, idx)+entry_value.substring(idx+1);
      }
      // A lone "_" is the unspecified date.
      if (entry_value.equals("_")) return "";
      idx=entry_value.indexOf("_");
      // A bare 8-character date gets an empty time part appended.
      if (idx==-1 && entry_value.length()==8) {
          entry_value+="_";
          idx=8;
      }
      // Only a separator at index 8 is split into date and time. Anything else is returned as it
      // stands after the dots and colons were removed.
      if (idx==8) {
          return displayTextFromTypes(entry_value.substring(0, 8), entry_value.substring(9));
      }
      return entry_value;
   }


   /**
    * Collapse multiple input values into one.
    * @param entry_value Entry value.
    * @return Collapsed entry value.
    */
   public String collapse(String entry_value) {
      String ret="";
      // Values are separated by backslashes and empty ones are skipped. The result is "" when no
      // value is non-empty.
      ValTokenizer tok=new ValTokenizer (entry_value, '\\');
      while (tok.hasMoreTokens()) {
         String str=tok.nextToken();
         if ((0<str.length()) && (0==ret.length()||(str.compareTo(ret)<0))) ret=str; //the lexicographically smallest non-empty value is taken
      }
      return ret;
   }


   /**
    * Parse a date string given by a user as input. Gives no error message if the input is malformed.
    * See {@link #canonize(String) <b>canonize()</b>}.
    * @param input The user input (may be <tt>null</tt> or empty).
    * @return A pair of String, the first being the date, the second being the time, parsed from the input according to DA/TM rules.
    */
   public static String[] parseDateTime(String input) {
      // Never returns null; both elements start as "".
      String[] ret=new String[2];
      ret[0]="";
      ret[1]="";
      if (input==null ||"".equals(input) || "_".equals(input) || "NULL".equals(input) || "null".equals(input)) return ret;
      String date="", time="";
      // Splits at the first underscore only. Without an underscore the whole input is the date and
      // the time stays "".
      int pos=input.indexOf('_');
      if (-1==pos) {
          date=input;
      } else {
          date=input.substring(0, pos);
          time=input.substring(pos+1);
      }
      //parse date part:
            if (!Helper.containsOnly(date, "0..9")) {
               StringBuffer ret2 = new StringBuffer();
               StringTokenizer tok = new StringTokenizer(date, "_/-: .\r\n\t");
               if (tok.hasMoreTokens()) {
                  String token = tok.nextToken();
                  ret2.append(IMTypeDA.yearCheckAndFill(token, true));
                  if (tok.hasMoreTokens()) {
                     ret2.append(IMTypeTM.checkAndFill(tok.nextToken(), "01", true));
                     if (tok.hasMoreTokens()) {
                        ret2.append(IMTypeTM.checkAndFill(tok.nextToken(), "01", true));
                     }
                  } else {
                     if (4<token.length()) ret2.append(token.substring(4));
                  }
               }
               date = ret2.toString();
            }
       //parse time part:
            if (!Helper.containsOnly(time, ".0..9")) {
               StringBuffer ret2 = new StringBuffer();
               StringTokenizer tok = new StringTokenizer(time, "_/-: .\r\n\t");
               if (tok.hasMoreTokens()) {
                  String token = tok.nextToken();
                  ret2.append(IMTypeTM.checkAndFill(token, "00", true));
                  if (tok.hasMoreTokens()) {
                     ret2.append(IMTypeTM.checkAndFill(tok.nextToken(), "00", true));
                     if (tok.hasMoreTokens()) {
                        ret2.append(IMTypeTM.checkAndFill(tok.nextToken(), "00", true));
                     }
                  } else {
                     if (2<token.length()) ret2.append(token.substring(2));
                  }
               }
               time = ret2.toString();
            }
      ret[0]=date;
      ret[1]=time;
      return ret;
   }



   /**
    * Bring a date string into canonical form.
    * See the class documentation for information about the canonical representation.
    * For malformed values, there is no warning or error.
    *
    * @param entry_value Entry value, containing one date (may be the empty string).
    * @return Canonical form.
    */
   public String canonize(String entry_value) {
      // Date and time are canonized separately and always joined with "_", even when one part is
      // empty.
      if (entry_value==null || "".equals(entry_value) || "_".equals(entry_value)) return "";
      String[] parts = parseDateTime(entry_value);
      IMTypeDA dtDA=new IMTypeDA();
      IMTypeTM dtTM=new IMTypeTM();
      String ret=dtDA.canonize(parts[0])+"_"+dtTM.canonize(parts[1]);
      return ret;
   }


   /**
    * This method outputs the HTML input elements for a date/time value,
    * with separate fields for the date and the time part.
    *
    * @param qi_name The name to be used for the field.
    * @param entry_value Entry value to be input (in canonical form).
    * @param confProps Properties describing the input interface.
    * @param fmgr IMBaseFieldManager instance providing meta-information about the field.
    * @param isReadonly whether the field is read-only.
    * @param session the current session.
    * @return Input mask for the input field.
    */
   public String inputField(String qi_name, String entry_value,
                            Properties confProps, IMBaseFieldManager fmgr,
                            boolean isReadonly, IMSession session)
     throws java.io.IOException {

         IMTypeDA dtDA   =   new IMTypeDA();
         IMTypeTM dtTM   =   new IMTypeTM();
         String[] parts=parseDateTime(entry_value);
         String ret="";
         // The hidden old value and the input registration are only written for editable fields.
         if(!isReadonly){
          ret+= inputOldValue(qi_name, entry_value, confProps.containsKey("EmptyInit")) +"\n";
          ret+="<script language=javascript>registerInput(\"" + qi_name + "\", \"DATM\");</script>\n";
         }
         // The "_d" and "_t" suffixes are the ones that convertNewValue reads back and that
         // getInputFocusID uses.
         ret+=dtDA.inputShort ("qi_" + qi_name + "_d", parts[0], isReadonly, null)+"\n";
         ret+=dtTM.inputField (qi_name + "_t", parts[1], fmgr, null, isReadonly, session); //no input specs for individual parts.
         return ret;
   }

   /**
    * Return the user input field name upon which focus should be set when
    * a new form is displayed. Probably token name & "_d"
    * 
    * @param _tokenname form input field name
    *
    * @return name of the input field.
    */
   public String getInputFocusID(String _tokenname) {
      return (new IMTypeDA()).getInputFocusID(_tokenname+"_d"); //anders als in der Klasse IMTypeDA hier explizit ein "_d" angehaengt
   }


   /**
    * Keysel selection is not offered for this type.
    *
    * @param keysel_name The name to be used for the field.
    * @param keysel_value Keysel value to be input.
    * @param default_keysel The default keysel pattern to be displayed with this keysel.
    * @param fmgr IMBaseFieldManager instance providing meta-information about the field.
    * @return Always a non-breaking space.
    */
   public String selectField(String keysel_name, String keysel_value,
                             String default_keysel, IMBaseFieldManager fmgr)
     throws java.io.IOException {

     return "&nbsp;";
   }




   /**
    * This method generates the right-hand side of an SQL alteration
    * clause that can be used with a text field. All that is left
    * to be written by the caller is ''UPDATE &lt;table> SET '' + the output
    * from this method + '' WHERE ID=&lt;id>''. (Currently this method adds
    * enclosing quotation characters.)
    *
    * @param _tokenname name of Token.
    * @param entry_value value to be stored (in canonical form).
    * @param fmgr IMBaseFieldManager instance providing meta-information about the field.
    * @return The right-hand side of the SQL alteration clause.
    */
   public String createUpdateClause(String _tokenname, String entry_value, IMBaseFieldManager fmgr) {
      String ret="";
      try {
         String[] parts=parseDateTime(entry_value);
         // The db name must hold two columns, "dateColumn,timeColumn". Without a comma no clause
         // is produced.
         String field_name=fmgr.getDbName(_tokenname);
         int idx=field_name.indexOf(",");
         if (idx==-1) return "";
         String field1=field_name.substring(0,idx);
         String field2=field_name.substring(idx+1);
         String tmp1=createSQLFieldUpdateClause(field1,parts[0],"'");
         String tmp2=createSQLFieldUpdateClause(field2,parts[1],"'");
         // When one part yields no clause, the other one is returned without a joining comma.
         if ("".equals(tmp1) || "".equals(tmp2)) ret = tmp1+tmp2;
         else ret =tmp1+","+tmp2;
      } catch (java.lang.Throwable ignore) {}
      return ret;
    }


    /**
     * Create an entry for an IMModificationLog.
     * @param _tokenname name of Token.
     * @param entry_value value to be stored (in canonical form).
     * @param fmgr IMBaseFieldManager instance providing meta-information about the field.
     * @return An entry for the log file.
     */
    public String createModFileEntry(String _tokenname, String entry_value, IMBaseFieldManager fmgr) {
       String ret="";
       try {
         String[] parts=parseDateTime(entry_value);
         // The tag must be split by the first "_" into a date tag and a time tag. Without "_" or
         // on any exception the entry is "".
         String dicom_name=fmgr.getDicomTag(_tokenname);
         int idx=dicom_name.indexOf("_");
         if (idx==-1) return "";
         String dicom1=dicom_name.substring(0,idx);
         String dicom2=dicom_name.substring(idx+1);
         ret=
           createModFileTag (dicom1, "DA", parts[0])+
           createModFileTag (dicom2, "TM", parts[1]);
       } catch (java.lang.Throwable ignore) {}
       return ret;
    }


    /**
     * Create an entry for an IMModificationLog for custom fields.
     * @param _tokenname name of Token.
     * @param entry_value value to be stored (in canonical form).
     * @param fmgr IMBaseFieldManager instance providing meta-information about the field.
     * @return An entry for the log file.
     */
    public String createCustomFieldModEntry(String _tokenname, String entry_value, IMBaseFieldManager fmgr) {
       if (_tokenname==null) return "";
       String ret="";
       try {
         String[] parts=parseDateTime(entry_value);
         String dicom_name=fmgr.getCustomField(_tokenname);
         // Same split rule as in createModFileEntry: the first "_" separates the date field from
         // the time field.
         int idx=dicom_name.indexOf("_");
         if (idx==-1) return "";
         String dicom1=dicom_name.substring(0,idx);
         String dicom2=dicom_name.substring(idx+1);
         ret=
           createModEntryForCustomField (dicom1, parts[0])+
           createModEntryForCustomField (dicom2, parts[1]);
       } catch (java.lang.Throwable ignore) {}
       return ret;
    }



    /**
     * Converts a user-given value (as input in an input field) into a canonical date/time value string,
     * according to the definition of the respective date type.
     *
     * @param fieldname Name of Token='Name' for this input field.
     * @param httpReq allows access to user input.
     * @return New input value after conversion to canonical type.
     * @throws mellevex.exception.IMException in case of user error in input data.
     */
   public String convertNewValue(HttpServletRequest httpReq, String fieldname) throws IMException
   {
          IMTypeDA dtDA=new IMTypeDA();
          IMTypeTM dtTM=new IMTypeTM();
          // The date and the time are read from two request parameters, fieldname+"_d" and
          // fieldname+"_t".
          String date=dtDA.convertNewValue(httpReq, fieldname+"_d");
          String time=dtTM.convertNewValue(httpReq, fieldname+"_t");
          String ret="";
          // A time without a date still gets the separator, giving "_HHMMSS", which parseDateTime
          // reads back as an empty date.
          if (time.length()>0) ret=date+"_"+time;
          else ret=date+time; //if one part is empty, no "_" separator is added, so two empty parts give "" instead of "_"
          return ret;
   }


    /**
     * Outputs the old value as a hidden &quot;<b>qo_</b>&quot;-prefixed form variable.
     * Returns the empty string if only the initial value is requested.
     */
    public String inputOldValue(String _tokenname, String entry_value, boolean initValueOnly) throws java.io.IOException {
        // Returns "" when only the initial value is requested.
        if (initValueOnly) return "";
		String[] parts=parseDateTime(entry_value);
        // The hidden value is rebuilt from the parsed parts and always contains "_".
        return "<INPUT type=hidden name=\"qo_"+_tokenname+"\" value=\""+Helper.htmlEncode(parts[0]+"_"+parts[1])+"\">";
    }


    /**
     * This method generates an information string describing
     * the internal storage format for the extended date strings
     * from this class as it is used in reports.
     *
     * @return The format string.
     * @throws IOException in case of file access error.
     */
    public static String getReportDateTimeFormat() throws java.io.IOException { return IMTypeDA.getReportDateFormat()+"&nbsp;"+IMTypeTM.getReportTimeFormat(); }

    /**
     * Prepare an entry value for display in reports. The seconds are cut off
     * if a time part is present and the time format ends with ":ss".
     * For malformed entries, no error message is given.
     *
     * @param nativeEntry Value as stored in the database (must conform to the canonical form, but errors will not be detected by the method).
     * @return A string for printing of the entry; the empty string for <tt>null</tt>.
     */
    public String displayReport (String nativeEntry) {
       if (nativeEntry==null) return "";
       String ret=display(nativeEntry);
       int sep=nativeEntry.indexOf('_');
       String fmt=IMTypeTM.getFormat();
       // Seconds are removed by dropping the last three characters of the displayed text. This
       // only applies when something follows the "_".
       if (-1!=sep && 1+sep<nativeEntry.length() && null!=fmt && fmt.endsWith(":ss")) {
          ret=ret.substring(0,ret.length()-3);
       }
       return ret;
    }



   /**
    * Compare two canonical date/time strings (as in IMTypeDate).
    *
    * @param date1 The date to be compared with 'date2'.
    * @param time1 The time to be compared with 'time2'.
    * @param date2 The date to be compared with 'date1'.
    * @param time2 The time to be compared with 'time1'.
    * @return The result according to {@link java.lang.String#compareTo(String) String.compareTo(String)}.
    * @see mellevex.types.date.IMTypeDate
    * @see mellevex.types.date.IMTypeDA
    * @see mellevex.types.date.IMTypeTM
    */
    public static int compare(String date1, String time1, String date2, String time2) {
       // The date decides; the time is only compared when the dates are equal.
       int ret=IMTypeDA.compare(date1,date2);
       if (0==ret) ret=IMTypeTM.compare(time1, time2);
       return ret;
       }




  /**
   * Convert a sqlfield of this mellevex type into a sql statement clause with a usable mysql type.
   *
   * @param sqlfield Of form "dateTimeIntSqlField", "CONCAT(isGreater, ageInA)" or similar.
   * @return SQL clause converting the string to MySQL-style date/time format.
   */
  public static String getMySQLClause(String sqlfield) {
      String format="%Y%m%d_%H%i%s";
      // The check looks for "_" anywhere in the expression text, not only in the value.
      int idx = sqlfield.indexOf("_");
      if (idx == -1) format = "%Y%m%d%H%i%s"; //no underscore in the expression: parse without separator
      return " STR_TO_DATE( "+sqlfield+",'"+format+"')";
  }


    /**
    * Convert a sqlfield of this mellevex type into a sql statement clause showing the value as usual.
    * @param sqlfield Of form "dateTimeIntSqlField", "CONCAT(isGreater, ageInA)" or similar.
    * @return SQL clause formatting the value as <tt>CCYYMMDD_HHMMSS</tt>.
    * @see #getMySQLClause(String)
    */
   public static String convertFromMySQL(String sqlfield) {
      // The output matches the canonical form CCYYMMDD_HHMMSS.
      return "DATE_FORMAT( "+sqlfield+" , '%Y%m%d_%H%i%s')";
   }


      /**
    * Given input of DATE_TIME, try to extract a pure DATE from it.
    * @param dateTimeString should point to a field conforming to the canonical format of this class
    * @return not-<tt>null</tt> YYYYMMDD-like date resp. simplified view on the DATE_TIME
    * @see #parseDateTime
    */
    public static String getDatePart(String dateTimeString) {
	   // Empty input and a lone "_" give "". Otherwise the result is the date part from
	   // parseDateTime, never null.
	   if (dateTimeString==null || "".equals(dateTimeString) || "_".equals(dateTimeString)) return "";
	   else return parseDateTime(dateTimeString)[0];
    }


}
