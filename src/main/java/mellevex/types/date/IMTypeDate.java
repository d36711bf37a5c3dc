package mellevex.types.date;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDate;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.Syslog;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * IMTypeDate class implements the methods to determine and return filters for images based on their date.
 *
 */
public class IMTypeDate extends IMType {

/**
 * Default constructor.
 */
	public IMTypeDate() {
		super();
	}

/**
 * Returns the corresponding IMFilter.
 * @see mellevex.filters.IMFilterDate
 *
 *@param num int
 */ 
	@Override
 	public IMFilter getFilter(int num) {
	     return ( new IMFilterDate(num) );
    }	
		
    /**
     * Splits the given date filter into its unit and its amount and localizes the unit
     * @param date The date filter
     * @param pos The position of the whitespace separating amount and unit
     * @return Amount and unit with localized unit
     * @access private
     */
    private String localizeUnit(String date, int pos) {
        String amount = date.substring(0, pos).trim();
        String unit = date.substring(pos).trim();

        // The unit selects the message key. For example, "3 days" shows "3 " followed by the
        // message for MELLEVEX_IMFILTERDATE_DAYS.
        if (!"".equals(unit))
            unit = LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_" + unit.toUpperCase());
        return amount + " " + unit;
    }
    
    /**
     * Displays a date filter in a more readable and localized format
     * @param date The date filter
     * @return The formatted date filter
     */
    private String displayFilterDate(String date) {
        // '-' is looked for first, so a filter holding both signs counts as a past range. A filter
        // with neither sign is returned unchanged.
        int pos = date.indexOf('-');
        boolean forwards = false;
        if (pos == -1) {
            forwards = true;
            pos = date.indexOf('+');
        }

        if (pos != -1) {
            String start = date.substring(0, pos).trim();
            String end = date.substring(pos + 1).trim();

            // split start/end whether it's a day filter or an unit filter
            int wsPos = start.indexOf(' ');
            // A bound without a space is absolute. One with a space is "<amount> <unit>".
            if (wsPos == -1)
                start = displayFilterBound(start);
            else
                start = localizeUnit(start, wsPos);

            wsPos = end.indexOf(' ');
            if (wsPos == -1)
                end = displayFilterBound(end);
            else
                end = localizeUnit(end, wsPos);
            
            date = start + (forwards ? "+" : "-") + end;
        }
        return date;
    }
    
    /**
     * Displays a day of week filter in a more readable and localized format
     * @param day The day of week filter
     * @return The formatted day of week filter
     */
    private String displayFilterDayOfWeek(String day) {
        String res = "";
    
        if (day.startsWith("!"))
            res = res + LocalizedMessage.getSimpleMessage("termNOT").toUpperCase() + " ";
        
        String curWeekdayStart = "", curWeekdayEnd = "";
        int curWeekdayCount = 0;
        // Consecutive selected days form runs. A run of one shows its day, a run of two shows both
        // days, and a longer run shows "first-last". For example, "01236" gives the names of days
        // 0 to 3 as a range, then day 6. Runs never wrap from day 6 to day 0.
        for (int i = 0; i < 7; i++) {
            if (day.indexOf("" + i) > -1) {
                curWeekdayEnd = LocalizedMessage.getSimpleMessage(IMFilterDate.SHORTDAYSOFWEEK[i]);
                if (curWeekdayStart.equals("")) {
                    curWeekdayStart = LocalizedMessage.getSimpleMessage(IMFilterDate.SHORTDAYSOFWEEK[i]); 
                    curWeekdayCount = 1;
                }
                else
                    curWeekdayCount++;
            }
            else {
                // a day that is not selected closes the current range
                if (!curWeekdayStart.equals("")) {
                    if (curWeekdayStart.equals(curWeekdayEnd))
                        res += curWeekdayStart + ";";
                    else if (curWeekdayCount == 2)
                        res += curWeekdayStart + ";" + curWeekdayEnd + ";";
                    else
                        res += curWeekdayStart + "-" + curWeekdayEnd + ";";
                    curWeekdayStart = "";
                    curWeekdayEnd = "";
                    curWeekdayCount = 0;
                }
            }
        }
            
        // in case we have not closed the last range before, we close it now
        if (!curWeekdayStart.equals("")) {
            if (curWeekdayStart.equals(curWeekdayEnd))
                res += curWeekdayStart + ";";
            else if (curWeekdayCount == 2)
                res += curWeekdayStart + ";" + curWeekdayEnd + ";";
            else
                res += curWeekdayStart + "-" + curWeekdayEnd + ";";
            curWeekdayStart = "";
            curWeekdayEnd = "";
            curWeekdayCount = 0;
        }
        // When no day is selected the result is "", even if "NOT " was prepended.
        if (res.endsWith(";"))
            return res.substring(0, res.length() - 1);
        else
            return "";
    }
    
