package mellevex.util;

import java.util.Properties;

/** a key=value file of the site laid over the shipped default (under $CASES_HOME/cfg) */
public class DualPropsConfigReader {
  private IMProperties m_props = new IMProperties();

  public DualPropsConfigReader(String sitePath, String defaultPath) {
    m_props.recRead(defaultPath, 2);
    m_props.recRead(sitePath, 2);
  }

  public Properties getProperties() {
    return m_props;
  }

  public String getProperty(String key, String defaultValue) {
    return m_props.getProperty(key, defaultValue);
  }
}
