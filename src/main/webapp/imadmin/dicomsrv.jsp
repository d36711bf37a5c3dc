<%@ page import="mellevex.imsession.*,mellevex.jsputil.*,mellevex.http.tabs.TabBean,mellevex.util.*,mellevex.exception.IMException,mellevex.types.IMType,mellevex.types.string.IMTypePN,mellevex.types.enumeration.IMTypeCHGD,mellevex.types.number.*,java.io.*,java.util.Properties" %><%!
  // the forms whose saving is not in DicomSrvToolbox: the posted values go to the files and keys that the forms read

  /** sets keys of a key=value file of $CONF (read over its default in $CASES_HOME/cfg) to the posted values */
  static void saveConf(HttpServletRequest r, String name, String... keys) {
    for (String k : keys) if (r.getParameter(k) != null) IMProperties.setValueInFile(IMEnvBase.getEnv("CONF") + "/" + name, k, r.getParameter(k));
  }

  /** writes the posted text of each field to the text file $CONF/<field>.conf */
  static void saveText(HttpServletRequest r, String... fields) {
    for (String f : fields) if (r.getParameter(f) != null) Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/" + f + ".conf", r.getParameter(f));
  }

  static void saveGui(String key, String value) {
    if (value != null) IMProperties.setValueInFile(IMEnv.GUI_CONF, key, value);
  }
