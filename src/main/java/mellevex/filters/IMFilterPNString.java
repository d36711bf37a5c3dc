package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * a person name filter: five components (family, given, middle, prefix, suffix) separated by "^", each a
 * string filter of parts joined by OR; a name passes when each component passes
 */
public class IMFilterPNString extends IMFilterString {
  private List<List<IMFilterStringPart>> m_comps = new ArrayList<List<IMFilterStringPart>>();

  public IMFilterPNString() {
    for(int i = 0; i < 5; i++) m_comps.add(new ArrayList<IMFilterStringPart>());
  }

  public static boolean isFilterPNStyle(String s) {
    return s != null && Helper.findNextUnProtected(s, '^') >= 0;
  }

  public String parseFilterString(String s) throws IMException {
    s = parseGlobals(s);
    for(int i = 0; i < 5; i++) {
      int j = i == 4 ? -1 : Helper.findNextUnProtected(s, '^');
      m_comps.set(i, parseParts(j < 0 ? s : s.substring(0, j)));
      s = j < 0 ? "" : s.substring(j + 1);
    }
    return "";
  }

  public IMFilterStringPart[] getFilterStringParts(int comp) {
    return m_comps.get(comp).toArray(new IMFilterStringPart[0]);
  }

  public void addFilterStringPart(int comp, IMFilterStringPart part) {
    m_comps.get(comp).add(part);
  }

  /** whether the component restricts the names: it has parts, none of which lets everything pass */
  public boolean isRestrictive(int comp) {
    for(IMFilterStringPart p : m_comps.get(comp)) {
      if(!p.isRestrictive()) return false;
    }
    return m_comps.get(comp).size() > 0;
  }

  /** whether no name can pass the component */
  public boolean isFalse(int comp) {
    for(IMFilterStringPart p : m_comps.get(comp)) {
      if(!p.isFalse()) return false;
    }
    return m_comps.get(comp).size() > 0;
  }

  public boolean isInUse() {
    for(int i = 0; i < 5; i++) {
      if(isRestrictive(i)) return true;
    }
    return false;
  }

  public String generateFilterString() {
    String s = generateGlobals();
    for(int i = 0; i < 5; i++) {
      String c = "";
      for(IMFilterStringPart p : m_comps.get(i)) c += (c.length() > 0 ? ";" : "") + p.generateFilterStringPart();
      s += (i > 0 ? "^" : "") + c;
    }
    return s;
  }

  /** "" or " AND (...)": each restrictive component's parts as regular expressions on the name's components */
  public String getSQLClause(String key, boolean sqlEmulation) {
    String s = "";
    for(int i = 0; i < 5; i++) {
      if(!isRestrictive(i)) continue;
      String c = "";
      for(IMFilterStringPart p : m_comps.get(i)) {
        c += (c.length() > 0 ? " OR " : "") + key + (p.isNegated() ? " NOT" : "") + " RLIKE " + p.singleFilter2Regexp(i);
      }
      s += (s.length() > 0 ? " AND " : "") + "(" + c + ")";
    }
    return s.length() == 0 ? "" : " AND " + (m_isGloballyNegated ? "NOT " : "") + "(" + s + ")";
  }

  /**
   * the DICOM query key: the components' keys joined by "^"; a component of several parts (joined by OR) or whose part
   * a key can not say (negated) matches all; the components left out at the end are one "*", as a node matches the whole name
   */
  public String getQRClause(String key, boolean wrap) {
    String s = "";
    for(int i = 0; i < 5; i++) {
      IMFilterStringPart[] p = getFilterStringParts(i);
      String c = p.length == 1 ? p[0].getQRClause(key, wrap).replaceFirst("(?s)^[^\\[]*\\[(.*)\\]\\s*$", "$1") : "";
      s += (i > 0 ? "^" : "") + (c.length() > 0 ? c : "*");
    }
    return "(" + key + ") [" + s.replaceAll("(\\^\\*)+$", "*").replaceAll("\\*+", "*") + "]\n";
  }
}
