package mellevex.tables;

/** how a table is drawn: its rows in turn in the classes of the style sheet */
public class TableProperties {
  private static final String[] ROWCLASSES = {"BgLight", "BgMedLight"};

  public String getRowClass(int row) {
    return ROWCLASSES[row % ROWCLASSES.length];
  }
}
