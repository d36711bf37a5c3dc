package mellevex.tables;

/** the cells of a table are named r&lt;row&gt;c&lt;column&gt; */
public class Cell {

  public static String getID(int row, int col) {
    return "r" + row + "c" + col;
  }

  public static int id2Row(String cellID) {
    return Integer.parseInt(cellID.substring(1, cellID.indexOf('c')));
  }
}
