/*
 * Walks a cursor through the string: each token ends where Helper.findNextUnProtected finds the
 * next delimiter, and runs of delimiters are skipped, so no token is empty.
 */
package mellevex.util;

/** splits a string at a delimiter that no backslash protects, skipping empty tokens */
public class IMStringTokenizer {
  private final String m_s;
  private final char m_delim;
  private int m_pos = 0;

  public IMStringTokenizer(String s, char delim) {
    m_s = s;
    m_delim = delim;
    skipEmpty();
  }

  private void skipEmpty() {
    while(m_pos < m_s.length() && m_s.charAt(m_pos) == m_delim) m_pos++;
  }

  public boolean hasMoreTokens() {
    return m_pos < m_s.length();
  }

  public String nextToken() {
    int i = Helper.findNextUnProtected(m_s.substring(m_pos), m_delim);
    String t = i < 0 ? m_s.substring(m_pos) : m_s.substring(m_pos, m_pos + i);
    // A negative index means no delimiter remains, so the cursor jumps to the end.
    m_pos = i < 0 ? m_s.length() : m_pos + i + 1;
    skipEmpty();
    return t;
  }
}
