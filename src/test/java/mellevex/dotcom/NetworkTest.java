/*
 * Tests how this server works with the other servers of its network by running a loopback HTTP
 * server as "hub" in the same JVM and database. serve wraps each exchange in a mock servlet
 * request and an IMSession. It answers the user id and remote call pages with the same Dotcom and
 * RMISubstitute calls that a server of the network makes, and records any other request as an
 * upload in the shared map got, which tests read after their calls reach hub. The devices are put
 * into the DotcomConfig singleton by reflection before all tests, and the config is dropped after
 * them. Before each test, rows of study UIDs starting 9.14. and of session ids containing h14 are
 * deleted, so runs do not see each other's data.
 */
package mellevex.dotcom;

import static org.junit.Assert.*;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.Proxy;
import mellevex.util.Report;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * two servers of one network: this one (mellevex) below "hub", whose pages an HTTP server of the test serves with the
 * calls of dotcom/getuserid.jsp, dotcom/rmi.jsp and (for the pages that take uploads) MultipartRequest; nothing listens
 * for the server "gone"
 */
public class NetworkTest {
  static HttpServer hub;
  /** the fields (and files' contents) of the last upload that hub got, and its cookie */
  static final Map<String, String> got = new HashMap<String, String>();
  /**
   * Created anew in clean before each test and reused by the test for its own updates.
   */
  Statement st;

  @BeforeClass
  public static void startHub() throws Exception {
    // Port 0 has the system pick a free port, so runs do not collide; the chosen port is read back
    // when hub's URL is built.
    hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // One context at the root sends every path to serve, which then branches on the request URI.
    hub.createContext("/", NetworkTest::serve);
    hub.start();
    // m_devices is private, so reflection reaches the device map of the config instance and no
    // configuration files are needed; the cast on the next line is unchecked.
    Field f = DotcomConfig.class.getDeclaredField("m_devices");
    f.setAccessible(true);
    Map<String, DotcomDevice> devices = (Map<String, DotcomDevice>) f.get(DotcomConfig.getConfig());
    // hub has no parent, and its URL carries the picked port, so requests sent to hub reach serve.
    devices.put("hub", new DotcomDevice("hub", null, "http://127.0.0.1:" + hub.getAddress().getPort()));
    // This server, a child of hub; nothing listens on port 1 of the loopback address here, so a
    // request to this URL fails to connect.
    devices.put("mellevex", new DotcomDevice("mellevex", "hub", "http://127.0.0.1:1"));
    // Also a child of hub with the same unused URL; tests use it for a server that cannot be
    // reached.
    devices.put("gone", new DotcomDevice("gone", "hub", "http://127.0.0.1:1"));
  }

  @AfterClass
  public static void stopHub() throws Exception {
    hub.stop(0);
    // Setting the static m_config to null drops the config instance whose device map was changed
    // above.
    Field f = DotcomConfig.class.getDeclaredField("m_config");
    f.setAccessible(true);
    f.set(null, null);
  }

