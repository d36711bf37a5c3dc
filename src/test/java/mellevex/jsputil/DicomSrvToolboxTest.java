/*
 * Drives the server-administration helpers of DicomSrvToolbox and RepositoryValidator against the
 * installed environment: component control scripts, config files under CONF and other environment
 * folders, and the orders table. Each test writes some of the files named in WRITTEN, and
 * removeWrittenFiles deletes them all after every test. Files a test must not lose, such as
 * repository.cfg and the security record, are read first and then written back or compared. Pages
 * needing a session use support(), whose output goes into page.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryValidator;
import mellevex.util.Syslog;

import java.io.File;
import java.io.StringWriter;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

/** the jobs of srvinfo.jsp, repo.jsp and imadmin/dicomsrv.jsp through DicomSrvToolbox and RepositoryValidator, and their rules */
public class DicomSrvToolboxTest {
  static final String CONF = IMEnvBase.getEnv("CONF");
  /**
   * Every config file the tests may write. All are deleted after each test, so each test starts
   * from the installation's own defaults.
   */
  static final String[] WRITTEN = {CONF + "/limit.conf", CONF + "/cdburn.conf", CONF + "/system.rec", IMEnvBase.getEnv("DICOM_CONFIG"),
      IMEnvBase.getEnv("HL7_VAR") + "/server.cfg", IMEnvBase.getEnv("HL7_DEVICE_CONFIG"), IMEnvBase.getEnv("VAR") + "/disk_info",
      IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg"};

  /**
   * Collects what a page prints through the session's MockJspWriter; read it only after flush().
   */
  StringWriter page = new StringWriter();

  /** the page's session: from 127.0.0.1 the local system user, who has the '@' right */
  IMSession support(MockHttpServletRequest req) throws Exception {
    // The mock request has no forwarded header, so it comes from 127.0.0.1. regOK is asserted so a
    // test stops here rather than on a page that refuses the user.
    IMSession s = new IMSession(req, new MockHttpServletResponse(), new MockJspWriter(page));
    assertTrue(s.regOK());
    return s;
  }

  @After
  public void removeWrittenFiles() {
    for(String f : WRITTEN) new File(f).delete();
  }

  static String ctrl(String comp, String op) {
    // Runs the component's ctrl script with the operation and trims its output, so a status can be
    // compared with "OK".
    return Helper.runCommand(new String[] {IMEnvBase.getEnv("HOME") + "/component/" + comp + "/ctrl", op}, null).trim();
  }

  @Test
  public void statusShowsEachComponentAndRestartBringsOneUp() throws Exception {
    // taskd is stopped first so the status shows DOWN with a restart link.
    ctrl("taskd", "stop");
    IMSession s = support(new MockHttpServletRequest("GET", "/srvinfo.jsp"));
    assertTrue(DicomSrvToolbox.getServerStatus(s).contains("Task queue server:</TD><TD>DOWN\n</TD><TD><A href=\"srvinfo.jsp?p_op=Restart&p_cmp=taskd\">"));
    DicomSrvToolbox.restart("taskd");
    // Polls the status up to 20 times at 100 ms, about 2 s, for taskd to come up.
    for(int i = 0; i < 20 && !"OK".equals(ctrl("taskd", "status")); i++) Thread.sleep(100);
    String status = DicomSrvToolbox.getServerStatus(s);
    // A running component shows OK with a disabled Restart and no restart link; taskd is stopped
    // again afterwards.
    assertTrue(status.contains("Task queue server:</TD><TD>OK</TD><TD><span class=FontDisabled>Restart</span>"));
    assertFalse(status.contains("p_cmp=taskd"));
    ctrl("taskd", "stop");
  }

  @Test
  public void diskArchiveAndVolumeShowTheDiskInformationAndOrders() throws Exception {
    // Each disk_info line holds an area, a mount and four sizes in KB. DATA's last figure, 204800,
    // shows as 200 M and 20 % of 1024000. System's 150 M and 15 % match the used 512000 minus the
    // three area sizes, 153600 KB.
    Helper.writeTextFile(IMEnvBase.getEnv("VAR") + "/disk_info", "DATA /srv 1024000 512000 512000 204800\n"
        + "PROCESSED /srv 1024000 512000 512000 102400\nCACHE /srv 1024000 512000 512000 51200\n");
    String du = DicomSrvToolbox.getDiskUsage(support(new MockHttpServletRequest("GET", "/srvinfo.jsp")));
    assertTrue(du.contains("<h4>Disk /srv</h4>") && du.contains("srvinfo.jsp?d_op=updateAndClean") && du.contains("repo.jsp"));
    assertTrue(du.contains("System</TD>\n<TD align=right> 150&nbsp;M</TD>\n<TD align=right> 15&nbsp;%"));
    assertTrue(du.contains("Data</TD>\n<TD align=right> 200&nbsp;M</TD>\n<TD align=right> 20&nbsp;%"));
    // A user without the support right gets no link to repo.jsp.
    assertFalse(DicomSrvToolbox.getDiskUsage(new IMSession("clerk", "staff", "AG")).contains("repo.jsp"));

    // Without archive.cfg there is no archive section; with Archive="yes" there is.
    assertEquals("", DicomSrvToolbox.getArchiveUsage());
    Helper.writeTextFile(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive=\"yes\"\n");
    assertTrue(DicomSrvToolbox.getArchiveUsage().contains("Archived data"));

    Statement st = IMEnv.getDB().createStatement();
    st.executeUpdate("DELETE FROM orders");
    // With one order of the current date and one far older order, the prediction shown is 26 a
    // year.
    st.executeUpdate("INSERT INTO orders VALUES ('" + Helper.getTimeDate().replace("-", "").substring(0, 8) + "'), ('20000101')");
    assertTrue(DicomSrvToolbox.getVolumeInformation().contains("Predicted orders a year:</nobr></td>\n<td>26</td>"));
  }

  @Test
  public void licenceVersionAndRegistrationShowWhatIsInstalled() throws Exception {
    IMSession s = support(new MockHttpServletRequest("GET", "/srvinfo.jsp"));
    TabBean.readLicense(s);
    String lic = DicomSrvToolbox.getLicenseInfo(s);
    // On a bare installation every licence item reads as missing and the server has no ID.
    assertTrue(lic.contains("No valid licence") && lic.contains("Users: -") && lic.contains("Archive: No") && lic.contains("Scheduling: No"));
    String version = DicomSrvToolbox.getVersionInfo();
    assertTrue(version.contains("<B>Server Version 1.0</B>") && version.contains("<TD>dicom</td>") && version.contains("<TD>taskd</td>"));
    assertTrue(DicomSrvToolbox.getRegistrationStatus().contains("The server is not registered"));
    assertNull(DicomSrvToolbox.getServerID());
  }

  @Test
  public void versionOfAClonedServerShowsWhenThePatchToolDoesNotRun() throws Exception {
    File tool = new File(IMEnvBase.getEnv("TOOLS_HOME") + "/applyupdates.sh");
    // m_serverVersion is static. The override and the executable bit of the patch tool are
    // restored in finally, or other tests would see a cloned server.
    DicomSrvToolbox.m_serverVersion = new VersionInfo() {
      public SERVER_TYPE getServerType() {
        return SERVER_TYPE.CLONED;
      }
    };
    tool.setExecutable(false, false);
    try {
      assertTrue(DicomSrvToolbox.getVersionInfo().contains("<B>Server Version 1.0</B>"));
    } finally {
      tool.setExecutable(true, false);
      DicomSrvToolbox.m_serverVersion = null;
    }
  }

  @Test
  public void repositoryCheckShowsBrokenSettingsAsErrors() throws Exception {
    String data = IMEnvBase.getEnv("REPOSITORY_DICOM_DATA") + "/repository.cfg";
    // repository.cfg belongs to the installation, so it is read first and written back in finally.
    String kept = Helper.readTextFile(data);
    Helper.writeTextFile(IMEnvBase.getEnv("VAR") + "/disk_info", "DATA /srv 1024000 512000 512000 204800\nCACHE /srv 1024000 512000 512000 51200\n");
    try {
      String ok = new RepositoryValidator().validateAll();
      assertTrue(ok.contains("Data repository") && ok.contains("Cache repository") && !ok.contains("ERROR"));
      // fullLimit=90 is reported as not greater than switchLimit and warn3Limit, the misspelled
      // switchLimt as an unknown property, and the mount as a folder under the data repository
      // that does not exist.
      Helper.writeTextFile(data, "fullLimit=90\nmountPoints=gone\nswitchLimt=80\n");
      String broken = new RepositoryValidator().validateAll();
      assertTrue(broken.contains("ERROR: fullLimit is not greater than switchLimit"));
      assertTrue(broken.contains("ERROR: fullLimit is not greater than warn3Limit"));
      assertTrue(broken.contains("unknown property in repository.cfg (may be misspelling!):'switchLimt'"));
      assertTrue(broken.contains("Mount: " + IMEnvBase.getEnv("REPOSITORY_DICOM_DATA") + "/gone") && broken.contains("ERROR: the folder of this mount doesn't exist!"));
    } finally {
      Helper.writeTextFile(data, kept);
    }
  }

  @Test
  public void dicomSettingsAreSavedShownAndRefused() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest("POST", "/imadmin/dicomsrv.jsp");
    // Name/value pairs of the DICOM form. arch and storescu are empty, and the empty arch is not
    // printed as a field.
    String[] form = {"port", "11112", "portTLS", "2762", "ae", "MLX", "arch", "", "ts", "xE", "pdu", "32768", "sendto", "30",
        "recvto", "40", "conto", "20", "waitto", "200", "querylimit", "500", "storescu", "", "cbKeepAlive", "true"};
    for(int i = 0; i < form.length; i += 2) req.addParameter(form[i], form[i + 1]);
    DicomSrvToolbox.saveConfQR(req, "admin", new Syslog("test", 0, "oper"));
    DicomSrvToolbox.printDICOMOptionsForm(support(req));
    page.flush();
    assertTrue(page.toString().contains("NAME=\"port\" VALUE=\"11112\"") && page.toString().contains("<OPTION value=\"xE\" SELECTED>"));
    assertTrue(page.toString().contains("NAME=\"cbKeepAlive\" VALUE=\"true\"CHECKED") && !page.toString().contains("NAME=\"arch\""));

    String saved = Helper.readTextFile(IMEnvBase.getEnv("DICOM_CONFIG"));
    // A port that is not a number throws an IMException naming the field, and the saved config is
    // left exactly as it was.
    req.setParameter("port", "11x12");
    try {
      DicomSrvToolbox.saveConfQR(req, "admin", new Syslog("test", 0, "oper"));
      fail();
    } catch(IMException e) {
      assertEquals("TCP Port: \"11x12\" is not a number", e.getMessage());
    }
    assertEquals(saved, Helper.readTextFile(IMEnvBase.getEnv("DICOM_CONFIG")));
  }

