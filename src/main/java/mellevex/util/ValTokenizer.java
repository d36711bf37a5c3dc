package mellevex.util;

/** splits a string at a delimiter; unlike StringTokenizer it gives the empty tokens too ("" gives one) */
public class ValTokenizer {
  private String m_rest;

  public ValTokenizer(String s, char delim, boolean unused) {
    this(s, delim);
  }

  public ValTokenizer(String s, char delim) {
    m_rest = s == null ? "" : s;
    m_delim = delim;
  }

  private final char m_delim;

  public boolean hasMoreTokens() {
    return m_rest != null;
  }

  public String nextToken() {
    int i = m_rest.indexOf(m_delim);
    String t = i < 0 ? m_rest : m_rest.substring(0, i);
    m_rest = i < 0 ? null : m_rest.substring(i + 1);
    return t;
  }
}