    /**
     * Displays a part of day filter in a more readable and localized format
     * @param part The part of day filter
     * @return The formatted part of day filter
     */
    private String displayFilterPartOfDay(String part) {
        if (part.length() == 0)
            return "";

        boolean exclude = part.startsWith("!");
        if (exclude)
            part = part.substring(1);
        
        return (exclude ? LocalizedMessage.getSimpleMessage("termNOT").toUpperCase() + " " : "") + part;
    }
    
    // ( DATE-FILTER )( DAY-FILTER )( PART-FILTER )

    /** the index of the end of f's first part, "(...)" or "{...}" */
    private static int partEnd(String f) {
        // Only the first closing bracket counts, so parts cannot nest. A missing bracket gives -1,
        // which makes the callers' substring calls throw.
        return f.indexOf(f.startsWith("{") ? "}" : ")");
    }
    
    /**
     * Displays a single date filter that contains a date, a day and a part of day
     * @param f The date filter
     * @return The formatted date filter
     */
    public String displaySingleFilter(String f) {
        int count = 0;

        int idx = partEnd(f);
        String dateFormatted = displayFilterDate(f.substring(1, idx));
        if (dateFormatted.length() > 0)
            count++;
        f = f.substring(idx + 1);
        idx = partEnd(f);
        String weekdayFormatted = displayFilterDayOfWeek(f.substring(1, idx));
        if (weekdayFormatted.length() > 0)
            count++;
        f = f.substring(idx + 1);
        idx = partEnd(f);
        String partOfDayFormatted = displayFilterPartOfDay(f.substring(1, idx));
        if (partOfDayFormatted.length() > 0)
            count++;

        if (count == 0)
            return "";
        else if (count == 1)
            return dateFormatted + weekdayFormatted + partOfDayFormatted;
        else {
            // With exactly one empty part the join leaves either a double space, when the middle
            // part is empty, or an edge space. Removing the first "  " and trimming covers both.
            String res = dateFormatted + " " + weekdayFormatted + " " + partOfDayFormatted + "";
            idx = res.indexOf("  ");
            if (idx > -1)
                res = res.substring(0, idx) + res.substring(idx + 1);
            return res.trim();
        }
    }
    
    /**
     * Displays a date filter in a more readable and localized format
     * @param f The date filter
     * @return The formatted date filter
     */
    public String displayFilter(String f) {
        if ((f != null) && (f.startsWith("(") || f.startsWith("{"))) {
            // there is at least one date filter
            int idx = f.indexOf(';');
            if (idx < 0)
                return displaySingleFilter(f);
            else {
                // loop through multiple date filters in a special format
                // (DATE)(DAY)(PART);(DATE)(DAY)(PART);...
                String tmp = "(";
                // Filters separated by ';' are joined as "(a) OR (b)", each formatted by
                // displaySingleFilter.
                while (idx > -1) {
                    String filterPart = f.substring(0, idx);
                    f = f.substring(idx + 1);
                    tmp = tmp + displaySingleFilter(filterPart) + ") " + LocalizedMessage.getSimpleMessage("termOR").toUpperCase() + " (";
                    idx = f.indexOf(';');
                }
                return tmp + displaySingleFilter(f) + ")";
            }
        }
        else
            // no combined filter, it's a plain date filter
            return displayFilterDate(f);
    }
	
