package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * the server network: $CONF/devices.cfg holds a line "id parent url" a server (parent "-" at the top),
 * and DeviceID in $CONF/self.rec names this server
 */
public class DotcomConfig {
  private static DotcomConfig m_config = null;

  private String m_selfId;
  private Map<String, DotcomDevice> m_devices = new LinkedHashMap<String, DotcomDevice>();

  private DotcomConfig() {
    String conf = IMEnvBase.getEnv("CONF");
    IMProperties self = new IMProperties();
    self.recRead(conf + "/self.rec");
    m_selfId = self.getProperty("DeviceID");
    String text = Helper.readTextFile(conf + "/devices.cfg");
    for(String line : text == null ? new String[0] : text.split("\n")) {
      String[] f = line.trim().split("\\s+");
      if(f.length < 3 || f[0].startsWith("#")) continue;
      m_devices.put(f[0], new DotcomDevice(f[0], "-".equals(f[1]) ? null : f[1], f[2]));
      m_devices.get(f[0]).m_words = Arrays.asList(f);
      m_devices.get(f[0]).m_dbOnly = f.length > 3 && "dbonly".equals(f[3]);
    }
  }

  public static synchronized DotcomConfig getConfig() {
    if(m_config == null) {
      m_config = new DotcomConfig();
    }
    return m_config;
  }

  public static String selfId() {
    return getConfig().m_selfId;
  }

  public static DotcomDevice selfDevice() throws IMException {
    return getConfig().getDevice(getConfig().m_selfId);
  }

  public static String selfParent() {
    DotcomDevice self = getConfig().m_devices.get(getConfig().m_selfId);
    return self == null ? null : self.getParent();
  }

  public DotcomDevice getDevice(String id) throws IMException {
    DotcomDevice dev = m_devices.get(id);
    if(dev == null) {
      throw new IMException("device " + id + " is not in the network configuration");
    }
    return dev;
  }

  /** the next server on the way from this one to the device: the child above it, or else the parent */
  public String getServerNameTowards(String id) {
    for(DotcomDevice dev : m_devices.values()) {
      if(m_selfId.equals(dev.getParent()) && getSubtree(dev.getId()).contains(id)) return dev.getId();
    }
    return selfParent();
  }

  /** true if a server above this one runs a scheduler */
  public boolean hasSchedulerAbove() {
    for(String p = selfParent(); p != null && m_devices.containsKey(p); p = m_devices.get(p).getParent()) {
      if(m_devices.get(p).hasScheduler()) return true;
    }
    return false;
  }

  /** whether ip is an address of a server of the network (a host of devices.cfg) */
  public boolean isNetworkAddress(String ip) {
    try {
      InetAddress caller = InetAddress.getByName(ip);
      for(DotcomDevice dev : m_devices.values()) {
        if(Arrays.asList(InetAddress.getAllByName(new URL(dev.getUrl()).getHost())).contains(caller)) return true;
      }
    } catch(Exception e) {
      Helper.ERRORLOG("DotcomConfig", "isNetworkAddress " + ip + ": " + e);
    }
    return false;
  }

  /** the device and all devices below it */
  public List<String> getSubtree(String id) {
    List<String> l = new ArrayList<String>();
    l.add(id);
    for(int i = 0; i < l.size(); i++) {
      for(DotcomDevice dev : m_devices.values()) {
        if(l.get(i).equals(dev.getParent())) l.add(dev.getId());
      }
    }
    return l;
  }
}
