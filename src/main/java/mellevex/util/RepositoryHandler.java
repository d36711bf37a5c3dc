package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/** the repositories of study data; each is named by the env key of its folder */
public class RepositoryHandler {
  public static final String DATA = "REPOSITORY_DICOM_DATA";
  public static final String CACHE = "REPOSITORY_CACHE";
  public static final String PROCESSED = "REPOSITORY_PROCESSED";

  /** makes the folder of study id in the repository and returns its path */
  public static String createDirectory(String repository, String id, boolean unused) {
    File dir = new File(IMEnvBase.getEnv(repository), new File(id).getName());
    dir.mkdirs();
    return dir.getPath();
  }

  /** the folder of study id in the repository, null if it has none */
  public static String getLocation(String repository, String id) {
    File dir = new File(IMEnvBase.getEnv(repository), new File(id).getName());
    return dir.isDirectory() ? dir.getPath() : null;
  }
}
