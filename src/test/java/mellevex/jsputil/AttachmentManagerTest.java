/*
 * Exercises the attachments of an order and of a study against a live database and file tree. Each
 * test starts from the rows and folders that clean() resets and builds page requests with
 * session() or upload(). It then drives ViewAttachments or AttachmentManager and checks the
 * returned message or HTML, the files in the order's generic folder, the study and object table
 * rows, and the mock response. session() replaces the shared response field on every call, so a
 * test reads the response of its last request before building the next one.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.AttachmentManager.ACCESS;
import mellevex.jsputil.AttachmentManager.LOCATION;
import mellevex.tables.Result;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

/** the attachments of studies and orders, as cases/attachments.jsp, cases/showattachment.jsp and the worklist reach them */
public class AttachmentManagerTest {
  /**
   * STUDY has ORDER as its order after clean(), and NOORDER is a study row with no order number.
   * All three start with the prefix that clean() deletes by, so every test row is removed before
   * the next test.
   */
  static final String STUDY = "1.2.826.7.1", ORDER = "ORD7A", NOORDER = "1.2.826.7.3";
  /**
   * Table names come from the environment, so every statement in this class is built by
   * concatenation rather than with fixed table names.
   */
  static final String STUDYTBL = IMEnvBase.getEnv("STUDYTBL"), OBJECTTBL = IMEnvBase.getEnv("OBJECTTBL");
  static final String TMP = IMEnvBase.getEnv("TMP");

  /**
   * The response of the most recent session() call; it is replaced on every call, including the
   * one inside upload().
   */
  MockHttpServletResponse response;

  /**
   * Runs before each test. It removes the test studies and their objects, then inserts STUDY with
   * ORDER, two images and itself as source study, and NOORDER bare. It then defines the test user
   * and document type 7, and drops every per-user and per-group access row of types 2 and 7, so
   * access comes only from the types themselves. It also clears both order folders (ORDER and
   * ORD7B, the target of renameID), the print spool and the image scale config.
   */
  @Before
  public void clean() throws Throwable {
    Statement st = IMEnv.getDB().createStatement();
    st.executeUpdate("DELETE FROM " + STUDYTBL + " WHERE STYIUID LIKE '1.2.826.7.%'");
    st.executeUpdate("INSERT INTO " + STUDYTBL + " SET STYIUID='" + STUDY + "', ORDERNUM='" + ORDER + "', SRCSTUDY='" + STUDY + "', NUMIMG=2");
    st.executeUpdate("INSERT INTO " + STUDYTBL + " SET STYIUID='" + NOORDER + "'");
    st.executeUpdate("DELETE FROM " + OBJECTTBL + " WHERE STYIUID LIKE '1.2.826.7.%'");
    // The group 'nurses' is what the doctypegroup row in the access test matches this user by.
    st.executeUpdate("REPLACE INTO Access SET ID='bob', PASSWD='', RIGHTS='AG', AGROUP='nurses', RESTRICTSERVER=''");
    // Type 7 sets only ACC2 to 'no'. The access test shows ACC2 decides the attachments screen, so
    // this type is hidden there but not on the quick view.
    st.executeUpdate("REPLACE INTO doctype SET ID=7, DOCTYPEUID='7', DOCTYPENAME='Private note', ACC2='no'");
    st.executeUpdate("DELETE FROM doctypeuser WHERE DOCTYPEID IN (2, 7)");
    st.executeUpdate("DELETE FROM doctypegroup WHERE DOCTYPEID IN (2, 7)");
    // ORD7B is where renameID moves the order's files, so it must also be empty at the start.
    for(String id : new String[] {ORDER, "ORD7B"}) {
      Helper.removeDirectoryRecursively(AttachmentManager.getDirRoot() + "/generic/order/" + id);
    }
    Helper.removeDirectoryRecursively(IMEnvBase.getEnv("VAR") + "/spool");
    new File(IMEnvBase.getEnv("SCHEDULER_CONFIG") + "/ImageScale.cfg").delete();
  }

  /** a file to upload, in $TMP: an image made by ImageMagick for .jpg, else the text */
  static String tmp(String name, String text) throws Exception {
    // The nanoTime prefix keeps two uploads in one test from sharing a file. The caller's name is
    // only a suffix, so its extension decides the branch below.
    File f = new File(TMP, System.nanoTime() + name);
    if(name.endsWith(".jpg")) {
      // For a .jpg the text is an ImageMagick colour (xc:red gives an 8x8 red image). waitFor
      // ensures the file exists before its path is returned.
      Runtime.getRuntime().exec(new String[] {"/usr/bin/convert", "-size", "8x8", "xc:" + text, f.getPath()}).waitFor();
    } else {
      Files.write(f.toPath(), text.getBytes());
    }
    return f.getPath();
  }

  /** a page request: from 127.0.0.1 (the local system user) or, for a user, from a remote address */
  IMSession session(String user, String... params) {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/cases/attachments.jsp");
    // Params are name/value pairs read two at a time; an odd count makes params[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for(int i = 0; i < params.length; i += 2) request.addParameter(params[i], params[i + 1]);
    if(user != null) request.addHeader("X-Forwarded-For", "203.0.113.7");
    response = new MockHttpServletResponse();
    IMSession s = new IMSession(request, response, new MockJspWriter(response));
    // regID is set after construction, so the session is built as remote first and then becomes
    // the given user.
    if(user != null) s.regID = user;
    return s;
  }

