package mellevex.filters;

import mellevex.exception.IMException;

import java.util.ArrayList;
import java.util.List;

/**
 * a string filter of the search syntax: parts separated by ";" that are joined by OR (see IMFilterStringPart),
 * after an optional "{flags}" that sets the search style of all parts: "!" negates the whole filter,
 * "1" makes each part a prefix, "2" lets each part stand anywhere
 */
public class IMFilterString {
  int m_globalStrictness = 0;
  boolean m_isGloballyNegated = false;
  private List<IMFilterStringPart> m_parts = new ArrayList<IMFilterStringPart>();

  public IMFilterString() {
  }

  /** reads the {flags} and gives the rest */
  String parseGlobals(String s) {
    m_globalStrictness = 0;
    m_isGloballyNegated = false;
    if(s != null && s.startsWith("{") && s.indexOf('}') > 0) {
      String g = s.substring(1, s.indexOf('}'));
      m_isGloballyNegated = g.indexOf('!') >= 0;
      m_globalStrictness = g.indexOf('2') >= 0 ? 2 : g.indexOf('1') >= 0 ? 1 : 0;
      s = s.substring(s.indexOf('}') + 1);
    }
    return s == null ? "" : s;
  }

  String generateGlobals() {
    return m_isGloballyNegated || m_globalStrictness > 0
        ? "{" + (m_isGloballyNegated ? "!" : "") + (m_globalStrictness > 0 ? String.valueOf(m_globalStrictness) : "") + "}" : "";
  }

  List<IMFilterStringPart> parseParts(String s) throws IMException {
    List<IMFilterStringPart> l = new ArrayList<IMFilterStringPart>();
    while(s.length() > 0) {
      if(s.startsWith(";")) {
        s = s.substring(1);
        continue;
      }
      IMFilterStringPart p = new IMFilterStringPart(this);
      s = p.parseFilterStringPart(s);
      l.add(p);
    }
    return l;
  }

  public String parseFilterString(String s) throws IMException {
    m_parts = new ArrayList<IMFilterStringPart>();
    m_parts = parseParts(parseGlobals(s));
    return "";
  }

  /** whether s is a filter typed in the search syntax rather than chosen from a list */
  public static boolean isFilterSearchStyle(String s) {
    return s != null && s.length() > 0;
  }

  public IMFilterStringPart[] getFilterStringParts() {
    return m_parts.toArray(new IMFilterStringPart[0]);
  }

  public boolean isNegated() {
    return m_isGloballyNegated;
  }

  public void setNegated(boolean negated) {
    m_isGloballyNegated = negated;
  }

  public void setStrict(int strictness) {
    m_globalStrictness = strictness;
  }

  public int getStrictness() {
    return m_globalStrictness;
  }

  /** "" or " AND (...)": the parts' conditions on the column key joined by OR */
  public String getSQLClause(String key, boolean sqlEmulation) {
    String s = "";
    for(IMFilterStringPart p : m_parts) {
      if(!p.isRestrictive()) return m_isGloballyNegated ? " AND 1=0" : "";
      s += (s.length() > 0 ? " OR " : "") + "(" + p.getSQLClause(key, sqlEmulation) + ")";
    }
    return s.length() == 0 ? "" : " AND " + (m_isGloballyNegated ? "NOT " : "") + "(" + s + ")";
  }
}
