/*
 * Checks the Radar element of the report layout against the shipped layout file, the user table
 * and the Radar folders under VAR. page() signs a user on afresh and returns a report page
 * session, and parse() builds a throwaway layout from an XML fragment. The tests cover which users
 * and modes show the element, the authentication JSON that opens a Radar session, editing its
 * properties through the layout editor form, and checking and round-tripping its XML. Because one
 * test saves report.xml, users() keeps the shipped text and restore() writes it back after each
 * test.
 */
package mellevex.layout;

import static org.junit.Assert.*;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.LogForm;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

/** the Radar element of the report layout: shown by right and mode, opening Radar sessions, edited as XML */
public class RadarElementTest {
  static final Path LAYOUT = Paths.get(IMEnv.ENV_CONF, "layouts", "report.xml");
  String shipped;

  @Before
  public void users() throws Exception {
    // Rada's rights include 6, the right the link test ties to showing Radar. Noah has only R.
    IMEnv.getDB().createStatement().executeUpdate("REPLACE INTO Access SET ID='rada', PASSWD=SHA2('pw',256), RIGHTS='6R', AGROUP='doctors'");
    IMEnv.getDB().createStatement().executeUpdate("REPLACE INTO Access SET ID='noah', PASSWD=SHA2('pw',256), RIGHTS='R', AGROUP='doctors'");
    shipped = Files.readString(LAYOUT);
  }

  @After
  public void restore() throws Exception {
    Files.writeString(LAYOUT, shipped);
  }

  /** a page request of the user, signed on from a remote host */
  static IMSession page(String user, String... params) throws Exception {
    // Unlike the report toolbox test, this method caches no sessions: each call signs on again and
    // then sends the report page request with the new session cookie.
    MockHttpServletRequest r = new MockHttpServletRequest("POST", "/signon.jsp");
    r.addHeader("X-Forwarded-For", "203.0.113.7");
    r.addParameter("cUser", user);
    r.addParameter("cPassword", "pw");
    MockHttpServletResponse response = new MockHttpServletResponse();
    assertNull(LogForm.signOn(new IMSession(r, response, new MockJspWriter(new java.io.StringWriter()))));
    r = new MockHttpServletRequest("POST", "/reportview.jsp");
    r.addHeader("X-Forwarded-For", "203.0.113.7");
    r.setCookies(response.getCookie("sessionid"));
    for(int i = 0; i < params.length; i += 2) r.addParameter(params[i], params[i + 1]);
    IMSession s = new IMSession(r, new MockHttpServletResponse(), new MockJspWriter(new java.io.StringWriter()));
    assertTrue(s.regOK());
    return s;
  }

  static LayoutRoot parse(String xml) throws IMException {
    LayoutRoot root = new LayoutRoot("test");
    // Wraps the fragment in a layout element named test, so that a fragment alone parses as a
    // whole layout.
    root.parseXML("", new BufferedReader(new StringReader("<layout name=\"test\">\n" + xml + "</layout>\n")));
    return root;
  }

  @Test
  public void reportPageShowsTheRadarLinkToUsersWithRight6() throws Exception {
    IMSession s = page("rada");
    LayoutRoot report = LayoutRoot.createLayoutRoot("report");
    // Viewing shows a link that opens Radar with the width and height of the shipped element.
    // Print-friendly mode and a user without right 6 get no link.
    String html = report.getHtml("", LayoutPart.VIEWING, new ReportDataSource(s, null, null, null), null);
    assertTrue(html, html.contains("javascript:openRadar( \"530px\", \"620px\" )"));
    assertTrue(html.contains("<img src=\"/art/b/radar.png\" border=0 alt=\"Open Radar\""));
    assertEquals("", report.getHtml("", LayoutPart.PRINTFRIENDLY, new ReportDataSource(s, null, null, null), null));
    assertEquals("&nbsp;", report.getHtml("", LayoutPart.VIEWING, new ReportDataSource(page("noah"), null, null, null), null));
  }

