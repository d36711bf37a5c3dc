/*
 * tests saved filter lists, worklist folders, scheduled tasks and order groups. Each test writes
 * through the store classes and then renders the rows through TableDescriptor with a ComboAction
 * of the matching type, asserting on the script calls in the HTML. setUp clears the owners'
 * directories and var/tasks and rewrites the two Access rows, so each test starts with no lists,
 * folders or tasks whatever ran before. The two sessions share the group tl_rad and differ only in
 * G, which decides what each may change and see.
 */
package mellevex;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.ComboAction;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.TaskToolbox;
import mellevex.lists.GenericUserList;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** the saved lists, folders, tasks and order groups, through their stores and ComboAction as their pages join them */
public class TablesJobsTest {
  /**
   * the two users and two groups ('#' marks a group) whose directories under var/users the tests
   * write into
   */
  private static final String[] OWNERS = {"tl_anna", "tl_rita", "#tl_rad", "#tl_card"};
  /**
   * built from the same user, group and rights that setUp writes into Access
   */
  private final IMSession anna = new IMSession("tl_anna", "tl_rad", "R");
  private final IMSession rita = new IMSession("tl_rita", "tl_rad", "RG");

  @Before
  public void setUp() throws Exception {
    for(String o : OWNERS) Helper.removeDirectoryRecursively("var/users/" + o);
    Helper.removeDirectoryRecursively("var/tasks");
    // REPLACE lets this run again on every test instead of failing on an ID already there
    IMEnv.getDB().createStatement().executeUpdate("REPLACE INTO Access (ID, RIGHTS, AGROUP) VALUES ('tl_anna', 'R', 'tl_rad'), ('tl_rita', 'RG', 'tl_rad')");
  }

  /**
   * every table is rendered with listType FILTERS in the ComboAction parameters, whatever its
   * type; the returned HTML is what the assertions search
   */
  private static String table(IMSession s, String[] cols, List<? extends Result> rows, int type) throws Exception {
    TableDescriptor td = new TableDescriptor(cols);
    Properties pars = new Properties();
    pars.setProperty("listType", GenericUserList.FILTERS);
    return td.getHtml(s, rows, new ComboAction(td, type, s.regRights, pars));
  }

  private static String lists(IMSession s) throws Exception {
    return table(s, new String[] {"LUSR", "LLST"}, GenericUserList.getLists(s), ComboAction.TYPE_LIST);
  }

  @Test
  public void listsAreSavedFiltersOfUsersAndGroups() throws Exception {
    GenericUserList.save(anna, "tl_anna", "ct", Collections.singletonMap("MODS", "CT"));
    GenericUserList.save(rita, "#tl_rad", "mr", Collections.singletonMap("MODS", "MR"));
    GenericUserList.save(rita, "#tl_card", "us", Collections.singletonMap("PAID", "P4"));
    assertEquals("{MODS=MR}", GenericUserList.load("#tl_rad/mr").toString());
    // anna has no G, so saving into her own group is refused with the group named
    try {
      GenericUserList.save(anna, "#tl_rad", "x", Collections.singletonMap("MODS", "CT"));
      fail("without G a group's list is not changed");
    } catch(IMException e) {
      assertEquals("You may not change the lists of: #tl_rad", e.getMessage());
    }
    // a user sees the own group's lists, with G all groups'
    String html = lists(anna);
    // the first argument of comboWriteList is the rights string shown for that row
    assertTrue(html.contains("comboWriteList(\"R\", \"tl_anna\", \"ct\", \"ct\", true,"));
    // the '#' of a group owner is percent-encoded twice in the page, so #tl_rad appears as
    // %2523tl_rad
    assertTrue(html.contains("comboWriteList(\"w\", \"%2523tl_rad\", \"mr\", \"mr\", true,") && !html.contains("tl_card"));
    assertTrue(lists(rita).contains("comboWriteList(\"RG\", \"%2523tl_card\", \"us\", \"us\", true,"));

    // rename keeps the owner and changes the name only; a name of blanks is refused
    GenericUserList.rename(anna, "tl_anna/ct", "ct new");
    try {
      GenericUserList.rename(anna, "tl_anna/ct new", " ");
      fail("an empty name is refused");
    } catch(IMException e) {
      assertEquals("Not a name: \" \"", e.getMessage());
    }
    // the three filters are joined: MODS is CT in the first list and MR in the third, and the
    // result keeps CT, so an earlier list's value wins; the TreeMap only sorts the keys so the
    // string is stable
    GenericUserList.merge(rita, new String[] {"tl_anna/ct new", "#tl_card/us", "#tl_rad/mr"}, "all");
    assertEquals("{MODS=CT, PAID=P4}", new java.util.TreeMap<String, String>(GenericUserList.load("tl_rita/all")).toString());
    // copies rita's list to her group under the same name, as the next line shows
    GenericUserList.override(rita, "tl_rita/all");
    assertEquals(GenericUserList.load("tl_rita/all"), GenericUserList.load("#tl_rad/all"));
    // a list lives in var/users/<owner>/filters/<name>.rec, the file checked below
    GenericUserList.delete(anna, "tl_anna/ct new");
    assertFalse(new File("var/users/tl_anna/filters/ct new.rec").exists());
  }

