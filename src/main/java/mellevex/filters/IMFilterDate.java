package mellevex.filters;

/** the input of a date filter */
public class IMFilterDate extends IMFilter {
  /** the message keys of the short names of the days, Sunday first */
  public static String[] SHORTDAYSOFWEEK = {"DAY_SUN", "DAY_MON", "DAY_TUE", "DAY_WED", "DAY_THU", "DAY_FRI", "DAY_SAT"};

  public IMFilterDate(int mode) {
    super(mode);
  }
}