	private static String parseDate(String d) {
		   return parseDate(d, true);
	}
	
/**
 * @param d String
 * @param past boolean
 * @return String
 */
	public static String parseDate(String d, boolean past) {
		int pos = -1;
		// if there is no whitespace inside String d, there is no need to parse the date
		if (-1 == (pos = d.indexOf(' '))) return d;
		// amount is the substring form the first char up to the whitespace
        String amountText = d.substring(0, pos).trim();
        // unit is the substring from whitespace + 1 up to the last char
        String unit = d.substring(pos + 1).trim();
		
		int amount;
		try {
			amount = Integer.parseInt(amountText);
		} catch (Throwable e) {
			// A non-numeric amount yields "", which callers treat as no bound.
			return "";
		}

        // Only minutes and hours carry a time. Days to years give yyyyMMdd, and minutes and hours
        // give yyyyMMdd_HHmmss. For example, "90 minutes" gives the moment ninety minutes ago, or
        // ahead when past is false.
        boolean isMinutesHours = false;
        Calendar cal = Calendar.getInstance();
        if (unit.equals("days")) {
			cal.add(Calendar.DATE, past ? -amount : amount);
		} else if (unit.equals("weeks")) {
			cal.add(Calendar.DATE, (past ? -amount : amount) * 7);
		} else if (unit.equals("months")) {
			cal.add(Calendar.MONTH, past ? -amount : amount);
		} else if (unit.equals("years")) {
			cal.add(Calendar.YEAR, past ? -amount : amount);
		} else if (unit.equals("minutes")) {
			cal.add(Calendar.MINUTE, past ? -amount : amount);
            isMinutesHours = true;
		} else if (unit.equals("hours")) {
			cal.add(Calendar.HOUR_OF_DAY, past ? -amount : amount);
            isMinutesHours = true;
		} else
			return "";
		
		String tmp = "0000" + cal.get(Calendar.YEAR);
		// The year is zero-padded to four digits, so every result has the same width and compares
		// correctly as a string.
		StringBuffer res = new StringBuffer(tmp.substring(tmp.length() - 4, tmp.length()));
	        
		// Calendar.MONTH values are 0-based, we need 1-based
		tmp = "00" + (1 + cal.get(Calendar.MONTH));
		res.append(tmp.substring(tmp.length() - 2, tmp.length()));
        
		tmp = "00" + cal.get(Calendar.DAY_OF_MONTH);
		res.append(tmp.substring(tmp.length() - 2, tmp.length()));
        
        if (!isMinutesHours) return res.toString();
        tmp = "00" + cal.get(Calendar.HOUR_OF_DAY);
		res.append('_').append(tmp.substring(tmp.length() - 2, tmp.length()));
	        
		tmp = "00" + cal.get(Calendar.MINUTE);
		res.append(tmp.substring(tmp.length() - 2, tmp.length()));

		tmp = "00" + cal.get(Calendar.SECOND);
		res.append(tmp.substring(tmp.length() - 2, tmp.length()));
        
		return res.toString();
        
	}

    /**
     * Doubles backslashes and the given quote character so the value stays within one quoted
     * literal. For example, with '\'' the value O'B becomes O''B.
     */
    private static String escapeSQL(String s, char quote) {
        String q = String.valueOf(quote);
        return s.replace("\\", "\\\\").replace(q, q + q);
    }

    private String filterSQLClauseANDPart(String dicomVal, String relOp, String dicomTag, String timeTag) {
        // parseDate returns "" for an unparsable amount or an unknown unit, and such a bound is
        // left out.
        if (dicomVal.equals("")) return "";
        // Removing "=" turns " >= " into " > " and " <= " into " < ".
        String relOp2 = Helper.replace(relOp, "=", ""); // strict version of relOp
        String timeVal = null;
        int pos = dicomVal.indexOf('_');
        if (pos != -1) {
            timeVal = escapeSQL(dicomVal.substring(pos + 1), '\'');
            dicomVal = dicomVal.substring(0, pos);
        }
        dicomVal = escapeSQL(dicomVal, '\'');
        String tmp = " AND " + dicomTag + relOp + "'" + dicomVal + "'";

        // Without a time tag only the date is compared, and the bound's time is dropped.
        if (timeVal != null && timeTag != null && timeTag.length() > 0) {
	        // On the boundary day the time decides. With relOp " >= " the clause is "date >= D AND
	        // (date > D OR time >= T)", so records on day D pass only from time T on. relOp2 is
	        // strict so that records on later days pass whatever their time.
	        tmp += " AND (" + dicomTag + relOp2 + " '" + dicomVal + "'" 
	                        + " OR " + timeTag + relOp + "'" + timeVal + "'" + ")";
        }   
        return tmp;
    }

