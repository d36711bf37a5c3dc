/*
 * tests the worklist table, its filters, row buttons and change marks, and the edit form and its
 * save, on the four fixture studies reloaded before each test. worklist renders a page as
 * worklist.jsp does: request parameters become filters, the filters select rows, and the form and
 * table come back as one string. The edit tests post the form fields on the mock request the
 * session was built from: qo_ fields carry what the form showed and qi_ fields the input, split
 * into date and time or into name parts. tearDown removes the config and lock files the tests may
 * write.
 */
package mellevex;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.ComboAction;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.EditToolbox;
import mellevex.tables.TableDescriptor;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Helper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.Assert.*;

/** the jobs of the worklist and edit pages, through the classes as the pages join them */
public class WorklistJobsTest {
  /**
   * one descriptor over all worklist columns, used for filtering, rendering and the filter form
   */
  private final TableDescriptor td = new TableDescriptor(WorklistResult.COLUMNS);

  @Before
  public void setUp() throws Exception {
    StudyFixture.loadStudies();
    // deleted so the edit test compares the header with exactly what its save writes
    new File("var/data/9.9.2/.info/header").delete();
  }

  @After
  public void tearDown() {
    new File("site/conf/gui.rec").delete();
    new File("var/locks/9.9.1").delete();
    new File("var/locks/9.9.2").delete();
    new File("var/locks/9.9.3").delete();
  }

  private String worklist(Map<String, String[]> params) throws Exception {
    IMSession s = StudyFixture.session(new MockHttpServletRequest("GET", "/worklist.jsp"));
    Map<String, String> filters = td.processFilters(params);
    // rights come from the signed-on session; the filter form comes before the table
    return td.getFilterForm(filters) + td.getHtml(s, WorklistResult.select(td, filters), new ComboAction(td, "study", s.regRights, 1, false));
  }

  @Test
  public void worklistShowsEachStudyThroughItsTypes() throws Exception {
    String html = worklist(new HashMap<String, String[]>());
    // Jones^John^J^Mr^Jr shows as "Jones, John J Jr.": the prefix Mr is left out and the suffix
    // gets a dot; STYDATE and STYTIME join into one date and time
    assertTrue(html.contains("<TD>Jones, John J Jr.</TD><TD>P1</TD><TD>" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + " 08:30:00</TD>"));
    // Smith^Anna^^Dr shows as "Smith, Anna", the empty description as an empty cell, and PRIORITY
    // 30, MAINST 2 and CHANGED New as Low, Reported and New
    assertTrue(html.contains("<TD>Smith, Anna</TD><TD>P3</TD><TD>2024-01-06 10:10:10</TD><TD>CR</TD><TD></TD><TD>Low</TD><TD>Reported</TD><TD>New</TD>"));
  }

  @Test
  public void filtersSelectStudiesAndAreShownInWords() throws Exception {
    Map<String, String[]> params = new HashMap<String, String[]>();
    params.put("fPANM", new String[] {"Jones^J*"});
    // a range in days: 9.9.1 is from today and passes, 9.9.2 from three days ago does not
    params.put("fSTDT", new String[] {"0 days-1 days"});
    String html = worklist(params);
    // the form repeats the filters in words, the name split at ^ into last and first
    assertTrue(html.contains("Patient name: <b>Last: </b>Jones<b>, First: </b>J*<b></b>; Study date: 0 days-1 days"));
    assertTrue(html.contains("P1") && !html.contains("P2") && !html.contains("P3"));

    // an unclosed quote in the name and an unclosed bracket in the date: the form only warns,
    // while select refuses the date filter, naming it by its label
    params.put("fPANM", new String[] {"\"Jones^J"});
    params.put("fSTDT", new String[] {"(2024"});
    assertTrue(td.getFilterForm(td.processFilters(params)).contains("This name filter can not be read"));
    try {
      WorklistResult.select(td, td.processFilters(params));
      fail("a broken date filter is refused");
    } catch(IMException e) {
      assertEquals("This filter can not be used: Study date = (2024", e.getMessage());
    }
  }

