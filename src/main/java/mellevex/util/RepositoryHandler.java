package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/** the repositories of study data; each is named by the env key of its folder */
public class RepositoryHandler {
  public static final String DATA = "REPOSITORY_DICOM_DATA";
  public static final String CACHE = "REPOSITORY_CACHE";
  public static final String PROCESSED = "REPOSITORY_PROCESSED";

  /** the folder of study id in the repository, null if it has none */
  public static String getLocation(String repository, String id) {
    String root = getRoot(repository);
    File dir = new File(root == null ? "" : root, new File(id).getName());
    return root != null && dir.isDirectory() ? dir.getPath() : null;
  }

  /** makes the folder of id in the repository; null if the repository is not set up */
  public static String createDirectory(String repository, String id, boolean unused) {
    String root = getRoot(repository);
    File dir = new File(root == null ? "" : root, new File(id).getName());
    return root != null && (dir.isDirectory() || dir.mkdirs()) ? dir.getPath() : null;
  }

  /** a repository is named by its env key, or is a folder whose repository.cfg says "legacyDir=" where its ids are */
  private static String getRoot(String repository) {
    String root = IMEnvBase.getEnv(repository);
    if(root == null) {
      IMProperties cfg = new IMProperties();
      cfg.recRead(repository + "/repository.cfg");
      root = cfg.getProperty("legacyDir");
    }
    return root;
  }
}
