package mellevex.http;

import mellevex.exception.IMContextException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;

/** the request and its context: the state that an earlier page saved in a .rec file, named by cContext */
public class IMRequest {
  public String m_context = null;

  public IMRequest() {
  }

  public IMRequest(IMSession s, boolean useDb) throws IMContextException {
    m_context = s.request.getParameter("cContext");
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
