package mellevex.util;

import java.util.ArrayList;
import java.util.List;

/** what RepositoryValidator found of one repository: its repository.cfg, limits and mounts */
class RepoData {
  IMProperties m_cfgProps = new IMProperties();
  List<MountData> m_mountData = new ArrayList<MountData>();
  float m_remindLimit = 80;
  float m_warn1Limit = 90;
  float m_warn2Limit = 92;
  float m_warn3Limit = 94;
  float m_switchLimit = 95;
  float m_fullLimit = 97;
  float m_cleanLimit = 98;
  float m_moveLimit = 99;
  boolean m_isClearable = false;

  RepoData(RepositoryValidator owner) {
  }
}
