/*
 * Handles person-name values stored as up to five '^'-separated parts in the order family, first,
 * middle, prefix, suffix. It renders name filters as HTML and builds query and SQL RLIKE clauses
 * from them. It checks values against filters and formats names for display from ten-slot format
 * arrays, which come from nameformat.cfg in the CONF directory or from built-in defaults. It also
 * builds HTML inputs or script assignments for editing a name, and joins submitted form parameters
 * back into the '^' form. divideName is the shared splitter used by formatting, SQL building and
 * matching.
 */
package mellevex.types.string;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterPersonName;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.ValTokenizer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Тип субэлемента в разборе PersonName 
 */
public class IMTypePN extends IMTypeString {
  public static final String LISTNAMEFORMAT = "ListNameFormat";
  public static final String DEFAULTNAMEFORMAT = "DefaultNameFormat";
  
  /**
   * A format name starting with this prefix carries URL-encoded format text after it, instead of
   * being a key to look up.
   */
  public static final String CUSTOMNAMEFORMATPREF = "custom:";

  /**
   * Порядок: Family^First^Middle^Prefix^Suffix.
   * Последовательность строк в ResourcesBundle:
   * IMADMIN_DICOMSRV_FAMILY_NAME, IMADMIN_DICOMSRV_FIRST_NAME, IMADMIN_DICOMSRV_MIDDLE_NAME,
   * IMADMIN_DICOMSRV_PREFIX, IMADMIN_DICOMSRV_SUFFIX
   */
  public static final String[] NAMEPARTS = new String[] 
    {"IMADMIN_DICOMSRV_FAMILY_NAME", "IMADMIN_DICOMSRV_FIRST_NAME",
     "IMADMIN_DICOMSRV_MIDDLE_NAME", "IMADMIN_DICOMSRV_PREFIX",
     "IMADMIN_DICOMSRV_SUFFIX"
    };

  /**
   * Built-in format arrays keyed by format name. getNameFormat falls back to them when the config
   * has no value, and it returns a clone so callers cannot change these shared arrays. Each array
   * holds five (element, separator) pairs in output order.
   */
  private static Map<String, String[]> DEFAULTFORMATMAP = new HashMap<String, String[]>();

  static {
    /**
     * Формат отображения в списке.
     * $0 - фамилия
     * $1 - имя
     * $2 - отчество
     * $3 - префикс 
     * $4 - суффикс 
     */
    String[] listFormat = new String[]
         {"$0", ",",
            "$1", "",
            "$2", "",
            "",   "",
            "$4", "."};
    // Worked example with "Smith^John^Paul^^Jr": the first pair gives "Smith," and the next two
    // give "John" and "Paul". The empty fourth pair is skipped and "$4" gives "Jr.", so the output
    // is "Smith, John Paul Jr.".
    DEFAULTFORMATMAP.put(LISTNAMEFORMAT, listFormat);
    /**
     * Формат расшифровки.
     * Формат по умолчанию: ищет префикс и суффикс
     * $0 - фамилия
     * $1 - имя
     * $2 - отчество
     * $3 - префикс 
     * $4 - суффикс 
     */
    String[] defaultFormat = new String[]
     {"$3", ".",
      "$1", "",
      "$2", ".",
      "$0", "",
      "$4", "."};
    // Worked example with "Smith^John^Paul^Dr^Jr": the output is "Dr. John Paul. Smith Jr.",
    // because the prefix comes first and the family name comes fourth.
    DEFAULTFORMATMAP.put(DEFAULTNAMEFORMAT, defaultFormat);
  }
  
  /**
   * Does nothing with the message.
   */
  protected void debug(String message) {
  }

