/*
 * Keeps each user's preferences in a per-user properties file and prints the HTML rows of the form
 * that edits them. A static table maps each preference key to its default, its request parameter
 * name and the value stored when a submitted form leaves the field out. The constructor seeds
 * every key with its default. load then reads the file or, when there is none, imports older
 * settings and saves. Pages print rows through the gui methods, whose Elem controls show the
 * signed-on user's current values. processForm copies request parameters back through
 * setPreference, and save writes the file only after a value really changed.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DotcomToolbox;
import mellevex.jsputil.TabToolbox;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class UserPreferences
{
    /**
     * The keys here decide which preferences exist: the constructor seeds each one, and
     * getDefaultValue, getFormName and processFormElement throw IllegalArgumentException for any
     * other key. processForm(IMSession) walks them in the TreeMap's sorted key order.
     */
    static public TreeMap<String, SettingInfo> KNOWN_SETTINGS = new TreeMap<String, SettingInfo>();
    
    static {
        KNOWN_SETTINGS.put("language", new SettingInfo("system", "cUPLanguage", null));
        KNOWN_SETTINGS.put("default_page", new SettingInfo(LocalizedMessage.getEnglishMessage("tabWorkList"), "cUPDefaultPage", null));
        KNOWN_SETTINGS.put("qv_thumbnail_size", new SettingInfo("128x128", "cUPQVSize", null));
        KNOWN_SETTINGS.put("burn_media_type", new SettingInfo("CD", "cUPMediaType", null));
        KNOWN_SETTINGS.put("burn_compression", new SettingInfo("Uncompressed", "cUPCompression", null));
        // The third argument is stored when the submitted form has no such parameter. An unticked
        // checkbox sends nothing, so for the checkbox keys it is "false"; without it, unticking
        // could never be saved. Keys with null keep their old value when the parameter is missing.
        KNOWN_SETTINGS.put("burn_add_viewer", new SettingInfo("true", "cUPAddViewer", "false"));
        KNOWN_SETTINGS.put("burn_omit_sr", new SettingInfo("false", "cUPOmitSr", "false"));
        KNOWN_SETTINGS.put("webviewer_doubleclick_speed", new SettingInfo("500", "cUPDoubleClick", null));
        KNOWN_SETTINGS.put("webviewer_dynamic_help", new SettingInfo("true", "cUPDynamicHelp", "false"));
        KNOWN_SETTINGS.put("webviewer_reportarea_size", new SettingInfo("30", "cUPReportArea", null));
        KNOWN_SETTINGS.put("webviewer_show_scanned", new SettingInfo("true", "cUPShowScanned", "false"));
    }

    public static void guiPrintJSInclude(IMSession imSession) throws IOException {
        JSHelper.printJsInclude(imSession.out, "/pref/js/preferences.js");
    }

    /**
     * With a form name, the cell holds a save button whose script submits
     * self.document.<formName>, so the name must match the form's name on the page. A null name
     * leaves a blank cell.
     */
    static void guiPrintSaveTD(IMSession imSession, String formName) throws IOException {
        imSession.out.print("<td align=\"right\" style=\"padding-right: 20;\">");
        if (formName == null) {
            imSession.out.print("&nbsp;");
        }
        else {
            imSession.out.print(JSHelper.getJsButtonLink(imSession, "self.document." + formName + ".submit();", "saveButton", 0, 0, LocalizedMessage.getSimpleMessage("ALT_TEXT_SAVE")));
        }
        imSession.out.println("</td>");
    }

    /**
     * The title is HTML-encoded. The notification cell is printed only when notification is
     * non-null, so the inner row has two or three cells, with the save cell always last.
     */
    public static void guiPrintPageHeaderRow(IMSession imSession, String title, String formName, SaveNotification notification) throws IOException {
        imSession.out.println("<tr>");
        imSession.out.println(" <td class=\"BgShadow\" colspan=2><br>");
        imSession.out.println("  <TABLE border=0 width=\"100%\" cellspacing=0 cellpadding=0><tr>");
        imSession.out.print("<td><font size=4>&nbsp;&nbsp;");
        imSession.out.print(Helper.htmlEncode(title));
        imSession.out.println("</font></td>");
        if (notification != null) {
            imSession.out.print("<td>");
            notification.print(imSession.out);
            imSession.out.print("</td>");
        }
        guiPrintSaveTD(imSession,formName);
        imSession.out.println("  </tr></table>");
        imSession.out.println(" <br></td>");
        imSession.out.println("</tr>");
    }
   
    public static void guiPrintPageFooterRow(IMSession imSession, String formName) throws IOException {
        imSession.out.println("<tr>");
        imSession.out.println(" <td class=\"BgShadow\" colspan=2><br>");
        imSession.out.println("  <TABLE border=0 width=\"100%\" cellspacing=0 cellpadding=0><tr>");
        guiPrintSaveTD(imSession,formName);
        imSession.out.println("  </tr></table>");
        imSession.out.println(" <br></td>");
        imSession.out.println("</tr>");
    }
    
    /**
     * The label is written without HTML encoding, unlike the page title, so callers pass text that
     * is already fit for HTML.
     */
    public static void guiPrintSectionHeaderRow(IMSession imSession, String label) throws IOException {
        imSession.out.println("<tr>");
        imSession.out.print("  <td colspan=2 style=\"padding-left: 5;\"><b>");
        imSession.out.print(label);
        imSession.out.print(":</b></td>");
        imSession.out.println("</tr>");
    }

    public static void guiPrintSettingRow(IMSession imSession, String label, Elem elem, String key) throws IOException {
        guiPrintSettingRow(imSession, label, new Elem[] {elem}, key);
    }
    
    public static void guiPrintSettingRow(IMSession imSession, String label, Elem elems[], String key) throws IOException {
        imSession.out.println("<tr>");
        // Label
        imSession.out.print(" <td class=\"BgMedDark\" style=\"white-space: nowrap; padding-left: 15;\" width=\"35%\">");
        imSession.out.print(label);
        imSession.out.println(" </td>");
        // Value(s)
        imSession.out.println(" <td align=\"left\" class=\"BgContrast\" style=\"white-space: nowrap; padding-left: 15;\">");
        // Every control in the row gets the same key, so several controls in one row all show and
        // submit the same preference.
        for (int i = 0; i < elems.length; i++) {
            elems[i].print(imSession.out, key);
        }
        imSession.out.println("</td>");
        imSession.out.println("</tr>");
    }
    
    public static String getDefaultValue(String key) {
        SettingInfo settings = KNOWN_SETTINGS.get(key);
        if (settings == null) {
            throw new IllegalArgumentException("Unrecognized preference: "+key);
        }
        return settings.m_defaultValue;
    }
    
    /**
     * Each call builds a new object and reads the file, so nothing is cached between calls. When
     * the user has no preferences file yet, load also runs the legacy import, which writes one.
     */
    public static String getPrefValue(String user, String key) {
        UserPreferences userPrefs = new UserPreferences(user);
        userPrefs.load();
        return userPrefs.getPreference(key);
    }
    
    /**
     * A null value throws in setPreference before anything is written. save skips the write when
     * the value equals the stored one.
     */
    public static void setPrefValue(String user, String key, String value) {
        UserPreferences userPrefs = new UserPreferences(user);
        userPrefs.load();
        userPrefs.setPreference(key, value);
        userPrefs.save();
    }

    public static String getFormName(String key) {
        SettingInfo settings = KNOWN_SETTINGS.get(key);
        if (settings == null) {
            throw new IllegalArgumentException("Unrecognized preference: "+key);
        }
        return settings.m_formName;
    }
    
    /**
     * These are filled in the static block below. Static initializers run in textual order, so
     * KNOWN_SETTINGS is already populated and getFormName finds its keys.
     */
    public static Select SELECT_DEFAULT_PAGE = null;
    public static Select SELECT_LANGUAGE = null;
    public static Select SELECT_QV_THUMBNAIL;
    public static Select SELECT_MEDIA_TYPE;
    public static Select SELECT_MEDIA_COMPRESSION;

    static {
        // Start pages are sorted by key. A page with no message resource is logged and left out,
        // rather than shown as an option without a label.
        String startupPages[] = TabToolbox.STARTPAGESMAP.keySet().toArray(new String[]{});
        Arrays.sort(startupPages);
        
        Vector<Option> elemsV = new Vector<Option>();
        
        for (int i = 0; i < startupPages.length; i++) {
            String messageKey = TabToolbox.STARTPAGESRESOURCEMAP.get(startupPages[i]);
            if (messageKey == null) {
                Helper.ERRORLOG("resource is null for:" + startupPages[i]);
            } else {
                elemsV.add(new Option(startupPages[i], messageKey));
            }
        }
        Option elems[]=elemsV.toArray(new Option[]{});
        SELECT_DEFAULT_PAGE = new Select(getFormName("default_page"), elems);
        
        List<Option> availableLanguages = LocalizedMessage.parseAvailableLanguages(true);
        SELECT_LANGUAGE = new Select(getFormName("language"), availableLanguages.toArray(new Option[]{}));

        // The literal flag is true, so the sizes are shown as written instead of being looked up
        // as message keys.
        SELECT_QV_THUMBNAIL = new Select(getFormName("qv_thumbnail_size"),new Option[] {
                    new Option("64x64", "64x64", true),
                    new Option("128x128", "128x128", true),
                    new Option("256x256", "256x256", true)});
        
        // Each option carries an HTML id, and the select gets the id up_media_type and an onChange
        // call, so page script can address the control and its options.
        SELECT_MEDIA_TYPE = new Select(getFormName("burn_media_type"),new Option[] {
                    new Option("CD", "BURN_MEDIA_TYPE_CD", "up_mt_cd"),
                    new Option("CF", "BURN_MEDIA_TYPE_CF", "up_mt_cf"),
                    new Option("DVD", "BURN_MEDIA_TYPE_DVD", "up_mt_dvd"),
                    new Option("DVD-RAM", "BURN_MEDIA_TYPE_DVDRAM", "up_mt_ram"),
                    new Option("MMC", "BURN_MEDIA_TYPE_MMC", "up_mt_mmc"),
                    new Option("SD", "BURN_MEDIA_TYPE_SD", "up_mt_sd"),
                    new Option("USB", "BURN_MEDIA_TYPE_USB", "up_mt_usb")},
                    "up_media_type","onMediaTypeSelected( true )");
        
        // The five-argument Option constructor is the only way to set an inline style. The AsIs
        // option still has literal false, so its label is looked up as a message key.
        SELECT_MEDIA_COMPRESSION = new Select(getFormName("burn_compression"),new Option[] {
          new Option("AsIs", "BURN_COMPRESSION_ASIS", "up_mc_asis", "color: GoldenRod;", false),
          new Option("JPEG", "BURN_COMPRESSION_JPEG", "up_mc_jpeg"),
          new Option("JP2K", "BURN_COMPRESSION_JP2K", "up_mc_jp2k"),
          new Option("Uncompressed", "BURN_COMPRESSION_UNCOMPRESSED", "up_mc_uncomp")},
          "up_media_compression","onMediaCompressionSelected()");
    }

    String m_user;
    
    /**
     * Built once in the constructor from the USERS_DATA environment value, the user name and
     * preferences.cfg; for user u1 this gives <USERS_DATA>/u1/preferences.cfg.
     */
    String m_preferencesFileName;
    IMProperties m_properties;
    /**
     * Set when setPreference stores a different value or the legacy import ran. Only a successful
     * save clears it, so after a failed write it stays set and a later save tries again.
     */
    boolean m_isChanged;
    /**
     * Becomes true once the language key changes to a different value. This class never resets it,
     * so it tells the caller the page should be redrawn.
     */
    private boolean m_refreshNeeded = false;
    /**
     * A trace of set, save and form steps that only grows; getDebug returns it.
     */
    StringBuilder m_debug;

    public boolean isRefreshNeeded() {
          return m_refreshNeeded ;
      }

    public UserPreferences(String user) {
        m_user = user;
        m_preferencesFileName = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/" + "preferences.cfg";
        m_properties = new IMProperties();
        // Every known key starts at its default, so getPreference finds a value for each known key
        // even before load or when the file lacks it.
        for (String  key : KNOWN_SETTINGS.keySet()) {
            String defaultv = KNOWN_SETTINGS.get(key).m_defaultValue;
            m_properties.setProperty(key, defaultv);
        }
        m_isChanged = false;
        m_refreshNeeded = false;
        m_debug = new StringBuilder();
    }

    public String getDebug() {
        return m_debug.toString();
    }

    /**
     * Runs from load only when no preferences file exists. It imports up to three older sources in
     * turn, each in its own catch, so a missing or unreadable source is skipped. Afterwards it
     * marks the object changed and saves, so the next load reads the new file instead of
     * converting again. If the user directory is missing it returns before saving.
     */
    void checkAndConvertLegacy() {
        // Check/convert legacy setting for quickview thumbnail
        File oldFile;
        File userDir = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + m_user);
        if (! userDir.exists()) {
            Helper.ERRORLOG("UserPreferences","User directory does not exist for " + m_user);
            return;
        }
        try {
            oldFile = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/quickview.rec");
            // The old quickview record's cSet value becomes the thumbnail size. The record is then
            // deleted, and proliferateFile is called on its path.
            if (oldFile.exists()) {
                IMProperties qvProps = new IMProperties();
                qvProps.recRead(oldFile.getAbsolutePath());
                String cSet = qvProps.getProperty("cSet");
                if (cSet != null) {
                    setPreference("qv_thumbnail_size", cSet);
                }
                oldFile.delete();
                DotcomToolbox.proliferateFile(IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/quickview.rec");
            }
        } catch (Throwable t) {
            // Ignore
        }
        // Convert legacy settings file for CD burner
        try {
            IMProperties cdProps = new IMProperties();
            // This file is read from the CD_VAR location, not from the user's directory. Each
            // missing property falls back to the same default as in KNOWN_SETTINGS.
            cdProps.recRead(IMEnvBase.getEnv("CD_VAR")+"/dcmmkdir.cfg");
            setPreference("burn_add_viewer", cdProps.getProperty("ADDVIEWER_CHECKED","true"));
            setPreference("burn_omit_sr", cdProps.getProperty("OMITSR_CHECKED","false"));
            setPreference("burn_media_type", cdProps.getProperty("MEDIA_TYPE","CD"));
            // An explicit COMPRESSION value wins. Otherwise the older flag decides:
            // UNCOMPRESS_CHECKED "true" or absent gives Uncompressed, and any other value gives
            // AsIs.
            String comp = cdProps.getProperty("COMPRESSION");
            if (comp == null) {
                if ("true".equals(cdProps.getProperty("UNCOMPRESS_CHECKED","true"))) {
                    comp = "Uncompressed";
                } else {
                    comp = "AsIs";
                }
            }
            setPreference("burn_compression", comp);
        } catch (Throwable t) {
            // Ignore - file probably doesn't exist
        }
        // Convert legacy default page setting
        try {
            // The default page value is copied into the preferences. The key is then removed from
            // settings.cfg and that file is rewritten, so the setting lives only in the
            // preferences file.
            IMProperties props = new IMProperties();
            String settingsFile = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/" + "settings.cfg";
            props.recRead(settingsFile);
            setPreference("default_page", props.getProperty("default_page", LocalizedMessage.getEnglishMessage("tabWorkList")));
            props.remove("default_page");
            props.recWrite(settingsFile);
        } catch (Throwable t) {
            // Ignore - file probably doesn't exist
        }
        // Set even when no source was imported, so save always tries a write and creates the file.
        m_isChanged = true;
        save();
    }

    public void load() {
        if (! new File(m_preferencesFileName).exists()) {
            checkAndConvertLegacy();
            return;
        }
        m_properties.recRead(m_preferencesFileName);
    }

    /**
     * Returns true without writing when nothing changed. It creates the parent directories first,
     * and returns false on a failed write, leaving m_isChanged set.
     */
    public boolean save() {
        if (! m_isChanged ) {
            m_debug.append(" NOT CHANGED\n");
            return true;
        }
        m_debug.append(" SAVING " + m_preferencesFileName + "\n");
        new File(m_preferencesFileName).getParentFile().mkdirs();
        if (! m_properties.recWrite(m_preferencesFileName)) {
            return false;
        }
        DotcomToolbox.proliferateFile(m_preferencesFileName);
        m_isChanged = false;
        return true;
    }

    public String getPreference(String key) {
        String val = m_properties.getProperty(key);
        // A key with no value throws IllegalArgumentException instead of returning null.
        if (val == null) {
            throw new IllegalArgumentException("Unrecognized preference: "+key);
        }
        return val;
    }

    public void setPreference(String key, String value) {
        // Logged before the null check, so the trace also shows a rejected call.
        m_debug.append("Setting [" + key + "] to [" + value + "]\n");
        if (value == null) {
            throw new NullPointerException("Null value was provided for " + key + " preference");
        }
        // setProperty returns the previous value, or null for a key not held yet; null never
        // equals the new value, so that counts as a change.
        String old = (String) m_properties.setProperty(key, value);
        m_debug.append("Previous value of  [" + key + "] was [" + old + "]\n");
        // The |= keeps the flag set once any call changed something; setting the same value again
        // leaves it unchanged. Example: language "en" set to "de" sets both flags, while "de" set
        // to "de" sets neither.
        m_isChanged |= ! value.equals(old);
        m_refreshNeeded |= ! value.equals(old) && "language".equals(key) ;
        m_debug.append("is changed: " + m_isChanged + " \n");
    }

    /**
     * A present parameter is stored as sent, even an empty string. An absent one stores formNull
     * when that is set; otherwise the value stays as it was. Example: an unticked burn_omit_sr box
     * sends no cUPOmitSr, so the key becomes "false".
     */
    void processFormElement(IMSession imSession, String key) {
        m_debug.append("Process Form Element " + key);

        SettingInfo settings = KNOWN_SETTINGS.get(key);
        if (settings == null) {
            throw new IllegalArgumentException("Unrecognized preference: "+key);
        }
        String formName = settings.m_formName;
        m_debug.append("  Checking " + key + " [" + formName + "]\n");
        String value = imSession.request.getParameter(formName);
        m_debug.append("  New value for " + key + " [" + formName + "] : [" + value + "]\n");
        if (value != null) {
            setPreference(key, value);
        } else if (settings.m_formNull != null) {
            setPreference(key, settings.m_formNull);
        }
        m_debug.append("\n");
    }

    /**
     * Covers every known key, so on a page showing only some settings, absent checkbox fields of
     * other settings fall back to their formNull value; the keys overload avoids that. It returns
     * true in every case, since a failure throws instead.
     */
    public boolean processForm(IMSession imSession) {
        for (String key : KNOWN_SETTINGS.keySet()) {
            processFormElement(imSession, key);
        }
        return true;
    }

    /**
     * Only the listed keys are touched. An unknown key throws IllegalArgumentException midway,
     * leaving earlier keys already changed in memory but not saved.
     */
    public boolean processForm(IMSession imSession, String keys[]) {
        for (int i = 0; i < keys.length; i++) {
            processFormElement(imSession, keys[i]);
        }
        return true;
    }

    public static class SettingInfo {
        String m_defaultValue;
        String m_formName;
        String m_formNull;

        /** formNull: the value stored when the form leaves the field out (an unticked checkbox) */
        public SettingInfo(String defaultValue, String formName, String formNull) {
            m_defaultValue = defaultValue;
            m_formName = formName;
            m_formNull = formNull;
        }
    }

    /** a form control of a setting row; print shows it with the signed-on user's value of the preference key */
    public static abstract class Elem {
        public abstract void print(JspWriter out, String key) throws IOException;

        /**
         * Loads the signed-on user's file on every call, so each printed control reads the file
         * once. A missing file triggers the legacy import.
         */
        static String currentValue(String key) {
            return getPrefValue(IMSession.getSession().regID, key);
        }
    }

    public static class Option {
        String m_value;
        String m_display;
        String m_htmlId;
        String m_cssStyle;
        boolean m_literal;

        public Option(String value, String displayKey) {
            this(value, displayKey, null, null, false);
        }

        /** literal: display is shown as it is, not as a message key */
        public Option(String value, String display, boolean literal) {
            this(value, display, null, null, literal);
        }

        public Option(String value, String displayKey, String htmlId) {
            this(value, displayKey, htmlId, null, false);
        }

        public Option(String value, String display, String htmlId, String cssStyle, boolean literal) {
            m_value = value;
            m_display = display;
            m_htmlId = htmlId;
            m_cssStyle = cssStyle;
            m_literal = literal;
        }

        public String getValue() {
            return m_value;
        }

        public String getDisplay() {
            // A literal option shows its text as given; otherwise m_display is a message key
            // resolved through LocalizedMessage.
            return m_literal ? m_display : LocalizedMessage.getSimpleMessage(m_display);
        }
    }

    public static class Select extends Elem {
        String m_formName;
        Option m_options[];
        String m_htmlId;
        String m_onChangeJs;

        public Select(String formName, Option options[]) {
            this(formName, options, null, null);
        }

        public Select(String formName, Option options[], String htmlId, String onChangeJs) {
            m_formName = formName;
            m_options = options;
            m_htmlId = htmlId;
            m_onChangeJs = onChangeJs;
        }

        /**
         * The option whose value equals the stored preference is marked selected. If the stored
         * value is not in the list, none is marked, and the browser shows the first option. Values
         * and labels are HTML-encoded; the form name, ids, styles and handler are written as
         * given.
         */
        public void print(JspWriter out, String key) throws IOException {
            String value = currentValue(key);
            out.print("<select name=\"" + m_formName + "\"" + (m_htmlId == null ? "" : " id=\"" + m_htmlId + "\"")
                    + (m_onChangeJs == null ? "" : " onChange=\"" + m_onChangeJs + "\"") + ">");
            for (int i = 0; i < m_options.length; i++) {
                Option o = m_options[i];
                out.print("<option value=\"" + Helper.htmlEncode(o.m_value) + "\""
                        + (o.m_htmlId == null ? "" : " id=\"" + o.m_htmlId + "\"")
                        + (o.m_cssStyle == null ? "" : " style=\"" + o.m_cssStyle + "\"")
                        + (o.m_value.equals(value) ? " selected" : "") + ">" + Helper.htmlEncode(o.getDisplay()) + "</option>");
            }
            out.println("</select>");
        }
    }

    public static class Checkbox extends Elem {
        public void print(JspWriter out, String key) throws IOException {
            // Submits "true" only when ticked. It starts checked only when the stored value is
            // exactly "true", so any other stored text shows as unticked.
            out.println("<input type=\"checkbox\" name=\"" + getFormName(key) + "\" value=\"true\""
                    + ("true".equals(currentValue(key)) ? " checked" : "") + ">");
        }
    }

    public static class TextField extends Elem {
        public void print(JspWriter out, String key) throws IOException {
            // The stored value is HTML-encoded into the value attribute; the field is six
            // characters wide, but no length limit is set.
            out.println("<input type=\"text\" size=6 name=\"" + getFormName(key) + "\" value=\"" + Helper.htmlEncode(currentValue(key)) + "\">");
        }
    }

    /** the notice in the page header after the settings were saved */
    public static class SaveNotification {
        String m_messageKey;

        public SaveNotification(String messageKey) {
            m_messageKey = messageKey;
        }

        public void print(JspWriter out) throws IOException {
            // The message key is resolved through LocalizedMessage and HTML-encoded before being
            // printed in bold.
            out.print("<b>" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(m_messageKey)) + "</b>");
        }
    }
}
