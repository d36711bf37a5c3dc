package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.jsputil.ReportToolbox;

import java.util.Properties;
import java.util.Vector;

/** the report of the session's study (read through parserep.sh when it is not given) */
public class ReportDataSource implements LayoutDataSource {
  private IMSession m_session;
  private Properties m_report;
  private Vector<Properties> m_ints;

  public ReportDataSource(IMSession is, Properties report, Vector<Properties> ints, Vector<Properties> exts) {
    m_session = is;
    m_report = report;
    m_ints = ints;
  }

  public IMSession getSession() {
    return m_session;
  }

  /** the SOP instance UID of the report's approved (final) interpretation, null when none is approved */
  public String getFinalID() {
    if(m_ints == null) {
      m_report = new Properties();
      m_ints = new Vector<Properties>();
      ReportToolbox.parseReport(m_session, m_report, m_ints, new Vector<Properties>());
    }
    for(Properties i : m_ints) {
      if("APPROVED".equals(i.getProperty("statid"))) return i.getProperty("sopiuid");
    }
    return null;
  }

  public boolean isFinal() {
    return getFinalID() != null;
  }
}
