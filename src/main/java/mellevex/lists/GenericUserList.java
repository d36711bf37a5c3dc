package mellevex.lists;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FolderToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** the saved lists (filters) of users and groups under $USERS_DATA/&lt;owner&gt;/filters; a group owns as #&lt;group&gt; */
public class GenericUserList {
  /** the list type of the saved worklist filters */
  public static final String FILTERS = "0";

  private static File dir(String owner) {
    return new File(IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters");
  }

  private static File file(String owner, String listName, String ext) {
    return new File(dir(owner), listName + ext);
  }

  /** a list may be deleted unless a semaphore (&lt;name&gt;.sem beside it) marks it in use */
  public static boolean isDeletable(int listType, String owner, String listName) {
    return !file(owner, listName, ".sem").exists();
  }

  /** a name for a list or folder: not empty, no path; IMException otherwise */
  public static String checkName(String name) throws IMException {
    if(name == null || name.trim().length() == 0 || name.contains("/") || name.startsWith(".")) {
      throw new IMException(LocalizedMessage.getSimpleMessage("LISTS_BAD_NAME") + ": \"" + (name == null ? "" : name) + "\"");
    }
    return name.trim();
  }

  /** the owner of the lists of the user's group: "#" and the group, "#" alone for a user of no group */
  public static String groupOwner(IMSession s) {
    return "#" + (s.regGroup == null ? "" : s.regGroup);
  }

  /** the user's own lists may be changed, a group's with the right G */
  private static void checkChange(IMSession s, String owner) throws IMException {
    if(!owner.equals(s.getProfileUser()) && !(owner.startsWith("#") && owner.length() > 1 && s.hasRight("G"))) {
      throw new IMException(LocalizedMessage.getSimpleMessage("LISTS_NOT_YOURS") + ": " + owner);
    }
  }

  /** the rows (LUSR owner, LLST name) of the user's lists and of the groups': all groups with the right G, else the own */
  public static List<Result> getLists(IMSession s) {
    List<Result> rows = new ArrayList<Result>();
    List<String> owners = new ArrayList<String>();
    owners.add(s.getProfileUser());
    if(s.hasRight("G")) {
      for(String d : Helper.sortCaseInSensitive(new File(IMEnvBase.getEnv("USERS_DATA")).list())) {
        if(d.startsWith("#")) owners.add(d);
      }
    } else if(s.regGroup != null) {
      owners.add("#" + s.regGroup);
    }
    for(String owner : owners) {
      String[] names = dir(owner).list((dir, n) -> n.endsWith(".rec"));
      if(names == null) continue;
      for(String n : Helper.sortCaseInSensitive(names)) {
        Result r = new Result();
        r.setValue("LUSR", owner);
        r.setValue("LLST", n.substring(0, n.length() - 4));
        rows.add(r);
      }
    }
    return rows;
  }

  private static IMException notFound(String owner, String listName) {
    return new IMException(LocalizedMessage.getSimpleMessage("LISTS_NOT_FOUND") + ": " + owner + "/" + listName);
  }

  /** the filters (column: filter string) of the list owner/name; IMException when it is not there */
  public static Map<String, String> load(String list) throws IMException {
    String[] on = FolderToolbox.decomposeFolderName(list);
    String owner = on[0], listName = on[1];
    File f = file(owner, checkName(listName), ".rec");
    if(!f.exists()) throw notFound(owner, listName);
    IMProperties p = new IMProperties();
    p.recRead(f.getPath());
    Map<String, String> filters = new LinkedHashMap<String, String>();
    for(String k : p.stringPropertyNames()) filters.put(k, p.getProperty(k));
    return filters;
  }

  public static void save(IMSession s, String owner, String listName, Map<String, String> filters) throws IMException {
    checkChange(s, owner);
    File f = file(owner, checkName(listName), ".rec");
    f.getParentFile().mkdirs();
    IMProperties p = new IMProperties();
    p.putAll(filters);
    p.recWrite(f.getPath());
  }

  private static void checkFree(String owner, String listName) throws IMException {
    if(!isDeletable(0, owner, listName)) {
      throw new IMException(LocalizedMessage.getSimpleMessage("OPER_SEMLOCKED") + ": " + owner + "/" + listName);
    }
  }

  /** the list owner/name; a list in use is left as it is */
  public static void delete(IMSession s, String list) throws IMException {
    String[] on = FolderToolbox.decomposeFolderName(list);
    String owner = on[0], listName = on[1];
    checkChange(s, owner);
    checkFree(owner, listName);
    if(!file(owner, checkName(listName), ".rec").delete()) throw notFound(owner, listName);
  }

  public static void rename(IMSession s, String list, String newName) throws IMException {
    String[] on = FolderToolbox.decomposeFolderName(list);
    String owner = on[0], listName = on[1];
    checkChange(s, owner);
    checkFree(owner, listName);
    File to = file(owner, checkName(newName), ".rec");
    if(to.exists()) throw new IMException(LocalizedMessage.getSimpleMessage("LISTS_EXISTS") + ": " + newName.trim());
    if(!file(owner, checkName(listName), ".rec").renameTo(to)) throw notFound(owner, listName);
  }

  /** the user's list owner/name takes the place of the group's list of the same name */
  public static void override(IMSession s, String list) throws IMException {
    String group = groupOwner(s), listName = FolderToolbox.decomposeFolderName(list)[1];
    checkFree(group, listName);
    save(s, group, listName, load(s.getProfileUser() + "/" + listName));
  }

  /** a new list of the user holding the filters of all the lists (owner/name); the first list's filter of a column wins */
  public static void merge(IMSession s, String[] lists, String newName) throws IMException {
    Map<String, String> filters = new LinkedHashMap<String, String>();
    for(int i = lists.length - 1; i >= 0; i--) filters.putAll(load(lists[i]));
    save(s, s.getProfileUser(), newName, filters);
  }
}
