package mellevex;

import mellevex.filters.IMFilterPersonName;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeTM;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.types.enumeration.IMTypepr;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.Assert.*;

/** the rules that the worklist's jobs rest on */
public class TypeRulesTest {

  @After
  public void tearDown() {
    // A test may change the GUI configuration; deleting gui.rec keeps that from carrying into the
    // next test.
    new File("site/conf/gui.rec").delete();
  }

  @Test
  public void personNamesAreParsedAndFormatted() throws Exception {
    IMTypePN pn = (IMTypePN) IMType.getTypeFor("PANM");
    assertEquals("Jones, John J Jr.", pn.displayText("Jones^John^J^Mr^Jr"));
    assertEquals("Mr. John J. Jones Jr.", IMTypePN.displayOrdinaryText("Jones^John^J^Mr^Jr"));
    // In a custom format each newline-separated slot holds a name part. Here $1, the first name,
    // comes first and $0, the last name, third, giving "John Jones".
    assertEquals("John Jones", pn.displayNameByFormat("Jones^John", "custom:" + Helper.URLEncode("$1\n\n$0\n\n\n\n\n\n\n")));
    // canonize pads a name to five "^"-separated parts.
    assertEquals("Doe^^^^", pn.canonize("Doe"));
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.addParameter("qi_PANM_last", "Doe");
    req.addParameter("qi_PANM_first", "Jane");
    assertEquals("Doe^Jane", pn.convertNewValue(req, "PANM"));
  }

  @Test
  public void datesAndTimesAreParsedAndShown() throws Exception {
    IMTypeDA_TM dt = (IMTypeDA_TM) IMType.getTypeFor("STDT");
    assertEquals("2024-01-06 10:10:10", dt.displayText("20240106_101010"));
    assertEquals("20240106_091500", dt.canonize("2024-1-6_9:15"));
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.addParameter("qi_STDT_d", "");
    req.addParameter("qi_STDT_t", "9:15");
    // An empty date with a time gives "_" plus the time, not today's date.
    assertEquals("a time typed alone stays a time", "_091500", dt.convertNewValue(req, "STDT"));
    // Weekday digits are shown as names: 0 is Sun, 6 is Sat and 4 is Thu, as these expectations
    // show.
    assertEquals("0 days-60 days NOT Sun;Sat 08:00-12:00", dt.displayFilter("(0 days-60 days)(!06)(08:00-12:00)"));
    assertEquals("0 days-60 days Thu 10:00-11:00", dt.displayFilter("(0 days-60 days){4}{10:00-11:00}"));
    // Only the date range goes into the query clause. The brace-form time becomes an empty range.
    assertEquals("(0008,0020) [20230101-20241231]\n(0008,0030) []\n", dt.createQRClause("0008,0020_0008,0030", "(20230101-20241231){4}{10:00-11:00}"));
    assertEquals("a time of no digits stays as typed", "ab", new IMTypeTM().canonize("ab"));
  }

  /** each filter selects the same studies in SQL (filterSQLClauseAND) as in memory (isMatching) */
  @Test
  public void filtersSelectTheSameInSqlAndInMemory() throws Exception {
    StudyFixture.loadStudies();
    // Each case is field, filter and the expected study numbers, e.g. "12" for 9.9.1 and 9.9.2.
    // SQL and memory must both give exactly that.
    String[][] cases = {
        {"PANM", "Jones^J*", "12"}, {"PANM", "*^An*;Bob", "34"}, {"PANM", "{!}Jones^Jane", "134"}, {"PANM", "Jones^!Jane", "1"},
        {"PANM", "Jones", ""}, {"PANM", "jones*", "12"},
        {"MODS", "CT;MR", "12"}, {"MODS", "!CT", "234"}, {"SDES", "\"\"", "3"}, {"SDES", "*knee*;*head*", "12"},
        {"STDT", "0 days-7 days", "12"}, {"STDT", "7 days-", "34"}, {"STDT", "20230101-20240131", "34"},
        {"STDT", "(20230101-20241231)(!6)()", "4"}, {"STDT", "(0 days-10 days)()(12:00-16:00)", "2"},
        {"STDT", "(20230101-20241231)()(!09:00-11:00)", "4"}, {"STDT", "(20230101-20241231){4}{10:00-11:00}", "34"},
        {"SDES", "!;*knee*", "124"}};
    TableDescriptor td = new TableDescriptor(WorklistResult.COLUMNS);
    for(String[] c : cases) {
      TreeSet<String> sql = new TreeSet<String>(), mem = new TreeSet<String>();
      for(WorklistResult r : WorklistResult.select(td, Collections.singletonMap(c[0], c[1]))) {
        if(r.getValue("SYUI").startsWith("9.9.")) sql.add(r.getValue("SYUI").substring(4));
      }
      // An empty filter map selects all rows, so each row is tested in memory against the same
      // filter.
      for(WorklistResult r : WorklistResult.select(td, new HashMap<String, String>())) {
        if(r.getValue("SYUI").startsWith("9.9.") && IMType.getTypeFor(c[0]).isMatching(c[1], r.getValue(c[0]), false)) mem.add(r.getValue("SYUI").substring(4));
      }
      assertEquals(c[0] + " " + c[1], c[2], String.join("", sql));
      assertEquals(c[0] + " " + c[1], c[2], String.join("", mem));
    }
  }

