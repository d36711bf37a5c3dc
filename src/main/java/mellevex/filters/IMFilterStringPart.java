package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

/**
 *
 *  IMFilterStringPart consists of an arbitrary string part, that may contain
 *  wildcards (with prefix styles etc. determined by the parent filter) and can
 *  be arbitrarily negated.
 *
 *  Notice that parts may NEVER be prefixed with EXTRA wildcards that are NOT
 *  related to IMFilterPNString intricacies, so that parts with wildcards can be
 *  easily distinguised from those without.
 *
 */

public class IMFilterStringPart {

    /***************************************************************************
     * class data
     **************************************************************************/

    private boolean m_isNegated = false;
    /**
     * Null until setContent runs, and also after parsing an empty string.
     */
    private String m_content;
    private final IMFilterString m_parent;

    /***************************************************************************
     * utility data / methods
     **************************************************************************/

    private String getSubstitutedContent() {
	return doSubstitution(m_content);
    }

    //-------------------------------------------------------------------------

    //  Replaces $$name$$ by the value of the session user property "name".
    public static String doSubstitution(String s) {
	// For example, "a$$x$$b" with user property x = "1" gives "a1b". An unknown name stays with
	// both markers, an unpaired "$$" is kept as is, and a property whose value is null is removed.
	if (s == null) return null;
	StringBuffer sb = new StringBuffer(64);
	int i = 0;
	try {
	    int j;
	    int k;
	    while (-1 != (j = s.indexOf("$$", i))) {
		k = s.indexOf("$$", j + 2);
		if (k == -1) {
		    sb.append(s.substring(i,j + 2));
		    i = j + 2;
		} else {
		    String var = s.substring(j + 2, k);
		    if (IMSession.getSession().isUserProp(var)) {
			String newvar = IMSession.getSession().getUserProp(var);
			sb.append(s.substring(i,j));
			if (newvar != null) {
			    sb.append(newvar);
			}
			i = k + 2;
		    } else {
			sb.append(s.substring(i,k + 2));
			i = k + 2;
		    }
		}
	    }
	} catch (Throwable e) {
	    if (e instanceof RuntimeException) {
		throw (RuntimeException) e;
	    }
	}
	if (i < s.length()) {
	    sb = sb.append(s.substring(i));
	}
	return sb.toString();
    }

    //-------------------------------------------------------------------------

    public IMFilterStringPart(IMFilterString a_parent) {
	m_parent = a_parent;
    }

    //-------------------------------------------------------------------------

    /** pattern2SQL
     *  converts a pattern with optional wildcards (*, ?, \) to an
     *  equivalent SQL pattern using % and _.
     *  Escapes %, _, ' and \ with a backslash.
     *
     *  @return   escaped and processed SQL fragment
     */
    public static String pattern2SQL(String source, int strictness) {

	// For example, "a*b" gives "a%b". Without wildcards "ab" gives "ab" at strictness 0, "ab%" at
	// 1 and "%ab%" at 2. An escaped "\*" stays a literal "*" and counts as no wildcard, and a
	// trailing lone backslash is dropped.
	StringBuffer sql = new StringBuffer();

	boolean containsWildcard = false;

	int len = source.length();
	for (int i=0; i<len; i++) {
	    char ch = source.charAt(i);
	    boolean escaped = ch == '\\';
	    if (escaped) {
		if (++i == len) {
		    break;
		}
		ch = source.charAt(i);
		if (ch != '%' && ch != '_' && ch != '\'' && ch != '\\') {
		    sql.append(ch);
		}
		else {
		    sql.append("\\"+ch);
		}
	    } else if (ch == '*') {
		containsWildcard = true;
		sql.append('%');
	    } else if (ch == '?') {
		containsWildcard = true;
		sql.append('_');
	    } else if (ch == '%' || ch == '_' || ch == '\'' || ch == '\\') {
		sql.append('\\'); sql.append(ch);
	    } else {
		sql.append(ch);
	    }
	}

	if (!containsWildcard) {
	    sql = new StringBuffer(((strictness == 2) ? "%" : "") + sql.toString() + ((strictness != 0) ? "%" : ""));
	}

	return sql.toString();
    }

    //-------------------------------------------------------------------------

    public static boolean patternContainsSQLWildcard(String pattern) {
	// Only unescaped '%' and '_' count, since a backslash skips the next character.
	int len = pattern.length();
	for (int i=0; i<len; i++) {
	    char ch = pattern.charAt(i);
	    if (ch == '\\') {
		if (++i == len) {
		    break;
		}
	    } else {
		if (ch == '%') {
		    return true;
		}
		else if (ch == '_') {
		    return true;
		}
	    }
	}
	return false;
    }

    //-------------------------------------------------------------------------

