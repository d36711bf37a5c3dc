package mellevex.util;

/** what RepositoryValidator found of one mount of a repository: its repositorypart.cfg and limits */
class MountData {
  IMProperties m_cfgProps = new IMProperties();
  float m_switchLimit;
  float m_fullLimit;
  float m_moveLimit;
  float m_cleanLimit;

  MountData(RepositoryValidator owner) {
  }
}