  @Test
  public void personNameFormGivesAFilterString() throws Exception {
    Map<String, String[]> params = new HashMap<String, String[]>();
    params.put("fPANMpnla", new String[] {"Jo"});
    params.put("fPANMpnfr", new String[] {"Jane;Bob"});
    for(String p : new String[] {"pr", "mi", "su"}) params.put("fPANMpn" + p, new String[] {"*"});
    // Checking srcPANM_4 makes the filter start with "{!1}". Passing true to isMatching reverses
    // the result, as the four asserts show.
    params.put("srcPANM_4", new String[] {"on"});
    String f = new IMFilterPersonName(1).process("PANM", params, null);
    assertEquals("{!1}\"Jo\"^\"Jane\";\"Bob\"^\"*\"^\"*\"^\"*\"", f);
    IMType pn = IMType.getTypeFor("PN");
    assertFalse(pn.isMatching(f, "Jones^Jane", false));
    assertTrue(pn.isMatching(f, "Jones^John", false));
    assertTrue(pn.isMatching(f, "Jones^Jane", true));
    assertFalse(pn.isMatching(f, "Jones^John", true));
    assertEquals(" AND NOT ((PANM RLIKE '^Jo[^^]*([[.^.]].*)*$') AND (PANM RLIKE '^[^^]*[[.^.]]Jane[^^]*([[.^.]].*)*$'"
        + " OR PANM RLIKE '^[^^]*[[.^.]]Bob[^^]*([[.^.]].*)*$'))", pn.filterSQLClauseAND("PANM", f));
  }

  /** a filter part that is empty is no error */
  @Test
  public void emptyFilterPartIsNoError() throws Exception {
    IMFilterStringPart p = new IMFilterStringPart(new IMFilterString());
    p.parseFilterStringPart("");
    assertFalse(p.isFalse());
    assertTrue(p.isRestrictive());
  }

  @Test
  public void prioritiesMapBetweenSpellings() throws Exception {
    IMTypepr pr = (IMTypepr) IMType.getTypeFor("PRIO");
    // An empty priority maps to 20, the same as ROUTINE.
    assertEquals("10 20 20 30", pr.convertSQL("STAT") + " " + pr.convertSQL("ROUTINE") + " " + pr.convertSQL("") + " " + pr.convertSQL("LOW"));
    assertEquals("Low Medium High", pr.displayText("LOW") + " " + pr.displayText("") + " " + pr.displayText("10"));
    // The higher of the two priorities is returned; two LOWs stay LOW.
    assertEquals("HIGH LOW MED", IMTypepr.getMaxPriority("LOW", "STAT") + " " + IMTypepr.getMaxPriority("LOW", "LOW") + " " + IMTypepr.getMaxPriority("LOW", "ROUTINE"));
    assertEquals("-t \"(0040,1003)\" -r CS -v \"LOW\"\n", pr.createModFileEntry("PRIO", "30", new IMBaseFieldManager()));
  }

  @Test
  public void changedStateIsIndicatedAsConfigured() throws Exception {
    StudyFixture.loadStudies();
    String[] modes = {IMTypeCHGD.NONE, IMTypeCHGD.NEWONLY, IMTypeCHGD.ANYCHANGE};
    String[] expected = {"", "3", "23"};
    for(int i = 0; i < modes.length; i++) {
      IMTypeCHGD.setChangedPresentation(modes[i]);
      String marked = "";
      for(int j = 1; j <= 3; j++) if(IMTypeCHGD.isIndicatedAsChanged("9.9." + j)) marked += j;
      assertEquals(modes[i], expected[i], marked);
    }
  }
}