    private boolean containsWildcard() {
	return m_content != null && containsWildcard(m_content);
    }

    //-------------------------------------------------------------------------

    private boolean containsWildcard(String source) {
	// Only unescaped '*' and '?' count.
	int len = source.length();
	for (int i=0; i<len; i++) {
	    char ch = source.charAt(i);
	    if (ch == '\\') {
		if (++i == len) {
		    break;
		}
	    } else {
		if (ch == '*') {
		    return true;
		}
		else if (ch == '?') {
		    return true;
		}
	    }
	}
	return false;
    }

    //-------------------------------------------------------------------------

    /**
     *  <p>Removes all protection characters (\).
     *  Not to be confused with unescaping a string :
     *  SQL \' is represented by ' etc.
     *
     *  Used to make SQL constructs readable again like k LIKE \%% becomes k LIKE %%
     */
    public static String unProtectSQL(String source) {
	// For example, "\%%" gives "%%", "\\" gives "\", and a trailing lone backslash is dropped.
	int len = source.length();
	StringBuilder dest = new StringBuilder(len);
	for (int i=0; i<len; i++) {
	    char ch = source.charAt(i);
	    if (ch == '\\') {
		if (++i == len) {
		    break;
		}
		ch = source.charAt(i);
	    }
	    dest.append(ch);
	}
	return dest.toString();
    }

    //-------------------------------------------------------------------------

    /**
     *  <p>Returns the SQL condition that identifies the strings
     *  that match this IMFilterStringPart instance. Wildcards are
     *  replaced by '%' or '_', respectively. If parameter
     *  sqlEmulation is true, an exact match also accepts the content
     *  as an element of a backslash separated list.
     *
     * @param fieldname name of SQL clause
     * @param  sqlEmulation boolean value to disable/enable list matching.
     * @return The string part as a SQL fragment
     */
    public String getSQLClause(String fieldname, boolean sqlEmulation) {
	int strictness = getStrictness(false);

	//  exact match w/o protection
	if (strictness == 0 && sqlEmulation) {
	    // The second condition matches the content as one element of a backslash-separated list by
	    // wrapping the field in backslashes. When negated, both tests are inverted and joined with
	    // AND, so neither form may match.
	    String sqlQuery =
		fieldname + ((m_isNegated) ? "!" : "") + "=" + "'" + Helper.sqlEncode(getSubstitutedContent(), false) + "'";
	    sqlQuery += ((m_isNegated) ? " AND" : " OR") + " concat('\\\\', " + fieldname + ",'\\\\') " + ((m_isNegated) ? "not " : "") + "like concat('%\\\\\\\\', '" + Helper.sqlEncode(getSubstitutedContent(), true) + "','\\\\\\\\%')";
	    return sqlQuery;
	} else {

	    // Backslashes are doubled first so that pattern2SQL reads each as a literal backslash
	    // rather than an escape.
	    String sqlpattern = pattern2SQL(Helper.sqlEncode(Helper.replace(getSubstitutedContent(), "\\", "\\\\")), strictness);

	    String operator = " LIKE ";
	    String operator_negation = " NOT";

	    // An exact pattern without SQL wildcards uses plain equality. For example, "ab" gives
	    // name='ab', or name!='ab' when negated.
	    if (strictness == 0 && !patternContainsSQLWildcard(sqlpattern)) {
		operator = "=";
		operator_negation = "!";
		sqlpattern = Helper.sqlEncode(getSubstitutedContent());
	    }

	    return fieldname + ((m_isNegated) ? operator_negation : "") + operator + "'" + sqlpattern + "'";
	}
    }

    //-------------------------------------------------------------------------

    /**
     * setContent(String content)
     *
     * extracts negation and strictness _IF_ provided inside the
     * string
     */
    public void setContent(String content) {
	// Accepts "!", "~" and "!~" prefixes. Negation is only ever switched on here, so a part that
	// is already negated stays negated.
	if (content == null) {
	    content = "";
	}
	if (content.startsWith("!")) {
	    setNegated(true);
	    content = content.substring(1);
	}
	//  approximate search
	if (content.startsWith("~")) {
	    content = content.substring(1);
	    if (content.startsWith("!")) {
		setNegated(true);
		content = content.substring(1);
	    }

	    // Approximate search wraps plain text in wildcards. "~ab" becomes "*ab*", a bare "~"
	    // becomes "*", and "~a?" stays "a?".
	    if (content.length() == 0) {
		content = "*";
	    } else {
		if (!containsWildcard(content)) {
		    content = "*" + content + "*";
		}
	    }
	}
	m_content =  content;
    }

    //-------------------------------------------------------------------------

