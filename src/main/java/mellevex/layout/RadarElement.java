/*
 * Renders a layout element that shows a link opening a radar window, and fetches authentication
 * JSON from a remote service whose protocol, host, port and path prefix come from radar.conf. The
 * static maps declare which properties the element accepts and the order in which they appear on
 * its properties form. check() validates those properties and keeps IDs unique, while isVisible
 * and getNonXmlEditingHtml decide, per operating mode and session right, whether the link is
 * drawn.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class RadarElement extends ChildlessLayoutPart {

   public static final String TAG="radarelement";

   public static final String TEMPLATE="template";
   public static final String WIDTH="width";
   public static final String HEIGHT="height";
   /**
    * Each allowed property maps to its allowed values: a Set limits the choice to its members, and
    * an empty string allows free text. PROPSLIST keeps the order used by the properties form.
    */
   private static final Map<String,Object> VALIDPROPS=new HashMap<String,Object>();
   private static final List<String> PROPSLIST=new ArrayList<String>();
   private static final String RADAR_CONF=IMEnv.ENV_CONF+"/radar.conf";
   private static String getRadarHost() { return IMEnv.getConfigProperty(RADAR_CONF, "host", "api.myradarconnect.com"); }
   private static String getRadarProtocol() { return IMEnv.getConfigProperty(RADAR_CONF, "protocol", "https"); }
   /**
    * Falls back to 443 and logs the bad value when the configured port is not an integer.
    */
   private static int getRadarPort() {
	   int port=443;
	   try {
		   port=Integer.parseInt(IMEnv.getConfigProperty(RADAR_CONF, "port", "443"));
	   } catch (Throwable tt) {
		   Helper.ERRORLOG("Invalid radar port in "+RADAR_CONF+": "+IMEnv.getConfigProperty(RADAR_CONF, "port", "443"));
	   }
	   return port;
   }
   private static String getRadarPagePrefix() { return IMEnv.getConfigProperty(RADAR_CONF, "pagePrefix", ""); }
   public static String getRadarUrlBase() { return getRadarProtocol()+"://"+getRadarHost()+":"+getRadarPort()+getRadarPagePrefix(); }


   static {
      Set<String> pts=new HashSet<String> ();
      pts.add("normal");
      pts.add("editonly");
      pts.add("viewonly");
      VALIDPROPS.put("parttype", pts);
      PROPSLIST.add("parttype");

      VALIDPROPS.put(WIDTH, "");
      PROPSLIST.add(WIDTH);

      VALIDPROPS.put(HEIGHT, "");
      PROPSLIST.add(HEIGHT);

      VALIDPROPS.put("id", "");
      PROPSLIST.add("id");

   }

   /**
    * The page path and the post data are both templates. Their $$...$$ fields are filled from the
    * data source before the call is sent with an Accept: application/json header.
    */
   public static String getAuthJSON(LayoutDataSource dataSource, LayoutPart part, IMSession session) {
	   String page=IMEnv.getConfigProperty(RADAR_CONF, "page", "/v1/$$SystemMisc_RadarAccount$$/session");
	   page=ConditionalAreaGroup.substituteFields(part, page, dataSource);
	   String postData=IMEnv.getConfigProperty(RADAR_CONF, "postData", "User=$$SystemUser_USID$$&AuthenticationMode=ServerIpPlusSharedKey&SharedKey=$$SystemMisc_RadarPSK$$&IpAddress=$$SystemUser_SIPA$$");
	   postData=ConditionalAreaGroup.substituteFields(part, postData, dataSource);
	   IMRemoteHttpCommand cmd=new IMRemoteHttpCommand(getRadarProtocol(), getRadarHost(), getRadarPort(), getRadarPagePrefix()+page);
	   Properties rqProps=new Properties();
	   rqProps.setProperty("Accept", "application/json");
	   Properties rsProps=new Properties();
	   String jsonResponse=cmd.call(postData, rqProps, rsProps);
	   // A null or empty response becomes the JSON empty-string literal, so callers always receive
	   // a valid JSON value.
	   if (jsonResponse==null || jsonResponse.length()==0) jsonResponse="\"\"";
	   return jsonResponse;
   }

   public RadarElement(LayoutPart parent) { super(parent, VALIDPROPS); }


   /**
    * An unset parttype counts as "normal".
    */
   public String getType() { String pt=m_properties.getProperty("parttype"); if (null==pt) pt="normal"; return pt; }

   /**
    * When another element already uses this ID, this element is first renamed to the lowest free
    * "name (i)" form. The exception is then thrown, so the error is reported and the layout still
    * holds no duplicate.
    */
   public void check() throws IMException { checkProperties(); String name=getID(); if (getRoot().getDescendant(name, this)!=null) { int i=0; while(isIDinUse(name+" ("+i+")", true)) i++; setID(name+" ("+i+")"); throw new IMException("Duplicate ID: \""+name+"\"!"); } }

   public String generateXML(String prefix) { return generateXML(prefix, TAG); }

   public void parseXML(String prefix, BufferedReader in) throws IMException { parseXML(prefix, in, TAG); }

   /**
    * XML editing always shows the element and print-friendly mode always hides it. "editonly"
    * shows only while editing. "viewonly" shows while viewing, or while editing when the data
    * source is a final report.
    */
   protected boolean isVisible(OperatingMode currentOpMode, LayoutDataSource ds) {
      String pType=getType();
      if (currentOpMode.equals(XMLEDITING)) return true;
      if (currentOpMode.equals(PRINTFRIENDLY)) return false;
      if (pType.equals("editonly")) {
         if (!currentOpMode.equals(EDITING)) {
            return false;
         }
      }
      if (pType.equals("viewonly")) {
         if (!currentOpMode.equals(VIEWING)) {
            try {
               if (!currentOpMode.equals(EDITING) || !((ReportDataSource) ds).isFinal()) {
                  return false;
               }
            } catch (Throwable t) {
               return false;
            }
         }
      }
      return true;
   }

   public String getPropertiesForm(String prefix, IMSession session) { return getPropertiesForm(prefix, session, VALIDPROPS, PROPSLIST, null); }

   @Override
   public String getNonXmlEditingHtml(String prefix, OperatingMode currentOpMode, LayoutDataSource ds, String focusID) {
	   // Without right "6" the session gets only a non-breaking space instead of the link.
	   if (!ds.getSession().hasRight("6")) return "&nbsp;";
	   StringBuilder ret=new StringBuilder();
       // Sizes default to 530px by 620px and are JSON-encoded into the openRadar call.
       String width=getProperty(WIDTH, "530px");
       String height=getProperty(HEIGHT, "620px");
	   ret.append("&nbsp;&nbsp;<A href='"+"javascript:openRadar( "+JSHelper.toJSON(width)+", "+JSHelper.toJSON(height)+" )"+"'>");
	   ret.append(JSHelper.getJsImage(ds.getSession(), "/art/b/radar.png", LocalizedMessage.getSimpleMessage("CASES_RV_OPEN_RADAR")));
	   ret.append("</A>");
	   return ret.toString();
   }
}
