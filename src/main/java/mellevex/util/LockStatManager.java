package mellevex.util;

/** the lock owners of the studies of a page */
public class LockStatManager {

  public String getLockOwner(String studyUid) {
    IMLock lock = IMLock.createLocalStudyLock(studyUid, null);
    return lock.isLocked() ? lock.getLockOwner() : null;
  }
}
