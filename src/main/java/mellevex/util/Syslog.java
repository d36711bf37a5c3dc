/*
 * Appends timestamped lines to $VAR/log/<facility>.log and creates the folder when needed. An
 * instance tags each line with its ident and the priority, while debugLog writes to debug.log.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** the system log: one file a facility under $VAR/log */
public class Syslog {
  private String m_ident;
  private String m_facility;

  public Syslog(String ident, int option, String facility) {
    m_ident = ident;
    m_facility = facility;
  }

  public void syslog(int priority, String msg) {
    write(m_facility, m_ident + "[" + priority + "]: " + msg);
  }

  public static void debugLog(String where, String msg) {
    write("debug", where + ": " + msg);
  }

  /** a value as one field of a log line */
  public static String logValue(String v) {
    // Backslashes are doubled before quotes are escaped, so the escapes added for quotes are not
    // doubled; a"b becomes "a\"b" and null becomes "".
    return v == null ? "\"\"" : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  static synchronized void write(String facility, String line) {
    File dir = new File(IMEnvBase.getEnv("VAR") + "/log");
    dir.mkdirs();
    // The method is synchronized and opens the file in append mode for each line, so lines from
    // this JVM's threads do not interleave; if writing fails, the line goes to standard error
    // instead.
    try (FileWriter w = new FileWriter(new File(dir, facility + ".log"), true)) {
      w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line + "\n");
    } catch(IOException e) {
      System.err.println(facility + ": " + line);
    }
  }
}