	/**
	 * Method filterSQLClauseANDDate.
	 * @param dicomTag String describes the according dicom tag
	 * @param filter String 
	 * @return String
	 */
	public String filterSQLClauseANDDate(String dicomTag, String filter) {
        // define if the filter should start past or future
        boolean past = (filter.indexOf('+') == -1);
        // the first tag is compared with the date, a second comma-separated tag is the alternative tag for the time part
        String timeTag = "";
        // dicomTag may be "DATETAG,TIMETAG[,...]". Only the first two items are used.
        String dateTag = dicomTag;
        int dicomTagPos = dicomTag.indexOf(",");
        if (dicomTagPos != -1) {
            dateTag = dicomTag.substring(0, dicomTagPos);
            timeTag = dicomTag.substring(dicomTagPos + 1);
            if (timeTag.indexOf(",") != -1)
                timeTag = timeTag.substring(0, timeTag.indexOf(","));
        }
        StringBuffer res = new StringBuffer();
    
        // search first occurrence of a '+' or '-'
		int pos = filter.indexOf(past ? "-" : "+");
        if (pos == -1)
            return "";
        // Only the first sign splits the filter, which is why yyyyMMdd bounds must not contain it.
        String d1 = filter.substring(0, pos).trim();
        String d2 = filter.substring(pos + 1).trim();
		
	    // "+3 days", with nothing before the sign, means from now on.
	    if ((!past) && (d1.length() == 0)) d1 = "0 minutes";

		String date1 = parseDate(d1, past);
		String date2 = parseDate(d2, past);

	    String relOp1 = " >= ";
	    // In the past form a relative first bound lies nearer to now than the second, so it
	    // becomes the upper bound. Absolute yyyyMMdd bounds keep first >= and second <=. For
	    // example, "1 days-3 days" gives tag <= yesterday AND tag >= three days ago.
	    if (past && (d1.indexOf(' ') != -1))
	    	relOp1 = " <= ";

	    String relOp2 = " <= ";
	    if (past && (d2.indexOf(' ') != -1))
	    	relOp2 = " >= ";
		
		res.append(filterSQLClauseANDPart(date1, relOp1, dateTag, timeTag));
		res.append(filterSQLClauseANDPart(date2, relOp2, dateTag, timeTag));
		// Every part starts with " AND ", and substring(5) drops the first. This result therefore
		// has no leading AND, unlike filterSQLClauseAND.
		if (res.length() > 0)
			return res.substring(5);
		else
			return "";
	}
	
    private String filterSQLClauseANDDayOfWeek(String dicomTag, String f) {
        String dateTag = dicomTag;
        int dicomTagPos = dicomTag.indexOf(",");
        if (dicomTagPos != -1) dateTag = dicomTag.substring(0, dicomTagPos);
        String tmp = "";
        String not = "";
        if (f.startsWith("!")) {
            not = " not";
            f = f.substring(1);
        }
        
        for (int i = 0; i < 7; i++) {
            if (f.indexOf("" + i) > -1) {
                // SQL DAYOFWEEK counts from 1 (Sunday)
                tmp = tmp + ", " + (i + 1);
            }
        }
        // Selecting no digit 0..6 yields no clause at all, even with a leading "!".
        if (tmp.length() == 0)
            return "";
        else
            tmp = "(" + tmp.substring(2) + ")";
       
        /* the result looks like:
                DAYOFWEEK ( STR_TO_DATE ( TAG, '%Y%m%d' ) ) in (1,2,3) 
           so "TAG" has to hold the date in the format '%Y%m%d'
        */
        tmp = "(" + "DAYOFWEEK( STR_TO_DATE( " + dateTag + ", '%Y%m%d' ) )" + not + " in " + tmp + ")";
        return tmp;
    }
	
