package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** the lock of a study on this server: the file $VAR/locks/&lt;study&gt; holds the user who holds it */
public class IMLock {
  private final File m_file;
  private final IMSession m_session;

  private IMLock(String studyUid, IMSession s) {
    m_file = new File(IMEnvBase.getEnv("VAR") + "/locks", new File(studyUid).getName());
    m_session = s;
  }

  public static IMLock createLocalStudyLock(String studyUid, IMSession s) throws IOException {
    return new IMLock(studyUid, s);
  }

  public boolean isLocked() {
    return m_file.exists();
  }

  public String getLockOwner() {
    String owner = Helper.readTextFile(m_file.getPath());
    return owner == null ? null : owner.trim();
  }

  /** takes the lock for the session's user; false when another user holds it */
  public boolean lock() throws IOException {
    if(isLocked()) return m_session.regID.equals(getLockOwner());
    m_file.getParentFile().mkdirs();
    Files.write(m_file.toPath(), m_session.regID.getBytes(StandardCharsets.UTF_8));
    return true;
  }

  public void unlock() {
    if(m_session.regID.equals(getLockOwner())) m_file.delete();
  }
}
