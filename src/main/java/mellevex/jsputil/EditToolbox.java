package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/** editing the fields of a study */
public class EditToolbox {

  /** refuses, with the reason, a user without the right E, and a study that another user has locked */
  public static void isStudyEditable(IMSession s, String studyUid, String back, String unused) throws IMGeneralException, IOException {
    if(!s.hasRight("E")) {
      throw new IMGeneralException(LocalizedMessage.getSimpleMessage("EDIT_NOT_ALLOWED"));
    }
    if(studyUid == null || studyUid.length() == 0) throw new IMGeneralException(LocalizedMessage.getSimpleMessage("BATCH_NO_STUDY"));
    IMLock lock = IMLock.createLocalStudyLock(studyUid, s);
    if(lock.isLocked() && !s.regID.equals(lock.getLockOwner())) {
      throw new IMGeneralException(LocalizedMessage.getSimpleMessage("LOCKED_BY") + " " + lock.getLockOwner());
    }
  }

  /** the fields that may be edited: those that go into the study's DICOM header or a custom field, but for the UIDs */
  private static List<String> getEditableFields(IMBaseFieldManager fmgr) {
    List<String> l = new ArrayList<String>();
    for(String col : IMBaseFieldManager.getColidSet(IMEnvBase.getEnv("STUDYTBL"))) {
      String tag = fmgr.getDicomTag(col);
      if((tag != null && tag.length() > 0 || fmgr.getCustomField(col) != null) && !"UI".equals(IMBaseFieldManager.staticGetType(col))) l.add(col);
    }
    return l;
  }

  static WorklistResult getStudy(IMSession s, String studyUid) throws IMException, IOException, SQLException {
    isStudyEditable(s, studyUid, "", "");
    WorklistResult study = WorklistResult.get(studyUid);
    if(study == null) throw new IMGeneralException(LocalizedMessage.getSimpleMessage("EDIT_NO_STUDY"));
    return study;
  }

  /** the rows of the edit form: each editable field through its type's input, with the old value; the study gets locked */
  public static String getEditForm(IMSession s, String studyUid) throws IMException, IOException, SQLException {
    return getEditForm(s, new String[] {studyUid});
  }

  /** the edit form of several studies (each locked, once all may be edited) shows the first one's values: what is changed is saved into each */
  public static String getEditForm(IMSession s, String[] studyUids) throws IMException, IOException, SQLException {
    WorklistResult study = getStudy(s, studyUids[0]);
    for(String uid : studyUids) getStudy(s, uid);
    for(String uid : studyUids) IMLock.createLocalStudyLock(uid, s).lock();
    IMBaseFieldManager fmgr = new IMBaseFieldManager();
    String html = "";
    for(String col : getEditableFields(fmgr)) {
      html += "<TR><TD class=BgContrast>" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage("FIELD_" + col)) + "</TD><TD class=BgShadow>"
          + IMType.getTypeFor(col).inputField(col, study.getValue(col), new Properties(), fmgr, false, s) + "</TD></TR>\n";
    }
    return html;
  }

  /**
   * saves the posted fields that changed: updates the study row and hands the modification file to the archive
   * ($TOOLS_HOME/applymodfile.sh), then frees the lock; a malformed value is refused with its type's message
   */
  public static void saveStudy(IMSession s, String studyUid) throws IMException, IOException, SQLException {
    saveStudy(s, studyUid, false);
  }

  /** onlyChanged (the edit of several studies): a field left as the form showed it keeps each study's value */
  public static void saveStudy(IMSession s, String studyUid, boolean onlyChanged) throws IMException, IOException, SQLException {
    WorklistResult study = getStudy(s, studyUid);
    IMBaseFieldManager fmgr = new IMBaseFieldManager();
    String set = "", mod = "";
    for(String col : getEditableFields(fmgr)) {
      if(s.request.getParameter("qo_" + col) == null) continue;
      IMType t = IMType.getTypeFor(col);
      String v;
      try {
        v = t.convertNewValue(s.request, col);
      } catch(IMException e) {
        throw new IMException(LocalizedMessage.getSimpleMessage("FIELD_" + col) + ": " + e.getMessage());
      }
      String own = t.canonize(study.getValue(col, ""));
      if(onlyChanged) v = keepOwnParts(t, t.canonize(v), t.canonize(s.request.getParameter("qo_" + col)), own);
      if(t.canonize(v).equals(own)) continue;
      String c = t.createUpdateClause(col, v, fmgr);
      set += (set.length() > 0 && c.length() > 0 ? ", " : "") + c;
      mod += t.createModFileEntry(col, v, fmgr) + t.createCustomFieldModEntry(col, v, fmgr);
    }
    if(set.length() > 0) {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("UPDATE " + IMEnvBase.getEnv("STUDYTBL") + " SET " + set + ", CHANGED='Changed' WHERE STYIUID=?");
      ps.setString(1, studyUid);
      ps.executeUpdate();
      ps.close();
    }
    if(mod.length() > 0) {
      File modFile = new File(IMEnvBase.getEnv("TMP"), "mod." + Helper.getCounter() + "." + System.currentTimeMillis());
      Files.write(modFile.toPath(), mod.getBytes(StandardCharsets.UTF_8));
      Helper.runCommand(new String[] {IMEnvBase.getEnv("TOOLS_HOME") + "/applymodfile.sh", studyUid, modFile.getPath()}, null);
    }
    IMLock.createLocalStudyLock(studyUid, s).unlock();
  }

  /**
   * each part (date and time, the parts of a name) of the posted value that is as the form showed it (a part that a value
   * lacks is empty): the study's own part; without trailing empty parts, as the edit of one study saves it
   */
  private static String keepOwnParts(IMType t, String posted, String shown, String own) {
    String sep = t instanceof IMTypeDA_TM ? "_" : t instanceof IMTypePN ? "^" : null;
    if(sep == null) return posted.equals(shown) ? own : posted;
    String[] p = posted.split(Pattern.quote(sep), -1), sh = shown.split(Pattern.quote(sep), -1), o = own.split(Pattern.quote(sep), -1);
    String v = "";
    for(int i = 0; i < Math.max(p.length, Math.max(sh.length, o.length)); i++) {
      String part = i < p.length ? p[i] : "";
      v += (i > 0 ? sep : "") + (part.equals(i < sh.length ? sh[i] : "") ? (i < o.length ? o[i] : "") : part);
    }
    while(v.endsWith(sep)) v = v.substring(0, v.length() - 1);
    return v;
  }
}
