package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

import static org.junit.Assert.assertTrue;

/** four studies in the study table of the test database, and signed-on sessions as the pages make them */
public class StudyFixture {
  public static final long DAY = 86400000L;

  public static String daysAgo(int n) {
    // n is widened to long by DAY, so n * DAY does not overflow int. The date is formatted in the
    // default time zone, so daysAgo(0) is today's local date.
    return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - n * DAY));
  }

  /** 9.9.1 today, unviewed; 9.9.2 three days ago, viewed and changed; 9.9.3 a Saturday, reported and new; 9.9.4 remote */
  public static void loadStudies() throws Exception {
    Statement st = IMEnv.getDB().createStatement();
    // Deleting the 9.9.% rows first lets the studies be loaded again by every test without
    // duplicate keys.
    st.executeUpdate("DELETE FROM study WHERE STYIUID LIKE '9.9.%'");
    st.executeUpdate("INSERT INTO study SET STYIUID='9.9.1', PATNAME='Jones^John^J^Mr^Jr', PATID='P1', STYDATE='" + daysAgo(0)
        + "', STYTIME='083000', MODALITY='CT', STYDESC='CT head', PRIORITY='10', MAINST=0, CHANGED='None', NUMIMG=120");
    st.executeUpdate("INSERT INTO study SET STYIUID='9.9.2', PATNAME='Jones^Jane', PATID='P2', STYDATE='" + daysAgo(3)
        + "', STYTIME='141500', MODALITY='MR', STYDESC='MR knee', PRIORITY='20', MAINST=1, CHANGED='Changed'");
    // A fixed past date keeps 9.9.3 outside the "days ago" ranges and on the same weekday in every
    // run.
    st.executeUpdate("INSERT INTO study SET STYIUID='9.9.3', PATNAME='Smith^Anna^^Dr', PATID='P3', STYDATE='20240106',"
        + " STYTIME='101010', MODALITY='CR', STYDESC='', PRIORITY='30', MAINST=2, CHANGED='New'");
    // RSRC names the remote source of 9.9.4. It has no STYTIME and an empty PRIORITY.
    st.executeUpdate("INSERT INTO study SET STYIUID='9.9.4', RSRC='hub2', PATNAME='Brown^Bob', PATID='P4', STYDATE='20230105',"
        + " MODALITY='US', STYDESC='US abdomen', PRIORITY='', MAINST=0");
    st.close();
  }

  /** the signed-on session of the request (from 127.0.0.1: the local system user) */
  public static IMSession session(MockHttpServletRequest req) throws Exception {
    IMSession s = new IMSession(req, new MockHttpServletResponse(), new MockJspWriter(new MockHttpServletResponse()));
    // Failing here on a session that did not register stops the test before any page call is made
    // with it.
    assertTrue(s.regOK());
    return s;
  }
}
