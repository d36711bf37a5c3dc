package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * the state of a study's store, kept in $VAR/storestate/&lt;study&gt;.rec (DontEdit, StudyOwner, OwnerDevice, SourceStudy);
 * a study without the file is owned by this server, editable and holds its own data
 */
public class StoreState {
  private String m_study;
  private IMProperties m_attributes = new IMProperties();

  public StoreState(String studyUid) {
    m_study = studyUid;
  }

  public void load() throws IMException {
    if(m_study == null || m_study.isEmpty() || !m_study.equals(new File(m_study).getName())) {
      throw new IMException("no store state for study " + m_study);
    }
    m_attributes.clear();
    m_attributes.recRead(IMEnvBase.getEnv("VAR") + "/storestate/" + m_study + ".rec");
    if(m_attributes.getProperty("StudyOwner") == null) {
      m_attributes.setProperty("StudyOwner", "yes");
    }
  }

  public String getAttribute(String name) {
    return m_attributes.getProperty(name);
  }

  public String getAttribute(String name, String def) {
    return m_attributes.getProperty(name, def);
  }

  /** the study that holds the data of this one (itself unless it is linked to another) */
  public String getSourceStudy(boolean unused) {
    return m_attributes.getProperty("SourceStudy", m_study);
  }

  /** the device that owns the study, "NULL" when it is not known */
  public String getOwnerDevice() throws IMException {
    if("yes".equals(getAttribute("StudyOwner"))) {
      return DotcomConfig.selfDevice().getId();
    }
    return m_attributes.getProperty("OwnerDevice", "NULL");
  }
}