  /**
   * the HTML is split at each <TR, and the piece for the UID is found by its syui entry or, for a
   * remote study, by the end of its retrieve link; "" when nothing matches, so the caller's
   * contains fails
   */
  private static String row(String html, String uid) {
    for(String r : html.split("<TR")) {
      if(r.contains("\"syui\":\"" + uid + "\"") || r.contains("+" + uid + "\"")) return r;
    }
    return "";
  }

  @Test
  public void rowButtonsToolBarAndRetrieveLink() throws Exception {
    IMSession s = StudyFixture.session(new MockHttpServletRequest("GET", "/worklist.jsp"));
    new File("var/locks").mkdirs();
    // another user's lock makes 9.9.1 show its locker and not be editable, while at status 0 it
    // stays deletable
    java.nio.file.Files.write(new File("var/locks/9.9.1").toPath(), "someone".getBytes());
    String html = td.getHtml(s, WorklistResult.select(td, new HashMap<String, String>()), new ComboAction(td, "study", s.regRights, 1, false));
    String row1 = row(html, "9.9.1");
    assertTrue(row1.contains("comboWrite2Node(") && row1.contains("\"deletable\":true") && row1.contains("\"locker\":\"someone\"")
        && row1.contains("\"editable\":false"));
    // 9.9.3 at status 2 is above the default deletable status
    assertTrue(row(html, "9.9.3").contains("\"deletable\":false"));
    // 9.9.4 has RSRC hub2, so its row links to a retrieve of it from that device
    assertTrue(row(html, "9.9.4").contains("<A HREF=\"/archive/get.jsp?cDevStudy=hub2+9.9.4\" TITLE=\"Retrieve Brown^Bob\">"));
    assertTrue(new ComboAction(td, ComboAction.TYPE_BATCH, "E").getContent(s, null, null).startsWith("<SCRIPT language=\"JavaScript\">comboWriteBatch(\"E\", {"));
  }

  @Test
  public void viewedAndChangedStudiesAreMarked() throws Exception {
    // with ANYCHANGE both Changed (9.9.2) and New (9.9.3) mark a row, None (9.9.1) and no value
    // (9.9.4) do not
    IMTypeCHGD.setChangedPresentation(IMTypeCHGD.ANYCHANGE);
    String html = worklist(new HashMap<String, String[]>());
    assertTrue(html.contains("Changed\"><TD id=\"r") && html.contains("\"isChanged\":true"));
    List<WorklistResult> rows = WorklistResult.select(td, new HashMap<String, String>());
    for(WorklistResult r : rows) {
      if(r.getValue("SYUI").startsWith("9.9.")) {
        // the UID is the assertion message, so a failure names the study
        assertEquals(r.getValue("SYUI"), r.getValue("SYUI").matches("9\\.9\\.[23]") ? "Changed" : "", r.getRowClass());
      }
    }
  }

  @Test
  public void savingTheFormUnchangedLeavesTheStudyUnchanged() throws Exception {
    // the stored time has a fraction that the form leaves out, showing 10:10:10
    IMEnv.getDB().createStatement().executeUpdate("UPDATE study SET STYTIME='101010.250' WHERE STYIUID='9.9.3'");
    MockHttpServletRequest req = new MockHttpServletRequest("POST", "/editstudy.jsp");
    IMSession s = StudyFixture.session(req);
    assertTrue(EditToolbox.getEditForm(s, "9.9.3").contains("name=\"qi_STDT_t\" value=\"10:10:10\""));
    // though each qo_ field is "x", posting the date, time and name parts as stored leaves CHANGED
    // at New, so the missing fraction is not taken as a change
    req.addParameter("qo_STDT", "x");
    req.addParameter("qi_STDT_d", "2024-01-06");
    req.addParameter("qi_STDT_t", "10:10:10");
    req.addParameter("qo_PANM", "x");
    req.addParameter("qi_PANM_last", "Smith");
    req.addParameter("qi_PANM_first", "Anna");
    req.addParameter("qi_PANM_pref", "Dr");
    EditToolbox.saveStudy(s, "9.9.3");
    assertEquals("New", WorklistResult.get("9.9.3").getValue("CHGD"));
  }