  @Test
  public void hl7SaveRewritesTheLocalDeviceLineAndTellsAChange() throws Exception {
    // Saving rewrites only the LOCAL line: the application becomes MLX and the empty facility
    // becomes "-". Other device lines are kept as they were.
    Helper.writeTextFile(IMEnvBase.getEnv("HL7_DEVICE_CONFIG"), "LOCAL - - - OLD OLDFAC\nRIS ris.example 2575 - RISAPP RISFAC\n");
    // The result is true when the config changed; saving the same values again returns false.
    assertTrue(DicomSrvToolbox.saveHL7Config("on", "2576", "MLX", "", "yes", "7"));
    assertEquals("LOCAL - - - MLX -\nRIS ris.example 2575 - RISAPP RISFAC\n", Helper.readTextFile(IMEnvBase.getEnv("HL7_DEVICE_CONFIG")));
    assertEquals("2576", DicomSrvToolbox.readHL7Config().getProperty("HL7_PORT"));
    assertFalse(DicomSrvToolbox.saveHL7Config("on", "2576", "MLX", "", "yes", "7"));
  }

  @Test
  public void burnSettingsAreMergedOverTheDefaultAndWrittenOnlyWhenChanged() throws Exception {
    String file = CONF + "/cdburn.conf";
    // These values equal the defaults, so no file is written at all.
    DicomSrvToolbox.saveBurnCfg("3", "10", "", "1000");
    assertFalse(new File(file).exists());
    // Only maxinprocess changes to 2. The non-numbers and the negative number are dropped, so
    // those keys keep their defaults, with "lots" giving an empty maxspace.
    DicomSrvToolbox.saveBurnCfg("2", "x", "lots", "-5");
    IMProperties p = new IMProperties();
    p.recRead(file);
    assertEquals("2", p.getProperty("maxinprocess"));
    assertEquals("10", p.getProperty("maxburn"));
    assertEquals("", p.getProperty("maxspace"));
    assertEquals("1000", p.getProperty("expireddays"));
  }

