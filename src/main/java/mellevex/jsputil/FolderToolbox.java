package mellevex.jsputil;

/** the users' folders, stored as owner/name */
public class FolderToolbox {

  public static String[] decomposeFolderName(String fullFolderName) {
    int i = fullFolderName.indexOf('/');
    return new String[] {i < 0 ? "" : fullFolderName.substring(0, i), fullFolderName.substring(i + 1)};
  }
}
