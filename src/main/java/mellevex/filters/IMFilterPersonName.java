/*
 * Renders an HTML entry box for a person-name filter split into prefix, first, middle, last and
 * suffix fields, and turns the submitted form back into a filter string. input() uses isLegacy to
 * choose between the legacy filter and a table row built by personNameBox, plus an optional OR
 * select box. process() reverses this: it reads one field per part plus a strictness checkbox
 * group named "src", and fills an IMFilterPNString. The screen order and the filter order of the
 * parts differ only in that slots 0 and 3 are swapped, and both methods depend on that swap.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;
import mellevex.util.LocalizedMessage;
import mellevex.util.ValTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/******************************************************************************

    The IMFilterPersonName class allows for the entry of the name
    parts of names of persons separately.

******************************************************************************/
public class IMFilterPersonName extends IMFilter {

    //  Mapping of column string names to properties labels.
    private static Properties ID2NAME_MAP = new Properties();
    static {
	// Labels keyed by part id, read by getNamePartName and getNamePartNameDB.
	ID2NAME_MAP.put("pr", "Pref");
	ID2NAME_MAP.put("fr", "First");
	ID2NAME_MAP.put("mi", "Middle");
	ID2NAME_MAP.put("la", "Last");
	ID2NAME_MAP.put("su", "Suf");
    }

    /**
     * Screen order of the parts, used for the HTML field names.
     */
    private static String[] PART_ID_LIST = new String[] {"pr", "fr", "mi", "la", "su"};
    /**
     * Filter order of the parts; it equals the screen order with prefix and last name swapped.
     */
    private static String[] DBPART_ID_LIST = new String[] {"la", "fr", "mi", "pr", "su"};

    /**
     * Filter of the type registered for the empty name, in the same mode, used when a filter
     * string is not in person-name style.
     */
    private final IMFilter m_legacyFilter;

    /**
     * True when UsePersonNameFilter is "false" or unset; any value other than "true" or "false"
     * makes both flags false.
     */
    private final boolean m_buseLegacy;

    private final boolean m_buseFullForm;

    //-----------------------------------------------------------------------------

    //  Returns the shortcut (html field/matrix column name) for a part.
    public static String getNamePartId(int part) {
	// Valid parts are 0 to 4; the check uses PART_ID_LIST, which has the same length as
	// DBPART_ID_LIST.
	if ((part >= PART_ID_LIST.length) || (part < 0)) {
	    throw new RuntimeException("IMFilterPersonName.getNamePartId called "+
				       "with invalid parameter: " + part);
	} else {
	    return PART_ID_LIST[part];
	}
    }

    //-----------------------------------------------------------------------------

    //  Returns the shortcut (html field/matrix column name) for a part.
    public static String getNamePartIdDB(int part) {
	// The bound comes from PART_ID_LIST, which is valid only because both arrays have five
	// entries.
	if ((part >= PART_ID_LIST.length) || (part < 0)) {
	    throw new RuntimeException("IMFilterPersonName.getNamePartIdDB called "+
				       "with invalid parameter: " + part);
	} else {
	    return DBPART_ID_LIST[part];
	}
    }

    //-----------------------------------------------------------------------------

    //  Returns the display name associated with a part shortcut.
    public static String getNamePartName(int part) {
	// For example, part 3 maps to "la", which maps to "Last".
	return ID2NAME_MAP.getProperty(getNamePartId(part));
    }

    //-----------------------------------------------------------------------------

    //  Returns the display name associated with a part shortcut.
    public static String getNamePartNameDB(int part) {
	// For example, part 3 in filter order maps to "pr", which maps to "Pref".
	return ID2NAME_MAP.getProperty(getNamePartIdDB(part));
    }

    //-----------------------------------------------------------------------------