  /**
   * PN-style filters are parsed and rendered as HTML: a strictness sign, optional parentheses,
   * then "Label: alt OR alt" for each restrictive part. A parse error gives a localized error text
   * instead of an exception.
   */
  public String displayFilter(String filter) {
    if(filter != null && filter.length()!=0) {
      if(IMFilterPNString.isFilterPNStyle(filter)) {
        IMFilterPNString fltr = new IMFilterPNString();
        try {
          fltr.parseFilterString(filter);
        } catch(IMException ex) {
          Helper.DEBUG("IMTypePN.displayFilter", Helper.throwable2String(ex));
          // HTML - в строке ошибки отсутствуют специальные символы
          return "<b><i>"+LocalizedMessage.getSimpleMessage("IMTYPEPN_FORMAT_ERROR")+"</i></b>";
        }

        // Parentheses are added only when the non-negated sign for this strictness is non-empty.
        boolean withParentheses
                       = IMFilter.CBSIGNS[fltr.getStrictness()].length() > 0;
        // For a negated filter, the sign is read three slots further along in CBSIGNS.
        String result = "<b>"
                      + IMFilter.CBSIGNS[fltr.getStrictness() + (fltr.isNegated() ? 3 : 0)]
                      + (withParentheses ? "(" : "");
        boolean first = true;
        // Localized part labels, looked up through the database part name that getNamePartNameDB
        // returns for each index.
        Properties partNames = new Properties();
        partNames.put("Pref", LocalizedMessage.getSimpleMessage("PN_PREFIX"));
        partNames.put("First", LocalizedMessage.getSimpleMessage("PN_FIRSTNAME"));
        partNames.put("Middle", LocalizedMessage.getSimpleMessage("PN_MIDDLENAME"));
        partNames.put("Last", LocalizedMessage.getSimpleMessage("PN_LASTNAME"));
        partNames.put("Suf", LocalizedMessage.getSimpleMessage("PN_SUFIX"));
        for(int i = 0; i < 5; ++i)  {
          if(!fltr.isRestrictive(i))  continue;
          // The first flag decides whether a comma separates this part from the one before it.
          String s = (first ? "" : ", ")
                   + partNames.getProperty(IMFilterPersonName.getNamePartNameDB(i)) + ": ";
          // Closing and then reopening the bold tag keeps the localized term in plain italics
          // inside the bold filter text.
          if(fltr.isFalse(i))  {
            /* HTML - considered content */
            s += "</b><i>"+LocalizedMessage.getSimpleMessage("termFALSE")+"</i><b>";
          } else {
            IMFilterStringPart[] parts = fltr.getFilterStringParts(i);
            boolean first2 = true;            
            for(int j = 0; j < parts.length; ++j)  {
              // Alternatives that are false are left out, and first2 decides where the OR
              // separator goes.
              if(parts[j].isFalse())  continue;

              if(!first2) {
                s += " "+LocalizedMessage.getSimpleMessage("termOR").toUpperCase()+" ";
              }
              first2 = false;

              /* HTML - considered content and wrapped properly */
              String p = parts[j].getContent(false, false);
              // The content taken with the first flag set to true is only tested for emptiness. If
              // it is empty, the localized EMPTY term is shown instead.
              String p2 = parts[j].getContent(true, false);
              if(p2 == null || "".equals(p2)) {
                p = "<i>"+LocalizedMessage.getSimpleMessage("termEMPTY")+"</i>";
              }
              s += "</b>" + p + "<b>";
            }
          }
          first = false;
          result += s;
        }
        // When no part is restrictive, the filter is shown as the localized ANYTHING term.
        if(first)  {
          /* HTML - considered content */
          result += "<i>"+LocalizedMessage.getSimpleMessage("termANYTHING")+"</i>";
        }
        return result
             + (withParentheses ? ")" : "")
             + "</b>";
      }
    }
    // Filters that are empty or not PN-style get the superclass rendering.
    return super.displayFilter(filter);
  }

  public int getDefaultSearchFilterMode() {
    return 1;
  }

  public IMFilter getFilter(int mode) {
    return new IMFilterPersonName(mode);
  }

  /**
   * PN-style filters produce their clause through getQRClause. If parsing fails, the raw filter
   * goes to the superclass as though it were a plain string filter.
   */
  public String createQRClause(String key, String filter) {
    if(!IMFilterPNString.isFilterPNStyle(filter)) {
      return super.createQRClause(key, filter);
    }
    IMFilterPNString fltr = new IMFilterPNString();
    try {
      fltr.parseFilterString(filter);
    } catch(IMException ex) {
      Helper.DEBUG("IMTypePN.createQRClause", ex.getMessage());
      return super.createQRClause(key, filter);      
    }
    return fltr.getQRClause(key, false);
  }
  
  public String displayText(String text)  {
    return displayListText(text);
  }

