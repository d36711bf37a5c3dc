package mellevex.tables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/** how a table is drawn: its rows in turn in the classes of the style sheet */
public class TableProperties {
  private static final String[] ROWCLASSES = {"BgLight", "BgMedLight"};

  /** the colour of a part of the pages (BodyText, StudyRowBg ...) as $CONF/colors.rec sets it, "" when it sets none */
  public String getColor(String name) {
    return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/colors.rec", name, "");
  }

  public String getRowClass(int row) {
    return ROWCLASSES[row % ROWCLASSES.length];
  }
}