    private String filterSQLClauseANDPartOfDay(String dicomTag, String f) {
        if (f.length() == 0)
            return "";
        
        // we expect "DATETAG,TIMETAG,..." and take the second item as the time tag
        String timeTag = dicomTag;
        int dicomTimePos = dicomTag.indexOf(",");
        if (dicomTimePos != -1) {
            timeTag = dicomTag.substring(dicomTimePos + 1).trim();
            dicomTimePos = timeTag.indexOf(",");
            if (dicomTimePos > -1)
                timeTag = timeTag.substring(0, dicomTimePos).trim();
        }

		boolean not = false;
        if (f.startsWith("!")) {
            not = true;
            f = f.substring(1);
        }
		// extract start and end time
        int timePos = f.indexOf("-");
        // f must hold "HH:MM-HH:MM", otherwise these substring calls throw. For example,
        // "08:12-16:50" becomes 0812 and 165099.
        String t1 = f.substring(0, timePos);
		String t2 = f.substring(timePos + 1);
        
        // to include hours and minutes we need to parse e.g. 08:12 to 0812 before we call SQL
        timePos = t1.indexOf(":");
        t1 = t1.substring(0, timePos) + t1.substring(timePos + 1);
        timePos = t2.indexOf(":");
        t2 = t2.substring(0, timePos) + t2.substring(timePos + 1) + "99"; // the end minute holds its seconds
        // The values are quoted with double quotes below, so that is the quote character doubled.
        t1 = escapeSQL(t1, '"');
        t2 = escapeSQL(t2, '"');

        String tmp = "";
        tmp = "(" + (not ? "NOT(" : "") + timeTag + "<=\"" + t2 + "\" AND " + timeTag + ">=\"" + t1 + "\"" + (not ? ")" : "") + ")";
        return tmp;
    }
	
/**
 * @param dicomTag String describes the according dicom tag
 * @param filterText String describes the filter as text.
 * Possible filter:
 * - date filter in the old format
 * - (date)(day)(time), where each part may be enclosed in "{...}" instead of "(...)"
 * Parts in "(...)" are combined with AND, parts in "{...}" are combined with OR
 * and the OR group is then added with AND.
 * A leading "!" inside the day or time part excludes the given days or period.
 *
 * @return String
 */
	public String filterSQLClauseAND(String dicomTag, String filterText) {
	
        // filterText must be non-empty. The parts are read in the fixed order date, day, time, and
        // each is cut off after use so the next one starts at index 0.
        char cCurrent = filterText.charAt(0);
        String res = "";
        String resOr = "";
        String dicomDate;
        String dicomDayOfWeek;
        String dicomPartOfDay;
        if (cCurrent == '(')
        {
	        dicomDate = filterText.substring(1, filterText.indexOf(")"));
            if (dicomDate.length() > 0) {
                dicomDate = filterSQLClauseANDDate(dicomTag, dicomDate);
	            if (dicomDate.length() > 0) 
                    res = res + " AND " + dicomDate;
            }
            filterText = filterText.substring(filterText.indexOf(")") + 1);
        }
        else if (cCurrent == '{')
        {
	        dicomDate = filterText.substring(1, filterText.indexOf("}"));
            if (dicomDate.length() > 0) {
                dicomDate = filterSQLClauseANDDate(dicomTag, dicomDate);
	            if (dicomDate.length() > 0) 
                    resOr = resOr + " OR " + dicomDate;
            }
            filterText = filterText.substring(filterText.indexOf("}") + 1);
        }
        else {
            // fall back to the old format filter string
            String oldRes = filterSQLClauseANDDate(dicomTag, filterText);
    	    // Old-format results get the same leading " AND " as the new format.
    	    if (oldRes.trim().length() > 0) return " AND " + oldRes;
            return "";
        }

        // Anything other than '(' is taken as '{'. filterText must still hold the day and time
        // parts here.
        if (filterText.charAt(0) == '(') {
	        dicomDayOfWeek = filterText.substring(1, filterText.indexOf(")"));
            if (dicomDayOfWeek.length() > 0) {
	            dicomDayOfWeek = filterSQLClauseANDDayOfWeek(dicomTag, dicomDayOfWeek);
	            if (dicomDayOfWeek.length() > 0)
                    res = res + " AND " + dicomDayOfWeek;
            }
            filterText = filterText.substring(filterText.indexOf(")") + 1);
        }
        else {
	        dicomDayOfWeek = filterText.substring(1, filterText.indexOf("}"));
            if (dicomDayOfWeek.length() > 0) {
	            dicomDayOfWeek = filterSQLClauseANDDayOfWeek(dicomTag, dicomDayOfWeek);
	            if (dicomDayOfWeek.length() > 0)
                    resOr = resOr + " OR " + dicomDayOfWeek;
            }
            filterText = filterText.substring(filterText.indexOf("}") + 1);
        }

        if (filterText.charAt(0) == '(') {
	        dicomPartOfDay = filterText.substring(1, filterText.indexOf(")"));
	        if (dicomPartOfDay.length() > 0) {
	            dicomPartOfDay = filterSQLClauseANDPartOfDay(dicomTag, dicomPartOfDay);
	            if (dicomPartOfDay.length() > 0)
                    res = res + " AND " + dicomPartOfDay;
            }
        }
        else {
	        dicomPartOfDay = filterText.substring(1, filterText.indexOf("}"));
	        if (dicomPartOfDay.length() > 0) {
	            dicomPartOfDay = filterSQLClauseANDPartOfDay(dicomTag, dicomPartOfDay);
	            if (dicomPartOfDay.length() > 0)
                    resOr = resOr + " OR " + dicomPartOfDay;
            }
        }

        // substring(4) drops the leading " OR ", and the OR group is joined by AND as a whole. A
        // non-empty result always starts with " AND ".
        if (resOr.length() > 0)
            res = res + " AND (" + resOr.substring(4) + ")";
		new Syslog("IMTypeDate:", 0, IMEnvBase.getEnv("LOG_FACILITY")).syslog(7, "ANDS = " + res);
        return res;
	}