    public IMFilterPersonName(int a_mode) {
	super(a_mode);
	m_legacyFilter = IMType.getTypeFor("").getFilter(a_mode);
	m_buseLegacy = "false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "UsePersonNameFilter", "false"));
	m_buseFullForm = "true".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "UsePersonNameFilter", "false"));
    }

    //-----------------------------------------------------------------------------

    private String personNameBox(String a_filterName, String a_filter_string, int a_filterMode) {

	// A null string is turned into an empty string so that the parser always receives text.
	if (a_filter_string == null) {
	    a_filter_string = "";
	}

	IMFilterPNString filter = new IMFilterPNString();
	try {
	    filter.parseFilterString(a_filter_string);
	} catch (IMException ex) {
	    //  last desperate attempt to get a real person name filter
	    //  person name filters frequently contain multiple unrelated parts..
	    try {
		// The retry quotes the whole text so that it parses as a single part; if this also fails,
		// the box is rendered with empty fields.
		filter.parseFilterString(("\""+a_filter_string+"\""));
	    }
	    catch (IMException exx) {
		//  ignored, the filter stays empty
	    }
	}

	String onFocus   = " onFocus='activatedFilter(\"" + a_filterName + "\", true)'";

	StringBuffer SB = new StringBuffer(4096);
	SB.append ("<table border=0>\n");

	SB.append ("<tr><td nowrap>\n");

	// The preselected strictness is the parsed global strictness, shifted by 3 when negated, which
	// matches how process decodes styles above 2; strictness 1 negated becomes 4. A string not in
	// person-name style selects nothing (-1).
	int defaultStrictnessSelection = filter.m_globalStrictness;

	if (!IMFilterPNString.isFilterPNStyle(a_filter_string)) {
	    defaultStrictnessSelection = -1;
	} else if (filter.m_isGloballyNegated) {
	    defaultStrictnessSelection += 3;
	}

	SB.append(getCBPart("src", a_filterName, defaultStrictnessSelection));

	// Filter parts 2, 3 and 4 are middle name, prefix and suffix, the same parts that are hidden
	// in the short form, so they are shown whenever any of them restricts the match.
	boolean bshowFullForm = m_buseFullForm || filter.isRestrictive(2) || filter.isRestrictive(3) || filter.isRestrictive(4);

	Properties partProperties = new Properties();
	partProperties.put("pr", LocalizedMessage.getSimpleMessage("PN_PREFIX"));
	partProperties.put("fr", LocalizedMessage.getSimpleMessage("PN_FIRSTNAME"));
	partProperties.put("mi", LocalizedMessage.getSimpleMessage("PN_MIDDLENAME"));
	partProperties.put("la", LocalizedMessage.getSimpleMessage("PN_LASTNAME"));
	partProperties.put("su", LocalizedMessage.getSimpleMessage("PN_SUFIX"));

	for (int i=0; i<PART_ID_LIST.length; i++) {
	    SB.append ("</td><td nowrap>");

	    String partLabel = partProperties.getProperty(PART_ID_LIST[i]);

	    // Prefix, middle name and suffix are the short parts. They appear only in the full form, 3
	    // characters wide, while first and last name are always shown 12 characters wide.
	    boolean showPartShort = ((i == 0) || (i == 2) || (i == 4));

	    //  merge all subfilters into one string for the filter string parts
	    StringBuffer mergedStringBuffer = new StringBuffer("");

	    //  prefix and last name swap places between GUI and filter order
	    int filterPartNo = i;
	    // Maps the screen index to the filter index; for example, screen 0 (prefix) reads filter
	    // part 3.
	    if (filterPartNo == 0) {
		filterPartNo = 3;
	    } else if (filterPartNo == 3) {
		filterPartNo = 0;
	    }

	    IMFilterStringPart[] filterStringParts = filter.getFilterStringParts(filterPartNo);

	    // Several subparts of one name part are joined with ';', each including its negation and
	    // wildcard markers, so "Ann" and "Anna" become "Ann;Anna".
	    for (int j=0; j<filterStringParts.length; j++) {
		if (mergedStringBuffer.length() > 0) {
		    mergedStringBuffer.append(";");
		}
		mergedStringBuffer.append(filterStringParts[j].getContent(false, false));
	    }

	    // The merged text goes into an HTML attribute, so it is HTML-encoded first.
	    String mergedString = Helper.htmlEncode(mergedStringBuffer.toString());

	    if (!showPartShort || bshowFullForm) {
		   String size = " size=\"12\"";

		   if (showPartShort) {
		       size = " size=\"3\"";
		   }

		   SB.append (partLabel + ":<br>"
		   + "<INPUT type=text"
		   + " name=\"f" + a_filterName + "pn" + PART_ID_LIST[i]  + "\" "
                   + "value=\"" + mergedString + "\""
		   + onFocus
		   + size
		   + ">&nbsp;\n");
	    } else {
		   // Hidden parts still submit "*", so process finds all five fields, and the short parts
		   // match anything.
		   SB.append ("<INPUT type=hidden"
		   + " name=\"f" + a_filterName + "pn" + PART_ID_LIST[i]  + "\" "
                   + "value=\"" + "*" + "\""
		   + ">&nbsp;\n");
	    }
	}

	SB.append ("</td></tr></table>\n");

	return SB.toString();
    }

    //-----------------------------------------------------------------------------

    public boolean isLegacy(String filterString) {
	// The legacy filter is used when no string is given and the config selects it, or when the
	// string is in search style but not in person-name style.
	return ((filterString == null) && (m_buseLegacy))
		|| ((filterString != null) && !IMFilterPNString.isFilterPNStyle(filterString) && IMFilterString.isFilterSearchStyle(filterString));
    }

    //-----------------------------------------------------------------------------

    //  Returns HTML form elements for the input of a filter for this
    //  type.
    @Override
    public String input(String a_filterName,
			String a_fieldName,
			String a_filter_string,
			Properties a_options_map) {

	if (isLegacy(a_filter_string)) {
	    return m_legacyFilter.input(a_filterName, a_fieldName, a_filter_string, a_options_map);
	}

	// UIName is HTML-encoded before it is placed in the table cell.
	String UIName = Helper.htmlEncode(a_options_map.getProperty("UIName"), true);

	StringBuffer SB = new StringBuffer("\n<TR>\n");

	SB.append ("<TD class=BgContrast>&nbsp;&nbsp;" + UIName + " </TD>\n"+"  ");

	// When there is no select box, the name cell spans 3 columns to fill the row.
	boolean withExtraSelectBox = a_options_map.containsKey("OptionsCounter");

	SB.append ("<TD class=BgShadow " + (withExtraSelectBox ? "" : "colspan=3 ") + "nowrap>\n"+"  "
	  + getRegisterFilterScript(a_filterName));

	// Only strings in person-name style prefill the box; any other string gives an empty box.
	SB.append (personNameBox(a_filterName, IMFilterPNString.isFilterPNStyle(a_filter_string) ? a_filter_string : null, m_filterMode) + "</TD>\n");

	if (withExtraSelectBox) {
	    //  Table entry for OR
	    SB.append("<td align=\"center\" class=BgLight width=\"20\"><i>" + LocalizedMessage.getSimpleMessage("termOR") + "</i></td>\n");
	    List defaultSelected = null;

	    // A string not in person-name style preselects entries in the select box. Its parsed parts
	    // are listed, with "!" on the first part when the filter is negated; if it cannot be
	    // parsed, it is split on ';'.
	    if ((a_filter_string != null) && !IMFilterPNString.isFilterPNStyle(a_filter_string)) {
		defaultSelected = new ArrayList();

		IMFilterString filter = new IMFilterString();
		try {
		    filter.parseFilterString(a_filter_string);
		    IMFilterStringPart[] filterParts = filter.getFilterStringParts();
		    if (filterParts.length > 0) {
			defaultSelected.add(((filter.isNegated()) ? "!" : "") + filterParts[0].getContent(true, false));
			for (int i=1; i<filterParts.length; i++) {
			    defaultSelected.add(filterParts[i].getContent(true, false));
			}
		    }
		} catch (IMException ex) {
		    //  hmmm, not really a filter string..
		    IMStringTokenizer st = new IMStringTokenizer(a_filter_string, ';');
		    while(st.hasMoreTokens()) {
			defaultSelected.add(st.nextToken());
		    }
		}
	    }

	    String counter = a_options_map.getProperty("OptionsCounter");
	    int counterAsInt;
	    try {
		// A missing or non-numeric counter leads to zero options.
		counterAsInt = Integer.parseInt(counter);
	    } catch (Throwable ex) {
		counterAsInt = 0;
	    }

	    String[] options = new String[counterAsInt];

	    for (int i=0; i<counterAsInt; i++) {
		// Options are read from Option_0 up to Option_(n-1); a missing option becomes an empty
		// string.
		options[i] = a_options_map.getProperty("Option_"+String.valueOf(i), "");
	    }

	    //  Table entry for the select box
	    SB.append("<td class=BgShadow>" + IMFilterSelect.selectBox(a_filterName, a_fieldName, options, defaultSelected) + "</td>");
	}

	SB.append("</TR>\n");

	return SB.toString();
    }

    //-----------------------------------------------------------------------------

    //  Processes Filter check Data and returns a filterstring.
    @Override
    public String process(String a_FormName,  //  treat as filter name
			  Map<String, String[]> incoming_data,
			  Properties options_map) {

	// The last-name field (filter index 0) is always submitted by personNameBox, so its absence
	// means the legacy filter rendered the form.
	if (!incoming_data.containsKey("f" + a_FormName + "pn" + DBPART_ID_LIST[0])) {

	    return m_legacyFilter.process(a_FormName, incoming_data, options_map);
	}

	int filterStyle = -1;
	// The first checked strictness box in CBNAMES order gives the style.
	for (int i=0; i<CBNAMES.length; i++) {
	    if (incoming_data.containsKey(getCBName("src", a_FormName, i))) {
		filterStyle = i;
		break;
	    }
	}

	// Without a strictness box, the submission came from the select box.
	if (filterStyle == -1) {
	    //  this should be a regular select ..
	    Helper.DEBUG("IMFilterPersonName.process", "select style, redirecting to IMFilterSelect");
	    String newFilter = IMFilterSelect.processSelection(a_FormName, incoming_data, options_map);
	    Helper.DEBUG("IMFilterPersonName.process", "returning " + newFilter);
	    return newFilter;
	} else {
	    Helper.DEBUG("IMFilterPersonName.process", "search style");
	}

	//  Strictness
	IMFilterPNString filter = new IMFilterPNString();

	//  Setup filter without filterparts.
	//  styles above 2 are the negated variants of the strictness settings
	boolean bglobalNegation = (filterStyle > 2);
	// Styles 3 to 5 are the negated forms of 0 to 2; style 4 gives negation with strictness 1.
	filter.setNegated(bglobalNegation);
	filter.setStrict(bglobalNegation ? (filterStyle - 3) : filterStyle);

	// Loops in filter order, so index i is the filter part index; each field must be present,
	// which the hidden "*" inputs ensure.
	for(int i=0; i< DBPART_ID_LIST.length; i++) {
	    String partData = incoming_data.get("f"+a_FormName+"pn"+DBPART_ID_LIST[i])[0];

	    ValTokenizer st = new ValTokenizer(partData, ';', false);

	    while(st.hasMoreTokens()) {
		IMFilterStringPart partFilter = new IMFilterStringPart(filter);
		partFilter.setContent(st.nextToken());
		filter.addFilterStringPart(i, partFilter);
	    }
	}

	// The strictness, the negation and all parts added above determine the generated string.
	return filter.generateFilterString();
    }

    //-----------------------------------------------------------------------------
}
