package mellevex.imtables;

import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.File;

/** the lines of a configuration file, one record a line (comments and empty lines left out); the file in overrideDir wins */
public class ConfigFileResult extends Result {
  private String[] m_lines;
  private int m_index = -1;

  public ConfigFileResult(String fileName, String defaultDir, String overrideDir) {
    String path = overrideDir + "/" + fileName;
    String text = Helper.readTextFile(new File(path).exists() ? path : defaultDir + "/" + fileName);
    m_lines = (text == null) ? new String[0] : text.replaceAll("(?m)^\\s*(#.*)?$\\n?", "").split("\n");
  }

  public boolean next() {
    return ++m_index < m_lines.length && m_lines[m_index].trim().length() > 0;
  }

  /** the line; it has one unnamed value */
  public String getValue(String field) {
    return m_lines[m_index].trim();
  }
}
