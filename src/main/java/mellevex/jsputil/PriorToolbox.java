package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.QRResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.RunCommandResult;
import mellevex.util.SystemConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** prior studies and their retrieval */
public class PriorToolbox {

  /** whether a retrieval of the study is staged: a file $VAR/qr/&lt;study&gt; */
  public static boolean isStagedQR(String studyUid) {
    return getStage(studyUid).exists();
  }

  private static File getStage(String studyUid) {
    return new File(IMEnvBase.getEnv("VAR") + "/qr", new File(studyUid).getName());
  }

  /**
   * asks the DICOM node to send the study to the node moveTo, or to this server's DICOM server when moveTo is null
   * (movescu); a retrieval to this server is staged while it runs
   */
  public static void retrieve(String node, String studyUid, String moveTo) throws IMException {
    String[] hp = QRResult.getNode(node);
    String aet = new SystemConfig().getAETitle();
    if(moveTo != null) QRResult.getNode(moveTo);
    run(new String[] {"movescu", "-S", "-aet", aet, "-aec", node, "-aem", moveTo == null ? aet : moveTo,
        "-k", "0008,0052=STUDY", "-k", "0020,000d=" + studyUid, hp[0], hp[1]}, moveTo == null ? studyUid : null);
  }

  /** imports the study of the medium in dir: sends its files to this server's DICOM server (storescu), staged as a retrieval */
  public static void importMedia(TableDescriptor td, String dir, String studyUid) throws IMException {
    for(QRResult study : QRResult.readMedia(td, dir)) {
      if(study.getValue("SYUI").equals(studyUid)) {
        SystemConfig c = new SystemConfig();
        List<String> cmd = new ArrayList<String>(List.of("storescu", "-aec", c.getAETitle(), IMEnvBase.getEnv("SERVERIP"), "" + c.getPortTCP()));
        cmd.addAll(study.getFiles());
        run(cmd.toArray(new String[0]), studyUid);
        return;
      }
    }
    throw new IMException(LocalizedMessage.getSimpleMessage("MEDIA_NO_STUDY") + ": " + studyUid);
  }

  /** runs the transfer in the background; a study's is staged until it ends */
  private static void run(String[] cmd, String studyUid) {
    File stage = studyUid == null ? null : getStage(studyUid);
    if(stage != null) {
      stage.getParentFile().mkdirs();
      Helper.writeTextFile(stage.getPath(), String.join(" ", cmd) + "\n");
    }
    new Thread(() -> {
      RunCommandResult r = Helper.runCommandEx(cmd);
      if(r.getExitCode() != 0) Helper.ERRORLOG("PriorToolbox.run", String.join(" ", cmd) + ": " + r.getError());
      if(stage != null) stage.delete();
    }).start();
  }
}