  @Test
  public void listRightsFollowOwnerGroupAndUse() throws Exception {
    GenericUserList.save(rita, "#tl_rad", "mr", Collections.singletonMap("MODS", "MR"));
    GenericUserList.save(rita, "#tl_card", "us", Collections.singletonMap("MODS", "US"));
    GenericUserList.save(rita, "tl_rita", "mr", Collections.singletonMap("MODS", "MR"));
    GenericUserList.save(rita, "tl_rita", "own", Collections.singletonMap("MODS", "CR"));
    // a .sem file beside the list's .rec marks the list as in use
    new File("var/users/tl_rita/filters/own.sem").createNewFile();
    String html = lists(rita);
    // G: w for the own group's list only; o where the group holds a list of the same name; a list in use is not deletable
    assertTrue(html.contains("comboWriteList(\"RGw\", \"%2523tl_rad\", \"mr\""));
    assertTrue(html.contains("comboWriteList(\"RG\", \"%2523tl_card\", \"us\""));
    assertTrue(html.contains("comboWriteList(\"RGo\", \"tl_rita\", \"mr\", \"mr\", true,"));
    assertTrue(html.contains("comboWriteList(\"RG\", \"tl_rita\", \"own\", \"own\", false,"));
    try {
      GenericUserList.delete(rita, "tl_rita/own");
      fail("a list in use stays");
    } catch(IMException e) {
      assertEquals("In use: tl_rita/own", e.getMessage());
    }
  }

  @Test
  public void foldersHoldStudiesOfTheWorklist() throws Exception {
    StudyFixture.loadStudies();
    // 9.9.3 is added a second time and 9.9.0 is not in the study table, yet the folder later
    // yields only 9.9.1 and 9.9.3, in that order
    FolderToolbox.addStudies(anna, "cases", Arrays.asList("9.9.1", "9.9.3"));
    FolderToolbox.addStudies(anna, "cases", Arrays.asList("9.9.3", "9.9.0"));
    FolderToolbox.addStudies(anna, "old", Arrays.asList("9.9.2"));
    String html = table(anna, new String[] {"FLDR"}, FolderToolbox.getFolders(anna), ComboAction.TYPE_FOLDER);
    // a folder is written as a comboWriteFolder call and shown in the FLDR column as owner/name
    assertTrue(html.contains("comboWriteFolder(\"R\", \"tl_anna\", \"cases\",") && html.contains("<TD>tl_anna/old</TD>"));
    List<WorklistResult> studies = WorklistResult.get(FolderToolbox.getStudies("tl_anna/cases"));
    assertEquals(2, studies.size());
    assertEquals("9.9.3", studies.get(1).getValue("SYUI"));
    try {
      FolderToolbox.rename(anna, "cases", "old");
      fail("a taken name is refused");
    } catch(IMException e) {
      assertEquals("The name is taken: old", e.getMessage());
    }
    // after the rename and the delete only tl_anna/done is left
    FolderToolbox.rename(anna, "cases", "done");
    FolderToolbox.delete(anna, "old");
    assertEquals("[tl_anna/done]", FolderToolbox.getFolders(anna).stream().map(r -> r.getValue("FLDR")).collect(java.util.stream.Collectors.toList()).toString());
  }

