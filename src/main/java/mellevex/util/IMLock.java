package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/** the lock of a study on this server: the file $VAR/locks/&lt;study&gt; holds the user who holds it; the lock's age is the file's */
public class IMLock {
  private final File m_file;
  private final IMSession m_session;
  private String m_lockId;

  private IMLock(String studyUid, IMSession s) {
    m_file = new File(IMEnvBase.getEnv("VAR") + "/locks", new File(studyUid).getName());
    m_session = s;
  }

  public static IMLock createLocalStudyLock(String studyUid, IMSession s) {
    IMLock l = new IMLock(studyUid, s);
    l.m_lockId = s == null ? null : getLockIDFromIS(s, studyUid);
    return l;
  }

  /** the lock of the study with the id lockId */
  public static IMLock createLocalStudyLock(String studyUid, IMSession s, String lockId) {
    IMLock l = new IMLock(studyUid, s);
    l.m_lockId = lockId;
    return l;
  }

  /** the lock id that the session's page holds (cIMLockID), null if none */
  public static String getLockIDFromIS(IMSession s, String studyUid) {
    String id = s.request == null ? null : s.request.getParameter("cIMLockID");
    return id == null || id.isEmpty() ? null : id;
  }

  /** the lock operation op (Lock, Break, CheckLock, Unlock) on the study for the session; the answer goes into response */
  public static void lockStudy(IMSession s, String studyUid, String op, Properties response) {
    createLocalStudyLock(studyUid, s).localLock(op, response);
  }

  public boolean isLocked() {
    return m_file.exists();
  }

  public String getLockOwner() {
    String owner = Helper.readTextFile(m_file.getPath());
    return owner == null ? null : owner.trim();
  }

  /** whether the session's user holds the lock or may take it */
  public boolean checkLock() {
    return !isLocked() || m_session.regID.equals(getLockOwner());
  }

  /** IMLockOwner (the holder's name) and IMLockAge (milliseconds) */
  public void getLockInfo(Properties out) {
    String owner = getLockOwner();
    if(owner == null) return;
    String name = Helper.getUserName(owner);
    out.setProperty("IMLockOwner", name == null ? owner : name);
    out.setProperty("IMLockAge", "" + Math.max(0, System.currentTimeMillis() - m_file.lastModified()));
  }

  /**
   * Lock takes the lock unless another user holds it, Break takes it over (with the right A or 1), CheckLock asks,
   * Unlock frees it; params get IMLock (OK, LOCKED), IMLockID, and the holder's IMLockOwner and IMLockAge
   */
  public void localLock(String op, Properties params) {
    boolean ok;
    if("Unlock".equals(op)) {
      unlock();
      ok = true;
    } else if("CheckLock".equals(op)) {
      ok = checkLock();
    } else {
      ok = ("Break".equals(op) && m_session.hasRight("A1")) || checkLock();
      if(ok) {
        if(m_lockId == null) m_lockId = Lock.generateID();
        ok = take();
      }
    }
    params.setProperty("IMLock", ok ? "OK" : "LOCKED");
    if(ok && m_lockId != null) params.setProperty("IMLockID", m_lockId);
    if(!ok) getLockInfo(params);
  }

  private boolean take() {
    try {
      m_file.getParentFile().mkdirs();
      Files.write(m_file.toPath(), m_session.regID.getBytes(StandardCharsets.UTF_8));
      return true;
    } catch(IOException e) {
      Helper.ERRORLOG("IMLock", m_file + ": " + e);
      return false;
    }
  }

  /** takes the lock for the session's user; false when another user holds it */
  public boolean lock() {
    if(isLocked() && !m_session.regID.equals(getLockOwner())) return false;
    return take();
  }

  public void unlock() {
    if(m_session.regID.equals(getLockOwner())) m_file.delete();
  }
}
