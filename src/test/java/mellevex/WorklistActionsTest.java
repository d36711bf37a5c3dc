/*
 * tests deleting and merging studies through StudyToolbox, with a session signed on as the local
 * system user. setUp gives patient P1 three studies (9.9.1, 9.9.5, 9.9.6) with data directories,
 * one object row and order attachments, so each test can check which rows, files and attachments
 * move or go. refusal wraps both calls so their refusal messages can be compared, null meaning the
 * call went through.
 */
package mellevex;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.AttachmentManager;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.Assert.*;

/** the worklist's delete and merge of studies (delete.jsp, merge.jsp), as the pages call them */
public class WorklistActionsTest {
  /**
   * signed on from the mock request's address, which the operation log records as USER=system
   */
  private IMSession s;

  @Before
  public void setUp() throws Exception {
    StudyFixture.loadStudies();
    Statement st = IMEnv.getDB().createStatement();
    // ORD91 and ORD95 are the orders whose attachments the tests follow; 9.9.6 has no order
    st.executeUpdate("UPDATE study SET ORDERNUM='ORD91' WHERE STYIUID='9.9.1'");
    st.executeUpdate("INSERT INTO study SET STYIUID='9.9.5', PATNAME='Jones^John', PATID='P1', NUMIMG=3, ORDERNUM='ORD95'");
    st.executeUpdate("INSERT INTO study SET STYIUID='9.9.6', PATNAME='Jones^John', PATID='P1', NUMIMG=4");
    // the only object row belongs to 9.9.5 and must point at 9.9.1 after a merge
    st.executeUpdate("DELETE FROM object WHERE STYIUID LIKE '9.9.%'");
    st.executeUpdate("INSERT INTO object SET SOPIUID='9.9.5.1', STYIUID='9.9.5'");
    st.close();
    for(String uid : new String[] {"9.9.1", "9.9.3", "9.9.5", "9.9.6"}) {
      // each study gets a data directory with .info and one file holding its own UID
      new File("var/data/" + uid + "/.info").mkdirs();
      Files.write(new File("var/data/" + uid + "/" + uid + ".dcm").toPath(), uid.getBytes());
    }
    // clears what earlier runs left, so the orders start with only letter.pdf on ORD91 and
    // consent.pdf on ORD95
    for(String order : new String[] {"ORD91", "ORD95", "ORD98", "ORD99"}) {
      Helper.removeDirectoryRecursively(AttachmentManager.getDirRoot() + "/generic/order/" + order);
    }
    attach("ORD91", "letter.pdf");
    attach("ORD95", "consent.pdf");
    s = StudyFixture.session(new MockHttpServletRequest("POST", "/delete.jsp"));
  }

  @After
  public void tearDown() {
    // gui.rec raises the deletable status in one test and must not carry into the next
    new File("site/conf/gui.rec").delete();
    new File("var/locks/9.9.1").delete();
    for(String uid : new String[] {"9.9.1", "9.9.3", "9.9.5", "9.9.6"}) Helper.removeDirectoryRecursively("var/data/" + uid);
  }

  private static void attach(String order, String name) throws Exception {
    // the content ends with the order number, so a test can tell later which order's file was kept
    File f = new File("var/tmp", System.nanoTime() + ".pdf");
    Files.write(f.toPath(), ("%PDF-1.4 " + order).getBytes());
    assertTrue(AttachmentManager.createGeneric("order", order, name, f.getPath(), false, false, "2"));
  }

  /**
   * one UID deletes and more merge
   */
  private static String refusal(IMSession s, String... uids) throws Exception {
    try {
      if(uids.length == 1) StudyToolbox.deleteStudy(s, uids[0]); else StudyToolbox.mergeStudies(s, uids);
      return null;
    } catch(IMException e) {
      return e.getMessage();
    }
  }

  @Test
  public void deleteRemovesTheStudyItsFoldersAndAttachmentsAndLogsIt() throws Exception {
    StudyToolbox.deleteStudy(s, "9.9.1");
    assertNull(WorklistResult.get("9.9.1"));
    assertFalse(new File("var/data/9.9.1").exists());
    assertNull(AttachmentManager.getNamesGeneric("order", "ORD91"));
    String log = Helper.readTextFile("var/log/oper.log");
    // lastIndexOf takes the latest delete entry, so entries from earlier runs in oper.log don't
    // matter
    assertTrue(log.substring(log.lastIndexOf("STUDY delete")).startsWith("STUDY delete USER=system STUDY=9.9.1 PNAME=Jones^John^J^Mr^Jr MODALITY=CT"));
  }

