package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.types.enumeration.IMTypeCHGD;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** a study of the worklist: a row of the study table with all its fields */
public class WorklistResult extends Result {
  /** the columns that the worklist shows */
  public static final String[] COLUMNS = {"PANM", "PAID", "STDT", "MODS", "SDES", "PRIO", "STAT", "CHGD", "NIMG", "ATNO"};

  /** the studies that pass the filters (column: filter string) */
  public static List<WorklistResult> select(TableDescriptor td, Map<String, String> filters) throws IMException, SQLException {
    return select(td.getFilterClause(filters), null);
  }

  public static WorklistResult get(String studyUid) throws SQLException {
    List<WorklistResult> l = select(" AND STYIUID=?", studyUid);
    return l.isEmpty() ? null : l.get(0);
  }

  /** the studies of an order group: those whose reports go into the order's study psyu (PSYU, ONUM: their number) */
  public static List<WorklistResult> selectGroup(String psyu) throws SQLException {
    return select(" AND PSTYIUID=?", psyu);
  }

  /** the studies of the UIDs that the study table holds */
  public static List<WorklistResult> get(List<String> studyUids) throws SQLException {
    List<WorklistResult> l = new ArrayList<WorklistResult>();
    for(String uid : studyUids) {
      WorklistResult r = get(uid);
      if(r != null) l.add(r);
    }
    return l;
  }

  private static List<WorklistResult> select(String where, String param) throws SQLException {
    String table = IMEnvBase.getEnv("STUDYTBL");
    String cols = "";
    for(String col : IMBaseFieldManager.getColidSet(table)) {
      String db = IMBaseFieldManager.staticGetDbName(col);
      cols += (cols.length() > 0 ? ", " : "") + (!"DA_TM".equals(IMBaseFieldManager.staticGetType(col)) ? db : "CONCAT(" + db.replace(",", ",'_',") + ")") + " AS " + col;
    }
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT " + cols + " FROM " + table + " WHERE 1=1" + where + " ORDER BY STYIUID");
    if(param != null) ps.setString(1, param);
    ResultSet rs = ps.executeQuery();
    List<WorklistResult> l = new ArrayList<WorklistResult>();
    while(rs.next()) {
      WorklistResult r = new WorklistResult();
      for(String col : IMBaseFieldManager.getColidSet(table)) r.setValue(col, rs.getString(col));
      l.add(r);
    }
    rs.close();
    ps.close();
    return l;
  }

  /** a study that was viewed and changed since is marked, as the GUI configuration asks */
  public String getRowClass() {
    return IMTypeCHGD.isIndicatedAsChanged(getValue("SYUI")) ? "Changed" : "";
  }
}
