package mellevex.http;

import mellevex.exception.IMContextException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;

/** the request and its context: the state that an earlier page saved in a .rec file, named by cContext */
public class IMRequest {
  public String m_context = null;
  private IMSession m_session;

  public IMRequest() {
  }

  public IMRequest(IMSession s, boolean useDb) throws IMContextException {
    m_session = s;
    m_context = s.request.getParameter("cContext");
  }

  /** the request's parameter, "" when it has none */
  public String getVal(String name) {
    String v = m_session.request.getParameter(name);
    return v == null ? "" : v;
  }

  /** the request's parameter, def when it has none or it is empty */
  public String getVal(String name, String def) {
    String v = m_session.request.getParameter(name);
    return v == null || v.isEmpty() ? def : v;
  }

  public String getContextFileName(String context) {
    return IMEnvBase.getEnv("TMP") + "/context." + new File(context).getName() + ".rec";
  }

  /** a context that the request names must still be there */
  public void checkContext() throws IMContextException {
    if(m_context != null && !new File(getContextFileName(m_context)).exists()) {
      throw new IMContextException("context " + m_context + " is gone");
    }
  }
}