  /** a multipart POST of the attachments page with the file and the fields */
  IMSession upload(String user, String file, String... fields) throws Exception {
    MultipartRequest mp = new MultipartRequest();
    // Every upload targets STUDY. Further fields go only into the multipart body, because
    // session(user) below is called without parameters.
    mp.addParam("cStudy", STUDY, MultipartRequest.MP_STRING_PARAM);
    mp.addParam("cFile", file, MultipartRequest.MP_FILE_PARAM);
    for(int i = 0; i < fields.length; i += 2) mp.addParam(fields[i], fields[i + 1], MultipartRequest.MP_STRING_PARAM);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    mp.writeMultipartBodyTo(body);
    IMSession s = session(user);
    // The request inside the session is the mock one made by session(), so its body and headers
    // can still be replaced before the page reads them.
    MockHttpServletRequest request = (MockHttpServletRequest) s.request;
    request.setContent(body.toByteArray());
    // The old content type is removed first because addHeader would only add a second value. The
    // encoding is cleared so that no charset is carried over to the multipart content type that
    // carries the body's boundary.
    request.removeHeader("content-type");
    request.setCharacterEncoding(null);
    request.addHeader("content-type", mp.getContentType());
    return s;
  }

  /**
   * The stored path of a file in ORDER's generic folder, or null when there is none, as the delete
   * and failed-conversion tests assert.
   */
  static String generic(String name) {
    return AttachmentManager.getFileGeneric("order", ORDER, name);
  }

  static int column(String col) throws Exception {
    // rs.next() is not checked, so this assumes STUDY's row exists, which clean() guarantees.
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT " + col + " FROM " + STUDYTBL + " WHERE STYIUID='" + STUDY + "'");
    rs.next();
    return rs.getInt(1);
  }

  /**
   * Three files of types 2, 1 and 7 are stored. The user sees the first two with their type names.
   * Type 7 is left out because its ACC2 is 'no', so the visible count is 2.
   */
  @Test
  public void theAttachmentsPageListsAndTheWorklistCountsWhatTheUserMaySee() throws Throwable {
    AttachmentManager.createGeneric("order", ORDER, "letter.pdf", tmp(".pdf", "%PDF-1.4"), false, false, "2");
    AttachmentManager.createGeneric("order", ORDER, "photo.jpg", tmp(".jpg", "red"), false, false, "1");
    AttachmentManager.createGeneric("order", ORDER, "note.txt", tmp(".txt", "private"), false, false, "7");
    IMSession s = session("bob");
    ViewAttachments va = ViewAttachments.createVA(s, STUDY);
    String html = va.getListHTML(s);
    assertTrue(html, html.contains(">letter.pdf</A></TD><TD>Referral letter</TD><TD>1</TD>"));
    assertTrue(html, html.contains(">photo.jpg</A></TD><TD>Scanned document</TD>"));
    assertFalse(html, html.contains("note.txt"));
    assertEquals(2, va.getAttachmentCount(s, LOCATION.ATTACHMENTS, false, true));

    Result row = new WorklistResult();
    row.setValue("SYUI", STUDY);
    // The worklist cell shows the field's own value "0" followed by the visible attachment count
    // in parentheses. With display properties it is wrapped in a link to the attachments page;
    // with null properties (next assert) it is plain text.
    String cell = new IMTypeATNM().displayField("0", "ATNO", row, new Properties(), s);
    assertEquals("<A HREF=\"/cases/attachments.jsp?cStudy=1.2.826.7.1\">0 (2)</A>", cell);
    assertEquals("0 (2)", new IMTypeATNM().displayField("0", "ATNO", row, null, s));
    assertTrue(IMTypeATNM.hasAttachment(STUDY));
  }

  @Test
  public void anUploadIsStoredConvertedAndCountedButNotOverwritten() throws Throwable {
    ViewAttachments va = ViewAttachments.createVA(null, STUDY);
    // cPDF=on converts the uploaded image to a PDF, and the stored name follows: scan.jpg becomes
    // scan.pdf.
    IMSession s = upload(null, tmp(".jpg", "blue"), "cName", "scan.jpg", "cDocType", "1", "cPDF", "on");
    assertEquals("scan.jpg is stored", va.processForm(s));
    assertTrue(new String(Files.readAllBytes(Paths.get(generic("scan.pdf")))).startsWith("%PDF"));
    assertEquals("1", AttachmentManager.getDocType(generic("scan.pdf")));
    // Storing also updates the study's NUMOFATT column from 0 to 1.
    assertEquals(1, column("NUMOFATT"));

    // The second upload is named after the converted file, so it collides with scan.pdf. It is
    // refused, and the first file keeps type 1 rather than taking the new type 2.
    s = upload(null, tmp(".jpg", "green"), "cName", "scan.pdf", "cDocType", "2");
    assertEquals("scan.pdf exists already and is not overwritten", va.processForm(s));
    assertEquals("1", AttachmentManager.getDocType(generic("scan.pdf")));
    // NOORDER has no order folder to store into. An upload with no document type is refused with
    // this message, since only a study-type document could be attached.
    assertEquals("Study 1.2.826.7.3 has no order: only documents of a type that goes into the study can be attached",
        ViewAttachments.createVA(null, NOORDER).processForm(upload(null, tmp(".pdf", "x"))));
  }

