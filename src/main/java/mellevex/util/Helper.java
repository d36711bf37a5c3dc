package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

public class Helper {
  private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  /**
   * Only changed inside the synchronized getCounter; the first value returned is 1.
   */
  private static int m_counter = 0;

  public static void DEBUG(String msg) {
    Syslog.debugLog("DEBUG", msg);
  }

  public static void DEBUG(String where, String msg) {
    Syslog.debugLog(where, msg);
  }

  public static void ERRORLOG(String msg) {
    Syslog.write("error", msg);
  }

  public static void ERRORLOG(String where, String msg) {
    Syslog.write("error", where + ": " + msg);
  }

  /** a readable dump of an exception, a map or properties */
  public static String toString(Object o) {
    if(o instanceof Properties) return props2String((Properties) o);
    if(o instanceof Throwable) return throwable2String((Throwable) o);
    if(o instanceof Map) {
      StringBuilder sb = new StringBuilder();
      for(Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
      }
      return sb.toString();
    }
    return String.valueOf(o);
  }

  public static String throwable2String(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /** true if every character of s is in charSpec, where "a..b" stands for the characters a to b */
  public static boolean containsOnly(String s, String charSpec) {
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      boolean found = false;
      for(int j = 0; j < charSpec.length() && !found; j++) {
        // A range takes four characters, "a..b"; in ".0..9" the dot is single and 0..9 a range. An
        // empty s gives true.
        if(j + 3 < charSpec.length() && charSpec.startsWith("..", j + 1)) {
          found = c >= charSpec.charAt(j) && c <= charSpec.charAt(j + 3);
          j += 3;
        } else {
          found = c == charSpec.charAt(j);
        }
      }
      if(!found) return false;
    }
    return true;
  }

  /** removes the folder (or file) with all it holds */
  public static boolean removeDirectoryRecursively(String path) {
    File f = new File(path);
    File[] inside = f.listFiles();
    // The contents go first because File.delete removes only empty folders; listFiles gives null
    // for a plain file, which is then deleted directly.
    for(int i = 0; inside != null && i < inside.length; i++) removeDirectoryRecursively(inside[i].getPath());
    return f.delete();
  }

  /** the names sorted without regard to case; null stays null */
  public static String[] sortCaseInSensitive(String[] names) {
    if(names != null) Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
    return names;
  }

  public static String[] getNamesFromFiles(File[] files) {
    String[] names = new String[files.length];
    for(int i = 0; i < files.length; i++) names[i] = files[i].getName();
    return names;
  }

  public static synchronized int getCounter() {
    return ++m_counter;
  }

  /** the day as yyyyMMdd */
  public static String calcDayStr(GregorianCalendar cal) {
    // A new format each call, since SimpleDateFormat is not thread-safe; the calendar's time is
    // formatted in the default time zone.
    return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
  }

  public static String getTimeDate() {
    return new SimpleDateFormat(DATETIME_FORMAT).format(new Date());
  }

  public static String getTimeDateUTC() {
    return longToDateTimeSeparatedUTC(System.currentTimeMillis());
  }

