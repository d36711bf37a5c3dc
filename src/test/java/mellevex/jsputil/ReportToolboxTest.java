/*
 * Runs the report toolbox and the report class against a live database and the VAR and TMP
 * folders, the way the report pages and remote clients call them. Before each test, clean() resets
 * three users, both studies and their report rows, report folders and lock files. page() signs a
 * user on once and reuses the session cookie, and save() wraps a Save of the report form on S1.
 * Most tests first record one interpretation with savedReport(), then approve, lock, upload,
 * unfinalise or correct it, and check the state, the files written and the page text.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.MultipartRequest;
import mellevex.util.Report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

/** the report of a study: opened, saved, approved, locked, uploaded, fed to the desktop client and unfinalised, as the pages call it */
public class ReportToolboxTest {
  /**
   * S1 gets reports in most tests. S2 starts each test with no report, so it serves the upload,
   * interface-import and "no report" cases.
   */
  static final String S1 = "1.2.5.1", S2 = "1.2.5.2";
  /**
   * This map is static, so it outlives a single test: each user signs on once in this class, and
   * later tests reuse that user's session id.
   */
  static final Map<String, String> sids = new HashMap<String, String>();

  /**
   * Each request() call replaces these fields, so after a call they hold the page output and the
   * response of the latest request only.
   */
  StringWriter page;
  MockHttpServletResponse response;