  /**
   * Null or empty text gives "". Anything else is formatted with the list format.
   */
  public static String displayListText(String text)  {
    if(null == text  || text.length() == 0) return "";
    return displayNameByFormat(text, getNameFormat(LISTNAMEFORMAT));
  }

  /**
   * Если параметр - предопределенный формат, читаем соответствующий формат из
   * файла настроек. Если параметр - имеет приставку <code>CUSTOMNAMEFORMATPREF</code>, 
   * то результат - URLDecode(строка). если файл пуст - используется предопределенный
   * формат по умолчанию.
   * @param name Имя формата.
   */
  public static String[] getNameFormat(String name) {
    // Ten slots, one (element, separator) pair for each of the five name parts.
    String[] result = new String[10];
    String s = null;
    if(name.startsWith(CUSTOMNAMEFORMATPREF)) {
      // The custom text itself is the format, so no config lookup is done.
      s = Helper.URLDecode(name.substring(CUSTOMNAMEFORMATPREF.length()));
    } else {
      s = IMProperties.readValueFromFile(IMEnvBase.getEnv("CONF")+"/nameformat.cfg", name);
    }
    if(s!=null && s.length()>0) {
      // Config lines fill the slots in order. Lines past the tenth are ignored and unfilled slots
      // become "", so "$0\n,\n$1" gives {"$0", ",", "$1", "", ...}.
      ValTokenizer tz = new ValTokenizer(s, '\n', false);
      int i = 0;
      while(tz.hasMoreTokens() && i<result.length) {
        result[(i++)] = tz.nextToken();
      }
      for(; i<result.length; i++) result[i] = "";
    } else {
      // Only the list and default names have built-ins, so any other name with no config value
      // ends up null here.
      result = DEFAULTFORMATMAP.get(name);
    }
    // Для неизвестного формата без настройки возвращается null
    return result == null ? null : result.clone();
  }
  
  /**
   * The array must hold at least one entry. Entries are joined with newlines, the same form
   * getNameFormat splits.
   */
  public void setNameFormat(String name, String[] nameFormatArray) {
    String nameFormat = nameFormatArray[0];
    for(int i = 1; i< nameFormatArray.length; i++) {
      nameFormat += "\n" + nameFormatArray[i];
    }
    IMProperties.setValueInFile(IMEnvBase.getEnv("CONF")+"/nameformat.cfg", name, nameFormat);
  }
  
  public static String displayOrdinaryText(String text) {
    if(null == text  || text.length() == 0) return "";
      return displayNameByFormat(text, getNameFormat(DEFAULTNAMEFORMAT));
  }
  
  /**
   * An unknown format name, for which getNameFormat returns null, falls back to the default
   * format.
   */
  public String displayNameByFormat(String text, String formatName) {
    String[] nameFormat = getNameFormat(formatName);
    if(nameFormat == null) return displayOrdinaryText(text);
    return displayNameByFormat(text, nameFormat);
  }

  private static String displayNameByFormat(String text, String[] nameFormat) {
    String[] nameElements = divideName(text, false);
    if(nameElements == null) return text;
    String result = "";
      for(int i=0; i<NAMEPARTS.length; i++) {
      String sep;
      // The loop reads five pairs, so nameFormat must hold at least ten entries.
      String elem = nameFormat[2*i];
      if(elem.length()>0) {
        // Elements that do not start with "$" produce no output.
        if(elem.startsWith("$")) {
          try {
            // A non-numeric index or an index outside 0..4 (such as "$7") throws, and the catch
            // below swallows it, so that pair is skipped.
            int elemIndex = Integer.parseInt(elem.substring(1));
            // An empty part outputs nothing, not even its separator.
            if(nameElements[elemIndex].length()>0) {
              result +=nameElements[elemIndex];
              sep=nameFormat[2*i+1];
              // The separator is not doubled: a suffix "Jr." with separator "." stays "Jr.".
              if(sep.length()>0 && !result.endsWith(sep)) {result+=sep;}
              result+=" ";
            }
          } catch(Throwable th) {}
        }
      }
    }
    // Removes the space added after the last element.
    return result.trim();
  }
	