  public static String longToDateTimeSeparatedUTC(long millis) {
    SimpleDateFormat f = new SimpleDateFormat(DATETIME_FORMAT);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(millis));
  }

  /** yyyyMMddHHmmss: the first 8 characters are the DICOM date, the rest the time */
  public static String longToDateTime(long millis) {
    return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
  }

  public static String header3D(String title) {
    return "<TR><TD class=BgMedDark><B>&nbsp;" + title + "</B></TD></TR>";
  }

  public static String htmlEncode(String s) {
    return htmlEncode(s, false, false);
  }

  /** HTML-escapes s; newlines become &lt;BR&gt; or &amp;#10;, spaces &amp;nbsp; when asked for */
  public static String htmlEncode(String s, boolean newlineToBr, boolean spaceToNbsp) {
    if(s == null) return "";
    StringBuilder sb = new StringBuilder();
    for(char c : s.toCharArray()) {
      switch(c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        // &#10; keeps a newline inside attribute values.
        case '\n': sb.append(newlineToBr ? "<BR>" : "&#10;"); break;
        case ' ': sb.append(spaceToNbsp ? "&nbsp;" : " "); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** the request's URL, parameters and headers */
  public static String request2String(HttpServletRequest r) {
    // Without a query string the line shows "?null".
    StringBuilder sb = new StringBuilder(r.getRequestURL() + "?" + r.getQueryString() + "\n");
    for(String name : new TreeSet<String>(r.getParameterMap().keySet())) {
      sb.append("param ").append(name).append('=').append(String.join(",", r.getParameterValues(name))).append('\n');
    }
    for(Enumeration<String> e = r.getHeaderNames(); e != null && e.hasMoreElements();) {
      String name = e.nextElement();
      sb.append("header ").append(name).append(": ").append(r.getHeader(name)).append('\n');
    }
    return sb.toString();
  }

  public static String props2String(Properties p) {
    StringBuilder sb = new StringBuilder();
    for(String key : new TreeSet<String>(p.stringPropertyNames())) {
      sb.append(key).append('=').append(p.getProperty(key)).append('\n');
    }
    return sb.toString();
  }

  public static String replace(String s, String from, String to) {
    return s.replace(from, to);
  }

  /** writes the file; a null content removes it */
  public static void writeTextFile(String path, String content) {
    writeFile(path, content, StandardCharsets.UTF_8);
  }

  /** writes the file in ISO-8859-1; mode -1 and 0 write the text as it is, 1 (HTML) writes other characters as &amp;#n; */
  public static void writeTextFileISO(String path, String content, int mode) {
    if(mode == 1 && content != null) {
      StringBuilder sb = new StringBuilder();
      // Characters above 255 do not fit ISO-8859-1, so they become references, e.g. € as &#8364;;
      // in other modes getBytes writes them as '?'.
      for(char c : content.toCharArray()) sb.append(c > 255 ? "&#" + (int) c + ";" : "" + c);
      content = sb.toString();
    }
    writeFile(path, content, StandardCharsets.ISO_8859_1);
  }

  private static void writeFile(String path, String content, java.nio.charset.Charset cs) {
    try {
      // A null content deletes the file; write errors only go to the log.
      if(content == null) Files.deleteIfExists(Paths.get(path));
      else Files.write(Paths.get(path), content.getBytes(cs));
    } catch(IOException e) {
      ERRORLOG("Helper.writeTextFile", path + ": " + e);
    }
  }

  /** undoes JavaScript's escape(): %xx and %uxxxx; mode 1 (HTML) keeps a '+' as it is, mode 0 reads it as a space */
  public static String unescape(String s, int mode) {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      try {
        // %uxxxx needs four characters after the u, %xx two; hex that does not parse leaves the %
        // as a plain character.
        if(c == '%' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
          sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
          i += 5;
          continue;
        } else if(c == '%' && i + 2 < s.length()) {
          sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
          i += 2;
          continue;
        }
      } catch(NumberFormatException e) {}
      sb.append(c == '+' && mode == 0 ? ' ' : c);
    }
    return sb.toString();
  }

  /** turns the \\uxxxx escapes of a submitted text into characters (mode 0); null stays null */
  public static String convertUnicode(String s, int mode) {
    if(s == null) return null;
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < s.length(); i++) {
      if(s.startsWith("\\u", i) && i + 6 <= s.length() && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
        sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
        i += 5;
      } else sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  /** the user's name (a DICOM person name) from the user table, null if it has none */
  public static String getUserName(String userId) {
    try (java.sql.PreparedStatement ps = mellevex.imsession.IMEnv.getDB().prepareStatement("SELECT UNAME FROM " + mellevex.imsession.IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
      ps.setString(1, userId);
      java.sql.ResultSet rs = ps.executeQuery();
      // An empty name counts as none, and so does a failed query.
      String name = rs.next() ? rs.getString(1) : null;
      return name == null || name.isEmpty() ? null : name;
    } catch(java.sql.SQLException e) {
      return null;
    }
  }

  /** the file's text, or null when it can not be read (or no file is named) */
  public static String readTextFile(String path) {
    if(path == null) return null;
    try {
      return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    } catch(IOException e) {
      return null;
    }
  }

  public static String htmlEncode(String s, boolean spaceToNbsp) {
    return htmlEncode(s, false, spaceToNbsp);
  }

  public static String URLEncode(String s) {
    return URLEncodeUTF8(s);
  }

  public static String URLEncodeUTF8(String s) {
    return s == null ? "" : java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  public static String URLDecode(String s) {
    return s == null ? "" : java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  /** a name made safe for a URL and a JavaScript string: URL-encoded, with %27 for the quote */
  public static String encodeByRty(String s) {
    return URLEncodeUTF8(s).replace("'", "%27");
  }

  /** the index of the next c in s that no backslash protects, -1 if none */
  public static int findNextUnProtected(String s, char c) {
    for(int i = 0; i < s.length(); i++) {
      // A backslash skips the next character; in a\;b; the unprotected ; is at index 4.
      if(s.charAt(i) == '\\') i++;
      else if(s.charAt(i) == c) return i;
    }
    return -1;
  }

  /** puts a backslash before each \\, ", ; and ^ (undone by unprotect) */
  public static String protect(String s) {
    // e.g. a;b becomes a\;b.
    return s == null ? "" : s.replaceAll("([\\\\\";^])", "\\\\$1");
  }

  public static String unprotect(String s) {
    // A backslash before any character is dropped; a lone trailing backslash stays.
    return s.replaceAll("\\\\(.)", "$1");
  }

  /** for a LIKE pattern forLike also puts a backslash before % and _ */
  public static String sqlEncode(String s, boolean forLike) {
    s = sqlEncode(s);
    // sqlEncode runs first so the backslashes put before % and _ are not doubled.
    return forLike && s != null ? s.replace("%", "\\%").replace("_", "\\_") : s;
  }

  /** a value for a single-quoted SQL literal */
  public static String sqlEncode(String s) {
    // Backslashes are doubled first so those put before quotes stay single.
    return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'");
  }

  /** runs a program with the environment env (null: this one's), waits for it and returns what it printed */
  public static String runCommand(String[] cmd, String[] env) {
    RunCommandResult r = runCommandEx(cmd, env);
    if(r.getExitCode() != 0) {
      ERRORLOG("Helper.runCommand", String.join(" ", cmd) + " ended with " + r.getExitCode() + ": " + r.getError());
    }
    // Output comes back for non-zero exits too; null only for exit code -1, which is also used
    // when the program could not be started or the wait was interrupted.
    return r.getExitCode() == -1 ? null : r.getOutput();
  }

  /** runs a program, waits for it and returns its exit code and what it printed */
  public static RunCommandResult runCommandEx(String[] cmd) {
    return runCommandEx(cmd, null);
  }

  public static RunCommandResult runCommandEx(String[] cmd, String[] env) {
    try {
      Process p = Runtime.getRuntime().exec(cmd, env);
      // stdin is closed so a program that reads input sees its end instead of waiting.
      p.getOutputStream().close();
      // stderr is read on another thread while stdout is read here, so neither pipe fills and
      // blocks the program.
      java.util.concurrent.CompletableFuture<String> err = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
        try {
          return readAll(p.getErrorStream());
        } catch(IOException e) {
          return "";
        }
      });
      String out = readAll(p.getInputStream());
      // waitFor runs after stdout reaches its end.
      return new RunCommandResult(p.waitFor(), out, err.join());
    } catch(IOException | InterruptedException e) {
      return new RunCommandResult(-1, "", e.toString());
    }
  }

  public static String array2String(String[] a) {
    return String.join(" ", a);
  }

  /** runs a program in this environment; see runCommand(cmd, env) */
  public static String runCommand(String[] cmd) throws IOException {
    return runCommand(cmd, null);
  }

  private static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    in.transferTo(bo);
    // Output is read as UTF-8.
    return bo.toString(StandardCharsets.UTF_8);
  }
}
