package mellevex.lists;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/** the saved lists (filters) of users and groups under $USERS_DATA/&lt;owner&gt;/filters */
public class GenericUserList {

  /** a list may be deleted unless a semaphore (&lt;name&gt;.sem beside it) marks it in use */
  public static boolean isDeletable(int listType, String owner, String listName) {
    return !new File(IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters/" + listName + ".sem").exists();
  }
}