  @Test
  public void theScannedPagesAreMergedIntoOnePdfAfterTheLastInTheirOrder() throws Throwable {
    ViewAttachments va = ViewAttachments.createVA(null, STUDY);
    String widths = "";
    // Eleven pages make page numbers reach two digits, which is what the width order below checks.
    for(int i = 0; i < 11; i++) {
      // The page index comes from the _N suffix of the uploaded name, so the fixed name
      // consent_i.jpg is used instead of tmp(). Page i is i+1 pixels wide so its position in the
      // PDF can be read back.
      File named = new File(TMP, "consent_" + i + ".jpg");
      Runtime.getRuntime().exec(new String[] {"/usr/bin/convert", "-size", (i + 1) + "x8", "xc:red", named.getPath()}).waitFor();
      String msg = va.processForm(upload(null, named.getPath(), "cName", "consent.pdf", "cDocType", "1", "cPages", "11"));
      // The fixed name would be reused by the next iteration, so the file is removed once
      // uploaded.
      named.delete();
      // Pages 1 to 10 only report that a page is stored, and the document stays "multiple" until
      // then. The eleventh (cPages=11) merges them all into consent.pdf, after which only that one
      // file is listed.
      assertEquals(i < 10 ? "A page of consent.pdf is stored" : "consent.pdf is stored", msg);
      assertEquals(i < 10, AttachmentManager.isMultipleGeneric("order", ORDER, "consent"));
      widths += " " + (i + 1);
    }
    assertArrayEquals(new String[] {"consent.pdf"}, AttachmentManager.getNamesGeneric("order", ORDER));
    // each page of the PDF has the width of its scanned page: pages 10 and 11 come last
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("MediaBox \\[0 0 (\\d+) 8\\]")
        .matcher(new String(Files.readAllBytes(Paths.get(generic("consent.pdf")))));
    String found = "";
    while(m.find()) found += " " + m.group(1);
    // The widths read back must be " 1 2 ... 11". A text sort of the names would put consent_10
    // and consent_11 right after consent_1, so this proves the pages are ordered by number.
    assertEquals(widths, found);
    assertEquals("1", AttachmentManager.getDocType(generic("consent.pdf")));
  }

  @Test
  public void scannedPagesAreNamedAfterTheDocumentAndKeptInOrder() throws Throwable {
    // The number is the _N suffix plus one (consent_0 gives 1), and -1 means the name has no page
    // suffix.
    assertEquals(1, AttachmentManager.nameMultiple("/tmp/consent_0.jpg"));
    assertEquals(-1, AttachmentManager.nameMultiple("consent.jpg"));
    // With 3 pages the zero-based suffix 2 is the last page. A name without a suffix counts as the
    // only page of a one-page document.
    assertFalse(AttachmentManager.isLastPage("3", "consent_1.jpg"));
    assertTrue(AttachmentManager.isLastPage("3", "consent_2.jpg"));
    assertTrue(AttachmentManager.isLastPage("1", "consent.jpg"));
    for(int i = 0; i < 3; i++) {
      // Each page is stored in a folder named after the document as consent#1.jpg to
      // consent#3.jpg. Offering page 0 again returns false, so an existing page is not replaced.
      assertTrue(AttachmentManager.createScanned("consent_" + i + ".jpg", "order", ORDER, "consent", tmp(".jpg", "red"),
          false, true, "3", false, false, "2"));
    }
    assertFalse(AttachmentManager.createScanned("consent_0.jpg", "order", ORDER, "consent", tmp(".jpg", "red"),
        false, true, "3", false, false, "2"));
    String rel = AttachmentManager.getRelativeFileNameGeneric("order", ORDER, "consent");
    assertEquals("generic/order/" + ORDER + "/consent", rel);
    assertArrayEquals(new String[] {"consent#1.jpg", "consent#2.jpg", "consent#3.jpg"}, AttachmentManager.getNamesMultiple(rel));
    assertEquals(3, AttachmentManager.getMultipleNumGeneric("order", ORDER, "consent"));
    // The document type "2" given on every page is also read back for the folder itself.
    assertEquals("2", AttachmentManager.getDocType(generic("consent")));
  }

  @Test
  public void fileNamesArePickedApart() {
    // Only a dot after the last path separator starts an extension; "a.b/c" has none. Case is
    // kept, so ".JPG" comes back as written.
    assertEquals("a.b/c", AttachmentManager.getNameWithoutExtension("a.b/c"));
    assertEquals("dir/scan", AttachmentManager.getNameWithoutExtension("dir/scan.JPG"));
    assertEquals(".JPG", AttachmentManager.getExtension("dir/scan.JPG"));
    // A backslash also counts as a separator, as in getRelativeName's Windows path, so "a.b\\c"
    // has no extension either.
    assertEquals("", AttachmentManager.getExtension("a.b\\c"));
    assertEquals("scan_2.jpg", AttachmentManager.getRelativeName("c:\\x\\scan_2.jpg"));
    // The base name drops the directory, the extension and the _N page suffix: "/tmp/scan_2.jpg"
    // gives "scan".
    assertEquals("scan", AttachmentManager.getBaseName("/tmp/scan_2.jpg"));
    assertTrue(AttachmentManager.isImage("x.PNG"));
    assertFalse(AttachmentManager.isImage("x.pdf"));
    assertTrue(AttachmentManager.isPdf("x.Pdf"));
  }

