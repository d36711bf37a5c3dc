package mellevex.jsputil;

import mellevex.imsession.IMSession;

/** what a page knows of its request: the user and the protocol */
public class Defs {
  private IMSession m_session;
  private String m_protocol;

  public Defs(IMSession session, String protocol) {
    m_session = session;
    m_protocol = protocol;
  }

  public String getUser() {
    return m_session.regID;
  }
}