  @Test
  public void tasksAreEditedSuspendedAndDeleted() throws Exception {
    // a task is a file in var/tasks with quoted TIME and COMMAND values; b is written first though
    // it is due later
    new File("var/tasks").mkdirs();
    Helper.writeTextFile("var/tasks/b.task", "TIME=\"2099-01-02 00:00:00\"\nCOMMAND=\"echo b\"\n");
    Helper.writeTextFile("var/tasks/a.task", "TIME=\"2099-01-01 00:00:00\"\nCOMMAND=\"echo a\"\n");
    // the nulls leave b's time and command as they are, and true suspends it, shown as Suspended
    // in the TSTA column
    TaskToolbox.edit("b.task", null, null, true);
    String html = table(rita, new String[] {"TTIM", "TCMD", "TSTA"}, TaskToolbox.getTasks(), ComboAction.TYPE_TASK);
    // a.task's row is written before b.task's row
    assertTrue(html.indexOf("comboWriteTask(\"RG\", \"a.task\",") < html.indexOf("<TD>2099-01-02 00:00:00</TD><TD>echo b</TD><TD>Suspended</TD>"));
    try {
      // 30 February does not exist, so the time is refused
      TaskToolbox.edit("a.task", "2099-02-30 10:00:00", "echo x", false);
      fail("not a time");
    } catch(IMException e) {
      assertTrue(e.getMessage().startsWith("Not a time"));
    }
    TaskToolbox.edit("b.task", "2099-03-01 10:00:00", "echo c", false);
    // read gives the values without their quotes, and only COMMAND and TIME after this save
    assertEquals("{COMMAND=echo c, TIME=2099-03-01 10:00:00}", new java.util.TreeMap<Object, Object>(TaskToolbox.read("b.task")).toString());
    TaskToolbox.delete("a.task");
    assertEquals(1, TaskToolbox.getTasks().size());
  }

  @Test
  public void orderGroupsLinkTheirStudies() throws Exception {
    StudyFixture.loadStudies();
    // 9.9.1 and 9.9.2 get the parent 9.9.0, the other fixture studies an empty one
    IMEnv.getDB().createStatement().executeUpdate("UPDATE study SET PSTYIUID=IF(STYIUID IN ('9.9.1', '9.9.2'), '9.9.0', '') WHERE STYIUID LIKE '9.9.%'");
    Properties back = new Properties();
    // the cBack value is written into each order group call right after the parent UID
    back.setProperty("cBack", "/worklist.jsp?fPAID=P*");
    TableDescriptor td = new TableDescriptor(new String[] {"PAID"});
    // rows with and without a parent each get a comboWriteOrderGrouping call, the latter with an
    // empty UID; selectGroup then finds the two children of 9.9.0
    String html = td.getHtml(anna, WorklistResult.select(td, Collections.<String, String>emptyMap()), new ComboAction(td, ComboAction.TYPE_ORDERGROUP, "R", back));
    assertTrue(html.contains("comboWriteOrderGrouping(\"9.9.0\", \"/worklist.jsp?fPAID=P*\",") && html.contains("comboWriteOrderGrouping(\"\", "));
    assertEquals(2, WorklistResult.selectGroup("9.9.0").size());
  }
}
