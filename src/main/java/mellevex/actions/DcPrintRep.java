package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

/** the printers: $CONF/printers/printers.cfg holds a line "name [lp options]" a printer, the first one first */
public class DcPrintRep {

  private static List<String[]> readPrinters() {
    List<String[]> l = new ArrayList<String[]>();
    String text = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/printers/printers.cfg");
    for(String line : text == null ? new String[0] : text.split("\n")) {
      if(line.trim().length() > 0 && !line.startsWith("#")) l.add(line.trim().split("\\s+"));
    }
    return l;
  }

  public static List<String> getPrintersPrioritized() {
    List<String> names = new ArrayList<String>();
    for(String[] p : readPrinters()) names.add(p[0]);
    return names;
  }

  /** the lp options of the printer: -d name and its options; none for null or an unknown printer */
  public static String[] getPrinterOps(String printer) {
    for(String[] p : readPrinters()) {
      if(p[0].equals(printer)) {
        List<String> ops = new ArrayList<String>(List.of("-d", printer));
        ops.addAll(List.of(p).subList(1, p.length));
        return ops.toArray(new String[0]);
      }
    }
    return new String[0];
  }
}