  /**
   * Runs on the HTTP server's thread for each request; an answer of null becomes status 403 with
   * an empty body, any other text status 200 with that text.
   */
  static void serve(HttpExchange x) {
    try {
      MockHttpServletRequest r = new MockHttpServletRequest(x.getRequestMethod(), x.getRequestURI().getPath());
      String type = x.getRequestHeaders().getFirst("Content-Type"), cookie = x.getRequestHeaders().getFirst("Cookie");
      byte[] body = x.getRequestBody().readAllBytes();
      // The query and a non-multipart body are joined as one form. With no query, getRawQuery
      // gives null and the piece "null" has no "=", so the loop skips it; query "a=1" and body
      // "b=2" give "a=1&b=2".
      String form = x.getRequestURI().getRawQuery() + "&" + (type == null || type.startsWith("multipart") ? "" : new String(body, StandardCharsets.UTF_8));
      for(String kv : form.split("&")) {
        // The value is cut at the first "=" only and URL-decoded, so "x=a=b" gives x the value
        // "a=b"; names are taken as sent.
        if(kv.contains("=")) r.addParameter(kv.split("=")[0], URLDecoder.decode(kv.split("=", 2)[1], "UTF-8"));
      }
      // Everything after the first "=" of the header becomes the session id, so "sessionid=Ph14c"
      // gives Ph14c.
      if(cookie != null) r.setCookies(new Cookie("sessionid", cookie.substring(cookie.indexOf('=') + 1)));
      r.setContent(body);
      // The session is built first; then the mock's content type and encoding are cleared and the
      // sender's type, boundary included, is set, the same order the upload test uses, so
      // getMpRequest parses the body with the type that was sent.
      IMSession s = new IMSession(r, new MockHttpServletResponse(), new MockJspWriter(new StringWriter()));
      r.removeHeader("content-type");
      r.setCharacterEncoding(null);
      if(type != null) r.addHeader("content-type", type);
      String answer = "saved OK";
      if(r.getRequestURI().equals("/dotcom/getuserid.jsp")) {
        // A user id is given only to a caller whose address is a network address; any other caller
        // gets null and so 403.
        answer = DotcomConfig.getConfig().isNetworkAddress(s.regIP) ? Dotcom.getSessionInfo(r.getParameter("cSessionid")) : null;
      } else if(r.getRequestURI().equals("/dotcom/rmi.jsp")) {
        answer = RMISubstitute.answer(s.regIP, r.getParameter("call"));
      } else {
        // Any other page is taken as an upload; clearing first leaves in got only this last
        // upload's fields plus its Cookie header.
        got.clear();
        got.put("Cookie", cookie);
        MultipartRequest mp = s.getMpRequest();
        for(String name : java.util.Collections.list(mp.getParameterNames())) {
          String v = mp.getParameter(name);
          // For a file field the value is the path of the copy saved here, so its content is read
          // and stored as UTF-8 text, letting tests compare what was sent.
          got.put(name, mp.getFileNameFor(name) == null ? v : new String(Files.readAllBytes(new File(v).toPath()), StandardCharsets.UTF_8));
        }
        mp.cleanup();
      }
      byte[] b = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
      // A length of -1 tells HttpServer that no body follows.
      x.sendResponseHeaders(answer == null ? 403 : 200, b.length == 0 ? -1 : b.length);
      x.getResponseBody().write(b);
    } catch(Exception e) {
      // Failures are only printed; the finally block still closes the exchange, so the client is
      // not left waiting.
      e.printStackTrace();
    } finally {
      x.close();
    }
  }

