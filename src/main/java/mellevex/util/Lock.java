package mellevex.util;

/** the ids that tell one holder of a lock from another */
public class Lock {

  /** a new id, unique on this server */
  public static String generateID() {
    return Long.toString(System.currentTimeMillis(), 36) + "." + Integer.toString(Helper.getCounter(), 36);
  }
}