  @Test
  public void onlyStudiesUpToTheDeletableStatusMayBeDeletedByAnEditorWithoutAnotherUsersLock() throws Exception {
    // 9.9.3 has MAINST 2 and is refused until gui.rec sets maxDeletableStatus to 2
    assertEquals("The study may not be deleted in its status", refusal(s, "9.9.3"));
    assertEquals("You may not edit studies", refusal(new IMSession("nina", "nurses", "R"), "9.9.1"));
    new File("var/locks").mkdirs();
    // the lock file holds the name of the user locking the study, which the refusal repeats
    Files.write(new File("var/locks/9.9.1").toPath(), "someone".getBytes());
    assertEquals("Locked by someone", refusal(s, "9.9.1"));
    assertEquals("There is no such study", refusal(s, "9.9.77"));
    // none of the refusals removed a study
    assertNotNull(WorklistResult.get("9.9.1"));
    assertNotNull(WorklistResult.get("9.9.3"));

    Files.write(new File("site/conf/gui.rec").toPath(), "maxDeletableStatus=\"2\"\n".getBytes());
    assertNull(refusal(s, "9.9.3"));
    assertNull(WorklistResult.get("9.9.3"));
  }

  @Test
  public void mergeMovesObjectsFoldersAndAttachmentsIntoTheFirst() throws Exception {
    StudyToolbox.mergeStudies(s, new String[] {"9.9.1", "9.9.5", "9.9.6"});
    assertNull(WorklistResult.get("9.9.5"));
    assertNull(WorklistResult.get("9.9.6"));
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT NUMIMG, ORDERNUM, (SELECT STYIUID FROM object WHERE SOPIUID='9.9.5.1') FROM study WHERE STYIUID='9.9.1'");
    assertTrue(rs.next());
    // NUMIMG adds up 120 + 3 + 4 = 127, the first study's ORDERNUM stays, and the object of 9.9.5
    // now points at 9.9.1
    assertEquals("127 ORD91 9.9.1", rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3));
    assertArrayEquals(new String[] {".info", "9.9.1.dcm", "9.9.5.dcm", "9.9.6.dcm"}, Helper.sortCaseInSensitive(new File("var/data/9.9.1").list()));
    assertFalse(new File("var/data/9.9.5").exists());
    // ORD95's consent.pdf has joined the kept study's order
    assertArrayEquals(new String[] {"consent.pdf", "letter.pdf"}, AttachmentManager.getNamesGeneric("order", "ORD91"));
  }

  @Test
  public void onlyTwoOrMoreStudiesOfOnePatientAreMerged() throws Exception {
    // the same UID twice counts as one study
    assertEquals("Select two or more studies to merge", refusal(s, "9.9.1", "9.9.1"));
    // 9.9.2 is patient P2, so the merge is refused and 9.9.5 and 9.9.2 stay
    assertEquals("The studies are not of one patient", refusal(s, "9.9.1", "9.9.5", "9.9.2"));
    assertNotNull(WorklistResult.get("9.9.5"));
    assertNotNull(WorklistResult.get("9.9.2"));
    // a file name that both orders hold refuses the merge before any file moves
    attach("ORD95", "letter.pdf");
    assertEquals("The attachments could not be moved of the study 9.9.5: letter.pdf", refusal(s, "9.9.1", "9.9.5"));
    assertArrayEquals(new String[] {"consent.pdf", "letter.pdf"}, AttachmentManager.getNamesGeneric("order", "ORD95"));
    assertArrayEquals(new String[] {"letter.pdf"}, AttachmentManager.getNamesGeneric("order", "ORD91"));
  }

  @Test
  public void attachmentsAreReKeyedJoiningTheFolderOfTheNewKeyWithoutOverwriting() throws Exception {
    // ORD99 has no folder yet, so the attachments just take the new key
    assertTrue(AttachmentManager.renameID("ORD95", "ORD99"));
    assertArrayEquals(new String[] {"consent.pdf"}, AttachmentManager.getNamesGeneric("order", "ORD99"));
    assertNull(AttachmentManager.getNamesGeneric("order", "ORD95"));
    attach("ORD98", "letter.pdf");
    // ORD98 and ORD91 both hold letter.pdf, so renameID returns false and ORD91's file keeps its
    // own content
    assertFalse(AttachmentManager.renameID("ORD98", "ORD91"));
    assertEquals("%PDF-1.4 ORD91", Helper.readTextFile(AttachmentManager.getFileGeneric("order", "ORD91", "letter.pdf")));
    // consent.pdf does not clash with letter.pdf, so both end up under ORD91
    assertTrue(AttachmentManager.renameID("ORD99", "ORD91"));
    assertArrayEquals(new String[] {"consent.pdf", "letter.pdf"}, AttachmentManager.getNamesGeneric("order", "ORD91"));
  }
}