  @Test
  public void radarPageOpensASessionOfTheUserAtTheRadarService() throws Exception {
    IMSession s = page("rada");
    LayoutRoot report = LayoutRoot.createLayoutRoot("report");
    ReportDataSource ds = new ReportDataSource(s, null, null, null);
    // $$Section_Field$$ markers are replaced with values from the session. An unknown field
    // becomes empty text.
    assertEquals("rada/203.0.113.7/mellevex-site/", ConditionalAreaGroup.substituteFields(report,
        "$$SystemUser_USID$$/$$SystemUser_SIPA$$/$$SystemMisc_RadarAccount$$/$$SystemMisc_Nothing$$", ds));
    // Each call creates a session with a new id. It writes a file of that id under
    // VAR/radar/sessions, holding the user and account.
    String json = RadarElement.getAuthJSON(ds, report, s);
    assertTrue(json, json.matches("\\{\"SessionId\":\"[0-9a-f-]+\",\"User\":\"rada\",\"Account\":\"mellevex-site\",\"IpAddress\":\"203.0.113.7\".*"));
    String id = json.replaceFirst(".*\"SessionId\":\"([^\"]+)\".*", "$1");
    assertTrue(Files.readString(Paths.get(IMEnvBase.getEnv("VAR"), "radar", "sessions", id)).startsWith("User=rada&Account=mellevex-site"));
    assertEquals("http://localhost:8186", RadarElement.getRadarUrlBase());

    Path key = Paths.get(IMEnvBase.getEnv("VAR"), "radar", "accounts", "mellevex-site");
    String psk = Files.readString(key);
    try {
      // When the account key file holds another key, no session is issued and the JSON is an empty
      // string. The finally block puts the key back.
      Files.writeString(key, "another key");
      assertEquals("\"\"", RadarElement.getAuthJSON(ds, report, s));
    } finally {
      Files.writeString(key, psk);
    }
  }

  @Test
  public void layoutEditingShowsThePropertiesAndWritesThemBack() throws Exception {
    LayoutRoot report = LayoutRoot.createLayoutRoot("report");
    String form = report.getHtml("", LayoutPart.XMLEDITING, new ReportDataSource(page("rada"), null, null, null), null);
    // The editor form names each field with its part index, so the Radar element's fields start
    // with 0_.
    assertTrue(form, form.contains("<SELECT name=\"0_parttype\"><OPTION value=\"\"></OPTION><OPTION>editonly</OPTION><OPTION selected>normal</OPTION>"));
    assertTrue(form.contains("<INPUT type=text name=\"0_width\" value=\"530px\">"));

    // An empty height removes the property, and 0_id renames the element. save() writes
    // report.xml, which restore() undoes.
    report.setPropertiesFromRequest("", page("rada", "0_parttype", "viewonly", "0_width", "600px", "0_height", "", "0_id", "radar"));
    report.check();
    report.save();
    LayoutPart radar = LayoutRoot.createLayoutRoot("report").getDescendant("radar", null);
    assertEquals("viewonly", radar.getType());
    assertEquals("600px", radar.getProperty(RadarElement.WIDTH, null));
    assertNull(radar.getProperty(RadarElement.HEIGHT, null));
  }

