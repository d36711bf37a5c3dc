package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.types.string.IMTypeString;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/** the base of the field types: a plain string, shown, put in, filtered and written back as it is */
public class IMType {
  private static final String[] PACKAGES = {"string", "date", "enumeration", "number", "flag"};
  /**
   * Found types and string fallbacks alike are cached per key, guarded by the synchronized
   * getTypeFor.
   */
  private static final Map<String, IMType> m_types = new HashMap<String, IMType>();

  public IMType() {
  }

  public static String getValueFromRS(ResultSet rs, String dbColumn) throws SQLException {
    return rs.getString(dbColumn);
  }

  /**
   * the type of a type code (PN, DA, pr ...: the class IMType&lt;code&gt; of a types package),
   * or of a field id through the type of its field definition; a plain string type for anything else
   */
  public static synchronized IMType getTypeFor(String key) {
    IMType t = m_types.get(key);
    // The packages are tried in order and the first loadable IMType subclass wins; e.g. key DA
    // tries mellevex.types.string.IMTypeDA first, then mellevex.types.date.IMTypeDA.
    for(int i = 0; t == null && i < PACKAGES.length; i++) {
      try {
        t = (IMType) Class.forName("mellevex.types." + PACKAGES[i] + ".IMType" + key).getDeclaredConstructor().newInstance();
      } catch(ReflectiveOperationException | ClassCastException | LinkageError e) {
        t = null;
      }
    }
    if(t == null) {
      String code = IMBaseFieldManager.staticGetType(key);
      // A null type code, or one equal to the key, ends the lookup with a string type, so a code
      // naming itself does not recurse.
      t = code == null || code.equals(key) ? new IMTypeString() : getTypeFor(code);
    }
    // The fallback is cached too, so each key is resolved once.
    m_types.put(key, t);
    return t;
  }

  protected void debug(String msg) {
    Helper.DEBUG(getClass().getSimpleName(), msg);
  }

  public String displayText(String value) {
    return value == null ? "" : value;
  }

  /** the value as HTML */
  public String display(String value) {
    return Helper.htmlEncode(displayText(value));
  }

  /** the text of a field's value in a row of a table */
  public String displayFieldText(String value, String colId, Result row, Properties displayProps) {
    return displayText(value);
  }

  /** a field's value in a row of a page's table, as HTML */
  public String displayField(String value, String colId, Result row, Properties displayProps, IMSession s) {
    return Helper.htmlEncode(displayFieldText(value, colId, row, displayProps));
  }

  /** one bound of a filter as HTML */
  public String displayFilterBound(String value) {
    return display(value);
  }

  /** a filter in words, as HTML: its parts joined by OR */
  public String displayFilter(String filter) {
    IMFilterString f = new IMFilterString();
    try {
      f.parseFilterString(filter);
    } catch(IMException e) {
      return "<b><i>" + LocalizedMessage.getSimpleMessage("IMTYPE_FILTER_ERROR") + "</i></b>";
    }
    String s = "";
    for(IMFilterStringPart p : f.getFilterStringParts()) {
      // The raw content only tells an empty part, shown as the word for empty; the leading ! is
      // cut from the shown text because negation is written out as NOT.
      String c = p.getContent(true, false);
      s += (s.length() > 0 ? " " + LocalizedMessage.getSimpleMessage("termOR").toUpperCase() + " " : "")
          + (p.isNegated() ? LocalizedMessage.getSimpleMessage("termNOT").toUpperCase() + " " : "")
          + ("".equals(c) ? "<i>" + LocalizedMessage.getSimpleMessage("termEMPTY") + "</i>" : Helper.htmlEncode(p.getContent(false, true).replaceFirst("^!", "")));
    }
    // A negated filter wraps its joined parts, e.g. NOT (a OR b).
    return f.isNegated() ? LocalizedMessage.getSimpleMessage("termNOT").toUpperCase() + " (" + s + ")" : s;
  }

  /** "" or " AND (...)": the SQL condition of the filter on the column key */
  public String filterSQLClauseAND(String key, String filter) {
    IMFilterString f = new IMFilterString();
    try {
      f.parseFilterString(filter);
    } catch(IMException e) {
      // A filter the syntax rejects is retried as one quoted literal with \ " ; ^ backslashed, so
      // it is searched for as plain text; if that fails too, the error is only logged.
      try {
        f.parseFilterString("\"" + Helper.protect(filter) + "\"");
      } catch(IMException e2) {
        debug(e2.getMessage());
      }
    }
    // The set holds Class.toString() values, so entries need the "class " prefix, e.g. "class
    // mellevex.types.string.IMTypeString".
    return f.getSQLClause(key, IMTypeString.STRING_ARRAY_TYPES.contains(getClass().toString()));
  }

  /** whether the value passes the filter, as filterSQLClauseAND selects; notFlag turns the answer round */
  public boolean isMatching(String filter, String value, boolean notFlag) {
    IMFilterString f = new IMFilterString();
    try {
      f.parseFilterString(filter);
    } catch(IMException e) {
      // An unparsable filter is matched as one pattern, as filterSQLClauseAND searches it as one
      // literal.
      return isMatchingPattern(filter, value, notFlag);
    }
    IMFilterStringPart[] parts = f.getFilterStringParts();
    // No parts matches everything; otherwise one matching part is enough, since the parts are
    // joined by OR.
    boolean res = parts.length == 0;
    for(IMFilterStringPart p : parts) {
      // Each part keeps its own leading !, which isMatchingPattern reads.
      res |= isMatchingPattern(p.getContent(false, true), value, false);
    }
    // Each flag turns the answer round: a match with a negated filter and notFlag false gives
    // false.
    return res ^ f.isNegated() ^ notFlag;
  }