  /**
   * Convert to 5 elements
   */
  public String canonize(String val)  {
    // A null value gives four carets, which means five empty parts.
    if(null == val  ||  val == "")  return "^^^^";

    // At most five tokens are taken and the rest are dropped, and a caret is added before each of
    // parts two to five.
    ValTokenizer pv = new ValTokenizer(val, '^', false);
    pv.hasMoreTokens();
    val = pv.nextToken();
    for(int i = 1; i < 5; ++i)  {
      val += '^';
      if(pv.hasMoreTokens())  val += pv.nextToken();
    }
    return val;
  }

  public String input(String field, String val, boolean script, IMSession ses, Properties props) throws java.io.IOException {
    String s = "";
    
    if("qi_PHRF".equals(field) || "qi_PHRD".equals(field) || "qi_PHPR".equals(field)) {
      // Strips the "qi_" prefix, so for example field qi_PHRF reads CONF/PHRF.lst.
      String list = Helper.readTextFile(IMEnvBase.getEnv("CONF")+"/"+field.substring(3)+".lst");
      // A missing list, or one without a newline, leads to the ordinary five-box input below.
      if(list==null || -1==list.indexOf('\n')) {
      } else {
        s += "<SELECT name='"+field+"'>\n";
        // "*" stands for no choice, and convertNewValue maps it back to "".
        s += "<OPTION value='*'>- - -\n";
        // def stays false only when a non-empty value is missing from the list. An extra selected
        // option is then added for it, so the current value still shows.
        boolean def = (val==null || "".equals(val));
        StringTokenizer tz = new StringTokenizer(list, "\n");
        while(tz.hasMoreTokens()) {
          String str = tz.nextToken();
          String sel = "";
          if(str.equals(val)) {
            sel = " SELECTED";
            def = true;
          }
          s+="<OPTION value='"+Helper.htmlEncode(str)+"'"+sel+">"+display(str)+"\n";
        }
        if(!def) {
          s+="<OPTION value='"+Helper.htmlEncode(val)+"' SELECTED>"+display(val)+"\n";
        }
        s += "</SELECT>";
        return s;
      }
    }
    
    // Parts are read in storage order, and missing trailing parts stay "".
    String last = "", first = "", mi = "", pref = "", postf = "";
    if(val != null && val.length() != 0) {
      ValTokenizer vt = new ValTokenizer(val, '^', false);
      if(vt.hasMoreTokens()) {
        last = vt.nextToken();
        if(vt.hasMoreTokens()) {
          first = vt.nextToken();
          if(vt.hasMoreTokens()) {
            mi = vt.nextToken();
            if(vt.hasMoreTokens()) {
              pref = vt.nextToken();
              if(vt.hasMoreTokens())  postf = vt.nextToken();
            }
          }
        }
      }
    }

    // In script mode, each escaped part is assigned to the matching box of form f.
    if(script) {
      last = jsConvert(last);
      first = jsConvert(first);
      mi = jsConvert(mi);
      pref = jsConvert(pref);
      postf = jsConvert(postf);
      s += "f."+field+"_pref.value='"+pref+"';\n";
      s += "f."+field+"_first.value='"+first+"';\n";
      s += "f."+field+"_mi.value='"+mi+"';\n";
      s += "f."+field+"_last.value='"+last+"';\n";
      s += "f."+field+"_postf.value='"+postf+"';";
    } else {
      // HTML-encoded because the parts go into attribute values.
      last = Helper.htmlEncode(last);
      first = Helper.htmlEncode(first);
      mi = Helper.htmlEncode(mi);
      pref = Helper.htmlEncode(pref);
      postf = Helper.htmlEncode(postf);
      	   	   
      // Code the value of PN
      s += "<a alt=\"Pref, First, Middle, Last, Suf\" title=\"Pref, First, Middle, Last, Suf\">";
      // The boxes appear in reading order (prefix, first, middle, last, suffix), which differs
      // from storage order. The ids follow the pattern getInputFocusID relies on.
      s += "<INPUT type=\"text\" id=\""+field+"_pref\" name=\""+field+"_pref\" value=\""+pref+"\" size=2>\n"; 
      s += "<INPUT type=\"text\" id=\""+field+"_first\" name=\""+field+"_first\" size=10 value=\""+first+"\">\n";
      s += "<INPUT type=\"text\" id=\""+field+"_mi\" name=\""+field+"_mi\" size=2 value=\""+mi+"\">\n"; 
      s += "<INPUT type=\"text\" id=\""+field+"_last\" name=\""+field+"_last\" size=15 value=\""+last+"\">\n"; 
      s += "<INPUT type=\"text\" id=\""+field+"_postf\" name=\""+field+"_postf\" value=\""+postf+"\" size=2></a>";
      
      // Registers the field with the page's JavaScript for autocompletion
      s+="<script language=javascript>registerInput(\""+(field.startsWith("qi_")?field.substring(3):field)+"\", \"PN\");</script>";
    }
    return s;
  }
  
