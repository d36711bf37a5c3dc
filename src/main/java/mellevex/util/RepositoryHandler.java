package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/** the repositories of study data; each is named by the env key of its folder */
public class RepositoryHandler {
  public static final String DATA = "REPOSITORY_DICOM_DATA";

  /** the folder of study id in the repository, null if it has none */
  public static String getLocation(String repository, String id) {
    File dir = new File(IMEnvBase.getEnv(repository), new File(id).getName());
    return dir.isDirectory() ? dir.getPath() : null;
  }
}
