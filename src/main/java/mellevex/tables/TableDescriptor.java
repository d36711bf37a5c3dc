package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** a table of the database as the pages show it: its columns (field ids), their filters and its rows */
public class TableDescriptor {
  private final String[] m_columns;
  private final TableProperties m_tableProperties = new TableProperties();
  private final IMBaseFieldManager m_fieldManager = new IMBaseFieldManager();

  public TableDescriptor(String[] columns) {
    m_columns = columns;
  }

  public TableProperties getTableProperties() {
    return m_tableProperties;
  }

  public IMBaseFieldManager getFieldManager() {
    return m_fieldManager;
  }

  private static IMFilter getFilter(String col) {
    IMType t = IMType.getTypeFor(col);
    return t.getFilter(t.getDefaultSearchFilterMode());
  }

  /** the filter strings posted in the query form, by column */
  public Map<String, String> processFilters(Map<String, String[]> params) {
    Map<String, String> filters = new LinkedHashMap<String, String>();
    for(String col : m_columns) {
      String f = getFilter(col).process(col, params, new Properties());
      if(f != null && f.length() > 0) filters.put(col, f);
    }
    return filters;
  }

  /** the rows of the query form: a filter a column, and the filters in words */
  public String getFilterForm(Map<String, String> filters) {
    StringBuilder sb = new StringBuilder();
    String words = "";
    for(String col : m_columns) {
      Properties options = new Properties();
      options.setProperty("UIName", LocalizedMessage.getSimpleMessage("FIELD_" + col));
      sb.append(getFilter(col).input(col, col, filters.get(col), options));
      if(filters.containsKey(col)) {
        String w;
        try {
          w = IMType.getTypeFor(col).displayFilter(filters.get(col));
        } catch(RuntimeException e) {
          w = "<b><i>" + LocalizedMessage.getSimpleMessage("IMTYPE_FILTER_ERROR") + "</i></b>";
        }
        words += (words.length() > 0 ? "; " : "") + Helper.htmlEncode(LocalizedMessage.getSimpleMessage("FIELD_" + col)) + ": " + w;
      }
    }
    if(words.length() > 0) {
      sb.append("<TR><TD class=BgContrast>&nbsp;&nbsp;" + LocalizedMessage.getSimpleMessage("FILTER_IN_WORDS") + "</TD><TD colspan=3>" + words + "</TD></TR>\n");
    }
    return sb.toString();
  }

  /** the WHERE conditions of the filters ("" or " AND ..."); IMException naming the column whose filter is refused */
  public String getFilterClause(Map<String, String> filters) throws IMException {
    String s = "";
    for(Map.Entry<String, String> e : filters.entrySet()) {
      try {
        s += IMType.getTypeFor(e.getKey()).filterSQLClauseAND(m_fieldManager.getDbName(e.getKey()), e.getValue());
      } catch(RuntimeException ex) {
        Helper.DEBUG("TableDescriptor.getFilterClause", Helper.throwable2String(ex));
        throw filterError(e.getKey(), e.getValue());
      }
    }
    // MariaDB's regular expressions know no collating elements such as [[.^.]]: the character in brackets means the same
    return s.replaceAll("\\[\\[\\.(.)\\.\\]\\]", "[$1]").replace("[^]", "\\\\^");
  }

  /** the error that names a column whose filter is refused */
  public static IMException filterError(String col, String filter) {
    return new IMException(LocalizedMessage.getSimpleMessage("IMTYPE_FILTER_ERROR") + ": "
        + LocalizedMessage.getSimpleMessage("FIELD_" + col) + " = " + filter);
  }

  /** the table: a header row and a row a result, the action's cell first, each value shown through its field's type */
  public String getHtml(IMSession s, List<? extends Result> rows, Action action) throws IOException {
    StringBuilder sb = new StringBuilder("<TABLE border=0 cellspacing=1 cellpadding=2>\n<TR class=BgMedDark><TH>&nbsp;</TH>");
    for(String col : m_columns) {
      sb.append("<TH>" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage("FIELD_" + col)) + "</TH>");
    }
    sb.append("</TR>\n");
    for(int r = 0; r < rows.size(); r++) {
      Result row = rows.get(r);
      sb.append("<TR class=\"" + m_tableProperties.getRowClass(r) + " " + row.getRowClass() + "\"><TD id=\"" + Cell.getID(r, 0) + "\" nowrap>"
          + action.getContent(s, row, Cell.getID(r, 0)) + "</TD>");
      for(String col : m_columns) {
        sb.append("<TD>" + IMType.getTypeFor(col).displayField(row.getValue(col), col, row, new Properties(), s) + "</TD>");
      }
      sb.append("</TR>\n");
    }
    return sb.append("</TABLE>\n").toString();
  }
}
