/*
 * Holds the per-request session state for a servlet/JSP application and decides whether a request
 * belongs to a signed-on user. Each constructor stores the new object in a thread-local, so
 * getSession returns the session last built on the current thread. The request constructor gathers
 * cookies, the peer IP, host URLs and viewer identity. regOK is the gate for a request. It may
 * redirect to HTTPS, adopt a parent server's session, and check the session id against the session
 * table by sign status, which sets regID and regRights. If that fails it falls back to a
 * test-station, loopback or sign-on-form path. The static loginUser, createPrefetchSessionEntry
 * and passiveSession write session-table rows, and the remaining methods test the user agent or
 * edit the regRights string.
 */
package mellevex.imsession;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.LocalIp;
import mellevex.jsputil.LogForm;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.MultipartRequest;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;
import mellevex.util.UserPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

public class IMSession {
  /**
   * Set by every constructor, including the one-argument constructor through this(...), so
   * getSession yields the most recently constructed session on the calling thread.
   */
  private static InheritableThreadLocal<IMSession> m_session = new IMSessionClosure();

  /**
   * A request parameter whose value is exactly this string is treated by getButtonParam as if it
   * were absent.
   */
  private static final String DISABLED="null";
  private static boolean bAllowMultipleUser=false;
  private static boolean m_getpbsServlet = false;
  static {
    // Read once when the class loads. A flag is true only when its property is exactly "true", so
    // a missing file, a missing key or any other value leaves it false for the life of the class.
    IMProperties prop = new IMProperties();
    prop.recRead(IMEnvBase.getEnv("CONF") + "/self.rec");
    bAllowMultipleUser = "true".equals(prop.getProperty("AllowMultipleUser"));
    m_getpbsServlet = "true".equals(prop.getProperty("GetPbsServlet"));
    Helper.DEBUG("GetPbsServlet:" + prop.getProperty("GetPbsServlet"));
  }


  /**
   * Returns the session stored by the last constructor run on this thread; no lookup or validation
   * happens here.
   */
  public static IMSession getSession() {
    return m_session.get();
  }


  public IMRequest imRequest = null;
  /**
   * Filled lazily by getMpRequest or getMpRequestForIssue, or set directly; whichever runs first
   * decides which kind of multipart request is kept.
   */
  private MultipartRequest mpRequest = null;
  public HttpServletRequest request = null;
  public HttpServletResponse response = null;
  public JspWriter out = null;
  public Properties ldapResult = null;
  public Properties COOKIE = null;
  public Properties secProp = null;
  /**
   * Signed-on user id. regOK sets it from the session row, from reg_user, from a test station or
   * to "system", and it may stay null when bRegNotNeeded lets an anonymous request pass.
   */
  public String regID = null;
  private String profID = null;
  public String timeoutID = null;
  public String prevUserID = null;
  public String regGroup = null;
  /**
   * A string of right characters. hasRight tests each character on its own, prefetch sessions get
   * "O", and setLocale switches to English when it contains '@' or 'X'.
   */
  public String regRights = null;
  public String regIP = null;
  /**
   * Target URL handed to the sign-on form; when still null at that point, regOK fills it with the
   * current URL including its query string.
   */
  public String regDest = null;
  public String http_server = null;
  public String http_host = null;
  public String https_host = null;
  public String httpx_host = null;
  public String httpn_host = null;
  public String userAgent = null;
  public boolean bSecure = false;
  public Map<String,Object> sessionStuff;
  public Properties sessionVariables;
  /**
   * When true, a failed session check in regOK only adds an IMAuthenticationInfo header and still
   * returns true, instead of writing the sign-on form.
   */
  public boolean bRegNotNeeded = false;
  /**
   * Only the request constructor sets this to true; the other constructors leave it false, so
   * regOK skips the HTTPS redirect for them.
   */
  public boolean bCheckHttpsAndRedirect;
  public String httpPort;
  public String httpsPort;
  public TabBean tabbean;
  public boolean bIsMSIE;
  public boolean bIsChrome;
  public String ua;
  public String regCookie;
  public String _sid;

  public boolean isStyleWritten=false;
  boolean isViewer=false;
  String viewerID=null;
  String viewerAE=null;
  public boolean isParentSession = false;

  /**
   * Lazily loaded copy of the user's Access row, keyed by column id; setRegID drops it so the next
   * lookup reloads it for the new user.
   */
  private Properties m_userProps = null;

  // *************
  // used to derive session info
  private static List<String> PARENTLICENSELIST = null;
  // *************

  private boolean checkAndCreateUserProp(){
    // The cache is built at most once per regID. If no Access row matches, the empty but non-null
    // Properties stays in place, so later calls answer from it without querying again.
    if(m_userProps != null) return true;

    m_userProps = new Properties();
    String sql = "select * from Access where ID='" + regID + "'";
    try (Statement s = IMEnv.getDB().createStatement();
         ResultSet rs = s.executeQuery(sql)) {
      if(rs.next()){
        Iterator<String> it = IMBaseFieldManager.getColidSet("Access").iterator();
        while(it.hasNext()){
          String id = it.next();
          // A column whose value lookup throws NullPointerException is left out of the cache
          // rather than stopping the load.
          try{
            String v = IMType.getValueFromRS(rs, IMBaseFieldManager.staticGetDbName(id));
            m_userProps.setProperty(id, v);
          } catch(NullPointerException npe){
          }
        }
      }
      return true;
    } catch(SQLException sqle) {
      Helper.ERRORLOG("Failed to query user data (" + sql + " ): "
              + Helper.toString(sqle));
      // Resetting to null makes the next call retry the query instead of answering from an empty
      // cache.
      m_userProps = null;
      return false;
    }
  }

  /**
   * USID, SSID and SIPA are virtual properties backed by regID, _sid and regIP. They count as
   * present even when the backing field is null. Any other name is present only if the loaded
   * Access row has that column id.
   */
  public boolean isUserProp(String prop){
    if("USID".equals(prop))
      return true;
    else if("SSID".equals(prop))
      return true;
    else if("SIPA".equals(prop))
      return true;
    else if(checkAndCreateUserProp())
      return m_userProps.containsKey(prop);
    else
      return false;
  }

  /**
   * Same lookup order as isUserProp. It returns null both for an absent column and when the Access
   * query failed.
   */
  public String getUserProp(String prop){
    if("USID".equals(prop))
      return regID;
    else if("SSID".equals(prop)){
      return _sid;
    } else if("SIPA".equals(prop)){
      return regIP;
    } else if(checkAndCreateUserProp())
      return m_userProps.getProperty(prop);
    else
      return null;
  }

  public String getRegID() {
    return regID;
  }

  /**
   * sets regID and changes locale if user has set a language preference.
   * @param regID the regID to set
   */
  public void setRegID(String regID) {
    // The property cache is dropped only when the new value is not the same reference as the
    // current one. The locale is recomputed on every call either way.
    if(this.regID != regID){
      this.regID = regID;
      m_userProps = null;
    }
    setLocale();
  }


