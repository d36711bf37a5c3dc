package mellevex.imsession;

/** the installation's settings: the process environment, as exported from site/setenv */
public class IMEnvBase {
  public static String getEnv(String key) {
    return System.getenv(key);
  }
}
