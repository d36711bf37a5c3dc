package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;
import mellevex.util.RunCommandResult;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** questions about studies */
public class StudyToolbox {

  /** true if the study stands for an order of the scheduler: it has an order number and no images yet */
  public static boolean isOrder(String studyUid) {
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT ORDERNUM, NUMIMG FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
      ps.setString(1, studyUid);
      ResultSet rs = ps.executeQuery();
      // an order needs a row, an ORDERNUM other than "" and NUMIMG 0; a database error is logged
      // and answers false
      boolean order = rs.next() && !"".equals(rs.getString(1)) && rs.getInt(2) == 0;
      ps.close();
      return order;
    } catch(SQLException e) {
      Helper.ERRORLOG("StudyToolbox.isOrder", e.toString());
      return false;
    }
  }

  /** the study whose database row holds the data of studyUid: its SRCSTUDY, or itself */
  public static String getSourceStudyDB(String studyUid) throws SQLException, IMException {
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT SRCSTUDY FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
    ps.setString(1, studyUid);
    ResultSet rs = ps.executeQuery();
    String src = rs.next() ? rs.getString(1) : null;
    rs.close();
    // no row, or a null or empty SRCSTUDY, gives studyUid itself
    return src == null || src.isEmpty() ? studyUid : src;
  }

  /** the highest status (STAT) of a study that may be deleted: maxDeletableStatus of the GUI configuration */
  public static int getMaxDeletableStatus() {
    // the default is 1 when unset; a value that is not a number throws NumberFormatException
    return Integer.parseInt(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "maxDeletableStatus", "1"));
  }

  static String getOrderNumber(String studyUid) throws SQLException {
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT ORDERNUM FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
    ps.setString(1, studyUid);
    ResultSet rs = ps.executeQuery();
    // no row or a null ORDERNUM gives "", so callers test the length
    String order = rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
    ps.close();
    return order;
  }

  /** runs the archive's program $TOOLS_HOME/name on the studies; IMGeneralException with what it said when it fails */
  private static void runArchive(String name, List<String> args) throws IMGeneralException {
    // the caller's list is changed, with the program path put at its head, so read the list before
    // this call
    args.add(0, IMEnvBase.getEnv("TOOLS_HOME") + "/" + name);
    RunCommandResult r = Helper.runCommandEx(args.toArray(new String[0]));
    // a nonzero exit is logged and thrown with the program's error output
    if(r.getExitCode() != 0) {
      Helper.ERRORLOG("StudyToolbox." + name, args + ": " + r.getError());
      throw new IMGeneralException(name + ": " + r.getError());
    }
  }

  private static OperLogEntry logEntry(IMSession s, String action, String studyUid, String message) {
    OperLogEntry ole = new OperLogEntry(OperLogEntry.LEVEL.STUDY, action);
    ole.setField(OperLogEntry.FIELD.USER, s.regID);
    ole.setField(OperLogEntry.FIELD.STUDY, studyUid);
    ole.setBasicStudyFields(s, studyUid);
    ole.setField(OperLogEntry.FIELD.MESSAGE, message);
    return ole;
  }

  /**
   * deletes a study that the worklist shows deletable (status up to getMaxDeletableStatus()) and that the user may change
   * (EditToolbox.isStudyEditable): the files of its order through AttachmentManager, then its rows and folders through the
   * archive's $TOOLS_HOME/deletestudy.sh; the operations log records it. IMGeneralException with the reason when refused
   */
  public static void deleteStudy(IMSession s, String studyUid) throws IMException, IOException, SQLException {
    WorklistResult study = EditToolbox.getStudy(s, studyUid);
    int stat = 0;
    // a STAT that does not parse counts as 0, which is deletable
    try { stat = Integer.parseInt(study.getValue("STAT", "0")); } catch(NumberFormatException e) {}
    // with maxDeletableStatus 1, STAT 0 and 1 are deleted and 2 is refused
    if(stat > getMaxDeletableStatus()) {
      throw new IMGeneralException(LocalizedMessage.getSimpleMessage("STUDY_NOT_DELETABLE"));
    }
    String order = getOrderNumber(studyUid);
    // pass 0 deletes the plain files of the order, pass 1 the generic ones; a study without an
    // order skips both
    for(int generic = 0; generic < 2 && order.length() > 0; generic++) {
      String[] names = generic == 0 ? AttachmentManager.getNames("order", order) : AttachmentManager.getNamesGeneric("order", order);
      for(int i = 0; names != null && i < names.length; i++) {
        if(generic == 0) AttachmentManager.delete("order", order, names[i]); else AttachmentManager.deleteGeneric("order", order, names[i]);
      }
    }
    // the order's emptied generic folder goes only after all its files are gone
    if(order.length() > 0) AttachmentManager.deleteEmptyGenericID("order", order, false);
    // the entry is built while the study still exists and is logged only if deletestudy.sh
    // succeeds
    OperLogEntry ole = logEntry(s, "delete", studyUid, "study deleted");
    List<String> args = new ArrayList<String>();
    args.add(studyUid);
    runArchive("deletestudy.sh", args);
    ole.log("StudyToolbox", 0, 6);
  }

  /**
   * merges two or more studies of one patient (the same patient ID, or name when there is none) into the first, each one
   * the user may change: the files of the others' orders follow the first's order (AttachmentManager.renameID), then the
   * archive's $TOOLS_HOME/mergestudies.sh moves their objects and folders into the first and removes their rows
   */
  public static void mergeStudies(IMSession s, String[] studyUids) throws IMException, IOException, SQLException {
    // duplicates go and the first order is kept, so [a, b, a] becomes [a, b]; null counts as empty
    // and is refused
    List<String> uids = new ArrayList<String>(new LinkedHashSet<String>(java.util.Arrays.asList(studyUids == null ? new String[0] : studyUids)));
    if(uids.size() < 2) {
      throw new IMGeneralException(LocalizedMessage.getSimpleMessage("MERGE_TOO_FEW"));
    }
    String patient = null;
    for(String uid : uids) {
      WorklistResult study = EditToolbox.getStudy(s, uid);
      // the patient is PAID when it is not empty, else PANM; every study must give the same value
      String p = study.getValue("PAID", "").length() > 0 ? study.getValue("PAID") : study.getValue("PANM", "");
      if(patient != null && !patient.equals(p)) {
        throw new IMGeneralException(LocalizedMessage.getSimpleMessage("MERGE_OTHER_PATIENT"));
      }
      patient = p;
    }
    // a file name that two of the orders hold refuses the merge before any file moves
    Set<String> orders = new HashSet<String>(), names = new HashSet<String>();
    for(String uid : uids) {
      String o = getOrderNumber(uid);
      // an order shared by two studies is checked once, so its files don't clash with themselves
      if(o.length() == 0 || !orders.add(o)) continue;
      for(int generic = 0; generic < 2; generic++) {
        String[] n = generic == 0 ? AttachmentManager.getNames("order", o) : AttachmentManager.getNamesGeneric("order", o);
        for(int i = 0; n != null && i < n.length; i++) {
          // the pass number prefixes the name, so a plain and a generic file of the same name
          // don't clash
          if(!names.add(generic + "/" + n[i])) throw new IMGeneralException(LocalizedMessage.getSimpleMessage("MERGE_ATTACHMENTS_FAILED") + " " + uid + ": " + n[i]);
        }
      }
    }
    String order = getOrderNumber(uids.get(0));
    for(String uid : uids.subList(1, uids.size())) {
      String o = getOrderNumber(uid);
      // when the first study has no order, the first order found becomes the target; with none, O2
      // and O3 the files of O3 are renamed to O2
      if(order.length() == 0) {
        order = o;
      } else if(o.length() > 0 && !o.equals(order) && !AttachmentManager.renameID(o, order)) {
        throw new IMGeneralException(LocalizedMessage.getSimpleMessage("MERGE_ATTACHMENTS_FAILED") + " " + uid);
      }
    }
    // built before runArchive, which puts the program path at the head of uids
    OperLogEntry ole = logEntry(s, "merge", uids.get(0), "merged " + String.join(" ", uids.subList(1, uids.size())));
    runArchive("mergestudies.sh", uids);
    // the counts are recomputed only after the archive has moved the objects
    if(order.length() > 0) AttachmentManager.setAttachmentCounts(order, false);
    // logged only when mergestudies.sh succeeded
    ole.log("StudyToolbox", 0, 6);
  }
}
