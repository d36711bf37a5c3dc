package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;

/** whether a study is normal; its label and showing are set in GUI_CONF (nameOfNormality, showNormality, normalByDefault) */
public class IMTypeni extends IMTypeEnum {

  public String[] enumValues() {
    return new String[] {"normal", "abnormal"};
  }

  public static String getNormalityLabel() {
    return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "nameOfNormality", "Normal");
  }

  public static boolean isNormalityShown() {
    return "true".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "showNormality", "false"));
  }

  public static boolean isNormalByDefault() {
    return "true".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "normalByDefault", "false"));
  }
}
