package mellevex.util;

import java.io.IOException;

/** the lock owners of the studies of a page */
public class LockStatManager {

  public String getLockOwner(String studyUid) {
    try {
      IMLock lock = IMLock.createLocalStudyLock(studyUid, null);
      return lock.isLocked() ? lock.getLockOwner() : null;
    } catch(IOException e) {
      return null;
    }
  }
}