  @Before
  public void clean() throws Exception {
    // Uses REPLACE rather than INSERT so the rows are rewritten on every run and no duplicate-key
    // errors occur. Rita has the report right R and the admin right A. Tom has neither, and Ada
    // has both.
    Statement st = IMEnv.getDB().createStatement();
    st.executeUpdate("REPLACE INTO Access SET ID='rita', PASSWD=SHA2('pw',256), RIGHTS='RAJ', UNAME='Reporter^Rita'");
    st.executeUpdate("REPLACE INTO Access SET ID='tom', PASSWD=SHA2('pw',256), RIGHTS='T', UNAME='Typist^Tom'");
    st.executeUpdate("REPLACE INTO Access SET ID='ada', PASSWD=SHA2('pw',256), RIGHTS='RA', UNAME='Admin^Ada'");
    for(String uid : new String[] {S1, S2}) {
      st.executeUpdate("REPLACE INTO " + IMEnvBase.getEnv("STUDYTBL") + " SET STYIUID='" + uid + "', PATNAME='Smith^Ann', MODALITY='CT'");
      // Clearing the report rows and removing the sr and locks folders gives each test a study
      // with no report and no lock, whatever an earlier test left behind.
      st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("REPORTTBL") + " WHERE STYIUID='" + uid + "'");
      Helper.runCommand(new String[] {"rm", "-rf", IMEnvBase.getEnv("VAR") + "/sr/" + uid, IMEnvBase.getEnv("VAR") + "/locks/" + uid}, null);
    }
  }

  /** a page request of the signed-on user from a remote host */
  IMSession page(String user, String... params) throws Exception {
    // Signs on only on a user's first request. The session cookie comes from the response of that
    // sign-on request, which request() stored in the response field.
    if(!sids.containsKey(user)) {
      IMSession s = request(null, "cUser", user, "cPassword", "pw");
      assertNull(LogForm.signOn(s));
      sids.put(user, response.getCookie("sessionid").getValue());
    }
    // A second request carries the stored session cookie and the wanted parameters. regOK() must
    // accept that session before any toolbox call.
    IMSession s = request(sids.get(user), params);
    assertTrue(s.regOK());
    return s;
  }

  /**
   * params holds name and value pairs in turn. An odd count would fail on the last name with an
   * index out of bounds. A null sid sends no cookie, which is the sign-on case.
   */
  IMSession request(String sid, String... params) {
    MockHttpServletRequest r = new MockHttpServletRequest("POST", "/reportview.jsp");
    // Adds a forwarded-for header so that each request appears to come from a remote host rather
    // than from the local machine.
    r.addHeader("X-Forwarded-For", "203.0.113.7");
    if(sid != null) r.setCookies(new Cookie("sessionid", sid));
    for(int i = 0; i < params.length; i += 2) r.addParameter(params[i], params[i + 1]);
    page = new StringWriter();
    response = new MockHttpServletResponse();
    return new IMSession(r, response, new MockJspWriter(page));
  }

  /** the report page's save of the form (params), as reportview.jsp calls it */
  String save(String user, String... params) throws Exception {
    // The six fixed entries come first, so a parameter the caller passes with the same name is
    // added as a second value after them.
    String[] all = new String[params.length + 6];
    // The change ID gets a new nanoTime value on each call. The save writes a flag file named
    // after it into TMP, as theSavesChangeIdFlagStaysInTheTempFolder shows.
    System.arraycopy(new String[] {"cStudy", S1, "cOp", "Save", "cChangeID", "t" + System.nanoTime()}, 0, all, 0, 6);
    System.arraycopy(params, 0, all, 6, params.length);
    IMSession s = page(user, all);
    assertTrue(ReportToolbox.initSession(s));
    String problem = ReportToolbox.checkAndDoSave(s);
    page.flush();
    // Returns null when the save went through with no message. It returns "Confirmation" when the
    // approval still waits for cConfirm. Otherwise it returns the problem text.
    return problem != null ? problem : s.sessionVariables.getProperty("messageType");
  }

  static Vector<Properties> interpretations(String study, Properties report) throws Exception {
    Vector<Properties> ints = new Vector<Properties>();
    // Reads the stored report of a study without a session. The assertion makes any result other
    // than PR_OK fail the calling test.
    assertEquals(ReportToolbox.PR_OK, ReportToolbox.parseReport(study, report, ints, new Vector<Properties>()));
    return ints;
  }

  /** a saved report of S1 with one recorded interpretation; its SOP instance UID */
  String savedReport() throws Exception {
    // Status id 60 records a new REPORT interpretation with a two-line text. Later tests read this
    // state back as "Recorded".
    assertNull(save("rita", "impression", "Imp A", "int0_isNew", "true", "int0_typeid", "REPORT", "int0_statid", "60", "int0_text", "Finding A\nline 2"));
    // Takes the SOP instance UID from the first parsed interpretation. Tests use this UID to
    // address the interpretation in later saves and state checks.
    return interpretations(S1, new Properties()).get(0).getProperty("sopiuid");
  }

  @Test
  public void theReportPageOpensTheReportAndTakesTheLock() throws Exception {
    String uid = savedReport();
    IMSession s = page("rita", "cStudy", S1);
    assertTrue(ReportToolbox.initSession(s));
    assertEquals("true", s.sessionVariables.getProperty("bReportRight"));
    Properties lock = new Properties();
    // Passing 0 as the last argument takes the lock when nobody holds it. In that case the method
    // returns null and sets IMLock to OK.
    assertNull(ReportToolbox.checkReportLock(s, lock, 0));
    assertEquals("OK", lock.getProperty("IMLock"));

    Properties report = new Properties();
    Vector<Properties> ints = new Vector<Properties>();
    assertEquals(ReportToolbox.PR_OK, ReportToolbox.parseReport(s, report, ints, new Vector<Properties>()));
    assertEquals("Imp A", report.getProperty("impression"));
    assertEquals("Finding A\nline 2", ints.get(0).getProperty("text"));
    assertEquals("Reporter^Rita", ints.get(0).getProperty("author"));
    // The author comes back as the stored name of the saving user, and the state is looked up by
    // the UID alone.
    assertEquals("Recorded", ReportToolbox.getState(uid));
    ReportToolbox.printPageHeader(s, "");
    page.flush();
    // The header holds an Edit link, because Rita now holds the lock and has the report right.
    assertTrue(page.toString().contains("cOp=Edit"));

    // A study UID that is not in the study table yields null.
    assertNull(Report.fillStudyPrps("1.2.5.99", new Properties(), new Properties()));
  }

  @Test
  public void savingStoresTheTextsAndApprovingAsksFirstAndNeedsTheReportRight() throws Exception {
    String uid = savedReport();
    String[] approve = {"int0_sopiuid", uid, "int0_typeid", "REPORT", "int0_statid", "100", "int0_statid_orig", "60"};
    // Moving the status from 60 to 100 without cConfirm only asks for confirmation. The state
    // check below shows that nothing was stored yet.
    assertEquals("Confirmation", save("rita", approve));
    assertEquals("Recorded", ReportToolbox.getState(uid));

    String[] byTom = {"int0_sopiuid", uid, "int0_typeid", "REPORT", "int0_statid", "100", "int0_statid_orig", "60", "cConfirm", "true"};
    // Tom's confirmed approval returns no message, yet the state stays Recorded, because he lacks
    // the report right.
    assertNull(save("tom", byTom));
    assertEquals("Recorded", ReportToolbox.getState(uid));

    String[] confirmed = {"int0_sopiuid", uid, "int0_typeid", "REPORT", "int0_statid", "100", "int0_statid_orig", "60", "cConfirm", "true"};
    assertNull(save("rita", confirmed));
    assertEquals("Approved (final)", ReportToolbox.getState(uid));
    // Approving writes a text dump of the report instance to TMP, which is read here in
    // ISO-8859-1. The dump holds the approved status, the approver's name indented inside the
    // sequence, the study UID and the patient name from the study row.
    String mod = new String(Files.readAllBytes(Paths.get(IMEnvBase.getEnv("TMP") + "/Report.createReportSOPI.txt")), "ISO-8859-1");
    assertTrue(mod, mod.contains("(4008,0212) CS [APPROVED]\n(4008,0111) SQ\n"));
    assertTrue(mod, mod.contains("  (4008,0114) PN [Reporter^Rita]\n"));
    assertTrue(mod, mod.contains("(0020,000d) UI [" + S1 + "]\n"));
    assertTrue(mod, mod.contains("(0010,0010) PN [Smith^Ann]\n"));
  }

  @Test
  public void theWorklistApprovesTheSelectedReportsWithTheRightUnderTheLock() throws Exception {
    String uid = savedReport();
    // Tom fails on his rights before any lock comes into play.
    assertEquals("You have no right to do this", ReportToolbox.approveStudy(page("tom"), S1));
    IMSession tom = page("tom", "cStudy", S1);
    ReportToolbox.initSession(tom);
    assertNull(ReportToolbox.checkReportLock(tom, new Properties(), 0));
    // Tom holds the lock at this point. The message turns his stored name Typist^Tom into the
    // readable "Tom Typist".
    assertEquals("The report is being edited by Tom Typist. Please try again later.", ReportToolbox.approveStudy(page("rita"), S1));
    // Releasing Tom's lock lets Rita's approval take the lock. The file check after the approval
    // shows that the lock is released again afterwards.
    IMLock.lockStudy(tom, S1, "Unlock", new Properties());
    assertNull(ReportToolbox.approveStudy(page("rita"), S1));
    assertEquals("Approved (final)", ReportToolbox.getState(uid));
    assertFalse(new File(IMEnvBase.getEnv("VAR") + "/locks/" + S1).exists());
    // The first call fails because S1's only interpretation is already final. The second fails
    // because S2 has no report at all.
    assertEquals("There is no report to approve", ReportToolbox.approveStudy(page("rita"), S1));
    assertEquals("There is no report to approve", ReportToolbox.approveStudy(page("rita"), S2));
  }

  @Test
  public void aSecondUserMeetsTheLockAndOnlyTheAdminRightMayBreakIt() throws Exception {
    Properties lock = new Properties();
    IMSession rita = page("rita", "cStudy", S1);
    ReportToolbox.initSession(rita);
    assertNull(ReportToolbox.checkReportLock(rita, lock, 0));

    IMSession tom = page("tom", "cStudy", S1);
    ReportToolbox.initSession(tom);
    lock = new Properties();
    // Tom meets Rita's lock, so the call returns "Break" and fills in the owner's stored name.
    assertEquals("Break", ReportToolbox.checkReportLock(tom, lock, 0));
    assertEquals("Reporter^Rita", lock.getProperty("IMLockOwner"));
    tom.sessionVariables.setProperty("messageType", "Break");
    assertTrue(ReportToolbox.checkAndPrintMessageWindow(tom, lock));
    page.flush();
    // The page shows the owner's name as "Rita Reporter". It writes no break form, because Tom
    // lacks the admin right.
    assertTrue(page.toString(), page.toString().contains("edited by Rita Reporter."));
    assertTrue(page.toString().contains("Please try again later"));
    assertFalse(page.toString().contains("breakForm,"));

    // With cBreak set and the admin right, Ada takes over Rita's lock. Rita's later query of the
    // lock then names Ada as owner, with an age of at least 0.
    IMSession ada = page("ada", "cStudy", S1, "cOp", "Edit", "cBreak", "true");
    ReportToolbox.initSession(ada);
    lock = new Properties();
    assertNull(ReportToolbox.checkReportLock(ada, lock, 0));
    Properties remote = new Properties();
    Report.getReportModified(page("rita", "cStudy", S1), S1, "Lock", remote);
    assertEquals("Admin^Ada", remote.getProperty("IMLockOwner"));
    assertTrue(Long.parseLong(remote.getProperty("IMLockAge")) >= 0);
  }

  @Test
  public void theDesktopClientUploadsAReportWithItsSound() throws Exception {
    // The form content is URL-encoded, so %20 stands for a space and %5E for ^. The qo_-prefixed
    // author is not used: the stored author below is Doe^Jane.
    String form = "int0_text=from%20the%20form&int0_author=Doe%5EJane&qo_int0_author=Roe%5EJim";
    IMSession s = page("rita", "study", S2, "impression", "Uploaded", "int0_typeid", "REPORT", "int0_statid", "60",
        "reportformcontent", form, "int0_sound", "ABCDEFGH", "int1_typeid", "AMENDMENT", "int1_statid", "60", "int1_text", "second", "int1_sound", "IJKLMNOPQRST");
    MultipartRequest mp = s.getMpRequest();
    Properties prp = ReportToolbox.createPrpFromParams(s, mp, s.request);
    // The property name shows that the form sets a flag to override a recorded interpretation for
    // interpretation 0.
    assertEquals("true", prp.getProperty("INT0_OVERRIDE_RECORDED"));
    assertTrue(Report.putrep(s, prp));
    Properties report = new Properties();
    Properties i0 = interpretations(S2, report).get(0);
    assertEquals("Uploaded", report.getProperty("impression"));
    assertEquals("from the form", i0.getProperty("text"));
    // Text and author come from reportformcontent, not from the plain request parameters.
    assertEquals("Doe^Jane", i0.getProperty("author"));
    // The sizes show that the last four-character group of a sound adds no bytes. Eight characters
    // give 3 bytes, and twelve characters give 6.
    assertEquals(3, new File(IMEnvBase.getEnv("VAR") + "/sr/" + S2 + "/snd/" + i0.getProperty("dictuid")).length());
    Properties i1 = interpretations(S2, report).get(1);
    assertEquals(6, new File(IMEnvBase.getEnv("VAR") + "/sr/" + S2 + "/snd/" + i1.getProperty("dictuid")).length());

    prp.setProperty("STUDY", "1.2.5.99");
    // Pointed at a study UID that is not in the study table, putrep returns false.
    assertFalse(Report.putrep(s, prp));
  }

  @Test
  public void anUploadForAnOrderStudyNotInTheDatabaseKeepsTheLockOnIt() throws Exception {
    IMSession s = page("rita", "study", S2, "proposedstudy", "1.2.5.98", "int0_typeid", "REPORT", "int0_statid", "60", "int0_text", "ordered");
    // The study in proposedstudy is not in the study table. Even so, putrep with false succeeds
    // and leaves a lock file under that UID. delete() returning true proves the file existed.
    assertTrue(Report.putrep(s, ReportToolbox.createPrpFromParams(s, s.getMpRequest(), s.request), false));
    assertTrue(new File(IMEnvBase.getEnv("VAR") + "/locks/1.2.5.98").delete());
    // clean() only covers S1 and S2, so this test removes the report folder of the order study
    // itself.
    Helper.runCommand(new String[] {"rm", "-rf", IMEnvBase.getEnv("VAR") + "/sr/1.2.5.98"}, null);
  }

  @Test
  public void theSavesChangeIdFlagStaysInTheTempFolder() throws Exception {
    String flag = "flag" + System.nanoTime();
    // The change ID starts with "../". The checks below require the flag file to land inside TMP
    // and not in its parent folder.
    IMSession s = page("rita", "cStudy", S1, "cOp", "Save", "cChangeID", "../" + flag, "impression", "Imp B");
    assertTrue(ReportToolbox.initSession(s));
    assertNull(ReportToolbox.checkAndDoSave(s));
    assertFalse(new File(new File(IMEnvBase.getEnv("TMP")).getParentFile(), flag).exists());
    assertTrue(new File(IMEnvBase.getEnv("TMP"), flag).exists());
  }

  @Test
  public void theHiddenFieldsAndScriptKeepTheRequestsValuesAsText() throws Exception {
    // Every value holds quotes or angle brackets, and one parameter name does too. The checks
    // require each one to come back as text in the markup.
    IMSession s = page("rita", "cStudy", S1 + "'x", "cBack", "list.jsp?a=\"<b>", "cIMLockID", "L'1", "int0_\"<b>", "y");
    assertTrue(ReportToolbox.initSession(s));
    // Marking the session as a parent session makes getCommonHidden write the ParentSession and
    // RefererHost fields.
    s.isParentSession = true;
    ((MockHttpServletRequest) s.request).addParameter("ParentSession", "p\"<b>");
    ((MockHttpServletRequest) s.request).addParameter("RefererHost", "h\"<b>");
    String html = ReportToolbox.getCommonHidden(s, "");
    // Values inside HTML attributes are entity-escaped: " becomes &quot;, < becomes &lt; and >
    // becomes &gt;.
    assertTrue(html, html.contains("name=\"cBack\" value=\"list.jsp?a=&quot;&lt;b&gt;\">"));
    assertTrue(html, html.contains("name=\"ParentSession\" value=\"p&quot;&lt;b&gt;\">"));
    assertTrue(html, html.contains("name=\"RefererHost\" value=\"h&quot;&lt;b&gt;\">"));
    // Values written through writeHidden are double-quoted script strings, so a single quote stays
    // as it is. cGr carries the cStudy value.
    assertTrue(html, html.contains("writeHidden('cIMLockID', \"L'1\");"));
    assertTrue(html, html.contains("writeHidden('cGr', \"" + S1 + "'x\");"));
    ReportToolbox.printHiddenParameters(s, "int0_");
    page.flush();
    // printHiddenParameters escapes the parameter name as well as its value.
    assertTrue(page.toString(), page.toString().contains("name=\"int0_&quot;&lt;b&gt;\" value=\"y\">"));
  }

  @Test
  public void theDesktopClientGetsThePlainTextReportUnlessItIsTooOld() throws Exception {
    savedReport();
    IMSession s = page("rita", "cStudy", S1);
    ((MockHttpServletRequest) s.request).addHeader("user-agent", ReportToolbox.supportedViewer);
    assertTrue(ReportToolbox.checkUserAgent(s));
    assertEquals(ReportToolbox.PR_OK, ReportToolbox.parseReport(s, S1));
    page.flush();
    assertEquals("text/plain", response.getContentType());
    assertTrue(page.toString(), page.toString().contains("int0_text=Finding%20A%0Aline%202\n"));

    s = page("rita", "cStudy", S1);
    ((MockHttpServletRequest) s.request).addHeader("user-agent", "PracticeBuilder 1-2-3 Version 3.5 (Build 07.0)");
    assertFalse(ReportToolbox.checkUserAgent(s));
    page.flush();
    assertEquals("NORIGHT", response.getHeader("IMLock"));
    assertTrue(page.toString().startsWith("text="));
  }

  @Test
  public void unfinalisingSetsAFinalReportBackWithAnOperationsLogEntry() throws Exception {
    String uid = savedReport();
    save("rita", "int0_sopiuid", uid, "int0_typeid", "REPORT", "int0_statid", "100", "int0_statid_orig", "60", "cConfirm", "true");
    // This call returns true once the approved report is set back to Recorded. The operations log
    // records the user, the instance, the patient, the status change and the reason with the
    // result.
    assertTrue(ReportToolbox.rmiUnfinalReport(new RMISubstitute.RMIContext(), S1, uid, "wrong side", "rita"));
    assertEquals("Recorded", ReportToolbox.getState(uid));
    String log = new String(Files.readAllBytes(Paths.get(IMEnvBase.getEnv("VAR") + "/log/oper.log")));
    assertTrue(log.contains("STUDY unfinal USER=rita FNAME=" + uid + " STUDY=" + S1 + " PNAME=Smith^Ann MODALITY=CT CHANGES=stat=preliminary MESSAGE=reason: wrong side, result: SUCCEEDED"));
    // A second unfinalise returns false, because the interpretation is no longer final.
    assertFalse(ReportToolbox.unfinalReport(S1, uid, "again", "rita"));
  }

  @Test
  public void theFormContentIsRenumberedToTheRequestsInterpretationsBySopiuid() throws Exception {
    // The form lists B before A. The request lists A as int0 and B as int1, and the new entry
    // without a sopiuid is int2.
    String form = "int0_sopiuid=B&int0_text=text%20B&int1_sopiuid=A&int1_text=text%20A&int2_typeid=REPORT&int2_text=new";
    IMSession s = page("rita", "study", S1, "reportformcontent", form, "int0_typeid", "REPORT", "int0_sopiuid", "A",
        "int1_typeid", "REPORT", "int1_sopiuid", "B", "int2_typeid", "REPORT");
    Properties prp = ReportToolbox.createPrpFromParams(s, s.getMpRequest(), s.request);
    assertEquals("3", prp.getProperty("NUM_OF_INTERPRETATIONS"));
    // Texts follow the request's numbering by matching sopiuid, so "text A" moves from form int1
    // to INT0. The entry without a sopiuid stays at 2.
    assertEquals("text A", Helper.readTextFile(prp.getProperty("INT0_TEXT_FILE")));
    assertEquals("text B", Helper.readTextFile(prp.getProperty("INT1_TEXT_FILE")));
    assertEquals("new", Helper.readTextFile(prp.getProperty("INT2_TEXT_FILE")));
  }

  @Test
  public void decodeSoundPacksFourCharactersOfSixBitsIntoThreeBytes() throws Exception {
    File f = File.createTempFile("snd", ".snd");
    FileOutputStream out = new FileOutputStream(f);
    // The test expects the low six bits of each character to be packed with the first character
    // lowest and written low byte first. For example, four 0x41 characters give 0x041041, so the
    // bytes are 0x41, 0x10, 0x04. The trailing "@@@@" group adds no bytes.
    Report.decodeSound("\u007f\u0040\u0040\u0040" + "\u0041\u0041\u0041\u0041" + "@@@@", out);
    out.close();
    assertArrayEquals(new byte[] {(byte) 0x3f, 0, 0, 0x41, 0x10, 0x04}, Files.readAllBytes(f.toPath()));
  }

  @Test
  public void theConfirmationTellsOfApprovingAndOfSettingTheStatusBack() throws Exception {
    IMSession s = page("rita");
    // A fresh property set makes confirmType the only session variable the two message methods can
    // read.
    s.sessionVariables = new Properties();
    String[] expect = {"", "Do you really want to approve the report?", "", "Do you really want to approve the report and set a status back?"};
    for(int type = 0; type < 4; type++) {
      s.sessionVariables.setProperty("confirmType", "" + type);
      assertEquals(expect[type], ReportToolbox.checkAndGetApproveMessage(s));
      // Bit 0 of confirmType asks about approving and bit 1 about setting a status back. So type 3
      // gives both messages and type 0 gives neither.
      assertEquals((type & 2) != 0, ReportToolbox.checkAndGetSetBackwardMessage(s).contains("set the status of the report back"));
    }
  }

  @Test
  public void theLockAgeIsToldInDaysHoursAndMinutesOrInSeconds() {
    assertEquals("", ReportToolbox.getLockAge("0"));
    assertEquals("", ReportToolbox.getLockAge("soon"));
    // The argument is in milliseconds. 42000 ms is 42 seconds, 65 * 60000 ms is 1 hour 5 minutes,
    // and 3061 minutes is 2 days 3 hours 1 minute. Zero and non-numbers give an empty string.
    assertEquals("42 seconds", ReportToolbox.getLockAge("42000"));
    assertEquals(" 1 hours and  5 minutes ", ReportToolbox.getLockAge("" + 65 * 60000));
    assertEquals(" 2 days  3 hours and  1 minutes ", ReportToolbox.getLockAge("" + ((2 * 24 + 3) * 60 + 1) * 60000L));
    assertEquals("<br>Locked for 42 seconds", ReportToolbox.getLockAgeMessage("42000"));
  }

  @Test
  public void correctingSetsAnApprovedInterpretationBackToRecorded() throws Exception {
    String uid = savedReport();
    save("rita", "int0_sopiuid", uid, "int0_typeid", "REPORT", "int0_statid", "100", "int0_statid_orig", "60", "cConfirm", "true");
    assertEquals("Approved (final)", ReportToolbox.getState(uid));
    IMSession s = page("rita", "cStudy", S1);
    assertTrue(ReportToolbox.initSession(s));
    // Correcting the approved REPORT interpretation returns true and puts its state back to
    // Recorded.
    assertTrue(ReportToolbox.doCorrect(s, S1, uid, "REPORT", true));
    assertEquals("Recorded", ReportToolbox.getState(uid));
  }

  @Test
  public void anInterfaceProgramHandsInAReport() throws Exception {
    // A text dump of the report instance as an interface program sends it, holding one RECORDED
    // REPORT interpretation with its own instance UID.
    String mod = "(0020,000d) UI [" + S2 + "]\n(f215,1032) SQ\n(fffe,e000) na\n(0008,0018) UI [1.2.5.77]\n(4008,010b) ST [From the interface]\n"
        + "(4008,0212) CS [RECORDED]\n(4008,0210) CS [REPORT]\n(fffe,e00d) na\n(fffe,e0dd) na\n";
    assertEquals(0, Report.rmiImportReport(null, S2, mod, new Properties(), "R1", Boolean.TRUE).intValue());
    assertEquals("From the interface", interpretations(S2, new Properties()).get(0).getProperty("text"));
    assertEquals("Recorded", ReportToolbox.getState("1.2.5.77"));
    // Without a study UID, and with only a patient name in the dump, the import returns a non-zero
    // code.
    assertNotEquals(0, Report.rmiImportReport(null, null, "(0010,0010) PN [x]\n", new Properties(), "R2", Boolean.TRUE).intValue());
  }
}
