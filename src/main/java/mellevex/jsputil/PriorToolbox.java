package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/** prior studies and their retrieval */
public class PriorToolbox {

  /** whether a retrieval of the study is staged: a file $VAR/qr/&lt;study&gt; */
  public static boolean isStagedQR(String studyUid) {
    return new File(IMEnvBase.getEnv("VAR") + "/qr", new File(studyUid).getName()).exists();
  }
}