    private boolean isMatchingDayOfWeek(String filter, String dicomDateTime) {
		if ((filter == null) || filter.length() == 0) return true;
        GregorianCalendar checkDateTime = new GregorianCalendar();
        String datePart = null;
        // parseDate returns a value without a space unchanged, so a stored yyyyMMdd[_HHmmss] value
        // passes through as it is.
        dicomDateTime = parseDate(dicomDateTime);
        int posi = dicomDateTime.indexOf("_");
        if (posi == -1) {
            datePart = dicomDateTime;
        }
        else {
            datePart = dicomDateTime.substring(0, posi);
        }
        // Calendar months are 0-based. datePart must start with eight digits yyyyMMdd, otherwise
        // substring or parseInt throws.
        checkDateTime.set(Integer.parseInt(datePart.substring(0, 4)), Integer.parseInt(datePart.substring(4, 6)) - 1, Integer.parseInt(datePart.substring(6, 8)));
        int weekday = checkDateTime.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7. Shifting it to 0..6 matches the filter digits,
        // the same numbering filterSQLClauseANDDayOfWeek maps to SQL's DAYOFWEEK.
        weekday--; // calendar starts on day one not zero
        boolean matches = (filter.indexOf("" + weekday) > -1);
        if (filter.startsWith("!"))
            return !matches;
        else
            return matches;
    }