  @Test
  public void editingSavesTheRowAndTheModificationAndRefusesMalformedValues() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest("POST", "/editstudy.jsp");
    IMSession s = StudyFixture.session(req);
    String form = EditToolbox.getEditForm(s, "9.9.2");
    assertTrue(form.contains("name=\"qi_PANM_first\" size=10 value=\"Jane\"") && form.contains("name=\"qi_STDT_t\" value=\"14:15:00\""));
    req.addParameter("qo_PANM", "x");
    req.addParameter("qi_PANM_last", "Doe");
    req.addParameter("qi_PANM_first", "Jane");
    req.addParameter("qo_STDT", "x");
    // 2024-02-30 is not a date; 2024 is a leap year, so 2024-02-29 passes below, and 9:05 becomes
    // 090500
    req.addParameter("qi_STDT_d", "2024-02-30");
    req.addParameter("qi_STDT_t", "9:05");
    try {
      EditToolbox.saveStudy(s, "9.9.2");
      fail("30 February is refused");
    } catch(IMException e) {
      assertEquals("Study date: Not a date; please write it as YYYY-MM-DD", e.getMessage());
    }
    req.setParameter("qi_STDT_d", "2024-02-29");
    // the save writes the row, sets CHANGED to Changed and writes the changed fields into
    // .info/header, one tag, value representation and value per line
    EditToolbox.saveStudy(s, "9.9.2");
    WorklistResult study = WorklistResult.get("9.9.2");
    assertEquals("Doe^Jane 20240229_090500 Changed", study.getValue("PANM") + " " + study.getValue("STDT") + " " + study.getValue("CHGD"));
    assertEquals("(0010,0010) PN Doe^Jane\n(0008,0020) DA 20240229\n(0008,0030) TM 090500\n",
        Helper.readTextFile("var/data/9.9.2/.info/header"));
  }

  @Test
  public void aFieldKeptInACustomFieldIsSavedThereByTheArchive() throws Exception {
    // removed so the file holds only what this save writes
    new File("var/data/9.9.1/.info/custom").delete();
    MockHttpServletRequest req = new MockHttpServletRequest("POST", "/editstudy.jsp");
    IMSession s = StudyFixture.session(req);
    assertTrue(EditToolbox.getEditForm(s, "9.9.1").contains("name=\"qi_SCDT_d\""));
    for(String[] p : new String[][] {{"qo_SCDT", "x"}, {"qi_SCDT_d", "2026-01-05"}, {"qi_SCDT_t", "9:30"}}) req.addParameter(p[0], p[1]);
    EditToolbox.saveStudy(s, "9.9.1");
    // SCDT is saved in the row and also as ScheduledDate and ScheduledTime lines in .info/custom
    assertEquals("20260105_093000", WorklistResult.get("9.9.1").getValue("SCDT"));
    assertEquals("ScheduledDate 20260105\nScheduledTime 093000\n", Helper.readTextFile("var/data/9.9.1/.info/custom"));
  }

  @Test
  public void editingSeveralStudiesSavesOnlyWhatWasChangedIntoEach() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest("POST", "/editstudy.jsp");
    IMSession s = StudyFixture.session(req);
    new File("var/locks").mkdirs();
    // another user's lock on 9.9.2 makes the form for both studies fail
    java.nio.file.Files.write(new File("var/locks/9.9.2").toPath(), "someone".getBytes());
    try {
      EditToolbox.getEditForm(s, new String[] {"9.9.1", "9.9.2"});
      fail("a study locked by another user refuses the form");
    } catch(IMException e) {
      assertEquals("Locked by someone", e.getMessage());
    }
    assertFalse("a refused form leaves no lock", new File("var/locks/9.9.1").exists());
    new File("var/locks/9.9.2").delete();
    // the form shows the first study's values: CT head and priority 10
    String form = EditToolbox.getEditForm(s, new String[] {"9.9.1", "9.9.2"});
    assertTrue(form.contains("name=\"qo_SDES\" value=\"CT head\"") && form.contains("name=\"qo_PRIO\" value=\"10\""));
    // the description changes, priority and patient ID stay as shown, the date changes with the
    // time left, and only the first name changes
    for(String[] p : new String[][] {{"qo_SDES", "CT head"}, {"qi_SDES", "Follow-up"}, {"qo_PRIO", "10"}, {"qi_PRIO_pr", "10"}, {"qo_PAID", "P1"}, {"qi_PAID", "P1"},
        {"qo_STDT", StudyFixture.daysAgo(0) + "_083000"}, {"qi_STDT_d", "2024-05-06"}, {"qi_STDT_t", "08:30:00"},
        {"qo_PANM", "Jones^John^J^Mr^Jr"}, {"qi_PANM_last", "Jones"}, {"qi_PANM_first", "Jim"}, {"qi_PANM_mi", "J"}, {"qi_PANM_pref", "Mr"}, {"qi_PANM_postf", "Jr"}}) {
      req.addParameter(p[0], p[1]);
    }
    // the same posted fields are saved into each study in turn with the flag true; below, only
    // inputs differing from the shown value are applied
    for(String uid : new String[] {"9.9.1", "9.9.2"}) EditToolbox.saveStudy(s, uid, true);
    assertEquals("Follow-up 10 P1", WorklistResult.get("9.9.1").getValue("SDES") + " " + WorklistResult.get("9.9.1").getValue("PRIO") + " " + WorklistResult.get("9.9.1").getValue("PAID"));
    // 9.9.2 keeps priority 20 and patient P2, as those inputs equal what the form showed
    assertEquals("Follow-up 20 P2", WorklistResult.get("9.9.2").getValue("SDES") + " " + WorklistResult.get("9.9.2").getValue("PRIO") + " " + WorklistResult.get("9.9.2").getValue("PAID"));
    // the parts left as shown (the time, the name's other parts) keep each study's own
    assertEquals("20240506_083000 Jones^Jim^J^Mr^Jr", WorklistResult.get("9.9.1").getValue("STDT") + " " + WorklistResult.get("9.9.1").getValue("PANM"));
    // saved as the edit of one study saves it, without trailing empty parts
    assertEquals("20240506_141500 Jones^Jim", WorklistResult.get("9.9.2").getValue("STDT") + " " + WorklistResult.get("9.9.2").getValue("PANM"));
    assertTrue(Helper.readTextFile("var/data/9.9.2/.info/header").startsWith("(0010,0010) PN Jones^Jim\n"));
  }

  @Test
  public void anEmptyFieldOfTheFirstStudyKeepsTheOthersTimes() throws Exception {
    // 9.9.3, first in the form, has an empty study date and time; 9.9.1 and 9.9.2 get the planned
    // date 20240601 140000
    IMEnv.getDB().createStatement().executeUpdate("UPDATE study SET STYDATE='', STYTIME='' WHERE STYIUID='9.9.3'");
    IMEnv.getDB().createStatement().executeUpdate("UPDATE study SET THEDATE='20240601', THETIME='140000' WHERE STYIUID IN ('9.9.1', '9.9.2')");
    MockHttpServletRequest req = new MockHttpServletRequest("POST", "/editstudy.jsp");
    IMSession s = StudyFixture.session(req);
    EditToolbox.getEditForm(s, new String[] {"9.9.3", "9.9.1", "9.9.2"});
    // a date typed into the first study's empty study date; its empty planned date left as shown
    for(String[] p : new String[][] {{"qo_STDT", ""}, {"qi_STDT_d", "2024-07-07"}, {"qi_STDT_t", ""}, {"qo_SCDT", ""}, {"qi_SCDT_d", ""}, {"qi_SCDT_t", ""}}) {
      req.addParameter(p[0], p[1]);
    }
    // 9.9.3 takes the typed date with its still empty time, as 20240707_, while 9.9.1 and 9.9.2
    // keep their own times
    for(String uid : new String[] {"9.9.3", "9.9.1", "9.9.2"}) EditToolbox.saveStudy(s, uid, true);
    assertEquals("20240707_ 20240707_083000 20240707_141500", WorklistResult.get("9.9.3").getValue("STDT") + " "
        + WorklistResult.get("9.9.1").getValue("STDT") + " " + WorklistResult.get("9.9.2").getValue("STDT"));
    // the planned date left empty as shown keeps each study's own value
    assertEquals("20240601_140000 20240601_140000", WorklistResult.get("9.9.1").getValue("SCDT") + " " + WorklistResult.get("9.9.2").getValue("SCDT"));
  }
}
