package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;

/** one entry of the scheduler's data: its fields by name */
public class DBLDSEntry extends IMProperties {

  /** keeps the entry in a file of $TMP for the page that prints it, and returns the file's name */
  public static String writeTmpFile(IMSession session, DBLDSEntry entry) throws IOException {
    File f = File.createTempFile("entry", ".rec", new File(IMEnvBase.getEnv("TMP")));
    entry.recWrite(f.getPath());
    return f.getName();
  }
}
