/*
 * Tests sign-on, session checks and rights through the calls that pages make on IMSession and
 * LogForm. Before each test the test user's sessions are deleted and its Access row is rewritten
 * with a SHA2-256 password hash, rights AG, a group and no server restriction, so every test
 * starts from the same signed-off user. open builds a mock POST request with a given forwarded
 * address and an optional cookie and keeps its page and response in fields, so assertions after a
 * call read the output of the last request. signOn and regOK build on open, and column reads one
 * field of a session row.
 */
package mellevex.imsession;

import static org.junit.Assert.*;

import mellevex.jsputil.LogForm;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

/** sign-on, sessions and rights, through the pages' calls */
public class IMSessionTest {
  static final String SESSIONTBL = IMEnvBase.getEnv("SESSIONTBL");

  StringWriter page;
  MockHttpServletResponse response;

  @Before
  public void clean() throws Exception {
    Statement st = IMEnv.getDB().createStatement();
    st.executeUpdate("DELETE FROM " + SESSIONTBL + " WHERE USERID='alice'");
    // REPLACE overwrites the whole row, undoing changes a test makes to it, such as the server
    // restriction.
    st.executeUpdate("REPLACE INTO Access SET ID='alice', PASSWD=SHA2('secret',256), RIGHTS='AG', AGROUP='doctors', RESTRICTSERVER=''");
  }

  /** a page request from ip, carrying the session cookie sid if not null */
  IMSession open(String ip, String sid, String... params) {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/index.jsp");
    // The address goes in X-Forwarded-For and may be a comma list, as the address test uses.
    request.addHeader("X-Forwarded-For", ip);
    if(sid != null) request.setCookies(new Cookie("sessionid", sid));
    for(int i = 0; i < params.length; i += 2) request.addParameter(params[i], params[i + 1]);
    page = new StringWriter();
    response = new MockHttpServletResponse();
    return new IMSession(request, response, new MockJspWriter(page));
  }

  String signOn(String ip, String password) throws Exception {
    IMSession s = open(ip, null, "cUser", "alice", "cPassword", password);
    String msg = LogForm.signOn(s);
    // A null message means the sign-on succeeded; the session id is then read from the cookie set
    // on the response.
    assertNull(msg);
    return response.getCookie("sessionid").getValue();
  }

  static String column(String sid, String col) throws Exception {
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT " + col + " FROM " + SESSIONTBL + " WHERE SID='" + sid + "'");
    return rs.next() ? rs.getString(1) : null;
  }

  boolean regOK(String ip, String sid, String... params) throws Exception {
    IMSession s = open(ip, sid, params);
    boolean ok = s.regOK();
    // Flushing makes all text written for the page visible in page.
    page.flush();
    return ok;
  }

  @Test
  public void signOnChecksThePasswordAndOpensTheSession() throws Exception {
    IMSession s = open("203.0.113.7", null, "cUser", "alice", "cPassword", "wrong");
    assertEquals("Wrong user or password", LogForm.signOn(s));
    assertNull(response.getCookie("sessionid"));

    assertFalse(regOK("203.0.113.7", null));
    assertTrue(page.toString().contains("action=\"/signon.jsp\""));
    // Without a session the sign-on form is written and the response header IMAuthentication is
    // nosession.
    assertEquals("nosession", response.getHeader("IMAuthentication"));

    String sid = signOn("203.0.113.7", "secret");
    assertEquals("Y", column(sid, "SIGNSTAT"));
    IMSession back = open("203.0.113.7", sid);
    assertTrue(back.regOK());
    assertEquals("alice", back.regID);
    assertEquals("doctors", back.regGroup);
    // hasRight passes here though X is not among the rights AG; every case in this class agrees
    // with one matching character of the argument being enough.
    assertTrue(back.hasRight("XG"));
    assertFalse(back.hasRight("@"));
  }

  @Test
  public void aSecondSignOnElsewhereSignsTheFirstOffUnlessMultipleAreAllowed() throws Exception {
    String first = signOn("203.0.113.7", "secret");
    String second = signOn("198.51.100.9", "secret");
    // The second sign-on from another address sets the first session to N with OTHERS Relogin.
    assertEquals("N", column(first, "SIGNSTAT"));
    assertEquals("Relogin", column(first, "OTHERS"));
    assertFalse(regOK("203.0.113.7", first));
    assertTrue(regOK("198.51.100.9", second));

    // With its last argument true, loginUser leaves the earlier session signed on beside the new
    // one.
    IMSession.loginUser("alice", "multi1", "192.0.2.1", null, true);
    assertEquals("Y", column(second, "SIGNSTAT"));
    assertEquals("Y", column("multi1", "SIGNSTAT"));
  }

