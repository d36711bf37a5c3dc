package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;

/** the tables the layouts read */
public class DBLayoutFactory {
  public static final String studyTable = IMEnvBase.getEnv("STUDYTBL");
}