    private boolean isMatchingPartOfDay(String filter, String dicomDateTime, boolean initValue) {
		if ((filter == null) || filter.length() == 0) return true;
        boolean not = false;
        boolean matches = false;
        
        if (filter.startsWith("!")) {
            not = true;
            filter = filter.substring(1);
        }

        String timePart = null;
        dicomDateTime = parseDate(dicomDateTime);
        int posi = dicomDateTime.indexOf("_");
        if (posi == -1) {
            // A value without "_" carries no time, so the caller's default decides.
            return initValue;
        }
        else {
            timePart = dicomDateTime.substring(posi + 1);
        }
        // seperate the "09:30" and "16:50" ...
        String FT1 = filter.substring(0, filter.indexOf('-'));
        String FT2 = filter.substring(filter.indexOf('-') + 1);
        // remove the ":" to get elements such as 0930 and 1650 (and 165099, so that 16:50 holds its seconds)
        FT1 = Helper.replace(FT1, ":", "");
        FT2 = Helper.replace(FT2, ":", "") + "99";
        // so we can decide whenever we are inside of the period or if its exclusion
        matches = (FT1.compareTo(timePart) <= 0) && (FT2.compareTo(timePart) >= 0);
        if (not)
            return !matches;
        else
            return matches;
    }


/**
 * @param filterDate String
 * @param dicomDateTime String
 * @return boolean
 */
 	private boolean isMatchingDate(String filterDate, String dicomDateTime) {
		String datePart = null;
		int posi = dicomDateTime.indexOf("_");
		if (posi == -1) {
			datePart = dicomDateTime;
		}
		else {
			datePart = dicomDateTime.substring(0, posi);

		}
		String before = "";
		String after = "";
		boolean past = false;
        boolean okFilterStart = false;
        boolean okFilterEnd = false;
		
		if (!"".equals(filterDate)) {
			posi = filterDate.indexOf("+");
			if (posi == -1) {
				past = true;
				posi = filterDate.indexOf("-");
			}
			String d1 = ""; // filter start
			String d2 = ""; // filter end
			if (posi == -1) {
				d1 = filterDate;
			}
			else {
				d1 = filterDate.substring(0, posi).trim();
				d2 = filterDate.substring(posi + 1).trim();
			}

            if (!past && (d1.length() == 0)) d1 = "0 minutes";

			if (!d1.equals("")) {
				// In the past form a relative bound on the left is the range's end and an absolute
				// one its start. On the right it is the other way round.
				if (d1.indexOf(" ") != -1) {
			  		before = parseDate(d1, past);
			  	}
			  	else {
			  		after = parseDate(d1, past);
			  	}
			}
			if (!d2.equals("")) {
				if (d2.indexOf(" ") != -1) {
			  		after = parseDate(d2, past);
			  	}
			  	else {
			  		before = parseDate(d2, past);
			  	}
			}
        }
       	
       	// A bound that stayed empty imposes no limit. In the future form d1 and d2 are filled the
       	// other way round, so "before" holds the near end and "after" the far end. That is why the
       	// comparisons in the else branch are reversed.
       	okFilterStart = "".equals(after);
       	okFilterEnd = "".equals(before);

		if (past) {
			if (!okFilterStart) {
				// A bound without "_" is a bare date and is compared with the date part only. A
				// bound from minutes or hours is compared with the full yyyyMMdd_HHmmss value.
				if (after.indexOf('_') == -1) okFilterStart = datePart.compareTo(after) >= 0;
				else okFilterStart = dicomDateTime.compareTo(after) >= 0;
			}
			if (!okFilterEnd) {
				if (before.indexOf('_') == -1) okFilterEnd = datePart.compareTo(before) <= 0;
				else okFilterEnd = dicomDateTime.compareTo(before) <= 0;
			}
		}
		else {
			if (!okFilterStart) {
				if (after.indexOf('_') == -1) okFilterStart = datePart.compareTo(after) <= 0;
				else okFilterStart = dicomDateTime.compareTo(after) <= 0;
			}
			if (!okFilterEnd) {
				if (before.indexOf('_') == -1) okFilterEnd = datePart.compareTo(before) >= 0;
				else okFilterEnd = dicomDateTime.compareTo(before) >= 0;
			}
		}
		return okFilterStart && okFilterEnd;
	}


	/**
	 * Method isMatching.
	 * @param filter String
	 * @param dicomDateTime String
	 * @param initValue boolean
	 * @return boolean
	 */
	public boolean isMatching(String filter, String dicomDateTime, boolean initValue) {
        if (filter == null)
            return true;
        // A record without a date, or holding only the "_" separator, gets the caller's default
        // instead of being tested.
        if (dicomDateTime == null || "".equals(dicomDateTime) || "_".equals(dicomDateTime))
            return initValue;
        boolean res = true;
        // filter must be non-empty here, since charAt(0) throws on "".
        if(filter.charAt(0) == '(' || filter.charAt(0) == '{')
        {   // apply new filter macros: the parts in "(...)" must all match, of the non-empty parts in "{...}" one
            String dicomDate;
            String dicomDayOfWeek;
            String dicomPartOfDay;
	        dicomDate = filter.substring(1, partEnd(filter));
            boolean orDate = filter.startsWith("{") && dicomDate.length() > 0;
            filter = filter.substring(partEnd(filter) + 1);
	        dicomDayOfWeek = filter.substring(1, partEnd(filter));
            boolean orDay = filter.startsWith("{") && dicomDayOfWeek.length() > 0;
            filter = filter.substring(partEnd(filter) + 1);
	        dicomPartOfDay = filter.substring(1, partEnd(filter));
            boolean orPart = filter.startsWith("{") && dicomPartOfDay.length() > 0;
            filter = filter.substring(partEnd(filter) + 1);
            boolean resOr = false;
            if (orDate) resOr |= isMatchingDate(dicomDate, dicomDateTime); else res &= isMatchingDate(dicomDate, dicomDateTime);
            if (orDay) resOr |= isMatchingDayOfWeek(dicomDayOfWeek, dicomDateTime); else res &= isMatchingDayOfWeek(dicomDayOfWeek, dicomDateTime);
            if (orPart) resOr |= isMatchingPartOfDay(dicomPartOfDay, dicomDateTime, initValue); else res &= isMatchingPartOfDay(dicomPartOfDay, dicomDateTime, initValue);
			// An empty "{...}" part is no OR member and is checked in the AND branch, where an
			// empty filter matches. The result is true when every AND part matches and, if any OR
			// member exists, at least one of them matches.
			return res && (resOr || !(orDate || orDay || orPart));
        }
        // apply old filter style
   		return isMatchingDate(filter, dicomDateTime);

	}
	