  /**
   * <p>description: set locale in LocalizedMessage according to regID and user's preference</p>
   */
  public void setLocale(){
    if(regID != null){

      UserPreferences up = new UserPreferences(regID);
      up.load();
      String lang = null;
      try {
        lang = up.getPreference("language");
      } catch (IllegalArgumentException iae) {
      }
      Helper.DEBUG("userlang:"+lang);

      Helper.DEBUG("rights:"+regRights);
      if(lang != null && !"system".equals(lang)){
        LocalizedMessage.setLocale(lang);
      }else if(regRights != null
              && (regRights.indexOf('@')!=-1
                || regRights.indexOf('X')!=-1
              )){
        LocalizedMessage.setLocale(LocalizedMessage.ENGLISH_LOCALE);
      }else{
        LocalizedMessage.setLocale(LocalizedMessage.getDefaultLocale());
      }
    }else{
      Helper.DEBUG("regid = null, locale set to default");
      LocalizedMessage.setLocale(LocalizedMessage.getDefaultLocale());
    }
  }

  public void setMpRequest(MultipartRequest mpRequest) {
    this.mpRequest = mpRequest;
  }

  /**
   * The first call parses the body into the TMP directory. Later calls return the same object, so
   * the body is parsed only once per session.
   */
  public MultipartRequest getMpRequest() throws IOException {
    if(mpRequest == null) {
      mpRequest = new MultipartRequest(this, IMEnvBase.getEnv("TMP"));
    }
    return mpRequest;
  }

  public MultipartRequest getMpRequestForIssue() {
    if(mpRequest == null) {
      mpRequest = new MultipartRequest();
    }
    return mpRequest;
  }

  public String getDescribingURLString(){
     // With no query string the concatenation yields the literal text "null" after the '?'.
     String s=request.getRequestURL()+"?"+request.getQueryString();
     if(imRequest.m_context!=null){
			IMProperties contextProps=new IMProperties();
			contextProps.recRead(imRequest.getContextFileName(imRequest.m_context));
			s+=" => "+Helper.props2String(contextProps);
     }
		// Newlines from the context properties become " | ", so the description fits on one log
		// line.
		s=Helper.replace(s,"\n"," | ");
     return s;
  }

  public void setNonCacheable() {
    response.setHeader("pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache, must-revalidate");
    response.setHeader("Expiry-Date", "Friday, 31-Dec-70 23:59:59 GMT");
  }