    public String getContent(boolean a_ignoreAll, boolean ownGlobalStrictness) {
	// When a_ignoreAll is set, the raw content is returned without negation. Wildcard content is
	// returned raw with its negation. Otherwise strictness wildcards are added: "ab" becomes "ab*"
	// at strictness 1 and "*ab*" at strictness 2.
	if (a_ignoreAll || containsWildcard()) {
	    return  (((m_isNegated) && !a_ignoreAll) ? "!" : "") + m_content;
	} else {
	    int strictness = getStrictness(!ownGlobalStrictness);
	    return (((m_isNegated) ? "!" : "")
	    + ((strictness == 2) ? "*" : "")
	    + m_content
	    + ((strictness != 0) ? "*" : ""));
	}
    }

    //-------------------------------------------------------------------------

    public void setNegated(boolean a_negated) {
	m_isNegated = a_negated;
    }

    //-------------------------------------------------------------------------

    private int getStrictness(boolean ignoreGlobalStrictness) {
	// Own strictness is 2 with a wildcard and 0 without. A nonzero global strictness of the parent
	// overrides it.
	int strictness = (containsWildcard()) ? 2 : 0;
	if (ignoreGlobalStrictness) {
	    return strictness;
	} else {
	    return (m_parent.m_globalStrictness == 0) ? strictness : m_parent.m_globalStrictness;
	}
    }

    //-------------------------------------------------------------------------

    public boolean isFalse() {
	// A negated "*" matches nothing. So does negated empty content under nonzero strictness,
	// because the empty pattern then matches everything.
	if ("*".equals(m_content) && m_isNegated) {
	    return true;
	}
	if ((m_content == null) || (m_content.length() == 0)) {
	    if ((getStrictness(false) != 0) &&  m_isNegated) {
		return true;
	    }
	}
	return false;
    }

    //-------------------------------------------------------------------------

    public boolean isRestrictive() {
	// The exact counterpart of isFalse: these parts match everything and so do not restrict.
	if ("*".equals(m_content) && !m_isNegated) {
	    return false;
	}
	if ((m_content == null) || (m_content.length() == 0)) {
	    if ((getStrictness(false) != 0) && !m_isNegated) {
		return false;
	    }
	}
	return true;
    }

    //-------------------------------------------------------------------------

    public boolean isNegated() {
	return m_isNegated;
    }

    //-------------------------------------------------------------------------

    /*  parseFilterString

	the part in the string may be:

	a) !"string" (negated)
	b) "string" (non-negated)
	c) string (non-negated)
	d) !~string (negated, approximate)
	e) ~string (non-negated, approximate)

	DELIMITER must be a single-char delimiter that can be escaped by the
	Helper.protect() method. In this version, it should be ';'

    */

    public String parseFilterStringPart(String a_filterString) throws IMException {
	// State is reset first. Empty or null input leaves the content null and returns an empty
	// remainder.
	m_isNegated = false;
	m_content = null;

	if ((a_filterString == null) || (a_filterString.length() == 0)) {
	    return "";
	}

	boolean nonwild = true;

	// Two passes accept "~" and "!" in either order, so "!~x" and "~!x" both work. The "~" is
	// re-added so that setContent applies the approximation.
	for (int i = 0; i < 2; i++) {
	    if (a_filterString.startsWith("~")) {
		nonwild = false;
		a_filterString = a_filterString.substring(1);
	    }
	    if (a_filterString.startsWith("!")) {
		m_isNegated = true;
		a_filterString = a_filterString.substring(1);
	    }
	}

	//  Notice! "~" cannot be prepended inside the !\"..\" block, since we check
	//  for the block after we take off all prepending ! and ~ characters..
	if (a_filterString.startsWith("\"")) {
	    a_filterString = a_filterString.substring(1);
	    // Quotes protected inside the block do not end it, and the content is unprotected before
	    // use.
	    int closingquote = Helper.findNextUnProtected(a_filterString, '"');
	    if (closingquote < 0) {
		throw new IMException("error parsing quoted filter String (no closing quotation mark found): " + a_filterString);
	    }
	    setContent(((nonwild) ? "" : "~") + Helper.unprotect(a_filterString.substring(0, closingquote)));
	    a_filterString = a_filterString.substring(closingquote + 1);

	    // After the closing quote only the end of the string or a ';' may follow.
	    if ((a_filterString.length() > 0) && !a_filterString.startsWith(";")) {
		throw new IMException("error parsing quoted filter String (no proper delimitation found): " + a_filterString);
	    }

	    if (a_filterString.length() > 0) {
		a_filterString = a_filterString.substring(1);
	    }
	} else {
	    // Unquoted content ends at the first ';', so it cannot itself contain one.
	    int nextdelimiter = a_filterString.indexOf(";");
	    if (nextdelimiter < 0) {
		//  If no delimiter is found, the whole rest of the string must be the
		//  part. We use the current part and return an empty remainder..
		setContent(((nonwild) ? "" : "~") + a_filterString);
		a_filterString = "";
	    } else {
		if (nextdelimiter == 0) {
		    //  If the delimiter is the first char, the current part must be empty.
		    //  DO not return an empty subpart, since this would result in an infinite
		    //  loop.
		    setContent(((nonwild) ? "" : "~"));
		    a_filterString = a_filterString.substring(1);
		} else {
		    //  Set the remainder accordingly.
		    setContent(((nonwild) ? "" : "~") + a_filterString.substring(0, nextdelimiter));
		    a_filterString = a_filterString.substring(nextdelimiter + 1);
		}
	    }
	}

	return a_filterString;
    }

