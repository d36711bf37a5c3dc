package mellevex.scheduler;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** the scheduler's orders, in the table ORDERTBL */
public class SchedulerInterface {

  /** the number of orders made from the day fromDay to the day toDay (yyyyMMdd) */
  public static int getOrderNum(String fromDay, String toDay) {
    // BETWEEN includes both days, and yyyyMMdd strings sort in date order, so e.g. 20240101 to
    // 20240131 covers all of January.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT COUNT(*) FROM " + IMEnvBase.getEnv("ORDERTBL")
          + " WHERE ORDERDATE BETWEEN ? AND ?")) {
      ps.setString(1, fromDay);
      ps.setString(2, toDay);
      ResultSet rs = ps.executeQuery();
      rs.next();
      return rs.getInt(1);
    } catch(SQLException e) {
      Helper.ERRORLOG("SchedulerInterface.getOrderNum", e.toString());
      // A failed query counts as no orders; the error only goes to the log.
      return 0;
    }
  }
}