  /**
   * This method returns with which ID must be set focus up for PN
   * 
   * @param field in canonical form
   * @return ID to put focus
   */
  public String getInputFocusID(String field) {
    // Matches the id that input gives the prefix box when the field name carries the "qi_" prefix.
    return "qi_"+field+"_pref";
  }

  public String convertInput(Properties parts)  {
    String firstName = parts.getProperty("first", "");
    String lastName = parts.getProperty("last", "");
    String middleName = parts.getProperty("mi", "");
    String prefix = parts.getProperty("pref", "");
    String suffix = parts.getProperty("postf", "");
    // Joined in storage order, and missing properties become "".
    String val = lastName+"^"+firstName+"^"+middleName+"^"+prefix+"^"+suffix;
    while(val.endsWith("^")) val = val.substring(0, val.length()-1);
    return val;
  }
  
  public String convertNewValue(HttpServletRequest req,String field) {
    if("PHRF".equals(field) || "PHRD".equals(field) || "PHPR".equals(field)) {
      String list = Helper.readTextFile(IMEnvBase.getEnv("CONF")+"/"+field+".lst");
      if(list==null || -1==list.indexOf('\n')) {
      } else {
        // These fields arrive without the "qi_" prefix. When the list form is in use, the select
        // value is taken directly and "*" becomes "".
        String sel = req.getParameter("qi_"+field);
        return "*".equals(sel) ? "" : sel;
      }
    }
    
    // Otherwise the five box values are collected and joined through convertInput.
    Properties parts = new Properties();
    parts.setProperty("first", getParameterValue(req, field, "first"));
    parts.setProperty("last", getParameterValue(req, field, "last"));
    parts.setProperty("mi", getParameterValue(req, field, "mi"));
    parts.setProperty("pref", getParameterValue(req, field, "pref"));
    parts.setProperty("postf", getParameterValue(req, field, "postf"));
    return convertInput(parts);
  }