  @Test
  public void aMultiPageAttachmentIsShownAtTheConfiguredScale() throws Throwable {
    // The scale file may hold comment lines; its number 60 becomes the width=60% of each page
    // image below.
    Helper.writeTextFile(IMEnvBase.getEnv("SCHEDULER_CONFIG") + "/ImageScale.cfg", "# percent\n60\n");
    for(int i = 0; i < 2; i++) {
      AttachmentManager.createScanned("pages_" + i + ".jpg", "order", ORDER, "pages", tmp(".jpg", "red"), false, true, "2", false, false, "1");
    }
    String rel = AttachmentManager.getRelativeFileNameGeneric("order", ORDER, "pages");
    IMSession s = session(null, "cFileName", rel);
    ViewAttachments.showAttachment(s);
    String html = response.getContentAsString();
    // The relative path in each page link is URL-encoded, so '/' becomes %2F and '#' becomes %23.
    assertTrue(html, html.contains("<IMG width=60% src='/cases/showattachment.jsp?cFileName=generic%2Forder%2FORD7A%2Fpages%2Fpages%231.jpg'"));
    assertTrue(html, html.contains("pages%232.jpg"));

    // Asking for a single page path returns the page's bytes unchanged rather than the HTML of all
    // pages.
    s = session(null, "cFileName", rel + "/pages#2.jpg");
    ViewAttachments.showAttachment(s);
    assertArrayEquals(Files.readAllBytes(Paths.get(generic("pages") + "/pages#2.jpg")), response.getContentAsByteArray());
    // A path that climbs out of the attachment root gets a 404.
    ViewAttachments.showAttachment(session(null, "cFileName", "../../site/setenv"));
    assertEquals(404, response.getStatus());

    // Read through the SCHEDULER store, a multi-page document has one frame per page, in page
    // order.
    Attachment a = AttachmentManager.getAttachment(s, ORDER, false, "pages", "SCHEDULER");
    assertEquals(2, a.getFrames().size());
    assertEquals("pages#2.jpg", a.getFrames().get(1).getName());
  }

