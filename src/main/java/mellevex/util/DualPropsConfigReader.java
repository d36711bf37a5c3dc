package mellevex.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** a key=value file of the site laid over the shipped default (under $CASES_HOME/cfg) */
public class DualPropsConfigReader {
  private Properties m_props;

  public DualPropsConfigReader(String sitePath, String defaultPath) {
    m_props = new Properties(load(defaultPath, null));
    load(sitePath, m_props);
  }

  private static Properties load(String path, Properties p) {
    if(p == null) p = new Properties();
    try (InputStreamReader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
      p.load(r);
    } catch(IOException e) {
      Helper.DEBUG("DualPropsConfigReader", "not read " + path + ": " + e);
    }
    return p;
  }

  public Properties getProperties() {
    return m_props;
  }

  public String getProperty(String key, String defaultValue) {
    return m_props.getProperty(key, defaultValue);
  }
}