    //-------------------------------------------------------------------------

    public String generateFilterStringPart() {
	// Always quoted so that any content parses back. No "~" is written, because setContent has
	// already expanded approximation into wildcards.
	return    ((m_isNegated) ? "!" : "")
	+ "\""
	+ Helper.protect(m_content)
	+ "\"" ;
    }

    //-------------------------------------------------------------------------


    /*---------------------------------------------------------------------
      quick regexp filter
    ---------------------------------------------------------------------*/

    public String getQRClause(String fieldname, boolean wrap) {
	Helper.DEBUG("IMFilterString.getQRClause", Helper.throwable2String(new Throwable()));

	String qrclause = getSubstitutedContent();

	// With wrap the content is always enclosed in wildcards. Otherwise, at strictness 1 "ab"
	// becomes "ab*" and at strictness 2 "*ab*".
	if (wrap) {
	    qrclause =  "*" + qrclause + "*";
	} else {
	    int strictness = getStrictness(false);

	    if ((strictness != 0) && !containsWildcard()) {
		qrclause = ((strictness == 1) ? "" : "*") + qrclause + "*";
	    }
	}

	//  collapse repeated wildcards
	boolean repairmode = true;
	// Repeats until nothing shrinks, so "***a" becomes "*a".
	while (repairmode) {
	    String repaired = Helper.replace(qrclause, "**", "*");
	    repairmode = repaired.length() < qrclause.length();
	    if (repairmode) {
		qrclause = repaired;
	    }
	}

	//  clear IMFilterStringPart and nesting IMFilterstring negation
	if (isNegated() != m_parent.m_isGloballyNegated) {
	    qrclause = "";
	}

	Helper.DEBUG("IMFilterStringPart.getQRClause", "returning (" + fieldname + ") [" + qrclause + "]\n");
	return "(" + fieldname + ") [" + qrclause + "]\n";
    }

    //-------------------------------------------------------------------------

    /*  this converts a pattern with optional wildcards (*, ?) and a
	certain strictness into a regular expression, escaping other
	characters with IMTypePN.rlikeEncode(pattern)
    */

    public String singleFilter2Regexp(int a_skippageNumber) {
	// Values are ^-separated fields. [^^] matches any character but ^, and [[.^.]] matches a
	// literal ^. For example, skipping 2 fields starts with "^[^^]*[[.^.]][^^]*[[.^.]]".
	StringBuilder RE = new StringBuilder("^");

	//  skip the preceding ^-separated fields
	for (int j=0; j<a_skippageNumber; j++) {
	    RE.append("[^^]*[[.^.]]");
	}

	String filter2_single = "";
	boolean hasWildcard = false;
	String before_escaping = getSubstitutedContent();

	for (int j=0; j<before_escaping.length(); j++) {
	    char c = before_escaping.charAt(j);

	    // A backslash makes the next character literal. A trailing lone backslash is encoded as
	    // itself.
	    if (c == '\\' && j + 1 < before_escaping.length()) {
		filter2_single += IMTypePN.rlikeEncode((""+before_escaping.charAt(++j)));
	    } else if (c == '*') {
		filter2_single += "[^^]*";
		hasWildcard = true;
	    } else if (c == '?'){
		filter2_single += "[^^]";
		hasWildcard = true;
	    } else {
		filter2_single += IMTypePN.rlikeEncode((""+c));
	    }
	}

	int strictness = getStrictness(false);
	// For example, "ab" gives "ab[^^]*" at strictness 1 and "[^^]*ab[^^]*" at strictness 2.
	if (strictness != 0 && !hasWildcard) {
	    RE.append(((strictness == 2) ? "[^^]*" : "") + filter2_single + "[^^]*");
	} else {
	    RE.append(filter2_single);
	}

	// Any further ^-separated fields may follow the matched one.
	RE.append("([[.^.]].*)*$");

	//  for example:  [^^]*[^^]*\'AA[^^]*
	return "'" + Helper.replace(RE.toString(),"[^^]*[^^]*",    "[^^]*") + "'";
    }

    //-------------------------------------------------------------------------
}