  /**
   * The LIKE patterns delete only rows with this class's study UIDs and session ids.
   */
  @Before
  public void clean() throws Exception {
    st = IMEnv.getDB().createStatement();
    st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID LIKE '9.14.%'");
    st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("REPORTTBL") + " WHERE STYIUID LIKE '9.14.%'");
    st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("SESSIONTBL") + " WHERE SID LIKE '%h14%'");
  }

  /** a page request from 203.0.113.14 */
  static IMSession open(String sid, String... params) {
    MockHttpServletRequest r = new MockHttpServletRequest("POST", "/index.jsp");
    r.addHeader("X-Forwarded-For", "203.0.113.14");
    if(sid != null) r.setCookies(new Cookie("sessionid", sid));
    // Params come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for(int i = 0; i < params.length; i += 2) r.addParameter(params[i], params[i + 1]);
    return new IMSession(r, new MockHttpServletResponse(), new MockJspWriter(new StringWriter()));
  }

  /**
   * Returns the first column of the first row, or null when no row matches.
   */
  static String column(String sql) throws Exception {
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);
    return rs.next() ? rs.getString(1) : null;
  }

  @Test
  public void aPageOpenedWithASessionOfTheParentSignsOnItsUser() throws Exception {
    // loginUser makes an admin session h14a from another address, which then plays the parent
    // server's session.
    IMSession.loginUser("admin", "h14a", "203.0.113.15", null, true);
    // Opening with ParentSession and no cookie signs the user on in a new session whose id is the
    // parent's with a leading P.
    IMSession s = open(null, "ParentSession", "h14a");
    assertTrue(s.regOK());
    assertEquals("admin", s.regID);
    assertEquals("Ph14a", s._sid);
    assertTrue(s.isParentSession);
    assertEquals(0, IMSession.getParentLicenseList().size());
    assertTrue(open("Ph14a").regOK());

    // the parent's prefetch session gives one here; an ended or unknown one the sign-on form
    IMSession.loginUser("admin", "h14b", "203.0.113.16", null, true);
    st.executeUpdate("UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET SIGNSTAT='P' WHERE SID='h14b'");
    assertTrue(open(null, "ParentSession", "h14b").regOK());
    // The new session takes over the parent's sign-on state P.
    assertEquals("P", column("SELECT SIGNSTAT FROM session WHERE SID='Ph14b'"));
    st.executeUpdate("UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET SIGNSTAT='N' WHERE SID='h14b'");
    assertFalse(open(null, "ParentSession", "h14b").regOK());
    assertFalse(open(null, "ParentSession", "h14-unknown").regOK());
  }

  @Test
  public void aReportOfAStudyThatTheHubOwnsIsSavedThere() throws Exception {
    // RSRC hub makes hub the owner of the study.
    st.executeUpdate("INSERT INTO study SET STYIUID='9.14.1', RSRC='hub', PATNAME='Far^Away'");
    IMSession.loginUser("admin", "h14c", "203.0.113.14", null, true);
    IMSession s = open("h14c");
    assertTrue(s.regOK());
    File imp = File.createTempFile("imp", ".txt");
    Files.write(imp.toPath(), "Impression there".getBytes(StandardCharsets.UTF_8));
    Properties info = new Properties();
    info.setProperty("STUDY", "9.14.1");
    // putrep reads the impression from this file path.
    info.setProperty("RESULTS_IMPRESSION_FILE", imp.getPath());
    info.setProperty("INT0_TYPEID", "REPORT");
    info.setProperty("INT0_STATID", "100");
    info.setProperty("SILENT", "true");
    // The report goes to hub, which records its fields under lower-case names and the cookie of
    // the P session; no report row is written here.
    assertTrue(Report.putrep(s, info));
    assertEquals("9.14.1", got.get("study"));
    assertEquals("Impression there", got.get("impression"));
    assertEquals("100", got.get("int0_statid"));
    assertEquals("sessionid=Ph14c", got.get("Cookie"));
    assertNull(column("SELECT ISTATUS FROM report WHERE STYIUID='9.14.1'"));

    st.executeUpdate("UPDATE study SET RSRC='gone' WHERE STYIUID='9.14.1'");
    // With the owner set to gone, which cannot be reached, putrep returns false.
    assertFalse(Report.putrep(s, info));
    imp.delete();
  }

  @Test
  public void aRemoteCallRunsOnTheOtherServerForServersOfTheNetworkOnly() throws Exception {
    st.executeUpdate("INSERT INTO study SET STYIUID='9.14.2', PATNAME='Far^Away'");
    // The call goes through rmi.jsp on hub, where serve runs the method with the study, 0 and 3 in
    // this same JVM and database, so the count 3 is read back here.
    assertEquals(Boolean.TRUE, RMISubstitute.invokeThere(new RMISubstitute.RMIContext(), "hub", AttachmentManager.class,
        "rmiSetAttachmentCount", new Object[] {"9.14.2", 0, 3}));
    assertEquals("3", column("SELECT NUMOFATT FROM study WHERE STYIUID='9.14.2'"));

    // what the method throws there is thrown here
    File state = new File(IMEnvBase.getEnv("VAR") + "/storestate/9.14.3.rec");
    state.getParentFile().mkdirs();
    // The state record marks the study as owned elsewhere but names no owner device, so the call
    // below cannot tell where to run and throws.
    Helper.writeTextFile(state.getPath(), "StudyOwner=\"no\"\n");
    try {
      AttachmentManager.rmiChangePACSDocType(null, "9.14.3", "a.pdf", "3");
      fail();
    } catch(IMException e) {
      assertEquals("Ownerdevice could not be detected for study 9.14.3", e.getMessage());
    }
    Helper.writeTextFile(state.getPath(), "StudyOwner=\"no\"\nOwnerDevice=\"hub\"\n");
    try {
      // The remote call of Runtime.exec is refused with an IMException naming the class and
      // method.
      RMISubstitute.invokeThere(null, "hub", Runtime.class, "exec", new Object[] {"true"});
      fail();
    } catch(IMException e) {
      assertEquals("java.lang.Runtime.exec cannot be called remotely", e.getMessage());
    }
    try {
      // gone is a known device without a listener, so connecting fails and is reported as an
      // IMException.
      RMISubstitute.invokeThere(null, "gone", AttachmentManager.class, "rmiSetAttachmentCount", new Object[] {"9.14.2", 0, 1});
      fail();
    } catch(IMException e) {
      assertEquals("The server gone cannot be reached", e.getMessage());
    }
    state.delete();
    assertNull(RMISubstitute.answer("203.0.113.14", "anything"));
    assertFalse(DotcomConfig.getConfig().isNetworkAddress("203.0.113.14"));
  }

  @Test
  public void anUploadIsForwardedWithItsFilesAndTheirCopiesHereRemoved() throws Exception {
    File sound = File.createTempFile("sound", ".wav");
    Files.write(sound.toPath(), "RIFF and some sound".getBytes(StandardCharsets.UTF_8));
    // One string field and one file field, written into an in-memory body as a form upload would
    // send them.
    MultipartRequest upload = new MultipartRequest();
    upload.addParam("study", "9.14.1", MultipartRequest.MP_STRING_PARAM);
    upload.addParam("int0_sound", sound.getPath(), MultipartRequest.MP_FILE_PARAM);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    upload.writeMultipartBodyTo(body);
    MockHttpServletRequest r = new MockHttpServletRequest("POST", "/cases/putrep.jsp");
    r.setContent(body.toByteArray());
    IMSession s = new IMSession(r, new MockHttpServletResponse(), new MockJspWriter(new StringWriter()));
    r.removeHeader("content-type");
    r.setCharacterEncoding(null);
    r.addHeader("content-type", upload.getContentType());
    assertTrue(s.regOK());
    // The parsed upload keeps the file as a copy on disk; the field's value is its path.
    File here = new File(s.getMpRequest().getParameter("int0_sound"));
    assertTrue(here.exists());

    // forwardUpload posts the fields and file contents to the page on hub and returns hub's answer
    // text; after it the local copy is gone.
    assertEquals("saved OK", Proxy.forwardUpload(s, "hub", "/cases/putrep.jsp"));
    assertEquals("9.14.1", got.get("study"));
    assertEquals("RIFF and some sound", got.get("int0_sound"));
    assertFalse(here.exists());
    // For a server that cannot be reached it returns null.
    assertNull(Proxy.forwardUpload(s, "gone", "/cases/putrep.jsp"));
    sound.delete();
  }

  @Test
  public void theRetrieveLinkHasTheServerSendTheStudyHere() throws Exception {
    // The study belongs to hub and has an approved report, one data file and a state record naming
    // hub as owner.
    st.executeUpdate("INSERT INTO study SET STYIUID='9.14.4', RSRC='hub', PATNAME='Far^Away', MODALITY='CT'");
    st.executeUpdate("INSERT INTO report SET INTSOPIUID='9.14.4.1', STYIUID='9.14.4', ISTATUS='APPROVED'");
    File data = new File(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA") + "/9.14.4/img1.dcm");
    data.getParentFile().mkdirs();
    Helper.writeTextFile(data.getPath(), "pixels");
    File state = new File(IMEnvBase.getEnv("VAR") + "/storestate/9.14.4.rec");
    Helper.writeTextFile(state.getPath(), "StudyOwner=\"no\"\nOwnerDevice=\"hub\"\n");
    IMSession s = open(null);

    // Retrieval makes the study local: its source becomes LOCAL, modality, report status and the
    // data file stay, and the state record is removed.
    assertEquals("The study 9.14.4 is retrieved from hub", DotcomToolbox.retrieveStudy(s, "hub", "9.14.4"));
    assertEquals("LOCAL", column("SELECT RSRC FROM study WHERE STYIUID='9.14.4'"));
    assertEquals("CT", column("SELECT MODALITY FROM study WHERE STYIUID='9.14.4'"));
    assertEquals("APPROVED", column("SELECT ISTATUS FROM report WHERE STYIUID='9.14.4'"));
    assertEquals("pixels", Helper.readTextFile(data.getPath()));
    assertFalse(state.exists());

    // For NODE1 the method returns null; for a study hub does not have it returns a message with
    // hub's reason.
    assertNull(DotcomToolbox.retrieveStudy(s, "NODE1", "9.14.4"));
    assertEquals("The study 9.14.5 could not be retrieved from hub: no study 9.14.5", DotcomToolbox.retrieveStudy(s, "hub", "9.14.5"));
    // Removes the study's data directory that the test created.
    Helper.runCommand(new String[] {"rm", "-rf", data.getParent()}, null);
  }
}
