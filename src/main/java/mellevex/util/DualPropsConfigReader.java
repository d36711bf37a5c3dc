package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** the settings of a .conf file (key=value lines): the first of the two files that exists */
public class DualPropsConfigReader {
  private Properties m_props = new Properties();

  public DualPropsConfigReader(String primaryPath, String fallbackPath) {
    String path = new File(primaryPath).exists() ? primaryPath : fallbackPath;
    try (InputStream in = new FileInputStream(path)) {
      m_props.load(in);
    } catch(IOException e) {
      Helper.DEBUG("DualPropsConfigReader", "no settings in " + primaryPath + " nor " + fallbackPath);
    }
  }

  public Properties getProperties() {
    return m_props;
  }

  public String getProperty(String key, String defaultValue) {
    return m_props.getProperty(key, defaultValue);
  }
}
