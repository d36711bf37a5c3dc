package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class DotcomToolbox {

  /** hands a changed (or deleted) file to $DOTCOM_HOME/proliferate.sh, which passes it on to the other servers */
  public static void proliferateFile(String path) {
    Helper.runCommand(new String[] {IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh", "-f", path}, null);
  }

  /** the tables that hold a study's rows */
  private static final String[] TABLES = {"STUDYTBL", "OBJECTTBL", "REPORTTBL"};

  /** the folders that hold a study's files: its data and its report store */
  private static String[] folders(String study) {
    // the index into this array is the digit that starts each file key of rmiGetStudy (0 data, 1
    // report store), so both servers must keep this order
    return new String[] {IMEnvBase.getEnv("REPOSITORY_DICOM_DATA") + "/" + study, IMEnvBase.getEnv("VAR") + "/sr/" + study};
  }

  /**
   * the retrieve link of a study on another server of the network (/archive/get.jsp): that server sends the study
   * (rmiGetStudy) and it is stored here as a study of this server; the message for the user, null when server is no
   * server of the network
   */
  public static String retrieveStudy(IMSession s, String server, String study) {
    // an unknown server returns null before any row or file here is touched
    try {
      DotcomConfig.getConfig().getDevice(server);
    } catch(IMException e) {
      return null;
    }
    try {
      Map<String, Object> got = (Map<String, Object>) RMISubstitute.invokeThere(new RMISubstitute.RMIContext(), server,
          DotcomToolbox.class, "rmiGetStudy", new Object[] {study});
      for(String table : TABLES) {
        // the columns that are stored (not generated)
        List<String> stored = new ArrayList<String>();
        // only columns that are stored here are copied; generated columns, and columns this schema
        // lacks, are dropped by retainAll below
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT COLUMN_NAME FROM information_schema.COLUMNS"
            + " WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND EXTRA NOT LIKE '%GENERATED%'")) {
          ps.setString(1, IMEnvBase.getEnv(table));
          ResultSet rs = ps.executeQuery();
          while(rs.next()) stored.add(rs.getString(1));
          rs.close();
        }
        // the study's rows in this table are replaced by the retrieved ones
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("DELETE FROM " + IMEnvBase.getEnv(table) + " WHERE STYIUID=?")) {
          ps.setString(1, study);
          ps.executeUpdate();
        }
        for(Map<String, String> row : (List<Map<String, String>>) got.get(table)) {
          // RSRC "LOCAL" makes getProxyID treat the study as owned here from now on
          if("STUDYTBL".equals(table)) row.put("RSRC", "LOCAL");
          row.keySet().retainAll(stored);
          List<String> cols = new ArrayList<String>(row.keySet());
          // columns A and B give "INSERT INTO t SET A=?,B=?", with every value bound as a string
          try (PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO " + IMEnvBase.getEnv(table) + " SET " + String.join("=?,", cols) + "=?")) {
            for(int i = 0; i < cols.size(); i++) ps.setString(i + 1, row.get(cols.get(i)));
            ps.executeUpdate();
          }
        }
      }
      String[] here = folders(study);
      for(Map.Entry<String, byte[]> f : ((Map<String, byte[]>) got.get("files")).entrySet()) {
        // the first character picks the folder and the rest is the path below it; "1/x/r.sr" goes
        // to here[1] + "/x/r.sr"
        Path p = new File(here[f.getKey().charAt(0) - '0'] + f.getKey().substring(1)).toPath();
        Files.createDirectories(p.getParent());
        Files.write(p, f.getValue());
      }
      new File(IMEnvBase.getEnv("VAR") + "/storestate/" + study + ".rec").delete();
      return LocalizedMessage.getCompoundMessage("GET_DONE", null, new Object[] {study, server}, true);
    } catch(Exception e) {
      Helper.ERRORLOG("DotcomToolbox", "retrieveStudy " + server + " " + study + ": " + e);
      return LocalizedMessage.getCompoundMessage("GET_FAILED", null, new Object[] {study, server, e.getMessage()}, true);
    }
  }

  /** the rows and files of a study of this server, for the server that retrieves it: a list of rows a table, and "files" */
  public static HashMap<String, Object> rmiGetStudy(RMISubstitute.RMIContext ctx, String study) throws Exception {
    // the study must be a bare name without directories, since it becomes a folder name below;
    // anything else is refused as an unknown study
    if(!study.equals(new File(study).getName())) throw new IMException("no study " + study);
    HashMap<String, Object> ret = new HashMap<String, Object>();
    for(String table : TABLES) {
      ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + IMEnvBase.getEnv(table) + " WHERE STYIUID=?")) {
        ps.setString(1, study);
        ResultSet rs = ps.executeQuery();
        ResultSetMetaData md = rs.getMetaData();
        while(rs.next()) {
          HashMap<String, String> row = new HashMap<String, String>();
          for(int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnName(i), rs.getString(i));
          rows.add(row);
        }
        rs.close();
      }
      // a missing study row refuses the call; the other tables may have no rows
      if("STUDYTBL".equals(table) && rows.isEmpty()) throw new IMException("no study " + study);
      ret.put(table, rows);
    }
    HashMap<String, byte[]> files = new HashMap<String, byte[]>();
    String[] folders = folders(study);
    for(int n = 0; n < folders.length; n++) {
      Path root = new File(folders[n]).toPath();
      // a folder that does not exist is skipped
      if(!Files.isDirectory(root)) continue;
      try (Stream<Path> all = Files.walk(root)) {
        for(Path p : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
          // the key is the folder index, '/' and the path below the folder (n 0 and root/a/b.dcm
          // give "0/a/b.dcm"); every file is held in memory at once
          files.put(n + "/" + root.relativize(p), Files.readAllBytes(p));
        }
      }
    }
    ret.put("files", files);
    return ret;
  }
}
