/*
 * Tests the query/retrieve and media jobs of QRResult, ComboAction, WorklistResult and
 * PriorToolbox against the DICOM nodes QRNODE and QRARCHIVE and this server's study table and
 * repository. Helpers build a one-column filter, query a node, reduce rows to a sorted string of
 * UID suffixes, and delete a study's row and data directory so a test can start without it.
 * Retrievals, moves and imports finish in the background, so tests poll with sleeps until the
 * study arrives. Two tests check filters: the node's results against the SQL select of the same
 * studies, and the DICOM keys that getQRKeys builds from each filter.
 */
package mellevex.imtables;

import mellevex.StudyFixture;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.Assert.*;

/** the jobs of the query/retrieve and media pages, on the DICOM nodes' stand-in and the dicom component that run.sh starts */
public class QRJobsTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own descriptor of the QR
   * columns.
   */
  private final TableDescriptor td = new TableDescriptor(QRResult.COLUMNS);

  private static Map<String, String> filter(String col, String f) {
    return Collections.singletonMap(col, f);
  }

  private List<QRResult> query(String node, String col, String f) throws IMException {
    // A null column gives an empty filter map, so the node returns all its studies.
    return QRResult.query(td, node, col == null ? Collections.<String, String>emptyMap() : filter(col, f));
  }

  private static String uids(List<? extends mellevex.tables.Result> rows, String prefix) {
    TreeSet<String> s = new TreeSet<String>();
    // UIDs 2.25.7002 and 2.25.7001 with prefix 2.25.700 give "12": the TreeSet sorts and drops
    // duplicates, and rows without the prefix are ignored. The string reads unambiguously only
    // while each suffix is one character.
    for(mellevex.tables.Result r : rows) if(r.getValue("SYUI").startsWith(prefix)) s.add(r.getValue("SYUI").substring(prefix.length()));
    return String.join("", s);
  }

  private static void forget(String uid) throws Exception {
    IMEnv.getDB().createStatement().executeUpdate("DELETE FROM study WHERE STYIUID='" + uid + "'");
    // Removes the files as well as the row, so a later retrieval or import starts as if the study
    // had never been here.
    Helper.removeDirectoryRecursively(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA") + "/" + uid);
  }

  /** waits until the study's retrieval ended and its row is in the study table */
  private static WorklistResult arrived(String uid) throws Exception {
    // Up to 100 tries of 200 ms, 20 seconds, ending as soon as the study is no longer staged and
    // its row exists; after a timeout the assert fails or the returned row may be null.
    for(int i = 0; i < 100 && (PriorToolbox.isStagedQR(uid) || WorklistResult.get(uid) == null); i++) Thread.sleep(200);
    assertFalse(PriorToolbox.isStagedQR(uid));
    return WorklistResult.get(uid);
  }

  @Test
  public void queryFindsTheNodesStudiesThatPassTheFilters() throws Exception {
    List<QRResult> rows = query("QRNODE", "PANM", "Jones^J*");
    assertEquals("12", uids(rows, "2.25.700"));
    // The second row's fields, with date and time joined by "_" and the node's name as source.
    assertEquals("Jones^John^J^Mr^Jr Q1 20240106_101000 CT CT head QRNODE", rows.get(1).getValue("PANM") + " " + rows.get(1).getValue("PAID")
        + " " + rows.get(1).getValue("STDT") + " " + rows.get(1).getValue("MODS") + " " + rows.get(1).getValue("SDES") + " " + rows.get(1).getValue("RSRC"));
    // ";" separates alternatives, so MR or US match the studies ending 2 and 4.
    assertEquals("24", uids(query("QRNODE", "MODS", "MR;US"), "2.25.700"));
    IMSession s = StudyFixture.session(new MockHttpServletRequest("GET", "/archive/qr.jsp"));
    // The script's arguments are the rights, node, study UID, patient name and three booleans; the
    // retrieve test shows the first two changing as the study is staged and then arrives.
    String combo = new ComboAction(td, ComboAction.TYPE_QR, s.regRights).getContent(s, rows.get(0), "r0c0");
    assertTrue(combo, combo.startsWith("<SCRIPT language=\"JavaScript\">comboWriteQR(\"" + s.regRights + "\", \"QRNODE\", \"2.25.7002\", \"Jones^Jane\", false, false, true, {"));
    try {
      // A source that is not a DICOM node is refused before any query.
      query("nowhere", null, null);
      fail("a source that is no DICOM node is refused");
    } catch(IMException e) {
      assertEquals("This source is not a DICOM node: nowhere", e.getMessage());
    }
  }

  /** the node's answer filtered in memory gives the studies that the SQL clause of the same filter selects from the same studies */
  @Test
  public void queryAndMemoryMatchSelectAsTheSqlClauses() throws Exception {
    // Each study of the node goes into the local study table with the same fields, its STDT split
    // at "_" into date and time, after forget removes any leftover.
    for(QRResult r : query("QRNODE", null, null)) {
      forget(r.getValue("SYUI"));
      String[] dt = r.getValue("STDT").split("_");
      IMEnv.getDB().createStatement().executeUpdate("INSERT INTO study SET STYIUID='" + r.getValue("SYUI") + "', PATNAME='" + r.getValue("PANM")
          + "', PATID='" + r.getValue("PAID") + "', STYDATE='" + dt[0] + "', STYTIME='" + dt[1] + "', STYDESC='" + r.getValue("SDES") + "'");
    }
    TableDescriptor wl = new TableDescriptor(WorklistResult.COLUMNS);
    String[][] cases = {{"PANM", "Jones^J*"}, {"PANM", "{!}Jones^Jane"}, {"PANM", "Jones^!Jane"}, {"PANM", "*^An*;Bob"}, {"PANM", "Smith"},
        {"SDES", "*knee*;*head*"}, {"SDES", "!CT*"}, {"STDT", "20240101-20240109"}, {"STDT", "(20230101-20241231)(!6)()"},
        {"STDT", "(20230101-20241231)()(09:00-15:00)"}, {"STDT", "(20230101-20241231)()(!09:00-11:00)"}};
    for(String[] c : cases) {
      // For each filter, the suffixes the SQL select finds must equal those from the node's answer
      // filtered in memory.
      assertEquals(c[0] + " " + c[1], uids(WorklistResult.select(wl, filter(c[0], c[1])), "2.25.700"), uids(query("QRNODE", c[0], c[1]), "2.25.700"));
    }
    // Removes the copied rows and any data again.
    for(QRResult r : query("QRNODE", null, null)) forget(r.getValue("SYUI"));
  }

  @Test
  public void queryKeysOfNamesDatesRangesAndNegations() throws Exception {
    // Each case is column, filter and expected keys. A filter the node cannot express, such as a
    // negation or several alternatives, gets a broader key, down to an empty value, which in DICOM
    // matches any value; "0 days-7 days" becomes the range from seven days ago to today, and
    // "12:00-16:00" becomes "1200-1600".
    String[][] cases = {
        {"PANM", "Jones^J*", "0010,0010=Jones^J*"}, {"PANM", "{!}Jones^Jane", "0010,0010=*"}, {"PANM", "Jones^!Jane", "0010,0010=Jones*"},
        {"PANM", "*^An*;Bob", "0010,0010=*"}, {"PANM", "Jones", "0010,0010=Jones"}, {"PAID", "Q1;Q2", "0010,0020="},
        {"SDES", "*knee*", "0008,1030=*knee*"}, {"SDES", "!CT*", "0008,1030="},
        {"STDT", "20240101-20240109", "0008,0020=20240101-20240109 0008,0030="},
        {"STDT", "20240106-", "0008,0020=20240106- 0008,0030="},
        {"STDT", "0 days-7 days", "0008,0020=" + StudyFixture.daysAgo(7) + "-" + StudyFixture.daysAgo(0) + " 0008,0030="},
        {"STDT", "(20240101-20240131)(!6)(12:00-16:00)", "0008,0020=20240101-20240131 0008,0030=1200-1600"},
        {"STDT", "(20240101-20240131)()(!09:00-11:00)", "0008,0020=20240101-20240131 0008,0030="}};
    for(String[] c : cases) {
      Map<String, String> keys = QRResult.getQRKeys(td, filter(c[0], c[1]));
      String s = "";
      // Only the keys named in the expected string are compared, each with its value from the
      // returned map, null when missing.
      for(String k : c[2].split(" ")) s += (s.isEmpty() ? "" : " ") + k.split("=")[0] + "=" + keys.get(k.split("=")[0]);
      assertEquals(c[0] + " " + c[1], c[2], s);
    }
    // The keys come in this fixed order: patient name, patient ID, study date, study time,
    // modality, study description and study instance UID.
    assertEquals("0010,0010 0010,0020 0008,0020 0008,0030 0008,0060 0008,1030 0020,000d", String.join(" ", QRResult.getQRKeys(td, filter("SDES", "*")).keySet()));
    try {
      // An unclosed date filter is refused, the message naming the column title and the filter.
      QRResult.getQRKeys(td, filter("STDT", "(2024"));
      fail("a broken date filter is refused");
    } catch(IMException e) {
      assertEquals("This filter can not be used: Study date = (2024", e.getMessage());
    }
  }

  @Test
  public void retrieveStagesTheStudyUntilItIsHere() throws Exception {
    // The study must be absent so that its staging shows.
    forget("2.25.7003");
    List<QRResult> rows = query("QRNODE", "PANM", "Smith^Anna");
    IMSession s = StudyFixture.session(new MockHttpServletRequest("GET", "/archive/qr.jsp"));
    ComboAction combo = new ComboAction(td, ComboAction.TYPE_QR, s.regRights);
    // With a null destination the study comes to this server; the call returns while the retrieval
    // still runs.
    PriorToolbox.retrieve("QRNODE", "2.25.7003", null);
    // Right after the call the combo shows the staged state; after arrival the first two booleans
    // flip.
    assertTrue(combo.getContent(s, rows.get(0), "r0c0").contains("\"Smith^Anna^^Dr\", false, true, true,"));
    WorklistResult study = arrived("2.25.7003");
    // The arrived row has source LOCAL and one image.
    assertEquals("Smith^Anna^^Dr 20231115_093000 CR 1 LOCAL", study.getValue("PANM") + " " + study.getValue("STDT") + " "
        + study.getValue("MODS") + " " + study.getValue("NIMG") + " " + study.getValue("RSRC"));
    assertTrue(new File(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA") + "/2.25.7003/2.25.7003.1.1.dcm").isFile());
    assertTrue(combo.getContent(s, rows.get(0), "r0c0").contains("\"Smith^Anna^^Dr\", true, false, true,"));
    forget("2.25.7003");
  }

  /** a worklist row shown from a DICOM node links to /archive/get.jsp, whose retrieval makes it a study of this server */
  @Test
  public void retrieveLinkOfAWorklistRowFetchesTheStudy() throws Exception {
    forget("2.25.7001");
    IMEnv.getDB().createStatement().executeUpdate("INSERT INTO study SET STYIUID='2.25.7001', RSRC='QRNODE', PATNAME='Jones^John'");
    IMSession s = StudyFixture.session(new MockHttpServletRequest("GET", "/worklist.jsp"));
    TableDescriptor wl = new TableDescriptor(WorklistResult.COLUMNS);
    // A worklist row whose source is a node links to get.jsp with node and UID joined by "+", the
    // URL form of a space.
    String link = new ComboAction(wl, "study", s.regRights, 1, false).getContent(s, WorklistResult.get("2.25.7001"), "r0c0");
    assertTrue(link, link.startsWith("<A HREF=\"/archive/get.jsp?cDevStudy=QRNODE+2.25.7001\" TITLE=\"Retrieve Jones^John\">"));
    PriorToolbox.retrieve("QRNODE", "2.25.7001", null);
    assertEquals("LOCAL 2", arrived("2.25.7001").getValue("RSRC") + " " + WorklistResult.get("2.25.7001").getValue("NIMG"));
    forget("2.25.7001");
    try {
      // A server of the network is not accepted as a DICOM node.
      PriorToolbox.retrieve("hub2", "9.9.4", null);
      fail("a server of the network is no DICOM node");
    } catch(IMException e) {
      assertEquals("This source is not a DICOM node: hub2", e.getMessage());
    }
  }

  @Test
  public void moveSendsTheStudyToAnotherNode() throws Exception {
    // With QRARCHIVE as destination the node sends the study there, so nothing is staged here.
    PriorToolbox.retrieve("QRNODE", "2.25.7004", "QRARCHIVE");
    assertFalse(PriorToolbox.isStagedQR("2.25.7004"));
    // Up to 50 tries of 200 ms, 10 seconds, until QRARCHIVE lists the study.
    for(int i = 0; i < 50 && query("QRARCHIVE", "PAID", "Q4").isEmpty(); i++) Thread.sleep(200);
    assertEquals("Brown^Bob", query("QRARCHIVE", "PAID", "Q4").get(0).getValue("PANM"));
  }

  /** a medium of two studies (dcmmkdir) lists them from its DICOMDIR; Get imports one as a retrieval does */
  @Test
  public void mediaListsItsStudiesAndImportsOne() throws Exception {
    String dir = IMEnvBase.getEnv("MEDIA_DIR");
    Helper.removeDirectoryRecursively(dir);
    new File(dir + "/S1").mkdirs();
    for(String f : new String[] {"jones-jane", "brown-bob"}) {
      // Each study's dump is the common part followed by its own; dump2dcm turns it into a file
      // under S1 named by its first five characters upper-cased, and the text file is then
      // deleted.
      Helper.writeTextFile(dir + "/" + f, Helper.readTextFile("stubs/qrnode/common.dump") + Helper.readTextFile("stubs/qrnode/" + f + ".dump"));
      assertEquals(0, Helper.runCommandEx(new String[] {"dump2dcm", "-q", dir + "/" + f, dir + "/S1/" + f.substring(0, 5).toUpperCase()}).getExitCode());
      new File(dir + "/" + f).delete();
    }
    // dcmmkdir with +r scans S1 recursively and writes the DICOMDIR that readMedia reads.
    assertEquals(0, Helper.runCommandEx(new String[] {"sh", "-c", "cd " + dir + " && dcmmkdir -q +r S1"}).getExitCode());
    forget("2.25.7004");
    // Each row is a study of the DICOMDIR, with source media and the files that belong to it.
    List<QRResult> rows = QRResult.readMedia(td, dir);
    assertEquals("Brown^Bob Q4 20240110_164500 US abdomen media, Jones^Jane Q2 20240108_141500 MR knee media",
        rows.get(0).getValue("PANM") + " " + rows.get(0).getValue("PAID") + " " + rows.get(0).getValue("STDT") + " " + rows.get(0).getValue("SDES") + " "
        + rows.get(0).getValue("RSRC") + ", " + rows.get(1).getValue("PANM") + " " + rows.get(1).getValue("PAID") + " " + rows.get(1).getValue("STDT")
        + " " + rows.get(1).getValue("SDES") + " " + rows.get(1).getValue("RSRC"));
    assertEquals("[" + dir + "/S1/BROWN]", rows.get(0).getFiles().toString());
    IMSession s = StudyFixture.session(new MockHttpServletRequest("GET", "/archive/media.jsp"));
    assertTrue(new ComboAction(td, ComboAction.TYPE_MEDIA, s.regRights).getContent(s, rows.get(0), "r0c0").contains("\"2.25.7004\", \"Brown^Bob\", false, {"));
    // importMedia imports the study's files; arrival is checked as for a retrieval, and afterwards
    // the combo's boolean turns true.
    PriorToolbox.importMedia(td, dir, "2.25.7004");
    assertEquals("Brown^Bob 1", arrived("2.25.7004").getValue("PANM") + " " + WorklistResult.get("2.25.7004").getValue("NIMG"));
    assertTrue(new ComboAction(td, ComboAction.TYPE_MEDIA, s.regRights).getContent(s, rows.get(0), "r0c0").contains("\"2.25.7004\", \"Brown^Bob\", true, {"));
    forget("2.25.7004");
    try {
      // A UID that the DICOMDIR does not list is refused.
      PriorToolbox.importMedia(td, dir, "2.25.7001");
      fail("a study that the medium does not hold");
    } catch(IMException e) {
      assertEquals("The medium holds no study: 2.25.7001", e.getMessage());
    }
    Helper.removeDirectoryRecursively(dir);
    try {
      // Without the directory, readMedia throws an IMException instead of returning rows.
      QRResult.readMedia(td, dir);
      fail("no medium");
    } catch(IMException e) {
      assertEquals("No medium with a DICOMDIR in " + dir, e.getMessage());
    }
  }
}