  /**
   * Escapes a string for use in an RLIKE expression
   */
  private final static String regExpChars = "^$()*.^[]?+|{}";
  /**
   * Null gives "". Each regular-expression special character is wrapped as a collating element, so
   * "." becomes "[[...]]". A quote becomes \' and one backslash becomes four.
   */
  public static String rlikeEncode(String s)  {
    if(s == null)  return "";

    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if(-1 != regExpChars.indexOf(c)) {
        sb.append("[[.").append(c).append(".]]");
      } else if(c=='\'')  { // ' in RLIKE!!!
        sb.append("\\'");
      } else if(c=='\\')  {
        sb.append("\\\\\\\\");
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Builds an anchored RLIKE that matches the given parts followed by any number of carets. For
   * example, "Smith^John" gives ^Smith[[.^.]]John[[.^.]]*$, which matches "Smith^John" and
   * "Smith^John^^^".
   */
  protected String filterSQLEqualsClause(String key, String filter){
    String[] nameParts = divideName(filter, false);
    if(null==nameParts || 5!=nameParts.length)
      return key+" RLIKE '^"+rlikeEncode(filter)+"[[.^.]]*$'";

    // Looking for the last non-empty name part
    int lastValidPart = nameParts.length-1;
    while(lastValidPart >= 0 && "".equals(nameParts[lastValidPart])) lastValidPart--;
    IMEnv.debugLog("filterSQLEqualsClause() lastValidPart="+lastValidPart);
    
    String s = "";
    // Empty parts before the last non-empty one are kept, so each part stays at its position.
    for(int i=0; i<=lastValidPart; i++) {
      IMEnv.debugLog("filterSQLEqualsClause() nameParts["+i+"]="+nameParts[i]);
      s += rlikeEncode(nameParts[i]) + "[[.^.]]";
    }
    // When all parts are empty, the pattern matches values made only of carets, or nothing at all.
    if("".equals(s)) s = "[[.^.]]";
    return key+" RLIKE '^"+s+"*$'";
  }

  public String filterSQLClauseAND(String key, String filter) {
    if(!IMFilterPNString.isFilterPNStyle(filter)) {
      return super.filterSQLClauseAND(key, filter);
    }

    IMFilterString filterObject = new IMFilterPNString();
    try {
      // If the PN parse fails, the whole filter is wrapped in quotes and parsed as a plain string
      // filter. If that fails too, the unparsed string filter is used.
      filterObject.parseFilterString(filter);
    } catch(IMException e) {
      filterObject = new IMFilterString();
      try {
        filterObject.parseFilterString("\""+filter+"\"");
      } catch(IMException e2) {
        
      }
      Helper.DEBUG("IMTypePN.filterSQLClauseAnd", Helper.throwable2String(e));
    }
    // Compared by getClass().toString(), which includes the "class " prefix before the class name.
    boolean withSpaces = STRING_ARRAY_TYPES.contains(getClass().toString());
    return filterObject.getSQLClause(key, withSpaces);
  }

  /**
   * Splits a name into its 5 '^'-separated parts, dropping an unpaired quote
   */
  private static String[] divideName(String s, boolean reversed) {
    // Always five parts. Carets after the fourth stay as text in the suffix, so "A^B^C^D^E^F"
    // gives suffix "E^F".
    String[] result = new String[] {"", "", "", "", ""};
    int index = 0;
    for(int i=0; i<s.length(); i++) {
      if(s.charAt(i)=='^' && index<(result.length-1)) {
        index++;
      } else {
        result[index]+=s.charAt(i);
      }
    }
    for(int i=0; i<result.length; i++) {
      // A part with a quote at only one end loses that quote: "\"Smith" becomes "Smith". A lone
      // quote both starts and ends the part, so it is kept.
      if(result[i].startsWith("\"")!=result[i].endsWith("\"")) {
        if(result[i].startsWith("\"")) result[i]=result[i].substring(1);
        else result[i] = result[i].substring(0, result[i].length()-1);
      }
    }
    
    // Reversed swaps family and prefix. Every call shown here passes false.
    if(reversed){
        String buffer=result[0];
        result[0]=result[3];
        result[3]=buffer;
    }
    return result;
  }

  public boolean isMatching(String filter, String n, boolean notFlag) {
    if (!IMFilterPNString.isFilterPNStyle(filter)) {
      return super.isMatching(filter, n, notFlag);
    }

    IMFilterPNString filterObject = new IMFilterPNString();
    try {
      filterObject.parseFilterString(filter);
      
      // A filter with no constraint matches unless notFlag inverts the result.
      if(!filterObject.isInUse()) return !notFlag;
      
      // A null value counts as a non-match, before filter negation and notFlag are applied.
      if(n==null) return filterObject.isNegated() ^ notFlag;
      String[] nameElements = divideName(n, false);
      
      boolean fullResult = true;
      for(int i=0; i<5; i++) {
        IMFilterStringPart[] fsp = filterObject.getFilterStringParts(i);
        // Each of the five parts must match at least one of its alternatives. A part with no
        // alternatives matches anything.
        boolean partResult = fsp.length==0;
        for(int j=0; j<fsp.length; j++) {
          partResult|=isMatchingPattern(fsp[j].getContent(false, true), nameElements[i], false);
        }
        fullResult&=partResult;
      }
      if(filterObject.isNegated()) fullResult = !fullResult;
      return fullResult ^ notFlag;
      
    } catch(IMException e) {
      Helper.DEBUG("IMTypePN.isMatching", Helper.throwable2String(e));
      // Разбор фильтра по ;
      if(filter == null) return true;

      boolean negated = false;
      if(filter.startsWith("!")) {
        filter = filter.substring(1);
        negated = true;
      }
      
      boolean anyMatch = false;
      StringTokenizer st = new StringTokenizer(filter, ";");
      while(st.hasMoreElements()) {
        String fltr = (String)st.nextElement();
        anyMatch|=isMatchingPattern(fltr, n, notFlag);
      }

      return negated ^ anyMatch;
    }
  }
}