  /** whether the value matches one pattern (* and ? as wildcards, a leading ! negates), case aside */
  public boolean isMatchingPattern(String pattern, String value, boolean notFlag) {
    boolean not = pattern.startsWith("!");
    String re = "";
    for(char c : (not ? pattern.substring(1) : pattern).toCharArray()) {
      // Each character is quoted on its own so regex characters match literally; e.g. a*b becomes
      // \Qa\E.*\Qb\E.
      re += c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c));
    }
    // matches() needs the whole value to fit; DOTALL lets * span newlines; a null value is matched
    // as "".
    boolean m = java.util.regex.Pattern.compile(re, java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
        .matcher(value == null ? "" : value).matches();
    return m ^ not ^ notFlag;
  }

  /** the DICOM query keys of the filter */
  public String createQRClause(String key, String filter) {
    IMFilterString f = new IMFilterString();
    try {
      f.parseFilterString(filter);
    } catch(IMException e) {
      // An unparsable filter goes out as one key line, "(key) [filter]".
      return "(" + key + ") [" + filter + "]\n";
    }
    String s = "";
    for(IMFilterStringPart p : f.getFilterStringParts()) {
      s += p.getQRClause(key, false);
    }
    return s;
  }

  /** the filter input of the query form */
  public IMFilter getFilter(int mode) {
    return new IMFilter(mode);
  }

  public int getDefaultSearchFilterMode() {
    return 0;
  }

  public String canonize(String value) {
    return value == null ? "" : value.trim();
  }

  /** the input of a value named name (qi_&lt;field&gt;); with script, the JavaScript that puts the value into form f */
  public String input(String name, String value, boolean script, IMSession s, Properties props) throws IOException {
    // jsConvert keeps the value inside the single quotes of the statement.
    if(script) return "f." + name + ".value='" + jsConvert(value == null ? "" : value) + "';";
    return "<INPUT type=\"text\" id=\"" + name + "\" name=\"" + name + "\" value=\"" + Helper.htmlEncode(value) + "\">";
  }

  /** the input of the field's value, with its old value */
  public String inputField(String name, String value, Properties confProps, IMBaseFieldManager fmgr, boolean isReadonly, IMSession s) throws IOException {
    if(isReadonly) return display(value);
    // With EmptyInit in the field's properties the hidden qo_ old value is left out.
    return inputOldValue(name, value, confProps != null && confProps.containsKey("EmptyInit")) + input("qi_" + name, value, false, s, confProps);
  }

  public String inputOldValue(String name, String value, boolean initValueOnly) throws IOException {
    // The hidden qo_ field posts the old value next to the new qi_ one.
    return initValueOnly ? "" : "<INPUT type=hidden name=\"qo_" + name + "\" value=\"" + Helper.htmlEncode(value) + "\">";
  }

  public String getInputFocusID(String name) {
    return "qi_" + name;
  }

  /** the posted value of field part, "" when not posted */
  public String getParameterValue(HttpServletRequest req, String field, String part) {
    String v = req.getParameter("qi_" + field + "_" + part);
    return v == null ? "" : v.trim();
  }

  /** the posted value of the field in its canonical form; IMException with the type's message when it is malformed */
  public String convertNewValue(HttpServletRequest req, String field) throws IMException {
    String v = req.getParameter("qi_" + field);
    return canonize(v);
  }

  /** the value put together from the inputs of its parts (in the order of their names), canonical; IMException when there is none */
  public String convertInput(Properties parts) throws IMException {
    String v = "";
    // The part names are sorted, so parts b=x and a=y give "y x".
    for(String k : new java.util.TreeSet<String>(parts.stringPropertyNames())) {
      v += (v.isEmpty() ? "" : " ") + parts.getProperty(k).trim();
    }
    // Whitespace alone counts as no value.
    if(v.trim().isEmpty()) throw new IMException(LocalizedMessage.getSimpleMessage("IMTYPE_NO_VALUE"));
    return canonize(v);
  }

  /** the text for a single-quoted JavaScript string */
  public String jsConvert(String s) {
    // Backslashes are doubled first so those added before quotes are not doubled again; \r is
    // dropped.
    return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
  }

  /** "COLUMN=value" for the UPDATE of the field's row */
  public String createUpdateClause(String token, String value, IMBaseFieldManager fmgr) {
    return createSQLFieldUpdateClause(fmgr.getDbName(token), value, "'");
  }

  public String createSQLFieldUpdateClause(String dbField, String value, String quote) {
    // No column or a null value gives an empty clause.
    if(dbField == null || dbField.length() == 0 || value == null) return "";
    return dbField + "=" + quote + Helper.sqlEncode(value) + quote;
  }

  /** the lines of the modification file that set the field's DICOM tag */
  public String createModFileEntry(String token, String value, IMBaseFieldManager fmgr) {
    return createModFileTag(fmgr.getDicomTag(token), IMBaseFieldManager.staticGetType(token), value);
  }

  protected String createModFileTag(String dicomTag, String vr, String value) {
    if(dicomTag == null || dicomTag.length() == 0 || value == null) return "";
    // Backslashes are doubled before quotes are escaped; a"b becomes "a\"b".
    return "-t \"(" + dicomTag + ")\" -r " + vr + " -v \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n";
  }

  /** the lines of the modification file that set the field's custom field */
  public String createCustomFieldModEntry(String token, String value, IMBaseFieldManager fmgr) {
    return createModEntryForCustomField(fmgr.getCustomField(token), value);
  }

  public String createModEntryForCustomField(String customField, String value) {
    if(customField == null || value == null) return "";
    return "-c \"" + customField + "\" -v \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n";
  }
}