  @Test
  public void anIdleSessionTimesOut() throws Exception {
    String sid = signOn("203.0.113.7", "secret");
    // With the default of 60 minutes, LASTSEEN 59 minutes ago still passes and 60 minutes and one
    // second ago fails; 60000L keeps the product in long.
    int minutes = Integer.parseInt(IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60"));
    String justInside = Helper.longToDateTimeSeparatedUTC(System.currentTimeMillis() - minutes * 60000L + 60000);
    IMEnv.getDB().createStatement().executeUpdate("UPDATE " + SESSIONTBL + " SET LASTSEEN='" + justInside + "' WHERE SID='" + sid + "'");
    assertTrue(regOK("203.0.113.7", sid));

    String before = Helper.longToDateTimeSeparatedUTC(System.currentTimeMillis() - minutes * 60000L - 1000);
    IMEnv.getDB().createStatement().executeUpdate("UPDATE " + SESSIONTBL + " SET LASTSEEN='" + before + "' WHERE SID='" + sid + "'");
    assertFalse(regOK("203.0.113.7", sid));
    assertTrue(page.toString().contains("expired after " + minutes + " minutes"));
    // A timed-out session gets state T.
    assertEquals("T", column(sid, "SIGNSTAT"));
  }

  @Test
  public void signOffEndsTheSession() throws Exception {
    String sid = signOn("203.0.113.7", "secret");
    // passiveSession with Signoff returns true for a known session and sets it to N, false for an
    // unknown one.
    assertTrue(IMSession.passiveSession(sid, "Signoff", null, null, null));
    assertEquals("N", column(sid, "SIGNSTAT"));
    assertFalse(regOK("203.0.113.7", sid));
    assertFalse(IMSession.passiveSession("no-such-session", "Signoff", null, null, null));
  }

  @Test
  public void theLocalHostIsTheSystemUserWithAllRights() throws Exception {
    // A loopback request without a cookie is the system user with all rights of
    // IMTypeur.fullRight().
    IMSession s = open("127.0.0.1", null);
    assertTrue(s.regOK());
    assertEquals("system", s.regID);
    assertEquals(IMTypeur.fullRight(), s.regRights);
  }

  @Test
  public void theRequestNamesNeitherTheLocalHostNorAnEmergencyUserNorItsSession() throws Exception {
    MockHttpServletRequest direct = new MockHttpServletRequest("POST", "/index.jsp");
    // The remote address differs from the forwarded one, which names loopback; regIP is the remote
    // address, so the header does not make this the system user.
    direct.setRemoteAddr("203.0.113.7");
    direct.addHeader("X-Forwarded-For", "127.0.0.1");
    page = new StringWriter();
    IMSession s = new IMSession(direct, new MockHttpServletResponse(), new MockJspWriter(page));
    assertFalse(s.regOK());
    assertEquals("203.0.113.7", s.regIP);
    assertTrue(page.toString().contains("action=\"/signon.jsp\""));

    // through a proxy on this host, the address that the proxy saw, not the one that the client sent
    assertEquals("203.0.113.7", open("198.51.100.1, 203.0.113.7", null).regIP);
    // In both lists the last entry is taken.
    assertEquals("192.168.1.20", open("127.0.0.1, 192.168.1.20", null).regIP);
    // A reg_user parameter does not sign that user on; the sign-on form is written instead.
    assertFalse(regOK("203.0.113.7", null, "reg_user", "@support"));
    assertTrue(page.toString().contains("action=\"/signon.jsp\""));

    String sid = signOn("203.0.113.7", "secret");
    // The session id must not begin with the leading six digits of the current time in
    // milliseconds.
    assertFalse(sid.startsWith(String.valueOf(System.currentTimeMillis()).substring(0, 6)));
  }

  @Test
  public void rightsAreGrantedAndRevokedOneCharacterEach() {
    // Rights are kept sorted: GA plus W gives AGW, and granting a right already held or revoking
    // one not held returns false.
    IMSession s = new IMSession("alice", "doctors", "GA");
    assertTrue(s.grantRight("W"));
    assertFalse(s.grantRight("A"));
    assertEquals("AGW", s.regRights);
    assertTrue(s.revokeRight("G"));
    assertFalse(s.revokeRight("@"));
    assertFalse(s.hasRight("G@"));
    assertTrue(s.hasRight("GW"));
  }

  @Test
  public void aUserRestrictedToAnotherServerIsRefused() throws Exception {
    IMSession s = new IMSession("alice");
    // An empty restriction and this server's own name are accepted, another name refused; sign-on
    // of a user restricted elsewhere gives the message below.
    assertTrue(s.isUserLegalOnThisServer(""));
    assertTrue(s.isUserLegalOnThisServer("mellevex"));
    assertFalse(s.isUserLegalOnThisServer("elsewhere"));
    IMEnv.getDB().createStatement().executeUpdate("UPDATE Access SET RESTRICTSERVER='elsewhere' WHERE ID='alice'");
    IMSession form = open("203.0.113.7", null, "cUser", "alice", "cPassword", "secret");
    assertEquals("This user may not sign on at this server", LogForm.signOn(form));
  }

  @Test
  public void aTrustedCallerHandsAUserOverWhoseSessionIdComesBack() throws Exception {
    // singleSignon returns a session id for the user at the given address, which a request from
    // that address can pass as the sessionid parameter.
    String sid = IMSession.singleSignon("alice", "203.0.113.9");
    IMSession s = open("203.0.113.9", null, "sessionid", sid);
    assertTrue(s.regOK());
    assertEquals("alice", s.regID);
  }
}
