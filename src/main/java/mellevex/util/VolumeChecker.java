package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** the study volume to expect in a year, from the studies that came into the data repository in the last 30 days */
public class VolumeChecker {
  private static final int DAYS = 30;

  private static File[] recentStudies() {
    long since = System.currentTimeMillis() - DAYS * 24L * 3600 * 1000;
    File[] l = new File(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA")).listFiles(f -> f.isDirectory() && f.lastModified() >= since);
    return l == null ? new File[0] : l;
  }

  public static long predictAnnualCount() {
    return recentStudies().length * 365L / DAYS;
  }

  /** in bytes */
  public static long predictAnnualVolume() {
    long bytes = 0;
    for(File study : recentStudies()) {
      try (Stream<Path> files = Files.walk(study.toPath())) {
        bytes += files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
      } catch(Exception e) {
        Helper.DEBUG("VolumeChecker", study + ": " + e);
      }
    }
    return bytes * 365 / DAYS;
  }
}
