package mellevex.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

/** properties kept in .rec files: one key="value" line each */
public class IMProperties extends Properties {

  public IMProperties() {
    super();
  }

  /** adds the lines of a .rec file; a missing file adds nothing */
  public void recRead(String path) {
    recRead(path, 1);
  }

  /** as recRead(path); mode 2 reads a java properties file (key=value, backslash escapes) */
  public void recRead(String path, int mode) {
    try (InputStream in = new FileInputStream(path)) {
      recLoad(in, mode);
    } catch(IOException e) {
      Helper.DEBUG("IMProperties", "not read " + path + ": " + e);
    }
  }

  public void recLoad(InputStream in) throws IOException {
    recLoad(in, 1);
  }

  public void recLoad(InputStream in, int mode) throws IOException {
    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    if(mode == 2) {
      load(r);
      return;
    }
    String line;
    while((line = r.readLine()) != null) {
      line = line.trim();
      int eq = line.indexOf('=');
      if(line.startsWith("#") || eq < 1) continue;
      String value = line.substring(eq + 1).trim();
      if(value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1);
      }
      setProperty(line.substring(0, eq).trim(), value);
    }
  }

  /** one value of the .rec file (see recRead(path, mode)), null when it is not there */
  public static String readValueFromFile(String path, String key, int mode) {
    IMProperties p = new IMProperties();
    p.recRead(path, mode);
    return p.getProperty(key);
  }

  public boolean recWrite(String path) {
    try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
      for(String key : new TreeSet<String>(stringPropertyNames())) {
        w.write(key + "=\"" + getProperty(key) + "\"\n");
      }
      return true;
    } catch(IOException e) {
      Helper.ERRORLOG("IMProperties", "not written " + path + ": " + e);
      return false;
    }
  }

  /** one value of a properties file, null when it is not there */
  public static String readValueFromFile(String file, String key) {
    return readValueFromFile(file, key, 2);
  }

  /** sets one value of a properties file, keeping the others */
  public static void setValueInFile(String file, String key, String value) {
    IMProperties p = new IMProperties();
    p.recRead(file, 2);
    p.setProperty(key, value);
    try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      p.store(w, null);
    } catch(IOException e) {
      Helper.ERRORLOG("IMProperties", "not written " + file + ": " + e);
    }
  }
}
