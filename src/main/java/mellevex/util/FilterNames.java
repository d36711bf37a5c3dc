package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/** the file names that begin with (mode 1), end with (mode 2) or are (else) the pattern */
public class FilterNames implements FilenameFilter {
  private String m_pattern;
  private int m_mode;

  public FilterNames(String pattern, int mode) {
    m_pattern = pattern;
    m_mode = mode;
  }

  public boolean accept(File dir, String name) {
    return m_mode == 1 ? name.startsWith(m_pattern) : m_mode == 2 ? name.endsWith(m_pattern) : name.equals(m_pattern);
  }
}
