package mellevex.types;

import java.sql.ResultSet;
import java.sql.SQLException;

/** the base of the field types */
public class IMType {

  public static String getValueFromRS(ResultSet rs, String dbColumn) throws SQLException {
    return rs.getString(dbColumn);
  }
}