  public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out) {
    // Stored before anything else, so code called during construction can already reach this
    // session through getSession.
    m_session.set(this);
    this.request = request;
    this.response = response;
    this.out = out;

    // set charset to utf-8
    try {
      // The encoding must be set before any parameter is read (servlet rule), which is why this
      // comes before the getParameter calls further down.
      this.request.setCharacterEncoding("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // The response may be null; the cookie code near the end checks for this too.
    if(this.response != null) {
      this.response.setContentType("text/html; charset=utf-8");
    }

    // set the locale
    LocalizedMessage.setLocale(LocalizedMessage.getDefaultLocale());

    // When the browser sends two cookies with the same name, the later one in the array replaces
    // the earlier.
    COOKIE = new Properties();
    Cookie[] cookies = request.getCookies();
    if (cookies != null)
      for (int i = 0; i < cookies.length; i++)
        COOKIE.put(cookies[i].getName(), cookies[i].getValue());
    Helper.DEBUG("IMSession", "COOKIE=" + COOKIE.keySet());

    // Must run before httpx_host is chosen, because that choice reads bSecure.
    setIpAndSecure();

    httpPort = IMEnvBase.getEnv("HTTP_PORT");
    httpsPort = IMEnvBase.getEnv("HTTPS_PORT");

    if (null == httpPort) {
      httpPort = "80";
    }
    if (null == httpsPort) {
      httpsPort = "443";
    }

    // Compared as strings with the configured HTTPS port, for example server port 443 against the
    // default "443", to treat the request as already using HTTPS.
    String thisPort = String.valueOf(request.getServerPort());
    boolean isHttpsPort = httpsPort.equals(thisPort);

    http_server = request.getHeader("host");
    // A Host header such as "host:8443" is cut to "host". The configured ports, not the header's
    // port, are used to build the URLs below.
    if(http_server != null){
      // the host header may carry a port
      int p = http_server.indexOf(':');
      if(p != -1){
        http_server = http_server.substring(0, p);
      }
    }else{
      // fallback
      http_server = request.getServerName();
    }

    String httpPort_suffix = httpPort.equals("80") ?  "" : ":"+httpPort;
    String httpsPort_suffix = httpsPort.equals("443") ? "" : ":"+httpsPort;

    http_host = "http://"+http_server + httpPort_suffix;
    https_host = "https://"+http_server + httpsPort_suffix;

    // The base URL for links in this response: HTTPS when the peer must be secure or the request
    // already came in on the HTTPS port.
    httpx_host = (bSecure || isHttpsPort) ? https_host : http_host;

    userAgent = request.getHeader("user-agent");
    ua = userAgent;
    bIsMSIE = (ua != null && ua.indexOf("MSIE") != -1);
    bIsChrome = (ua != null && ua.indexOf(" Chrome/") != -1);
    httpn_host = httpx_host;
    bCheckHttpsAndRedirect=true;
    if(sessionStuff == null) {
      sessionStuff = new Hashtable<String, Object>();
    }
    tabbean = new TabBean();
    sessionStuff.put("tabbean", tabbean);

    if(sessionVariables == null) {
      sessionVariables = new Properties();
    }

    // registered viewer detection
    String strViewerClient = request.getParameter("viewerClient");
    // Without a viewerClient parameter, the WSID stored for the cookie's session id is used
    // instead. A failed query only leaves strViewerClient empty.
    if (strViewerClient == null  || strViewerClient.length() == 0){  // no explicit viewerClient is specified
      // try to get from session table
      String sidtoken = COOKIE.getProperty("sessionid");
      String sql = "select WSID from " + IMEnvBase.getEnv("SESSIONTBL") + " where SID='"
              + (sidtoken == null ? null : Helper.sqlEncode(sidtoken)) + "'";
      try (Statement stmt = IMEnv.getDB().createStatement();
           ResultSet rs = stmt.executeQuery(sql)) {
        if(rs.first()){ // it should be single row only
          strViewerClient = rs.getString("WSID");
        }
      } catch (java.sql.SQLException e) {
        Helper.DEBUG("IMSession", Helper.throwable2String(e));
      }
    }
    if(null != strViewerClient && strViewerClient.length() > 0){
      // Everything from the last '[' on is dropped, and the text after '@' is the AE looked up
      // among type 'V' targets. For example, "name@AE1[x]" looks up "AE1". A value that begins
      // with '[' is not parsed, because lpos must be above 0.
      int lpos = strViewerClient.lastIndexOf("[");
      if(lpos > 0){
        strViewerClient = strViewerClient.substring(0, lpos); // cut the network info
        int pos = strViewerClient.indexOf("@");
        if(pos > -1){

          // get viewer AE & ID from the viewerClient info
          String AE = strViewerClient.substring(pos + 1);
          String sql = "select ID from " + IMEnvBase.getEnv("TARGETTBL")
                          + " where type='V' AND AE='" + Helper.sqlEncode(AE) + "'";
          try (Statement stmt = IMEnv.getDB().createStatement();
               ResultSet rs = stmt.executeQuery(sql)) {
            // Only a matching target row marks this session as a registered viewer; otherwise
            // isViewer, viewerID and viewerAE keep their defaults.
            if(rs.first()){ // it should be single row only
              viewerID = rs.getString("ID");
              viewerAE = AE;
              isViewer = true;
            }
          } catch (java.sql.SQLException e) {
            Helper.DEBUG("IMSession", Helper.throwable2String(e));
          }
        }
      }
    }

    // new parent session integration code
    if(null != request.getParameter("sessionid")) {
      String sessionid = request.getParameter("sessionid");
      COOKIE.setProperty("sessionid", sessionid);
      Cookie cookie = new Cookie("sessionid", sessionid);
      cookie.setPath("/");
      if(response != null) {
        response.addCookie(cookie);
      }
    }
    // end of parent session integration code

  }

  /**
   * Builds a session without a request: request, response and out stay null, so only the methods
   * that do not touch them can be used. It starts from quoted defaults for optSecure and
   * optTimeout, which security.rec overrides when present.
   */
  public IMSession(String regID, String regGroup, String regRights) {
    m_session.set(this);
    secProp = new Properties();
    secProp.put("optSecure", "\"On\"");
    secProp.put("optTimeout", "\"15\"");
    try {
      File siFile = new File(IMEnvBase.getEnv("CONF") + "/security.rec");
      if(siFile.exists() == true) {
	FileInputStream siStream = new FileInputStream(siFile);
	secProp.load(siStream);
	siStream.close();
      }
    }
    catch(IOException ioE) {
    }
    bSecure = false;
    sessionVariables = new Properties();
    COOKIE = new Properties();

    imRequest = new IMRequest();

    this.regID = regID;
    this.regGroup = regGroup;
    this.regRights = regRights;
    setLocale();
  }

  public IMSession(String user) {
    this(user, null, null);
  }

  /**
   * @return peer's IP address. "X-Forwarded-For" is used only when the peer is a proxy on
   * the local host; if it does not consist of digits and dots only, the last value that
   * is not a loopback address (the one the proxy saw, not one the client sent) is
   * returned, falling back to the remote address.
   */
  private String getPeerIP() {
    // The header is trusted only when the direct peer is 127.0.0.1. Any other remote address is
    // returned as-is, whatever the header says.
    String xForwardedFor = request.getHeader("x-forwarded-for");
    if(xForwardedFor == null || !"127.0.0.1".equals(request.getRemoteAddr())) {
      return request.getRemoteAddr();
    }
    if(Helper.containsOnly(xForwardedFor, "0..9.")) {
      return xForwardedFor;
    }
    String[] hops = xForwardedFor.split(",");
    for(int i = hops.length - 1; i >= 0; i--){
      String t = hops[i].trim();
      if(t.equals("127.0.0.1")){
        continue;
      }
      return t;
    }
    return request.getRemoteAddr();
  }

  /**
   * optSecure "Auto" makes every peer that LocalIp does not call local secure, using secureIPs.cfg
   * when it exists. "On" makes every peer secure, and any other value, including a missing key
   * read as "Off", makes none secure.
   */
  private void setIpAndSecure() {
    regIP = getPeerIP();
    // Replaces secProp with the configured security properties.
    secProp = IMEnv.getConfigProperties(IMEnv.SECURITY_REC);
    if(IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals("Auto")) {
      final String localIpsFile = IMEnvBase.getEnv("CONF") + "/secureIPs.cfg";
      if(new File(localIpsFile).exists()) {
	bSecure = !LocalIp.isLocal(regIP, localIpsFile);
      } else {
	bSecure = !LocalIp.isLocal(regIP);
      }
    } else {
      bSecure = IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals("On");
    }
  }

  public String getProfileUser(){
    if(profID != null) return profID;

    if(regID == null  || regID.startsWith("@")){
      profID = "@system";
    }else{
      profID = regID;
    }
    return profID;
  }

  public static List<String> getParentLicenseList(){
	  return PARENTLICENSELIST;
  }

  public static final String RESELLERUSER = "+reseller+";
  /**
   * isStatic uses this set. A listed id is exempt from the multi-session sign-off in loginUser and
   * gets rights "X" in regOK when it has no access row. From the local host it can also be named
   * through reg_user.
   */
  public static final Set<String> EMERGENCYUSERS = new HashSet<String>();
  static {
    EMERGENCYUSERS.add("@support");
    EMERGENCYUSERS.add(RESELLERUSER);
  }

  /**
   * Returns null when no parent is configured or when anything fails. Otherwise it parses the
   * parent's reply line by line, for example "USERID=u", "PREFETCH=true" and "LICENSE: x". An
   * empty USERID leaves the user unset, which makes regOK skip the parent session.
   */
  SessionInfo getSessionInfoFromParent(String pSession){
    try{
      String parent = DotcomConfig.selfParent();
      if(parent == null) return null;

      String ret = Dotcom.proxyURL( this, parent, "/dotcom/getuserid.jsp?cSessionid=" + pSession,false,false);
      Helper.DEBUG("getSessionInfoFromParent result: " + ret);
      SessionInfo si = new SessionInfo(this);

      ret = ret.trim();
      StringTokenizer st = new StringTokenizer(ret, "\n");
      while(st.hasMoreTokens()){
        String t = st.nextToken();
        if(t.startsWith("USERID=")){
          String u = t.substring("USERID=".length());
          if(!"".equals(u)){
            si.setUser(u);
          }
        }
        if(t.startsWith("PREFETCH=")){
          String b = t.substring("PREFETCH=".length());
          if("true".equals(b)){
            si.setPrefetch(true);
          }
        }
        if(t.startsWith("LICENSE:")){
          String b = t.substring("LICENSE:".length()).trim();
          si.addLicense(b);
        }
      }

      return si;
    }catch(Throwable t){
      Helper.ERRORLOG("Failed to ask the parent for session " + pSession + ": " + Helper.throwable2String(t));
      return null;
    }
  }

  /**
   * Reuses the row for sid when it belongs to userid and matches the mode: status 'P' for a
   * prefetch, or 'Y' for a normal session. In the 'Y' case it also sets the session cookie if the
   * request had none. Otherwise it writes a new prefetch row or signs the user on. Every path that
   * does not throw returns true.
   */
  boolean checkAndCreateParentSession(String sid, String userid, boolean isPreFetch) throws SQLException {
    String sessiontbl = IMEnvBase.getEnv("SESSIONTBL");

    String st_wsid = COOKIE.getProperty("viewerclient");
    // The viewerclient cookie identifies the workstation; without it the peer IP stands in as the
    // WSID.
    String wsid = (st_wsid == null)? regIP : st_wsid;

    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT USERID,SIGNSTAT from " + sessiontbl + " WHERE SID='" + sid + "'");
    if(rs.next()){
      String signstat = rs.getString("SIGNSTAT");
      if(userid.equals(rs.getString("USERID"))){
        if(isPreFetch){
          if("P".equals(signstat))
            return true;
        } else{
          if("Y".equals(signstat)) {
            if(null == COOKIE.getProperty("sessionid")) {
              // The flag is true only for user agents containing the marker string, and makes
              // setSessionCookie add the extra IMSet-Cookie header.
              boolean isEllwein = null != userAgent && -1 != userAgent.indexOf("PracticeBuilder");
              setSessionCookie(sid, isEllwein);
            }
          return true;
          }
        }
      }
    }
    rs.close();
    if(isPreFetch){
      createPrefetchSessionEntry(sid, regIP, wsid, userid);
      boolean isEllwein = null != userAgent && -1 != userAgent.indexOf("PracticeBuilder");
      setSessionCookie(sid, isEllwein);
    }else{
      loginUser(userid, sid);
    }
    return true;
  }

  /**
   * A sid longer than three characters is adopted, and is flagged when it starts with "P". With no
   * usable sid, an existing _sid is kept without touching cookies; only a newly generated one is
   * flagged. A flagged sid always gets the cookie, but the IMSet-Cookie header only for a marked
   * user agent.
   */
  public void loginUser(String userid, String sid) throws SQLException{
    boolean isEllwein = false;
    if(sid != null && sid.length() > 3){
      _sid = sid;
      isEllwein = _sid.startsWith("P");
    } else {
      if(_sid == null) {
        _sid = genSID();
        isEllwein = true;
      }
    }
    if(isEllwein) {
      isEllwein = null != userAgent && -1 != userAgent.indexOf("PracticeBuilder");
      setSessionCookie(_sid, isEllwein);
    }
    String st_wsid = COOKIE.getProperty("viewerclient");
    // The viewerclient cookie becomes the WSID (the IP when absent), and the self.rec
    // AllowMultipleUser flag decides whether the user's other sessions survive.
    loginUser(userid, _sid, regIP, st_wsid, allowMultipleUser());
  }

  public static boolean isGetPbsServlet() {
	  return m_getpbsServlet;
  }

  /**
   * @param userid - user to sing on with
   * @param ipaddr - IP address in user's machine
   * @return SID - Session ID that may be used as authentication ticket
   * @throws SQLException
   */
  public static String singleSignon(String userid, String ipaddr) throws SQLException {
		String sid = IMSession.genSID();
		String wsid = null;
		IMSession.loginUser(userid, sid, ipaddr, wsid, false);
		return sid;
	}

  /**
	 * @param userid
	 * @param sid
	 * @param ipaddr
	 * @param wsid - A work station ID, something like License Number that supposed to be unique
	 * @param skip_multiple - Allow this user to sign on with multiple sessions 
	 * @throws SQLException
	 */
	public static void loginUser(String userid, String sid, String ipaddr, String wsid, boolean skip_multiple) throws SQLException {
    String sessiontbl = IMEnvBase.getEnv("SESSIONTBL");
    String st_wsid = wsid;
    if(st_wsid == null){
      st_wsid = ipaddr;
    }
    Syslog operLog = new Syslog("IMSession", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    String signonTime = Helper.getTimeDate();

    String signonTimeUTC = Helper.getTimeDateUTC();
    Statement stmt = IMEnv.getDB().createStatement();

    ResultSet rs = stmt.executeQuery("SELECT USERID,SIGNSTAT from " + sessiontbl + " WHERE SID='" + sid + "'");
    // An existing active row under this sid is signed off first, as "Relogin" for the same user or
    // "UserChanging" for another. Passing stmt makes passiveSession run on this statement, which
    // closes rs; nothing else is read from it.
    if(rs.next()){  // sid already exists in session table
      if(rs.getString("SIGNSTAT").charAt(0) == 'Y'){
        String othMsg = rs.getString("USERID").equals(userid)? "Relogin" :"UserChanging";
        passiveSession(sid, othMsg, signonTime, stmt, operLog);  // here otherOffTime is set same with SignOff time
      }
    }
    rs.close();

    String setstr = " SET USERID='" + userid
        + "', SIGNSTAT='Y', IPADDR='" + Helper.sqlEncode(ipaddr)
        + "', SID='" + sid + "', LASTSEEN='" + signonTimeUTC + "', SIGNON='" + signonTime + "'";

    // Queried through a separate statement so the loop's result set stays open while
    // passiveSession, given null, opens and closes its own statement for each other active
    // session.
    rs = IMEnv.getDB().createStatement().executeQuery("SELECT SIGNSTAT,IPADDR,SID from " + sessiontbl
                            + " WHERE USERID='" + userid + "' AND SIGNSTAT in ('T','Y','N')");
    while(rs.next()){
      String othsid = rs.getString("SID");
      String otherSignstat = rs.getString("SIGNSTAT");
      if(!othsid.equals(sid) && otherSignstat.charAt(0) == 'Y'){
        // user can't sign on with multiple sessions
        if(!skip_multiple && !isStatic(userid)) {
          String othMsg = "Relogin";
          passiveSession(othsid, othMsg, signonTime, null, operLog);  // here otherOffTime is set same with SignOff time
        }
      }
    }
    rs.getStatement().close();

    try{
      stmt.executeUpdate("INSERT INTO " + sessiontbl + setstr + ", WSID='" + Helper.sqlEncode(st_wsid) + "'");
    }catch(SQLException ex){
      IMEnv.debugLog("SQL Exception: {state: [" + ex.getSQLState() + "]; code: [" + ex.getErrorCode() + "]}");
      // Only error code 1062 turns the failed insert into an update of the row with this SID. The
      // update changes WSID only when the caller passed one, keeping the stored WSID otherwise.
      // Any other SQL error is rethrown.
      if(ex.getErrorCode() == 1062){
        if(wsid != null){
          setstr = setstr + ", WSID='" + Helper.sqlEncode(wsid) + "'";
        }
        stmt.executeUpdate("UPDATE " + sessiontbl + setstr + " where SID='" + sid + "'");
      }else{
        throw ex;
      }
    }

    // With no caller WSID, a stored WSID that differs from the IP still identifies this
    // workstation. Other T/Y/N rows of the user with the same IP and that WSID are removed as
    // well.
    if(wsid == null){
      rs = stmt.executeQuery("SELECT WSID from " + sessiontbl + " where SID='" + sid + "'");
      if(rs.next()){
        String ex_wsid = rs.getString("WSID");
        if(ex_wsid != null && !ex_wsid.equals(st_wsid)){
          stmt.executeUpdate("DELETE FROM " + sessiontbl
            + " WHERE USERID='" + userid + "' AND  IPADDR='" + Helper.sqlEncode(ipaddr) + "' AND WSID='" + Helper.sqlEncode(ex_wsid) + "' AND SID != '"
            + sid + "' AND SIGNSTAT in ('T', 'Y', 'N')");
        }
      }
      rs.close();
    }

    // Keeps only the row for this SID among the user's T/Y/N rows for this IP and workstation, so
    // signing on again from the same place does not pile up rows.
    stmt.executeUpdate("DELETE FROM " + sessiontbl
            + " WHERE USERID='" + userid + "' AND  IPADDR='" + Helper.sqlEncode(ipaddr) + "' AND WSID='" + Helper.sqlEncode(st_wsid) + "' AND SID != '"
            + sid + "' AND SIGNSTAT in ('T', 'Y', 'N')");
    stmt.close();

    // Values are passed through Syslog.logValue before they go into the sign-on entry, which is
    // logged at level 6.
    String encUser = Syslog.logValue(userid);
    String encSid = Syslog.logValue(sid);
    String encIpaddr = Syslog.logValue(ipaddr);
    String encStWsid = Syslog.logValue(st_wsid);
    OperLogEntry operLogEntry = new OperLogEntry(OperLogEntry.LEVEL.OTHER, "signon");
    operLogEntry.setField(OperLogEntry.FIELD.USER, encUser);
    operLogEntry.setField(OperLogEntry.FIELD.OTHER_SID, encSid);
    operLogEntry.setField(OperLogEntry.FIELD.OTHER_IP, encIpaddr);
    operLogEntry.setField(OperLogEntry.FIELD.OTHER_WSID, encStWsid);
    operLogEntry.log(operLog, 6);
  }

	/**
	 * Always adds a sessionid cookie with path "/", so response must not be null. When the flag is
	 * set, the same id is also sent in an IMSet-Cookie header.
	 */
	public void setSessionCookie(String sid, boolean isEllwein) {
    if(isEllwein) {
      response.setHeader("IMSet-Cookie", "sessionid =" + sid + "; path=/");
    }
    Cookie cookie = new Cookie("sessionid", sid);
    cookie.setPath("/");
    response.addCookie(cookie);
  }

  /**
   * A null or unknown id gives false; only the ids put into EMERGENCYUSERS in the static block
   * match.
   */
  public static synchronized boolean isStatic(String regID) {
    return EMERGENCYUSERS.contains(regID);
  }

  public boolean isStatic(){
    return isStatic(regID);
  }

  /** creates IMRequest
   */
  public void createIMRequest(boolean useDb) throws IMContextException {
    imRequest = new IMRequest(this, useDb);
    if (useDb){
      imRequest.checkContext();
    }
  }

  public boolean regOK() throws IOException, IMException, SQLException {
    return regOK(true);
  }

  /**
   * Writes or replaces the row for sid with status 'P' and an empty SIGNOFF. It then deletes every
   * other 'P' row for the same IP and WSID, leaving this sid as the only prefetch row for that
   * pair. The entry is logged at level 6 to LOG_FACILITY.
   */
  static void createPrefetchSessionEntry(String sid, String sIP, String WSID, String userID) throws SQLException{
    Statement stmt = IMEnv.getDB().createStatement();
    String sessiontbl = IMEnvBase.getEnv("SESSIONTBL");
    String signonTime  = Helper.getTimeDate();
    String signonTimeUTC = Helper.getTimeDateUTC();
    stmt.executeUpdate("REPLACE INTO " + sessiontbl
      + " SET USERID='" + userID + "', SIGNSTAT='P'"
      + ", IPADDR='" + Helper.sqlEncode(sIP) + "', WSID='" + Helper.sqlEncode(WSID) + "', SID='" + sid + "', SIGNON='"
      + signonTime + "', SIGNOFF='', LASTSEEN='" + signonTimeUTC + "'");
    stmt.executeUpdate("DELETE FROM " + sessiontbl + " WHERE SIGNSTAT='P'"
            + " AND IPADDR='" + Helper.sqlEncode(sIP) + "' AND WSID='" + Helper.sqlEncode(WSID) + "' AND SID != '" + sid + "'");
    stmt.close();
    Syslog operLog = new Syslog("IMSession", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    operLog.syslog(6,"Create Prefetch Session"
              + " SID: " + sid + "; User: " + userID + "; IP: " + sIP + "; WSID: " + WSID);
  }

  /**
   * Starts an anonymous prefetch session under a new id and sets the cookie together with the
   * IMSet-Cookie header. It pre-selects the user most recently seen from the same WSID and IP
   * among T/Y/N rows. With no such row, regID stays null and an empty user id is stored. It always
   * returns true after building the IMRequest.
   */
  private boolean createNewPrefetchSession(boolean useDb) throws IMContextException, SQLException{
    Statement stmt = IMEnv.getDB().createStatement();
    String prefetchSessId = genSID();
    _sid = prefetchSessId;
    setSessionCookie(_sid, true);
    String sessiontbl = IMEnvBase.getEnv("SESSIONTBL");
    String wsid = COOKIE.getProperty("viewerclient");
    if(wsid == null){
      wsid = regIP;
    }

    // check the session table for a previous session with the same WSID and IPADDR,
    // if found, then use this USERID.
    String lastUser = "";
    ResultSet rs = stmt.executeQuery("SELECT USERID FROM " + sessiontbl + " WHERE WSID='"
        + Helper.sqlEncode(wsid) + "' AND IPADDR='" + Helper.sqlEncode(regIP) + "' AND SIGNSTAT IN ('T','Y','N') order by LASTSEEN desc");

    if(rs.next()){
      lastUser = rs.getString("USERID");
    }
    stmt.close();

    createPrefetchSessionEntry(prefetchSessId, regIP, wsid, lastUser);

    regRights = "O";
    regID = "".equals(lastUser)?null:lastUser;
    setLocale();
    createIMRequest(useDb);
    return true;
  }

  /**
   * Returns true when the request may proceed, with regID, regRights and imRequest set. It returns
   * false after it has already written a redirect, a cookie error page or a sign-on form, in which
   * case the caller must stop handling the request.
   */
  public boolean regOK(boolean useDb) throws IOException, IMException, SQLException {
    setLocale();
    if(bCheckHttpsAndRedirect) {
      String redirectUrl = null;
      String thisPort = String.valueOf(request.getServerPort());

      // For example, with bSecure true, server port 80 and httpsPort "443", the request is
      // redirected to https_host plus its URI and query. URIs containing "getpbs" are not
      // redirected.
      if(bSecure && !httpsPort.equals(thisPort)) {
        redirectUrl = https_host + request.getRequestURI();
      }

      if (redirectUrl != null && -1 == request.getRequestURI().indexOf("getpbs")) {
        String qs = request.getQueryString();
        if (qs != null) {
          redirectUrl += "?" + qs;
        }
        try{
          response.sendRedirect(redirectUrl);
        }catch(IOException ex){
        }
        // Returns false even when sendRedirect failed, so the caller still stops.
        return false;
      }
    }

    // retrieve session cookie
    regCookie = COOKIE.getProperty("sessionid");
    _sid = COOKIE.getProperty("sessionid");
    Syslog.debugLog("IMSession.regOK", "RegCookie: "+regCookie + "; _sid: " + _sid);

    // r_setc=true marks a request that should already carry the session cookie. Its absence means
    // the browser refused cookies, so an error page is written instead of the sign-on form.
    if (_sid == null && "true".equals(request.getParameter("r_setc"))) {
        out.println("<HTML><HEAD><TITLE>"
                + LocalizedMessage.getSimpleMessage("IMSESSION_COOKIES_DISABLED") + "</TITLE>");
        TabBean.writeStyleOnly(this);
        out.println("</HEAD><BODY class=BgLight><BR><BR><CENTER>");
        out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"60%\">");
        out.print(Helper.header3D(LocalizedMessage.getSimpleMessage("GENERAL_ERROR_TITLE")) + "<TR>");
        out.println("<TD align=center><TABLE width=\"95%\" border=0><TR><TD><BR><FONT COLOR=#FF0000>");
        out.println(LocalizedMessage.getCompoundMessage("IMSESSION_COOKIES_REQUIRED", new Format[]{null},
                new Object[]{IMEnvBase.getEnv("PRODUCT_NAME")}, false) + ".");
        out.println(LocalizedMessage.getSimpleMessage("IMSESSION_CHECK_SETTINGS") + ".");
        out.println("</FONT><BR><BR></TD></TR></TABLE></TD></TR><TR>");
        out.println("<TD align=right class=BgShadow> <BR>");
        out.println("<A href=\"javascript:self.history.back();\">"
                + JSHelper.getJsLocalizedButton("BUTTON_BACK", "BUTTON_BACK_TITLE", false)
                + "</A>");
        out.println("<BR></TD></TR><TR>");
        out.print("<TD class=FieldBlock>");
        out.println("</TD></TR></TABLE></CENTER></BODY></HTML>");
        return false;
    }

    // Taken again here so the session checks below use the current peer address.
    regIP = getPeerIP();

    String gwSession = request.getParameter("ParentSession");
    // A session cookie beginning with "P" names a parent session: for example, cookie "Pabc" asks
    // the parent about "abc".
    if(gwSession == null && _sid != null && _sid.startsWith("P")) {
	gwSession = _sid.substring(1);
    }
    Syslog.debugLog("IMSession.regOK", "Parent Session: "+gwSession);
    if(gwSession != null) {

      SessionInfo si = getSessionInfoFromParent(gwSession);
      PARENTLICENSELIST = (si == null? null : si.getLicenses());
      Syslog.debugLog("IMSession.regOK", "Session Info: " + (si == null?"NULL":"USER: " + si.getUser()));
      // Only a parent reply with a user switches this request to the local "P"-prefixed session,
      // which checkAndCreateParentSession has made sure exists.
      if(si != null && si.getUser() != null){
        checkAndCreateParentSession("P" + gwSession, si.getUser(), si.isPrefetch());
        regCookie = "P" + gwSession;
        _sid = "P" + gwSession;
	if(COOKIE == null) {
		COOKIE = new Properties();
	}
        COOKIE.setProperty("sessionid", "P" + gwSession);
      }
    }

    // set session type
    isParentSession = false;
    // Any session id starting with 'P' counts as a parent session, which exempts it from the idle
    // timeout below.
    if(_sid != null && _sid.startsWith("P")) isParentSession = true;
    Syslog.debugLog("IMSession.regOK", "END: "+_sid + " / " + isParentSession);

    String msg = null;
    try (Statement stmt = IMEnv.getDB().createStatement()) {
      // an emergency user named by the request is taken only from the local host or the server itself
      if(isStatic(request.getParameter("reg_user")) && ("127.0.0.1".equals(regIP) || regIP.equals(IMEnvBase.getEnv("SERVERIP")))){
        regID = request.getParameter("reg_user");
      }

      // launch prefetch session here
      if("true".equals(request.getParameter("cPreFetch"))){
        boolean reNewSession = true;
        if(_sid != null){
          String query = "SELECT * from " + IMEnvBase.getEnv("SESSIONTBL")
                      + " WHERE SID='" + Helper.sqlEncode(_sid) + "' AND SIGNSTAT='P'";
          ResultSet rs = stmt.executeQuery(query);
          reNewSession = !rs.next();
          rs.close();
        }
        if(reNewSession){
          setLocale();
          return createNewPrefetchSession(useDb);
        }
      }

      // session Check here
      try {

        // Checks the session's availablity, in order to assure that the
        // correct session cookie's being sent over
        if(null == _sid) {
          throw(new IMException("nosession"));
        }

        // query the session table for session infos

        ResultSet rs = stmt.executeQuery("SELECT * FROM " + IMEnvBase.getEnv("SESSIONTBL")
                                          + " WHERE SID='" + Helper.sqlEncode(_sid) + "'");
        if(rs.next()) {
          // The switch uses only the first character of SIGNSTAT.
          char signstat = rs.getString("SIGNSTAT").charAt(0);
          String lastseen = rs.getString("LASTSEEN");
          String o_regID = rs.getString("USERID");

          String regIP_from_session = rs.getString("IPADDR");
          String regWSID_from_session = rs.getString("WSID");
          // reason of an invalid session, thrown after the switch
          String reason = null;
          switch(signstat) {
            case 'T':
              reason = "timeout";
              break;
            case 'N':
              reason = "signedoff";
              break;
            // A prefetch row gives an anonymous or pre-selected user with rights "O", and its
            // LASTSEEN is refreshed on each request.
            case 'P':
              regID = o_regID;

              regID = "".equals(regID)?null:regID;

              stmt.executeUpdate("UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET LASTSEEN='" + Helper.getTimeDateUTC() + "' WHERE SID='" + _sid + "'");
              regRights = "O";  // prefetch
              break;
            case 'S':
              Helper.DEBUG("IMSession.regOK", "looks like a system session");

              // system sessions are only accepted from the local host or the server itself
              if("127.0.0.1".equals(regIP) || regIP.equals(IMEnvBase.getEnv("SERVERIP"))) {
                regID = o_regID;
                regRights = IMTypeur.fullRight();
              }else {
                // Raised like every other reason, so the request still goes through the fallbacks
                // in the catch block.
                throw(new IMException("hacking"));
              }
            break;
            case 'Y':

              // the session times out when it was last seen before now minus optTimeout minutes
              long currentTime = System.currentTimeMillis();
              // optTimeout is in minutes: for example "15" gives 900000 ms, and the limit is that
              // long before now. The limit is formatted as a UTC date-time string and compared as
              // text with LASTSEEN, so both must use the same format. A value of 0 makes the limit
              // the earliest time, so the session never expires.
              long timeout = Integer.parseInt(IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60")) * 60000;
              if(0l == timeout) {
                timeout = 0l;
              } else {
                timeout = currentTime - timeout;
              }
              String timeoutLimit = Helper.longToDateTimeSeparatedUTC(timeout);
              // An expired session is signed off as "Timeout", which passiveSession stores as
              // status 'T'. It runs on stmt, which closes rs, but nothing more is read from rs on
              // this path.
              if(!isParentSession && timeoutLimit.compareTo(lastseen) >=0) {
                passiveSession(_sid, "Timeout", null, stmt, null);
                reason = "timeout";
              } else {  // This is a valid session

                regID = o_regID;
                // user has been validated, what are their rights?
                rs.close();
                rs = stmt.executeQuery("SELECT RIGHTS,AGROUP FROM "
                                        + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID='" + regID + "'");
                // Rights and group come from the access table, with forced rights applied. When no
                // row exists, only an EMERGENCYUSERS id gets "X"; anyone else keeps the previous
                // regRights.
                if(rs.next()) {
                  regRights = rs.getString("RIGHTS");

                  regRights = IMTypeur.applyForcedRights(regRights);

                  regGroup = rs.getString("AGROUP");
                } else {
                  if(isStatic()){
                    regRights = "X";
                  }
                }

                // Unless r_no_refresh is given, LASTSEEN is refreshed. If the viewerclient cookie
                // differs from the stored WSID, the new WSID is stored and the user's other T/Y/N
                // rows for that IP and WSID are removed.
                if(request.getParameter("r_no_refresh") == null) {
                  //refresh session info
                  String viewerClient = COOKIE.getProperty("viewerclient");
                  if(viewerClient != null && !viewerClient.equals(regWSID_from_session)) {
                    stmt.executeUpdate("UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET LASTSEEN='" + Helper.getTimeDateUTC() + "', WSID='" + Helper.sqlEncode(viewerClient) + "' WHERE SID='" + _sid + "'");
                    String deleteQuery = "DELETE FROM " + IMEnvBase.getEnv("SESSIONTBL") + " WHERE USERID='" + regID + "' AND "
                            + " IPADDR='" + regIP_from_session + "' AND WSID='" + Helper.sqlEncode(viewerClient) + "' AND SID != '"
                            + _sid + "' AND SIGNSTAT in ('T', 'Y', 'N')";
                    stmt.executeUpdate(deleteQuery);
                  }else{
                    stmt.executeUpdate("UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET LASTSEEN='" + Helper.getTimeDateUTC() + "' WHERE SID='" + _sid + "'");
                  }
                }
              }
            break;
            // Any other status sets no reason, so the method goes on to return true with regID and
            // regRights as they already are.
            default:
              break;
          }

          // prevUserID and timeoutID keep the row's user so pages can tell who was signed on. Only
          // a timeout gets the localized expiry message for the sign-on form.
          if(reason != null) {
            if("timeout".equals(reason)) {
              msg = LocalizedMessage.getCompoundMessage("IMSESSION_EXPIRED", new Format[] {null},
                                                        new Object[] { IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60") }, false) + ".";
            }
            prevUserID = o_regID;
            timeoutID = o_regID;
            throw(new IMException(reason));
          }

        } else { // the session isn't in the table
          throw(new IMException("nosession (" + _sid + " missing from table)"));
        }
      } catch(IMException e) {
        Helper.DEBUG("IMSession", "cought " + Helper.toString(e));

        // A test station listed in testStation.cfg takes over the user last seen
        // from its IP address in the session table.

        if(null != request.getParameter("cTestFriendly")) {
          String testStationString = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/testStation.cfg");
          if (null == testStationString) {
            setLocale();
            return false;
          }
          // Wrapping the file in newlines makes the match whole-line only: an IP matches a line
          // only if the line is exactly that IP.
          testStationString = "\n" + testStationString + "\n";
          if (-1 == testStationString.indexOf("\n" + regIP + "\n")) {
            setLocale();
            return false;
          }
          String lastUser = null;
          // The test station takes over the user most recently seen from its IP outside prefetch
          // rows, with full rights, and the method returns true.
          ResultSet rs = stmt.executeQuery("SELECT USERID FROM " + IMEnvBase.getEnv("SESSIONTBL") + " WHERE IPADDR='" + regIP + "' AND SIGNSTAT<>'P' order by LASTSEEN desc");
          if (rs.next()) {
            lastUser = rs.getString("USERID");
          }
          rs.close();
          if (null == lastUser) {
            // No session for this IP address in the session table.
            lastUser = "Mr._Admin";
          }

          regID = lastUser;
          regRights = IMTypeur.fullRight();

          setLocale();
          createIMRequest(useDb);
          return true;
        }

        // A loopback peer with no valid session runs as "system" with full rights and continues to
        // the normal return.
        if("127.0.0.1".equals(regIP)) {
          regID = "system";
          regRights = IMTypeur.fullRight();

        }else if(regID == null) {
          /* A SessionNeeded Call may just be there to check if someone is logged on or not
           */
          if(!bRegNotNeeded) {

            // cUpdateData=true rejects quietly without writing a form, so a background update
            // request gets no HTML.
            if ("true".equals(request.getParameter("cUpdateData"))) {
              setLocale();
              return false;
            }
            // The exception message ("timeout", "signedoff", "nosession ...", "hacking") goes into
            // a header. The form is followed by an HTML comment with the request and cookies, and
            // the method returns false.
            response.setHeader("IMAuthentication", e.getMessage());
            if (null == regDest) {
              String qs = request.getQueryString();
              regDest = httpx_host + request.getRequestURI() + (null == qs?"":"?"+qs);
            }
            if (null == msg)
              msg = "Please sign on";
            LogForm.writeLogForm(this, msg, regDest);
            out.println("<!--"+Helper.replace(Helper.htmlEncode(e.getMessage() + " "
              + Helper.request2String(request) + " " + Helper.props2String(COOKIE), false, false),
              "&#10;", "\n")+"-->");
            setLocale();
            return false;
          } else {
            response.setHeader("IMAuthenticationInfo", e.getMessage());
          }
        }
      }
      setLocale();
      createIMRequest(useDb);
      return true;
    }
  }

  /**
   * Marks the row for sid as signed off and logs it. It returns false for a null sid or status, a
   * missing row, or any thrown error. A status starting with 'T', such as "Timeout", gives
   * SIGNSTAT 'T', and anything else, such as "Relogin", gives 'N'. OTHERS stores the full status
   * text.
   */
  public static boolean passiveSession(String sid, String otherStatus, String otherOffTime, Statement stmt, Syslog operLog) {
    if(sid == null) return false;
    if(otherStatus == null) return false;
    if(otherOffTime == null){
      otherOffTime = Helper.getTimeDate();
    }
    // A statement passed in by the caller is left open. Running the query on it closes that
    // statement's current result set (a JDBC rule), so the caller must have finished reading it.
    final boolean ownStmt = stmt == null;  // a statement made here is closed here
    if(stmt == null){
      try{
        stmt = IMEnv.getDB().createStatement();
      } catch (Throwable t){
        return false;
      }
    }

    try {
      String query = "SELECT USERID, IPADDR, WSID FROM " + IMEnvBase.getEnv("SESSIONTBL")
      + " WHERE SID='" + sid + "'";
      ResultSet rs = stmt.executeQuery(query);
      if (!rs.next()) { // No session found
        return false;
      }
      // passive the session

      String o_regID = rs.getString("USERID");
      String otherSignStat = otherStatus.charAt(0) == 'T' ? "T" : "N";
      String ipaddr = rs.getString("IPADDR");
      String wsid = rs.getString("WSID");


      query = "UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET SIGNSTAT='" + otherSignStat + "', SIGNOFF='" + otherOffTime + "', OTHERS='" + otherStatus + "' WHERE SID='" + sid + "'";

      stmt.executeUpdate(query);
      if (operLog == null) {
        operLog = new Syslog("IMSession", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
      }
      // the log has 5 fields: user id, SID, IPADDR, WSID and message
      OperLogEntry operLogEntry = new OperLogEntry(OperLogEntry.LEVEL.OTHER, "signoff");
      operLogEntry.setField(OperLogEntry.FIELD.USER, o_regID);
      operLogEntry.setField(OperLogEntry.FIELD.OTHER_SID, sid);
      operLogEntry.setField(OperLogEntry.FIELD.OTHER_IP, ipaddr);
      operLogEntry.setField(OperLogEntry.FIELD.OTHER_WSID, wsid);
      operLogEntry.setField(OperLogEntry.FIELD.MESSAGE, otherStatus);
      operLogEntry.log(operLog, 6);
      return true;
    } catch (Throwable t) {    // SQLException etc
      IMEnv.debugLog("signoff exception: " + Helper.throwable2String(t));
      return false;
    } finally {
      if(ownStmt) try { stmt.close(); } catch (SQLException e) {}
    }
  }

  /**
   * Returns the self.rec AllowMultipleUser flag read once at class load.
   */
  private boolean allowMultipleUser() {
	  return bAllowMultipleUser;
  }

  /**
   * One generator shared by all threads for every new session id.
   */
  private static final java.security.SecureRandom SIDRANDOM = new java.security.SecureRandom();

  /** generates Session ID string: a random number of 128 bits, which can not be guessed from the sign-on time
   */
  private static String genSID() {
    // A nonnegative decimal number below 2 to the 128th, up to 39 digits. It contains digits only,
    // so it never begins with "P" and cannot be taken for a parent session id.
    return new java.math.BigInteger(128, SIDRANDOM).toString();
  }

  /**
   * @return true if this is a dedicated workstation
   */
  @Deprecated
  public boolean isDedicatedWs() {
    return false;
  }

  public boolean isRegisteredViewer(){
    return isViewer;
  }

  public String getViewerID(){
    return viewerID;
  }

  public String getViewerAE(){
    return viewerAE;
  }

  /**
   * Because isDedicatedWs returns false, the result is the upper-cased viewer ID for a registered
   * viewer and null otherwise.
   */
  public String getClientID(){

    String clientID=null;

    if (isDedicatedWs()){
      clientID=request.getRemoteAddr();
    } else if ( isRegisteredViewer()){
      clientID=getViewerID().toUpperCase();
    }

    return clientID;

  }

  /**
   * checks if the user agent contains the one passed in
   */
  public boolean isAgent(String str) {
    // Case-sensitive substring test; a request without a User-Agent header matches nothing.
    return (userAgent != null && userAgent.indexOf(str) != -1);
  }

  /** checks if user agent is Linux */
  public boolean isLinux() {
    // These checks lower-case the agent first, so they ignore case, unlike isAgent.
    return (userAgent != null && userAgent.toLowerCase().indexOf("linux") != -1);
  }
  
  public boolean isIPhone() {
	return (userAgent != null && userAgent.toLowerCase().indexOf("iphone") != -1);
  }
  
  public boolean isIPad() {
	return (userAgent != null && userAgent.toLowerCase().indexOf("ipad") != -1);
  }


  /**
   * used to check if any kind of Mozilla
   */
  public boolean isMozillaType() {
    return isAgent("Mozilla");
  }

  /**
   * checks if "Mozilla" occurs more than once in the user agent
   *
   */
  public boolean isMozilla() {
    // True only when "Mozilla" appears at two different positions, since the first and last
    // occurrence then differ.
    return ( isMozillaType() && (userAgent.indexOf("Mozilla") != userAgent.lastIndexOf("Mozilla")) );
  }

  public boolean isOpera() {
    return isAgent("Opera");
  }

  public boolean isFirebird() {
    return isAgent("Firebird");
  }
  public boolean isLynx() {
    return isAgent("Lynx");
  }

  /** checks for a Mozilla version below 5 that is neither MSIE nor Opera
   */
  public boolean isNetscape() {
    // Reads the version between "Mozilla/" and the next space. For example, "Mozilla/4.7 [en]"
    // gives 4.7, below 5, so the result is true. "Mozilla/4.0 (compatible; MSIE 6.0)" also parses
    // below 5 but is excluded as MSIE. A version that does not parse, or no space after it, gives
    // false.
    if ( userAgent == null ) return false;
    boolean bRet = false;
    int index = userAgent.indexOf("Mozilla/");
    if ( index >= 0 ) {
      try {
        index += "Mozilla/".length();
        int spaceloc = userAgent.indexOf(' ', index);
        if ( spaceloc > 0 ) {
          float fVers = Float.parseFloat(userAgent.substring(index,spaceloc).trim());
          if ( fVers<5f ) {
            if ( isMSIE() || isOpera() ) {
              // suppress redirects
            } else {
              bRet = true;
            }
          }
        }
      } catch ( NumberFormatException nfe ){}
    }
    return bRet;
  }

  public boolean isMSIE() {
    // Agents that contain "MSIE" but also "Opera" are not counted as MSIE.
    return (isAgent("MSIE") && !isOpera());
  }

  public boolean isCurl(){
    return (this.userAgent != null && this.userAgent.startsWith("curl/"));
  }



  /** This method will return the "Value" of the parameter "name"
   * If it is set to "null" it will return NULL,  unless it doesn't
   * exist altogether.  This is a safer way to check html buttons.
   * Note: one thing you should keep is mind is that if the buttons
   * value is set to "null" that the button will return null, thus
   * the if() statement will also return null.  It is thusly a good
   * idea to put the value "<i>var</i> == null" instead, which is
   * safe even in the case where <i>var</i> == null... Example:
   * if(session.getButtonParam("button") == null) instead of the
   * less safe if(session.getButtonParam("button"))
   */
  public String getButtonParam(String name) {
    // Only the exact text "null" is mapped to null; an empty value is returned as an empty string.
    String v = request.getParameter(name);
    if(DISABLED.equals(v)) v = null;  // this is keeping the same semantics as when there is no value
    return v;
  }

  /** checks if the button parameter exists and is not set to "null"
   */
  public boolean isButtonParam(String name) {
    return (getButtonParam(name) != null);
  }

   /** Run a check against a set of rights, if any of them are true, the user
   * has one/some of the rights
   */
  public boolean hasRight(String rights) {
    if(rights == null || rights.length() == 0) {
      return false;
    }
    if(regRights == null) {
      return false;
    }
    for(int i = 0; i < rights.length(); i++) {
      char c = rights.charAt(i);
      if(-1 != regRights.indexOf(c)) {
	return true;
      }
    }
    return false;
  }

  /**
   * grants a right (examples 'W', ''1')
   * @param right the right to grand
   * @return true if the right was not held and successfully granted
   */
  public boolean grantRight(String right) {
    Set<String> s = IMTypeur.rightsToSet(regRights);
    if(s.add(right)){
      regRights = IMTypeur.setTotRights(s);
      return true;
    }
    return false;
  }

  /**
   * revoke a right (examples 'W', ''1')
   * @param right the right to revoke
   * @return true if the right was held and successfully revoked
   */
  public boolean revokeRight(String right) {
    Set<String> s = IMTypeur.rightsToSet(regRights);
    if(s.remove(right)){
      regRights = IMTypeur.setTotRights(s);
      return true;
    }
    return false;
  }

  /**
   * A null restriction is logged and denied, and an empty one allows every server. Otherwise the
   * walk starts at this device and climbs through parent ids. It allows the user when any device
   * on that chain, this one included, has the restricting id. A lookup failure denies.
   */
  public boolean isUserLegalOnThisServer(String restrictServer){

    if ( null==restrictServer ) {
      Helper.ERRORLOG("ERROR: Restrict Server is null in isUserLegalOnThisServer");
      return false;
    }
    if (("").equals(restrictServer)){
      return true;
    }
    else {
      boolean isLegal = false;
      try {
    	DotcomDevice dev = DotcomConfig.selfDevice();
    	while (dev != null){
    	  if(dev.getId().equals(restrictServer)){
    		isLegal = true;
    		break;
    	  } else {
    		String parent = dev.getParent();
        	if(parent == null){
    		  break;
          	} else {
          	  dev = DotcomConfig.getConfig().getDevice(parent);  // level up
          	}
    	  }
        }
      } catch (IMException e) {
        isLegal = false;
        Helper.ERRORLOG("ERROR:" + Helper.throwable2String(e));
      }
      return isLegal;
    }

  }

  /**
   * Builds a WHERE fragment listing each device in the subtree of the user's RESTRICTSERVER; with
   * several matching Access rows, the last one read decides. For example, subtree [a, b] first
   * builds " OR RESTRICTSERVER='a'  OR RESTRICTSERVER='b' ". Dropping the first three characters
   * removes the leading " OR". No restriction or an empty subtree gives "".
   */
  public static String getQueryPartForLegalUsers(String userid) throws SQLException{

    String restrictServer = "";
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from Access WHERE ID='" + userid + "'");
    ResultSet rs = ps.executeQuery();
    while(rs.next()){
      restrictServer = rs.getString("RESTRICTSERVER");
    }
    String s = "";
    if(restrictServer != null && !"".equals(restrictServer)){
      List<String> l = DotcomConfig.getConfig().getSubtree(restrictServer);
      if(!l.isEmpty()){
        for(int i=0;i<l.size();i++){
    	  s += " OR RESTRICTSERVER='" + l.get(i) + "' ";
        }
      }
    }
    if(!"".equals(s)){
      s = s.substring(3);
    }
    return s;
  }

  public static final String USETABS = "usetabs";
}
