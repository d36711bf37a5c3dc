/*
 * Base of the renderers of a table's action cell: each subclass builds one row's HTML in the
 * three-argument getContent, which the shorter form calls.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/** what a table cell of actions shows for a row */
public abstract class Action {
  protected TableProperties m_tableProperties;
  protected String m_delTable;
  protected boolean m_isRefreshing = false;

  protected Action(TableProperties tableProperties, String delTable) {
    m_tableProperties = tableProperties;
    m_delTable = delTable;
  }

  public String getContent(IMSession s, Result row) throws IOException {
    // Forwards null as the cell id.
    return getContent(s, row, null);
  }

  public abstract String getContent(IMSession s, Result row, String cellID) throws IOException;
}