  @Test
  public void anArchiveAttachmentIsFetchedFromTheObjectTable() throws Throwable {
    File dir = new File(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"), STUDY);
    dir.mkdirs();
    // The object file has bytes in front of the PDF. The page must strip them, since the response
    // has to equal the text from %PDF on.
    Files.write(new File(dir, "OBJ1").toPath(), "DICM\0\0%PDF-1.4 report %%EOF".getBytes());
    IMEnv.getDB().createStatement().executeUpdate("INSERT INTO " + OBJECTTBL + " SET STYIUID='" + STUDY + "', SOPIUID='1.2.826.7.9',"
        + " SOPCLUID='" + IMTypeATNM.PDF_SOP_CLASS + "', FNAME='OBJ1', DOCTYPE='3'");
    ViewAttachments.showAttachment(session(null, "cStudy", STUDY, "cFile", "OBJ1", "cStore", "PACS"));
    assertTrue(response.getContentType().startsWith("application/pdf"));
    assertEquals("%PDF-1.4 report %%EOF", response.getContentAsString());
    // An object name with no row in the object table gives null.
    assertNull(AttachmentManager.getAttachment(null, STUDY, true, "OBJ2", "PACS"));

    // cChangePACSType changes the DOCTYPE column of the object row rather than a file in the order
    // folder.
    IMSession s = session(null, "cStudy", STUDY, "cChangePACSType", "OBJ1", "cDocType", "1");
    assertEquals("The document type of OBJ1 is changed", ViewAttachments.createVA(s, STUDY).processForm(s));
    assertEquals("1", AttachmentManager.getObjectTableResult(STUDY, "OBJ1").get(0).m_docType);
  }

  @Test
  public void anAttachmentIsPrintedOnThePrinterOfTheClient() throws Throwable {
    AttachmentManager.createGeneric("order", ORDER, "the letter.pdf", tmp(".pdf", "%PDF-1.4"), false, false, "2");
    IMSession s = session(null, "cStudy", STUDY, "cPrint", "the letter.pdf");
    assertEquals("office", AttachmentManager.getPrinterForIP(s.regIP));
    assertEquals("Printing on the following printer(s): office<BR>", AttachmentManager.getPrinterInfo(s));
    assertEquals("the letter.pdf is sent to the printer.", ViewAttachments.createVA(s, STUDY).processForm(s));
    File[] jobs = new File(IMEnvBase.getEnv("VAR") + "/spool/office").listFiles();
    assertEquals(1, jobs.length);
    assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(jobs[0], "the letter.pdf").toPath())));
    assertEquals("-d office -o media=A4\n", new String(Files.readAllBytes(new File(jobs[0], "options").toPath())));

    // The remote user has no mapped printer, so the job goes to the spool folder 'default'.
    s = session("bob", "cStudy", STUDY, "cPrint", "the letter.pdf");
    assertNull(AttachmentManager.getPrinterForIP(s.regIP));
    assertEquals("Printing on the system default printer<BR>", AttachmentManager.getPrinterInfo(s));
    ViewAttachments.createVA(s, STUDY).processForm(s);
    assertEquals(1, new File(IMEnvBase.getEnv("VAR") + "/spool/default").list().length);
    // The printers named by -d in lpparams are joined with "and" for the print button's text.
    assertEquals(" lab and desk", AttachmentManager.getPrinterInfoOnButton(session(null, "lpparams", "-d lab -d desk")));
    s = session(null, "cStudy", STUDY, "cPrint", "gone.pdf");
    assertEquals("There is no attachment gone.pdf", ViewAttachments.createVA(s, STUDY).processForm(s));
  }

  @Test
  public void attachmentsAreDeletedRetypedAndMovedToANewId() throws Throwable {
    for(int i = 0; i < 2; i++) {
      AttachmentManager.createScanned("pages_" + i + ".jpg", "order", ORDER, "pages", tmp(".jpg", "red"), false, true, "2", false, false, "1");
    }
    AttachmentManager.createGeneric("order", ORDER, "letter.pdf", tmp(".pdf", "%PDF-1.4"), false, false, "1");
    IMSession s = session(null, "cStudy", STUDY, "cChangeType", "pages", "cDocType", "2");
    ViewAttachments va = ViewAttachments.createVA(s, STUDY);
    assertEquals("The document type of pages is changed", va.processForm(s));
    // Changing the type of a multi-page document changes it on each page file, as page 2 shows.
    assertEquals("2", AttachmentManager.getDocType(generic("pages") + "/pages#2.jpg"));
    s = session(null, "cStudy", STUDY, "cDelete", "pages");
    assertEquals("pages is deleted", va.processForm(s));
    // Deleting the document removes its whole folder; a second delete of the same name is reported
    // as missing.
    assertNull(generic("pages"));
    s = session(null, "cStudy", STUDY, "cDelete", "pages");
    assertEquals("There is no attachment pages", va.processForm(s));
    assertArrayEquals(new String[] {"letter.pdf"}, AttachmentManager.getNamesGeneric("order", ORDER));

    // renameID moves the order's files to the new ID, leaving the old one without names, and each
    // file keeps its document type.
    assertTrue(AttachmentManager.renameID(ORDER, "ORD7B"));
    assertNull(AttachmentManager.getNamesGeneric("order", ORDER));
    assertEquals("1", AttachmentManager.getDocType(AttachmentManager.getFileGeneric("order", "ORD7B", "letter.pdf")));
  }

  @Test
  public void theUsersThenTheGroupsThenTheTypesAccessDecidesPerScreen() throws Throwable {
    Statement st = IMEnv.getDB().createStatement();
    assertEquals(ACCESS.YES, AttachmentManager.getAccess("2", "bob", LOCATION.ATTACHMENTS));
    assertEquals(ACCESS.NO, AttachmentManager.getAccess("7", "bob", LOCATION.ATTACHMENTS));
    // Type 7 sets only ACC2, so the quick view gets YES.
    assertEquals(ACCESS.YES, AttachmentManager.getAccess("7", "bob", LOCATION.QUICKVIEW));
    st.executeUpdate("INSERT INTO doctypegroup SET DOCTYPEID=7, GROUPID='nurses', ACC2='hidden'");
    assertEquals(ACCESS.HIDDEN, AttachmentManager.getAccess("7", "bob", LOCATION.ATTACHMENTS));
    st.executeUpdate("INSERT INTO doctypeuser SET DOCTYPEID=7, USERID='bob', ACC2='default', ACC8='no'");
    // The user's ACC2='default' passes the decision to the group row, which still says hidden. The
    // user's ACC8='no' still decides the web viewer.
    assertEquals(ACCESS.HIDDEN, AttachmentManager.getAccess("7", "bob", LOCATION.ATTACHMENTS));
    assertEquals(ACCESS.NO, AttachmentManager.getAccess("7", "bob", LOCATION.WEBVIEWER));
    st.executeUpdate("UPDATE doctypeuser SET ACC2='yes' WHERE DOCTYPEID=7");
    assertEquals(ACCESS.YES, AttachmentManager.getAccess("7", "bob", LOCATION.ATTACHMENTS));
    // A user with no user or group rows falls back to the type's own 'no'.
    assertEquals(ACCESS.NO, AttachmentManager.getAccess("7", "alice", LOCATION.ATTACHMENTS));
    // An unknown type gets DEFAULT_DOCTYPE_ACCESS.
    assertEquals(AttachmentManager.DEFAULT_DOCTYPE_ACCESS, AttachmentManager.getAccess("99", "bob", LOCATION.ATTACHMENTS));
    // Only type 7 is listed, as id:access; type 2 with no restriction does not appear.
    assertEquals("7:no", AttachmentManager.getAccessInfoForDoctypes("alice", LOCATION.ATTACHMENTS));
  }

  @Test
  public void theAttachmentClauseCountsPdfsAndCapturedFramesOnly() throws Throwable {
    // Each row holds the object number, SOP class, CONVTYPE, NOOFFRAMES and DOCTYPE. The last PDF
    // has type 7, which the test user may not see on the attachments screen.
    String[][] objects = {{"1", IMTypeATNM.PDF_SOP_CLASS, "", "0", "2"}, {"2", "1.2.840.10008.5.1.4.1.1.7", "WSD", "0", "1"},
        {"3", "1.2.840.10008.5.1.4.1.1.7.4", "SD", "3", "1"}, {"4", "1.2.840.10008.5.1.4.1.1.7", "", "0", "1"},
        {"5", "1.2.840.10008.5.1.4.1.1.2", "SD", "0", "1"}, {"6", IMTypeATNM.PDF_SOP_CLASS, "", "0", "7"}};
    for(String[] o : objects) {
      IMEnv.getDB().createStatement().executeUpdate("INSERT INTO " + OBJECTTBL + " SET STYIUID='" + STUDY + "', SOPIUID='1.2.826.7.9."
          + o[0] + "', FNAME='OBJ" + o[0] + "', SOPCLUID='" + o[1] + "', CONVTYPE='" + o[2] + "', NOOFFRAMES=" + o[3] + ", DOCTYPE='" + o[4] + "'");
    }
    // The attachments screen counts one fewer than the quick view because the type-7 PDF is not
    // shown there.
    assertEquals(5, AttachmentManager.getStudyAttachmentCount(STUDY, "bob", LOCATION.ATTACHMENTS));
    assertEquals(6, AttachmentManager.getStudyAttachmentCount(STUDY, "bob", LOCATION.QUICKVIEW));
    Attachment a = AttachmentManager.getAttachment(null, STUDY, true, "OBJ3", "PACS");
    // OBJ3 lists one frame for each of its 3 frames and is typed JPEG; OBJ2, with NOOFFRAMES 0,
    // still has one frame.
    assertEquals(3, a.getFrames().size());
    assertEquals(AttachmentManager.TYPE.JPEG, a.getType());
    assertEquals(1, AttachmentManager.getAttachment(null, STUDY, true, "OBJ2", "PACS").getFrames().size());
  }

  @Test
  public void anArchivedAttachmentGetsANewSeriesAfterTheUsedNumbers() throws Throwable {
    // The used series numbers are 100, 101 and 103, leaving 102 as a gap.
    for(int n : new int[] {100, 101, 103}) {
      IMEnv.getDB().createStatement().executeUpdate("INSERT INTO " + OBJECTTBL + " SET STYIUID='" + STUDY + "', SOPIUID='1.2.826.7.9."
          + n + "', SERIESNUM=" + n + ", SERIESIUID='1.2.826.7.8." + n + "'");
    }
    assertEquals("66", AttachmentManager.getSeriesNumber(STUDY, "3", null));
    assertEquals("65", AttachmentManager.getSeriesNumber(STUDY, "3", "1.2.826.7.8.101"));
    // A new attachment series of type 3 gets 102, the first free number after those in use, and a
    // UID of the form 2.25.<digits>. Type 1 gets series number 1 instead.
    AttachmentSeries series = AttachmentManager.genAttachmentSeries(STUDY, "3");
    assertEquals(102, series.m_seriesNumber);
    assertTrue(series.m_seriesUID, series.m_seriesUID.matches("2\\.25\\.\\d+"));
    assertEquals(1, AttachmentManager.genAttachmentSeries(STUDY, "1").m_seriesNumber);
  }

  @Test
  public void aDocumentOfAStudyTypeBecomesANewSeriesOfTheStudyThroughTheArchive() throws Throwable {
    // The repository folder of STUDY is cleared because the archive test writes OBJ1 there.
    Helper.removeDirectoryRecursively(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA") + "/" + STUDY);
    IMEnv.getDB().createStatement().executeUpdate("INSERT INTO " + OBJECTTBL + " SET STYIUID='" + STUDY + "', SOPIUID='1.2.826.7.9.1', SERIESNUM=100");
    IMSession s = upload(null, tmp("photo.jpg", "red"), "cName", "photo.jpg", "cDocType", "3");
    // Type 3 goes into the study, not the order folder. With series 100 in use the new series is
    // 101, its object row is photo.dcm with one frame and CONVTYPE WSD, and no order files are
    // created.
    assertEquals("photo.jpg (101) is stored into the study as a new series", ViewAttachments.createVA(s, STUDY).processForm(s));
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT FNAME, SOPCLUID, CONVTYPE, NOOFFRAMES, DOCTYPE FROM "
        + OBJECTTBL + " WHERE STYIUID='" + STUDY + "' AND SERIESNUM=101");
    assertTrue(rs.next());
    assertEquals("photo.dcm 1.2.840.10008.5.1.4.1.1.7 WSD 1 3", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getInt(4) + " " + rs.getString(5));
    assertEquals(1, AttachmentManager.getAttachment(null, STUDY, true, "photo.dcm", "PACS").getFrames().size());
    assertNull(AttachmentManager.getNamesGeneric("order", ORDER));
    s = upload(null, tmp("note.txt", "text"), "cName", "note.txt", "cDocType", "3");
    // Only PDFs and images can go into the study; a text file is refused with this message.
    assertEquals("dicomUpload: note.txt is neither a PDF nor an image", ViewAttachments.createVA(s, STUDY).processForm(s));
  }

  @Test
  public void theScanningClientIsAnsweredInLines() throws Throwable {
    IMEnv.getDB().createStatement().executeUpdate("REPLACE INTO " + IMEnvBase.getEnv("SCHEDULERORDERTBL") + " SET ORDERID='" + ORDER
        + "', SCHSTARTDATE='20260102', SCHSTARTTIME='0930'");
    // Only type 2 has MODEDIT 'yes', which makes "Referral letter" the default type in the reply.
    IMEnv.getDB().createStatement().executeUpdate("UPDATE doctype SET MODEDIT=IF(ID=2, 'yes', NULL)");
    // The reply is one key=value per line. With an order, it is found by the order ID; the user's
    // restricted types are listed after Access=, and the schedule comes from the scheduler's order
    // row.
    String info = ViewAttachments.getScanInfo(session("bob"), null, "Private note", "DTME", ORDER, null);
    assertTrue(info, info.startsWith("ScanSettings=true\nTargetType=pdf\nAccess=") && info.contains("7:no"));
    assertTrue(info, info.contains("Doctype=Private note\nCategory=Scheduler\n"));
    assertTrue(info, info.endsWith("DoctypeID=7\nDefaultDoctype=Referral letter\nStudyUID=" + STUDY + "\nScheduledDate=20260102\nScheduledTime=0930\n"));
    IMEnv.getDB().createStatement().executeUpdate("UPDATE " + STUDYTBL + " SET NUMIMG=0, THEDATE='20260103', PSTYIUID='1.2.826.7.3' WHERE STYIUID='" + STUDY + "'");
    // Asked by study with an unknown type name, the reply uses the study document type, leaves
    // DoctypeID empty, takes the date from the study row and adds its proposed study UID.
    info = ViewAttachments.getScanInfo(session(null), "Study", "No such type", null, null, STUDY);
    assertTrue(info, info.endsWith("Doctype=Study document\nCategory=Study\nDoctypeID=\nScheduledDate=20260103\nScheduledTime=\nProposedStudyUID=1.2.826.7.3\n"));
  }

  @Test
  public void anOrdersFilesAreListedWithTheirLinksAndItsFolderGoesWithTheLast() throws Throwable {
    IMSession s = upload(null, tmp("a.pdf", "%PDF-1.4"), "cName", "letter.pdf", "cDocType", "2");
    ViewAttachments.createVA(s, STUDY).processForm(s);
    String list = ViewAttachments.getAttachmentList(session("bob"), STUDY, null);
    // The list gives a count, then a block per file with its name, page, type, document type and a
    // link under /attachment.
    assertTrue(list, list.startsWith("HasAttachment=true\nCount=1\n\nName=letter.pdf\nPage=0\nType=PDF\nDoctype=2\nLink=/attachment/generic/order/" + ORDER + "/letter.pdf\n"));
    s = session(null, "cStudy", STUDY, "cDelete", "letter.pdf");
    assertEquals("letter.pdf is deleted", ViewAttachments.createVA(s, STUDY).processForm(s));
    // Deleting the order's last file also removes the order folder.
    assertFalse(AttachmentManager.existsGenericDirectory("order", ORDER));
    assertEquals("HasAttachment=false\n", ViewAttachments.getAttachmentList(session(null), NOORDER, null));
  }

  @Test
  public void theAdministratorsFilesAreStoredListedAndDeleted() throws Throwable {
    AttachmentManager.deleteAdmin("policy.pdf");
    // The "../" of the given name is dropped, so the file is stored in the administrator's folder
    // as policy.pdf.
    IMSession s = upload(null, tmp("a.pdf", "%PDF-1.4"), "cName", "../policy.pdf", "cDocType", "2");
    assertEquals("policy.pdf is stored", ViewAttachments.processAdminForm(s));
    assertTrue(ViewAttachments.getAdminListHTML().contains("cAdmin=policy.pdf\">policy.pdf</A></TD><TD>Referral letter"));
    assertEquals("policy.pdf is deleted", ViewAttachments.processAdminForm(session(null, "cDelete", "policy.pdf")));
    assertNull(AttachmentManager.getAdminFile("policy.pdf"));
    assertEquals("There is no attachment policy.pdf", ViewAttachments.processAdminForm(session(null, "cDelete", "policy.pdf")));
  }

  @Test
  public void theAdministratorDeletesOnlyAFileOfHisList() throws Throwable {
    // Only names in the administrator's list can be deleted. Folder names and a relative path are
    // answered as missing, and the order folder stays.
    for(String name : new String[] {"generic", "order", "../generic"}) {
      assertEquals("There is no attachment " + name, ViewAttachments.processAdminForm(session(null, "cDelete", name)));
    }
    assertTrue(new File(AttachmentManager.getDirRoot() + "/generic/order").isDirectory());
  }

  @Test
  public void theLinksOfAScansPagesAreEncodedAndOpen() throws Throwable {
    for(int i = 0; i < 2; i++) {
      // The space in the document name is kept in the folder and page names.
      AttachmentManager.createScanned("vt scan_" + i + ".jpg", "order", ORDER, "vt scan", tmp(".jpg", "red"), false, true, "2", false, false, "1");
    }
    String list = ViewAttachments.getAttachmentList(session(null), null, ORDER);
    // The link encodes the space as %20 and '#' as %23.
    assertTrue(list, list.contains("\nLink=/attachment/generic/order/" + ORDER + "/vt%20scan/vt%20scan%231.jpg\n"));
    IMSession s = session(null);
    ((MockHttpServletRequest) s.request).setPathInfo("/generic/order/" + ORDER + "/vt scan/vt scan#1.jpg");
    ViewAttachments.showAttachment(s);
    assertEquals("image/jpeg", response.getContentType());
  }

  @Test
  public void aFailedConversionToPdfIsReportedAndKeepsTheUpload() throws Throwable {
    // The .txt file uploaded as broken.jpg cannot be converted to a PDF.
    String broken = tmp(".txt", "not an image");
    IMSession s = upload(null, broken, "cName", "broken.jpg", "cDocType", "1", "cPDF", "on");
    String upload = s.getMpRequest().getParameter("cFile");
    try {
      // The conversion error surfaces as a RuntimeException starting "Couldn't convert". The
      // uploaded file is left in place and no broken.pdf is stored.
      ViewAttachments.createVA(s, STUDY).processForm(s);
      fail("stored although not converted");
    } catch(RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Couldn't convert "));
    }
    assertTrue(new File(upload).exists());
    assertNull(generic("broken.pdf"));

    // the last page of a scan does not convert: its pages stay
    for(int i = 0; i < 2; i++) {
      try {
        // Page 0 converts and stores. Page 1, the last of 2, throws on conversion, yet both pages
        // stay stored.
        AttachmentManager.createScanned("consent_" + i + ".jpg", "order", ORDER, "consent", i == 0 ? tmp(".jpg", "red") : broken,
            false, true, "2", false, true, "2");
        assertEquals(0, i);
      } catch(RuntimeException e) {
        assertEquals(1, i);
      }
    }
    assertEquals(2, AttachmentManager.getMultipleNumGeneric("order", ORDER, "consent"));
  }

  @Test
  public void aScanWithAQuoteInItsNameIsShownAndItsFramesLinked() throws Throwable {
    for(int i = 0; i < 2; i++) {
      AttachmentManager.createScanned("Bob's scan_" + i + ".jpg", "order", ORDER, "Bob's scan", tmp(".jpg", "red"), false, true, "2", false, false, "1");
    }
    String html = AttachmentManager.showMultiple(AttachmentManager.getRelativeFileNameGeneric("order", ORDER, "Bob's scan"));
    // The quote in the folder and page names is written as &#39; in the alt text.
    assertTrue(html, html.contains(" alt='generic/order/" + ORDER + "/Bob&#39;s scan/Bob&#39;s scan#1.jpg'>"));

    IMEnv.getDB().createStatement().executeUpdate("INSERT INTO " + OBJECTTBL + " SET STYIUID='" + STUDY + "', SOPIUID='1.2.826.7.9.3',"
        + " FNAME='OBJ3', SOPCLUID='1.2.840.10008.5.1.4.1.1.7.4', CONVTYPE='SD', NOOFFRAMES=2, DOCTYPE='1'");
    IMSession s = session(null, "cStudy", STUDY, "cFile", "OBJ3", "cStore", "PACS");
    ((MockHttpServletRequest) s.request).setQueryString("cStudy=" + STUDY + "&cFile=OBJ3&cStore=PACS&cNote=Bob's");
    ViewAttachments.showAttachment(s);
    html = response.getContentAsString();
    assertTrue(html, html.contains("&amp;cNote=Bob&#39;s&cFrame=1'>"));
  }

  @Test
  public void aFileIsShownOnlyToWhomItsListShowsIt() throws Throwable {
    AttachmentManager.createGeneric("order", ORDER, "note.txt", tmp(".txt", "private"), false, false, "7");
    AttachmentManager.createGeneric("order", ORDER, "letter.pdf", tmp(".pdf", "%PDF-1.4 order"), false, false, "2");
    // The type-7 file is a 404 for this user, just as the attachments list leaves it out; the
    // type-2 file is served.
    ViewAttachments.showAttachment(session("bob", "cFileName", "generic/order/" + ORDER + "/note.txt"));
    assertEquals(404, response.getStatus());
    ViewAttachments.showAttachment(session("bob", "cFileName", "generic/order/" + ORDER + "/letter.pdf"));
    assertEquals("%PDF-1.4 order", response.getContentAsString());

    // an administrator's file of the same name is the one shown, wherever the name is asked for
    AttachmentManager.deleteAdmin("letter.pdf");
    AttachmentManager.createAdmin("letter.pdf", tmp(".pdf", "%PDF-1.4 admin"), false, false, "2");
    // With cAdmin the administrator's file of that name is served even though the path given
    // points into the order folder. The file is removed again so other tests see no administrator
    // file.
    ViewAttachments.showAttachment(session("bob", "cAdmin", "generic/order/" + ORDER + "/letter.pdf"));
    assertEquals("%PDF-1.4 admin", response.getContentAsString());
    AttachmentManager.deleteAdmin("letter.pdf");
  }

  @Test
  public void aFileOfAStudysOrderIsFoundByTheStudy() throws Throwable {
    AttachmentManager.createGeneric("order", ORDER, "letter.pdf", tmp(".pdf", "%PDF-1.4"), false, false, "2");
    // The store state file of the study is written first so getAttachment can find the order's
    // file by the study through the SCHEDULER store. It is deleted in finally so other tests do
    // not see it.
    File state = new File(IMEnvBase.getEnv("VAR") + "/storestate/" + STUDY + ".rec");
    state.getParentFile().mkdirs();
    Files.write(state.toPath(), "SourceDevice=\"mellevex\"\n".getBytes());
    try {
      Attachment a = AttachmentManager.getAttachment(null, STUDY, true, "letter.pdf", "SCHEDULER");
      assertEquals("letter.pdf", a.getName());
      assertEquals(AttachmentManager.TYPE.PDF, a.getType());
    } finally {
      state.delete();
    }
  }
}
