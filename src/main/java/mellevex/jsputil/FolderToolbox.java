/*
 * Maps a folder's full name, owner/name, to a text file under that owner's data, and lists, reads,
 * writes, renames and deletes those files. Names that come from the session user resolve under
 * s.getProfileUser(). Each name passes GenericUserList.checkName before it becomes a path.
 * addStudies reads through getStudies and merges with what the file already holds, then writes the
 * whole list back.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** the users' folders, stored as owner/name: $USERS_DATA/&lt;owner&gt;/folders/&lt;name&gt;, a study UID a line */
public class FolderToolbox {

  public static String[] decomposeFolderName(String fullFolderName) {
    // Only the first '/' splits, e.g. "ann/a/b" gives {"ann", "a/b"}; without a '/', indexOf is
    // -1, so the owner is empty and the name is the whole string.
    int i = fullFolderName.indexOf('/');
    return new String[] {i < 0 ? "" : fullFolderName.substring(0, i), fullFolderName.substring(i + 1)};
  }

  private static File file(String owner, String name) {
    // The path is joined as text, so an empty name gives the owner's folders directory itself,
    // which getFolders lists.
    return new File(IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/folders/" + name);
  }

  /** the rows (LUSR owner, FLDR owner/name) of the user's folders */
  public static List<Result> getFolders(IMSession s) {
    List<Result> rows = new ArrayList<Result>();
    // list() is null when that directory is missing, which gives no rows.
    String[] names = file(s.getProfileUser(), "").list();
    for(String n : Helper.sortCaseInSensitive(names == null ? new String[0] : names)) {
      Result r = new Result();
      r.setValue("LUSR", s.getProfileUser());
      r.setValue("FLDR", s.getProfileUser() + "/" + n);
      rows.add(r);
    }
    return rows;
  }

  /** the study UIDs of the folder owner/name; IMException when there is no such folder */
  public static List<String> getStudies(String fullFolderName) throws IMException {
    String[] on = decomposeFolderName(fullFolderName);
    String text = Helper.readTextFile(file(on[0], GenericUserList.checkName(on[1])).getPath());
    if(text == null) throw new IMException(LocalizedMessage.getSimpleMessage("LISTS_NOT_FOUND") + ": " + fullFolderName);
    // An empty file gives an empty list, since "".split would give one empty UID; Arrays.asList is
    // fixed-size, so callers can't add to it.
    return text.length() == 0 ? new ArrayList<String>() : Arrays.asList(text.split("\n"));
  }

  /** adds the studies to the user's folder, which is made when it is new */
  public static void addStudies(IMSession s, String name, List<String> studies) throws IMException {
    File f = file(s.getProfileUser(), GenericUserList.checkName(name));
    // The LinkedHashSet keeps the stored order, appends the new UIDs after it and drops any UID
    // given twice.
    Set<String> all = new LinkedHashSet<String>(f.exists() ? getStudies(s.getProfileUser() + "/" + name.trim()) : new ArrayList<String>());
    all.addAll(studies);
    // Makes $USERS_DATA/<owner>/folders the first time the user stores a folder.
    f.getParentFile().mkdirs();
    Helper.writeTextFile(f.getPath(), String.join("\n", all));
  }

  public static void delete(IMSession s, String name) throws IMException {
    // File.delete is false for a missing file, which is reported as not found.
    if(!file(s.getProfileUser(), GenericUserList.checkName(name)).delete()) {
      throw new IMException(LocalizedMessage.getSimpleMessage("LISTS_NOT_FOUND") + ": " + name);
    }
  }

  public static void rename(IMSession s, String name, String newName) throws IMException {
    File to = file(s.getProfileUser(), GenericUserList.checkName(newName));
    // An existing target is refused before the rename, so no folder is overwritten.
    if(to.exists()) throw new IMException(LocalizedMessage.getSimpleMessage("LISTS_EXISTS") + ": " + newName.trim());
    if(!file(s.getProfileUser(), GenericUserList.checkName(name)).renameTo(to)) {
      throw new IMException(LocalizedMessage.getSimpleMessage("LISTS_NOT_FOUND") + ": " + name);
    }
  }
}