   	public String createQRClause(String tags, String filter) {
        String tmp = "";
        String start = "", end = "";
        
        String date = null;
        String time = null;
        boolean day = true;
        
        debug("tags: " + tags + ", filterString: " + filter);

        boolean or = filter.startsWith("{"); // a part in "{...}" is joined by OR: it restricts no key, the filter in memory decides
        if (filter.startsWith("(") || or) {
            date = filter.substring(1, partEnd(filter));
            filter = filter.substring(partEnd(filter) + 1);
            if (or) date = "";
        }
        else {
            date = filter;
            day = false;
        }
        
        // tags must be "DATENAME_TIMENAME", split at the first "_".
        int posi = tags.indexOf("_");
        if (posi == -1) {
			return "[ no _ in tags ]";
		}
		String dateName = tags.substring(0, posi); // name of date attribute
		try {
			time = tags.substring(posi + 1); 
		} catch (Throwable th) {}
		
        if (!"".equals(date)) {
            // Only the past form with '-' is understood here, since parseDate(d) always looks
            // back.
            posi = date.indexOf("-");
            if (posi == -1) {
				return "[ no '-' ]";
			}
            String d1 = date.substring(0, posi).trim();
            String d2 = date.substring(posi + 1).trim();
            if (!d1.equals("")) {
                if (d1.indexOf(" ") != -1) {
					end = parseDate(d1);
					// A bound from minutes or hours is cut to its eight-digit date because the key
					// is compared as a date.
					if (end.indexOf('_') != -1) end = end.substring(0,8);
				}
                else {
					start = parseDate(d1);
				}
            }
            if (!d2.equals("")) {
                if (d2.indexOf(" ") != -1) {
					start = parseDate(d2);
					if (start.indexOf('_') != -1) start = start.substring(0,8); 
				}
                else end = parseDate(d2);
            }
        }
   
        // filter holds the rest
        String partOfDay = filter.substring(partEnd(filter) + 1);
        or = partOfDay.startsWith("{");
        
        if (day) {
			if (!partOfDay.startsWith("(!")) {
				partOfDay = partOfDay.substring(1, partEnd(partOfDay) );
				if (or) partOfDay = "";
				if (partOfDay.trim().length() > 0) {
					// Two passes remove both colons and map "24:00" at either end to 235959. For
					// example, "08:00-24:00" becomes "0800-235959".
					for (int i = 0; i < 2; i++) {
						int hmIdx = partOfDay.indexOf(":");
						partOfDay = partOfDay.substring(0, hmIdx) + partOfDay.substring(hmIdx + 1);
 						if (partOfDay.endsWith("2400")) partOfDay = partOfDay.substring(0, partOfDay.length() - 4 ) + "235959";
						if (partOfDay.startsWith("2400")) partOfDay = "235959" + partOfDay.substring(4);
					}
				}
			}
    	}

        // Equal bounds, including both empty, give a single value. Otherwise the result is
        // "start-end", and either end may be empty.
        if (start.equals(end)) {
            tmp += "(" + dateName + ") [" + start +  "]\n";
			if (day) tmp += "(" + time + ") [" + partOfDay + "]\n";
        }
        else {
            tmp += "(" + dateName + ") [" + start + "-" + end + "]\n";
            if (day) tmp += "(" + time + ") [" + partOfDay + "]\n";
		}
	    return tmp;
	}
}