%><%
  IMSession imSession = new IMSession(request, response, out);
  if (imSession.regOK()) {
    boolean support = imSession.hasRight("@");
    String msg = null;
    String op = request.getParameter("p_op");
    if ("POST".equals(request.getMethod()) || request.getParameter("cp_op") != null) try {
      if (request.getParameter("d_op") != null && support) {
        DicomSrvToolbox.saveLimitConf(request.getParameter("freelimit"), request.getParameter("mincache"));
      } else if ("Save and restart".equals(op) && support) {
        DicomSrvToolbox.saveConfQR(request, imSession.regID, new Syslog("dicomsrv.jsp", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY")));
        DicomSrvToolbox.restart("dicom");
      } else if (request.getParameter("p_op_s") != null && support) {
        if (DicomSrvToolbox.saveHL7Config(request.getParameter("hl7Toggle"), request.getParameter("hl7Port"), request.getParameter("hl7AppID"),
            request.getParameter("hl7FacID"), request.getParameter("hl7SendCompleted"), request.getParameter("hl7PatientUpdate"))) {
          DicomSrvToolbox.restart("hl7");
        }
      } else if (request.getParameter("r_op") != null && support) {
        DicomSrvToolbox.saveDailyRec(request.getParameter("final"), request.getParameter("study"), request.getParameter("order"), request.getParameter("limit"));
      } else if (request.getParameter("i_op") != null) {
        DicomSrvToolbox.saveInstitution(request.getParameter("institution"));
      } else if (request.getParameter("p_op_c") != null) {
        DicomSrvToolbox.saveSecurityRec(request.getParameter("vSecure"), request.getParameter("vTimeout"));
        IMProperties pw = new IMProperties();
        pw.recRead(IMEnvBase.getEnv("CONF") + "/passwd.conf");
        pw.setProperty("strength", request.getParameter("pwStrength"));
        pw.setProperty("minimumlength", request.getParameter("pwLength"));
        pw.setProperty("useupper", "" + (request.getParameter("pwBit0") != null));
        pw.setProperty("uselower", "" + (request.getParameter("pwBit1") != null));
        pw.setProperty("usenumeric", "" + (request.getParameter("pwBit2") != null));
        pw.recWrite(IMEnvBase.getEnv("CONF") + "/passwd.conf");
      } else if (request.getParameter("pt_op") != null && support && TabBean.hasLicense(2048)) {
        saveGui("ProductName", request.getParameter("productType"));
      } else if (request.getParameter("cp_op") != null && support) {
        IMTypeCHGD.setChangedPresentation(request.getParameter("changedIndicationMode"));
      } else if (request.getParameter("nd_op") != null) {
        saveGui("nameOfNormality", request.getParameter("nameOfNormality"));
        saveGui("showNormality", "" + (request.getParameter("showNormality") != null));
        saveGui("normalByDefault", "" + (request.getParameter("normalByDefault") != null));
      } else if (request.getParameter("slo_op") != null) {
        saveGui("SuppressLocalOnly", request.getParameter("suppressLocalOnly") == null ? "true" : "false");
      } else if (request.getParameter("s_op") != null) {
        DicomSrvToolbox.saveSystemRec(request.getParameter("lTimeout"), support ? request.getParameter("curlTimeout")
            : DicomSrvToolbox.readSystemRec().getProperty("CURL_TIMEOUT", "150"));
      } else if (request.getParameter("ip_op") != null) {
        DicomSrvToolbox.saveLocalIPsCfg(request.getParameter("localIPs"));
      } else if (request.getParameter("e_op") != null && support) {
        DicomSrvToolbox.saveEditCfg(request.getParameter("editMode"), request.getParameter("correctionMode"),
            request.getParameter("editShortcuts"), request.getParameter("deleteMode"));
        DicomSrvToolbox.saveBurnCfg(request.getParameter("burnMaxProcess"), request.getParameter("burnMaxIsoImage"),
            request.getParameter("burnMaxSpace"), request.getParameter("burnExpired"));
      } else if (request.getParameter("cNameFormat") != null) {
        for (char f : new char[] {'l', 'd'}) {
          String[] format = new String[10];
          for (int i = 0; i < 10; i++) format[i] = request.getParameter(f + "part" + i) == null ? "" : request.getParameter(f + "part" + i);
          ((IMTypePN) IMType.getTypeFor("PN")).setNameFormat(f == 'l' ? "ListNameFormat" : "DefaultNameFormat", format);
        }
        saveGui("UsePersonNameFilter", request.getParameter("cUsePersonNameFilter"));
      } else if ("Format".equals(op)) {
        Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/dateformat.cfg", request.getParameter("dateTag0") + request.getParameter("dateSep1")
            + request.getParameter("dateTag2") + request.getParameter("dateSep3") + request.getParameter("dateTag4"));
        Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/timeformat.cfg", request.getParameter("timeTag"));
        Helper.writeTextFile(IMTypeDateTimeInterval.getConfigFileName(), request.getParameter("intervalTag"));
      } else if ("AmountFormat".equals(op)) {
        Helper.writeTextFile(IMTypeAM.getConfigFileName(), request.getParameter("amountPre")
            + IMTypeAM.NUMBERFORMATS[Integer.parseInt(request.getParameter("amountTag"))] + request.getParameter("amountPost"));
      } else if ("FaxFormat".equals(op)) {
        saveConf(request, "fax.conf", "faxnumberprefix", "drivername");
      } else if ("ScanFormat".equals(op)) {
        saveConf(request, "scan.conf", "targettype", "settings", "jpgcompression");
      } else if ("ScanDemogChanged".equals(op)) {
        saveText(request, "scandemogstudy", "scandemogorder", "scandemogpatient");
      } else if ("LogFormat".equals(op)) {
        saveConf(request, "log.conf", "collectlimit");
      } else if ("LanguageFormat".equals(op)) {
        saveConf(request, "langsettings.conf", "default");
      } else if ("RadarFormat".equals(op)) {
        saveConf(request, "radarsettings.conf", "radargroupid");
      } else if ("UserActionsChanged".equals(op)) {
        saveText(request, "useractions");
      } else if (request.getParameter("site_op") != null) {
        DicomSrvToolbox.saveSiteCfg(imSession);
      }
    } catch (IMException | NumberFormatException e) {
      msg = LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_NOT_SAVED") + (e.getMessage() == null ? "" : ": " + e.getMessage());
    }
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_TITLE") %></TITLE><% TabBean.writeStyleOnly(imSession); %>
<SCRIPT type="text/javascript">
function urlEncode(s) { return encodeURIComponent(s); }
function previewIPs(s) { alert(s.split(/\s+/).filter(function(l) { return l.length > 0; }).join("\n")); }
</SCRIPT></HEAD>
<BODY class=BgLight>
<% if (msg != null) { %><P><FONT color=red><B><%= Helper.htmlEncode(msg) %></B></FONT></P><% } %>
<%= DicomSrvToolbox.getDiskLimitForm(imSession) %>
<% DicomSrvToolbox.printDICOMOptionsForm(imSession); %>
<%= DicomSrvToolbox.getHL7OptionsForm(imSession) %>
<%= DicomSrvToolbox.getRegularTasksForm(imSession) %>
<%= DicomSrvToolbox.getInstitutionInfoForm(imSession) %>
<%= DicomSrvToolbox.getFilteredListSettingsForm(imSession) %>
<%= DicomSrvToolbox.getSecurityOptionsForm(imSession) %>
<%= DicomSrvToolbox.getProductTypeForm(imSession) %>
<%= DicomSrvToolbox.getChangedPresentationForm(imSession) %>
<%= DicomSrvToolbox.getNormalitySettingsForm(imSession) %>
<%= DicomSrvToolbox.getSuppressLocalOnlyForm(imSession) %>
<%= DicomSrvToolbox.getTimerSettingsForm(imSession) %>
<%= DicomSrvToolbox.getLocalIPsForm(imSession) %>
<% DicomSrvToolbox.printStudyOperationOptionsForm(imSession); %>
<%= DicomSrvToolbox.getNameFormattingForm(imSession) %>
<%= DicomSrvToolbox.getDateFormattingForm(imSession) %>
<%= DicomSrvToolbox.getAmountFormattingForm(imSession) %>
<%= DicomSrvToolbox.getFaxSettingsForm(imSession) %>
<%= DicomSrvToolbox.getScanSettingsForm(imSession) %>
<%= DicomSrvToolbox.getScanDemogForm(imSession) %>
<%= DicomSrvToolbox.getLogSettingsForm(imSession) %>
<%= DicomSrvToolbox.getLanguageSettingsForm(imSession) %>
<%= DicomSrvToolbox.getRadarSettingsForm(imSession) %>
<%= DicomSrvToolbox.getUserActionsForm(imSession) %>
<%= DicomSrvToolbox.getSiteSettingsForm(imSession) %>
<%= DicomSrvToolbox.getCurrentDateForm(imSession) %>
</BODY></HTML>
<% } %>