  @Test
  public void isVisibleByPartTypeAndMode() throws Exception {
    IMSession s = page("rada");
    Vector<Properties> approved = new Vector<Properties>();
    approved.add(new Properties());
    approved.get(0).setProperty("statid", "APPROVED");
    approved.get(0).setProperty("sopiuid", "1.2.6.1");
    LayoutDataSource open = new ReportDataSource(s, new Properties(), new Vector<Properties>(), null);
    LayoutDataSource fin = new ReportDataSource(s, new Properties(), approved, null);
    // A data source that is not a ReportDataSource supplies only the session.
    LayoutDataSource other = () -> s;
    LayoutRoot root = parse("<radarelement id=\"n\"/>\n<radarelement id=\"e\" parttype=\"editonly\"/>\n<radarelement id=\"v\" parttype=\"viewonly\"/>\n");
    RadarElement n = (RadarElement) root.getDescendant("n", null), e = (RadarElement) root.getDescendant("e", null), v = (RadarElement) root.getDescendant("v", null);
    for(RadarElement r : new RadarElement[] {n, e, v}) {
      // In XML editing every part type is visible, and in print-friendly mode none is.
      assertTrue(r.isVisible(LayoutPart.XMLEDITING, open));
      assertFalse(r.isVisible(LayoutPart.PRINTFRIENDLY, fin));
    }
    assertTrue(n.isVisible(LayoutPart.VIEWING, open) && n.isVisible(LayoutPart.EDITING, open));
    assertTrue(e.isVisible(LayoutPart.EDITING, open));
    assertFalse(e.isVisible(LayoutPart.VIEWING, fin));
    assertTrue(v.isVisible(LayoutPart.VIEWING, open));
    assertFalse(v.isVisible(LayoutPart.EDITING, open));
    // A viewonly element stays hidden while editing an open report. It shows while editing once an
    // interpretation is approved.
    assertTrue(v.isVisible(LayoutPart.EDITING, fin));
    assertFalse(v.isVisible(LayoutPart.EDITING, other));
  }

  @Test
  public void checkRenamesAndRefusesADuplicateIdAndWrongProperties() throws Exception {
    LayoutRoot root = parse("<radarelement id=\"r\"/>\n<radarelement id=\"r (0)\"/>\n<radarelement id=\"r\"/>\n<radarelement/>\n<radarelement/>\n");
    try {
      // The first check throws on the duplicate "r" and renames it. "r (0)" is taken, so the
      // duplicate becomes "r (1)", and the second check then passes.
      root.check();
      fail();
    } catch(IMException e) {
      assertEquals("Duplicate ID: \"r\"!", e.getMessage());
    }
    assertTrue(root.generateXML("").contains("<radarelement id=\"r (1)\"/>\n  <radarelement id=\"r (0)\"/>\n  <radarelement id=\"r\"/>"));
    root.check();

    for(String bad : new String[] {"parttype=\"sometimes\"", "colour=\"red\""}) {
      try {
        parse("<radarelement " + bad + "/>\n").check();
        fail(bad);
      } catch(IMException e) {
        // An unknown part type or an unknown attribute also fails the check.
        assertTrue(e.getMessage(), e.getMessage().matches("(Invalid parttype|Unknown property \"colour\").*"));
      }
    }
  }

  @Test
  public void xmlRoundTripKeepsThePropertiesAndRefusesWhatIsNotALayout() throws Exception {
    // Entities in attribute values are decoded on parse and written back the same way. The
    // generated XML equals the input, so the attribute order is kept.
    String xml = "  <radarelement height=\"1&lt;2 &amp; &quot;3&quot;&#10;4\" id=\"a&#39;b\" parttype=\"editonly\" width=\"50%\"/>\n";
    LayoutRoot root = parse(xml);
    assertEquals("1<2 & \"3\"\n4", root.getDescendant("a'b", null).getProperty(RadarElement.HEIGHT, null));
    assertEquals("<layout name=\"test\">\n" + xml + "</layout>\n", root.generateXML(""));
    assertEquals(root.generateXML(""), parse(xml).generateXML(""));

    for(String bad : new String[] {"<table/>\n", "<radarelement id=\"x\"\n"}) {
      try {
        parse(bad);
        fail(bad);
      } catch(IMException e) {
        // An element that is not a layout part, or a tag left open, fails while parsing.
        assertTrue(e.getMessage(), e.getMessage().matches("Unknown part: <table/>|<radarelement> expected: <radarelement id=\"x\""));
      }
    }
  }
}
