package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.RunCommandResult;
import mellevex.util.SystemConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** a study found on a DICOM node (findscu) or on a medium (its DICOMDIR): the fields that the node tells, its source in RSRC */
public class QRResult extends Result {
  /** the columns of the query and media tables */
  public static final String[] COLUMNS = {"PANM", "PAID", "STDT", "MODS", "SDES", "RSRC"};
  private static final Pattern KEY = Pattern.compile("\\((\\p{XDigit}{4},\\p{XDigit}{4})\\) \\[(.*)\\]");
  private static final Pattern ELEMENT = Pattern.compile("^\\s*\\((\\p{XDigit}{4},\\p{XDigit}{4})\\) \\w\\w \\[(.*)\\]\\s+#");
  private final List<String> m_files = new ArrayList<String>();

  /** the DICOM nodes of $CONF/dicomnodes.cfg (lines "AE host port"): AE title, {host, port} */
  public static Map<String, String[]> getNodes() {
    Map<String, String[]> nodes = new LinkedHashMap<String, String[]>();
    String cfg = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/dicomnodes.cfg");
    for(String line : (cfg == null ? "" : cfg).split("\n")) {
      String[] w = line.trim().split("\\s+");
      if(w.length == 3 && !w[0].startsWith("#")) nodes.put(w[0], new String[] {w[1], w[2]});
    }
    return nodes;
  }

  /** the node's host and port; IMException when the source is no DICOM node */
  public static String[] getNode(String node) throws IMException {
    String[] hp = getNodes().get(node);
    if(hp == null) throw new IMException(LocalizedMessage.getSimpleMessage("QR_NOT_A_NODE") + ": " + node);
    return hp;
  }

  /**
   * the keys of the DICOM query (tag, value) that the filters make through their types' createQRClause, with the other
   * fields' tags to be returned; a key given twice (parts joined by OR) or that a node can not read (a negated part of
   * the day) matches all, and the filter in memory decides; IMException when a type refuses a filter
   */
  public static Map<String, String> getQRKeys(TableDescriptor td, Map<String, String> filters) throws IMException {
    Map<String, String> keys = new LinkedHashMap<String, String>();
    for(String col : COLUMNS) {
      for(String tag : td.getFieldManager().getDicomTag(col).split("_")) if(tag.length() > 0) keys.put(tag, "");
    }
    keys.put(td.getFieldManager().getDicomTag("SYUI"), "");
    Set<String> given = new HashSet<String>();
    for(Map.Entry<String, String> f : filters.entrySet()) {
      String tag = td.getFieldManager().getDicomTag(f.getKey());
      if(tag == null || tag.length() == 0) continue;
      String qr;
      try {
        qr = IMType.getTypeFor(f.getKey()).createQRClause(tag, f.getValue());
      } catch(RuntimeException e) {
        Helper.DEBUG("QRResult.getQRKeys", Helper.throwable2String(e));
        throw TableDescriptor.filterError(f.getKey(), f.getValue());
      }
      Matcher m = KEY.matcher(qr);
      while(m.find()) {
        String v = IMFilterStringPart.unProtectSQL(m.group(2));
        keys.put(m.group(1), given.add(m.group(1)) && !v.matches(".*[(!].*") ? v : "");
      }
    }
    return keys;
  }

  /** the studies of the node that pass the filters: findscu with the keys, then each filter in memory (isMatching) */
  public static List<QRResult> query(TableDescriptor td, String node, Map<String, String> filters) throws IMException {
    String[] hp = getNode(node);
    List<String> cmd = new ArrayList<String>(List.of("findscu", "-S", "-aet", new SystemConfig().getAETitle(), "-aec", node, "-k", "0008,0052=STUDY"));
    for(Map.Entry<String, String> k : getQRKeys(td, filters).entrySet()) {
      cmd.add("-k");
      cmd.add(k.getKey() + "=" + k.getValue());
    }
    cmd.add(hp[0]);
    cmd.add(hp[1]);
    RunCommandResult r = Helper.runCommandEx(cmd.toArray(new String[0]));
    if(r.getExitCode() != 0) {
      Helper.ERRORLOG("QRResult.query", String.join(" ", cmd) + ": " + r.getError());
      throw new IMException(LocalizedMessage.getSimpleMessage("QR_FAILED") + " " + node + ": " + r.getError().trim().replaceAll("(?s).*\n", ""));
    }
    List<QRResult> l = new ArrayList<QRResult>();
    rows:
    for(Map<String, String> tags : parse(r.getOutput() + r.getError(), "Find Response:")) {
      QRResult row = new QRResult(td, tags, node);
      for(Map.Entry<String, String> f : filters.entrySet()) {
        if(!IMType.getTypeFor(f.getKey()).isMatching(f.getValue(), row.getValue(f.getKey()), false)) continue rows;
      }
      l.add(row);
    }
    return l;
  }

  /** the studies of the medium in dir, read from its DICOMDIR (dcmdump): a row a study record, with its patient's fields and its files */
  public static List<QRResult> readMedia(TableDescriptor td, String dir) throws IMException {
    File dicomdir = new File(dir, "DICOMDIR");
    RunCommandResult r = Helper.runCommandEx(new String[] {"dcmdump", "-q", dicomdir.getPath()});
    if(!dicomdir.isFile() || r.getExitCode() != 0) {
      throw new IMException(LocalizedMessage.getSimpleMessage("MEDIA_NONE") + " " + dir);
    }
    List<QRResult> l = new ArrayList<QRResult>();
    Map<String, String> patient = new LinkedHashMap<String, String>();
    for(Map<String, String> rec : parse(r.getOutput(), "(fffe,e000)")) {
      String type = rec.getOrDefault("0004,1430", "");
      if(type.equals("PATIENT")) {
        patient = rec;
      } else if(type.equals("STUDY")) {
        Map<String, String> study = new LinkedHashMap<String, String>(patient);
        study.putAll(rec);
        l.add(new QRResult(td, study, new File(dir).getName()));
      } else if(rec.containsKey("0004,1500") && !l.isEmpty()) {
        l.get(l.size() - 1).m_files.add(new File(dir, rec.get("0004,1500").replace('\\', '/')).getPath());
      }
    }
    return l;
  }

  /** the elements (tag, value) of each part of a dump (dcmdump, findscu) that starts with a line holding start */
  private static List<Map<String, String>> parse(String dump, String start) {
    List<Map<String, String>> l = new ArrayList<Map<String, String>>();
    for(String line : dump.split("\n")) {
      line = line.replaceFirst("^[IWE]: ", "");
      if(line.contains(start)) {
        l.add(new LinkedHashMap<String, String>());
        continue;
      }
      Matcher m = ELEMENT.matcher(line);
      if(m.find() && !l.isEmpty()) l.get(l.size() - 1).put(m.group(1).toLowerCase(), m.group(2).trim());
    }
    return l;
  }

  /** a row of the fields of the elements; a date and time field as date_time */
  private QRResult(TableDescriptor td, Map<String, String> tags, String source) {
    for(String col : COLUMNS) {
      String[] tag = td.getFieldManager().getDicomTag(col).split("_");
      if(tag.length == 2) {
        setValue(col, tags.getOrDefault(tag[0], "") + "_" + tags.getOrDefault(tag[1], "").replaceAll("\\..*", "").replace(":", ""));
      } else if(tag[0].length() > 0) {
        setValue(col, tags.get(tag[0]));
      }
    }
    setValue("SYUI", tags.get(td.getFieldManager().getDicomTag("SYUI")));
    setValue("RSRC", source);
  }

  /** the files of a study of a medium */
  public List<String> getFiles() {
    return m_files;
  }
}
