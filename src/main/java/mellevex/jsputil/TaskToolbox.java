package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * the tasks waiting for the task component (taskd): a file $VAR/tasks/&lt;name&gt;.task a task, holding TIME (yyyy-MM-dd HH:mm:ss,
 * when it runs), COMMAND (what it runs) and SUSPENDED="yes" while it waits for nothing; taskd runs it and removes the file
 */
public class TaskToolbox {

  private static File file(String tskf) throws IMException {
    File f = new File(IMEnvBase.getEnv("VAR") + "/tasks/" + tskf);
    if(tskf == null || !tskf.endsWith(".task") || tskf.contains("/") || !f.exists()) {
      throw new IMException(LocalizedMessage.getSimpleMessage("TASKS_NOT_FOUND") + ": " + tskf);
    }
    return f;
  }

  /** the task's values */
  public static IMProperties read(String tskf) throws IMException {
    IMProperties p = new IMProperties();
    p.recRead(file(tskf).getPath());
    return p;
  }

  /** the rows (TSKF file, TTIM time, TCMD command, TSTA state) of the waiting tasks, the next first */
  public static List<Result> getTasks() {
    List<Result> rows = new ArrayList<Result>();
    String[] names = new File(IMEnvBase.getEnv("VAR") + "/tasks").list((d, n) -> n.endsWith(".task"));
    for(String n : names == null ? new String[0] : names) {
      try {
        IMProperties p = read(n);
        Result r = new Result();
        r.setValue("TSKF", n);
        r.setValue("TTIM", p.getProperty("TIME", ""));
        r.setValue("TCMD", p.getProperty("COMMAND", ""));
        r.setValue("TSTA", LocalizedMessage.getSimpleMessage("yes".equals(p.getProperty("SUSPENDED")) ? "TASKS_SUSPENDED" : "TASKS_WAITING"));
        rows.add(r);
      } catch(IMException e) {
        Helper.DEBUG("TaskToolbox.getTasks", e.getMessage()); // run and removed meanwhile
      }
    }
    rows.sort((a, b) -> a.getValue("TTIM").compareTo(b.getValue("TTIM")));
    return rows;
  }

  /** sets the values given (null: left as they are) of a task; a new time must be a time, and lets a suspended task run */
  public static void edit(String tskf, String time, String command, boolean suspend) throws IMException {
    IMProperties p = read(tskf);
    if(time != null) {
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      f.setLenient(false);
      try {
        time = f.format(f.parse(time.trim()));
      } catch(ParseException e) {
        throw new IMException(LocalizedMessage.getSimpleMessage("TASKS_BAD_TIME") + ": \"" + time + "\"");
      }
      if(!time.equals(p.getProperty("TIME"))) p.remove("SUSPENDED");
      p.setProperty("TIME", time);
    }
    if(command != null && command.trim().length() > 0) p.setProperty("COMMAND", command.trim());
    if(suspend) p.setProperty("SUSPENDED", "yes");
    p.recWrite(file(tskf).getPath());
  }

  public static void delete(String tskf) throws IMException {
    file(tskf).delete();
  }
}