  @Test
  public void limitsTimeoutsAndSecurityRefuseWhatIsNotANumber() throws Exception {
    // A minimal cache size of 0 is not written, while the safety free limit is.
    DicomSrvToolbox.saveLimitConf("12", "0");
    assertEquals("MINIMAL_CACHE_SIZE not written when 0", "12", IMEnv.getConfigProperty(CONF + "/limit.conf", "SAFETY_FREE_LIMIT"));
    assertNull(IMEnv.getConfigProperty(CONF + "/limit.conf", "MINIMAL_CACHE_SIZE"));
    try {
      DicomSrvToolbox.saveLimitConf("ten", "15");
      fail();
    } catch(IMException e) {
    }
    // A user without the support right sees the limit as text, with no input field.
    String form = DicomSrvToolbox.getDiskLimitForm(new IMSession("clerk", "staff", "AG"));
    assertTrue(form.contains("Safety free limit:</TD><TD>12 %") && !form.contains("<INPUT"));

    // Saving system.rec also logs a proliferate line naming the file.
    DicomSrvToolbox.saveSystemRec("15", "200");
    assertEquals("15", DicomSrvToolbox.readSystemRec().getProperty("SYSTEM_LOCK_TIMEOUT"));
    assertTrue(Helper.readTextFile(IMEnvBase.getEnv("VAR") + "/log/proliferate.log").endsWith("proliferate " + CONF + "/system.rec\n"));
    try {
      DicomSrvToolbox.saveSystemRec("-1", "200");
      fail();
    } catch(IMException e) {
    }
    // The security record is read first so the refused save can be shown to leave it unchanged.
    String security = Helper.readTextFile(IMEnv.SECURITY_REC);
    try {
      DicomSrvToolbox.saveSecurityRec("On", "half");
      fail();
    } catch(IMException e) {
      assertEquals("The timeout must be a number of minutes", e.getMessage());
    }
    assertEquals(security, Helper.readTextFile(IMEnv.SECURITY_REC));
  }
}
