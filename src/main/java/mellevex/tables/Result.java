package mellevex.tables;

import java.util.HashMap;
import java.util.Map;

/** one row of a table: the values of its fields by field id, and where the row comes from */
public class Result {
  protected Map<String, String> m_values = new HashMap<String, String>();

  /** LOCAL for a row of this server's database, else the server or source the row stands for */
  public String getRecordSource() {
    return getValue("RSRC", "LOCAL");
  }

  public String getValue(String colId) {
    return m_values.get(colId);
  }

  public String getValue(String colId, String def) {
    String v = m_values.get(colId);
    return v == null ? def : v;
  }

  public void setValue(String colId, String value) {
    m_values.put(colId, value);
  }

  /** moves to the next row of a result that holds several rows; a single row has no next */
  public boolean next() {
    return false;
  }

  /** the style class of the row beyond the table's, "" for none */
  public String getRowClass() {
    return "";
  }
}
