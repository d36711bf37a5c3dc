/*
 * Turns one row of a result table into a table cell that holds a script tag calling a client-side
 * comboWrite function with the row's values and localized labels as JSON. The type chosen at
 * construction decides which builder getContent calls. The batch types need no row. Every other
 * type needs a Result, and the worklist type also needs a cell id. The worklist builder is the
 * heaviest: it works out edit rights, lock ownership, change state and redirect needs before
 * filling the JSON map. The two worklist constructors set up the table descriptor, the retrieve
 * link and the deletion status limit. The typed constructors take extra parameters read by the
 * list and order-group builders.
 */
package mellevex.imtables;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.EditToolbox;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.RedirectToolbox;
import mellevex.lists.GenericUserList;
import mellevex.tables.Action;
import mellevex.tables.Cell;
import mellevex.tables.LinkAction;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMLock;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.LockStatManager;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ComboAction extends Action {

	/**
	 * Type codes compared in getContent to pick the builder; only the worklist constructors
	 * produce TYPE_NORMAL.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_BATCH = 1;
	public static final int TYPE_LIST = 2;
	public static final int TYPE_LIST_BATCH = 3;
	public static final int TYPE_FOLDER = 4;
	public static final int TYPE_QR = 5;
	public static final int TYPE_MEDIA = 6;
	public static final int TYPE_ORDERGROUP = 7;
	public static final int TYPE_TASK = 8;
	public static final int TYPE_TASK_BATCH = 9;

	/**
	 * Fixed per instance, so one ComboAction always renders the same kind of combo.
	 */
	private final int m_type;
	/**
	 * Right letters passed verbatim to the client function; addRights appends to them and
	 * getListContent may adjust a per-row copy.
	 */
	private String m_rights;
	/**
	 * Highest numeric status that still counts as deletable; only the worklist constructors set
	 * it, otherwise it stays 0.
	 */
	private int m_maxStat;
	private TableDescriptor m_tableDescriptor;
	/**
	 * Only the typed constructors set this; getListContent's listType and getOrderGroupContent's
	 * cBack come from it.
	 */
	private Properties m_extraPars;
	/**
	 * Used for rows whose record source is not LOCAL instead of the full worklist combo.
	 */
	private Action m_retrieveAction = null;
	/**
	 * When null, each worklist row looks up its lock through the proxy check and IMLock; otherwise
	 * the manager supplies the owner.
	 */
	private LockStatManager m_lockStatMan;

	// listType (used only in TYPE_LIST)
	private int listType;

	/**
	 * Worklist constructor: builds the retrieve link over SYUI, with a get.jsp URL and image
	 * script, that getWorkListContent returns for non-local rows.
	 */
	public ComboAction(TableDescriptor tableDescriptor, String delTable, String rights, int maxStat, boolean isRefreshing, LockStatManager lockStatMan) {
		super(tableDescriptor.getTableProperties(), delTable);
		m_type = TYPE_NORMAL;
		this.m_rights = rights;
		this.m_maxStat = maxStat;
		this.m_tableDescriptor = tableDescriptor;
		m_retrieveAction = new LinkAction(tableDescriptor, "SYUI",
				"/archive/get.jsp?cDevStudy=$$RSRC$$+$$SYUI$$",
				"<script language=\"JavaScript\">getImage(\"get\", 16, 20, \" alt=\\\"Retrieve $$PANM$$\\\"\");</script>",
				"Retrieve $$PANM$$");
		this.m_isRefreshing = isRefreshing;
		this.m_lockStatMan = lockStatMan;
	}
	/**
	 * Same as the full worklist constructor with no lock manager, so locks are resolved row by
	 * row.
	 */
	public ComboAction(TableDescriptor tableDescriptor, String delTable, String rights, int maxStat, boolean isRefreshing) {
		this(tableDescriptor, delTable, rights, maxStat, isRefreshing, null);
	}
	/**
	 * Uses empty extra parameters, so it cannot serve TYPE_LIST: the missing listType would make
	 * Integer.parseInt throw NumberFormatException.
	 */
	public ComboAction(TableDescriptor tableDescriptor, int type, String rights) {
		this(tableDescriptor, type, rights, new Properties());
	}
	/**
	 * Typed constructor with no delete table. TYPE_NORMAL needs a worklist constructor instead,
	 * because only those set the table descriptor and retrieve action that getWorkListContent
	 * reads.
	 */
	public ComboAction(TableDescriptor tableDescriptor, int type, String rights, Properties extraPars) {
		super(tableDescriptor.getTableProperties(), null);
		this.m_extraPars = extraPars;
		m_type = type;
		this.m_rights = rights;
		if (m_type == TYPE_LIST) {
			// listType must be an integer string; a missing or non-numeric value throws
			// NumberFormatException here, at construction.
			listType = Integer.parseInt(extraPars.getProperty("listType"));
		}
	}
	/**
	 * Backslashes are escaped first so the backslashes added for quotes are not doubled again, and
	 * single quotes become backticks. Example: O'Ne"il becomes O`Ne\"il, and a second call gives
	 * O`Ne\\\"il.
	 */
	private String protect(String str) {
		return Helper.replace(Helper.replace(Helper.replace(str, "\\", "\\\\"), "\"", "\\\""), "'", "`");
	}
	private static String jsLiteral(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// U+2028 and U+2029 are line terminators in JavaScript source, so they are escaped
			// with the control characters.
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Concatenates right letters, so "ab" plus "c" gives "abc"; a null start simply takes the new
	 * letters.
	 */
	public void addRights(String rights) {
		if (m_rights == null) {
			m_rights = rights;
		}else {
			m_rights += rights;
		}
	}

	/**
	 * Batch types return before res is checked, so callers may pass a null Result for them. Every
	 * other type requires a row, and an unknown type throws RuntimeException.
	 */
	public String getContent(IMSession imSession, Result res, String cellID) throws IOException {
		// Each batch branch sends the rights and a map of localized labels; the JSON keys must
		// match what the client function reads.
		if (m_type == TYPE_BATCH) {
			Map data = new HashMap();
			data.put("strOpenSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_OPEN_SELECTED_STUDIES"));
			data.put("strDeleteSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_DELETE_SELECTED_STUDIES"));
			data.put("strForwardExportSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_FORWARD_EXPORT_SELECTED_STUDIES"));
			data.put("strMergeSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_MERGE_SELECTED_STUDIES"));
			data.put("strBatchApproveSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_BATCH_APPROVE_SELECTED_STUDIES"));
			data.put("strBatchEditSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_BATCH_EDIT_SELECTED_STUDIES"));
			return "<SCRIPT language=\"JavaScript\">comboWriteBatch(\""+m_rights+"\", "+ JSHelper.toJSON(data) +" );"+
					"</SCRIPT>\n";
		}else if(m_type == TYPE_LIST_BATCH) {
			Map data = new HashMap();
			data.put("strDeleteSelectedLists", LocalizedMessage.getSimpleMessage("CASES_LISTS_DELETE_SELECTED_LISTS"));
			data.put("strMergeSelectedLists", LocalizedMessage.getSimpleMessage("CASES_LISTS_MERGE_SELECTED_LISTS"));
			return "<SCRIPT language=\"JavaScript\">comboWriteListBatch(\""+m_rights+"\", "+
					JSHelper.toJSON(data) + ");"+
					"</SCRIPT>\n";
		} else if (m_type == TYPE_TASK_BATCH) {
			Map data = new HashMap();
			data.put("strEditSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_EDIT_SELECTED_TASKS"));
			data.put("strScheduleSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_SCHEDULE_SELECTED_TASKS"));
			data.put("strDeleteSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_DELETE_SELECTED_TASKS"));
			data.put("strSuspendSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_SUSPEND_SELECTED_TASKS"));
			return "<SCRIPT language=\"JavaScript\">comboWriteTaskBatch(\""+m_rights+"\", "+
					JSHelper.toJSON(data) + ");"+
					"</SCRIPT>\n";

		}else {
			// From here on a row is required; a missing one is a programming error, reported by
			// RuntimeException.
			if (res==null) {
				throw new RuntimeException("ComboAction::null result in non-Batch printContentPage()");
			}
		}
		if (m_type == TYPE_LIST) {
			return getListContent(imSession, res);
		}else if (m_type == TYPE_FOLDER) {
			return getFolderContent(res);
		}else if (m_type == TYPE_TASK) {
			return getTaskContent(res);
		}else if (m_type == TYPE_QR) {
			return getQRContent(imSession, res);
		}else if (m_type == TYPE_MEDIA) {
			return getMediaContent(res);
		} else if (m_type == TYPE_ORDERGROUP) {
			return getOrderGroupContent(res);
		}else if (m_type == TYPE_NORMAL) {
			return getWorkListContent(imSession, res, cellID);
		}else {
			throw new RuntimeException("ComboAction:Unhandled type: "+m_type);
		}
	}

	/**
	 * Gathers row, lock, edit and redirect state into one JSON map for comboWrite2Node. Lookup
	 * failures fall back to defaults instead of failing the cell.
	 */
	private String getWorkListContent(IMSession imSession, Result res, String cellID ) throws IOException {
		// Rows from any other source get only the retrieve link.
		if (! "LOCAL".equals(res.getRecordSource())) {
			// REMOTE IMAGE or SHORTCUT !!!
			return (m_retrieveAction.getContent(imSession, res));
		}
		// LOCAL IMAGE
		String nimg_str = res.getValue("NIMG", "0");
		String chgd = res.getValue("CHGD");
		String nsrc_str = res.getValue("NSRC", "1");
		String onum = res.getValue("SONR", "");
		String statString= Helper.htmlEncode(IMType.getTypeFor("STAT").displayFieldText(res.getValue("STAT"), "STAT", res, null));
		String changedPresentation = IMTypeCHGD.getChangedPresentation();
		boolean isChanged = false;
		// Compares the displayed status text, not the raw code. Under anyChange, any CHGD state
		// other than unchanged marks the row; under newOnly, only the extended state does. Any
		// other presentation leaves it false.
		if ("anyChange".equals(changedPresentation)) {
			isChanged = ! "Unviewed".equals(statString) & ! IMTypeCHGD.CHANGEDSTATES[IMTypeCHGD.UNCHANGED].equals(chgd);
		}else if ("newOnly".equals(changedPresentation)) {
			isChanged = ! "Unviewed".equals(statString) & IMTypeCHGD.CHANGEDSTATES[IMTypeCHGD.EXTENDED].equals(chgd);
		}
		int nimg=0, nsrc=1;
		try {nimg=Integer.parseInt(nimg_str);} catch(Throwable e) { }
		try {nsrc=Integer.parseInt(nsrc_str);} catch(Throwable e) { }
		// SSUI/SYUI
		String patient_name = protect(protect(m_tableDescriptor.getFieldManager().displayText(res.getValue("PANM"), "PANM", res, null)));
		String syui = res.getValue("SYUI");
		String ssui = res.getValue("SSUI");

		// A row counts as a shortcut when its series key differs from its study key.
		boolean shortcut = !(syui.equals(ssui)); // both reg & TMP
		String folder = imSession.imRequest.getVal("cFolder" );
		// numeric study status, 0 when not numeric
		String statS = res.getValue("STAT", "--");
		int statInt = 0;
		// Non-numeric status, including the "--" default, counts as 0 for the deletable test and
		// the order-number rule.
		try { statInt=Integer.parseInt(statS); } catch (Throwable e) {}
		// shall we display edit buttons ?
		boolean editable;
		// isStudyEditable reports refusal by throwing, so reaching the next line means editable.
		try {
			EditToolbox.isStudyEditable(imSession, syui, "", "");
			editable = true;
		}catch (IMGeneralException e) {
			editable = false;
		}
		boolean ownlock_known = true;
		String lockOwner = null;
		// Without a manager, the lock is known only when Dotcom reports no proxy ID for the
		// series. If the lookup throws, ownlock_known stays true.
		if (m_lockStatMan == null) {
			try {
				ownlock_known = (Dotcom.getProxyID(imSession, ssui, false) == null);
			} catch (IMException e) {
				Helper.DEBUG("ComboAction.getContent", Helper.throwable2String(e));
			} catch (SQLException e) {
				Helper.DEBUG("ComboAction.getContent", Helper.throwable2String(e));
			}
			// lock:
			if (ownlock_known) {
				// An owner is reported only while the lock is actually held; a stale owner of an
				// unlocked study becomes null.
				IMLock lock = IMLock.createLocalStudyLock(syui, imSession);
				lockOwner = lock.getLockOwner();
				if (!lock.isLocked())
					lockOwner = null;
			}
		} else {
			lockOwner = m_lockStatMan.getLockOwner(syui);
		}
		// A null owner gives false, so unlocked studies never show as owned.
		boolean ownlock = imSession.regID.equals(lockOwner);
		// An empty cFolder is sent to the client as null rather than "".
		if ("".equals(folder)) folder=null;

		String redirectHost = null; // redirect
		boolean needRedirect=false;
		String serverID="";
		StringBuffer debugBuffer = new StringBuffer();
		try {
			DotcomDevice selfDev = DotcomConfig.selfDevice();
			serverID=Helper.URLEncode(selfDev.getId());
			// A redirect is needed when this device is database-only and the study's data location
			// has no .info/order file. It is dropped if no redirect host is found.
			needRedirect = selfDev.isDbOnly() && ! (new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, syui)+"/.info/order").exists());
			debugBuffer.append("needRedirect = "+needRedirect+"\n");
			if (needRedirect) {
				redirectHost = RedirectToolbox.getClosestRedirectForStudy(imSession, syui);
				if (redirectHost == null) {
					needRedirect = false;
				}
			}
		} catch (Throwable e) {
			Helper.DEBUG("ComboAction.getContent", debugBuffer+": "+Helper.throwable2String(e));
		}
		String sid = null;
		if (imSession._sid != null) sid = imSession._sid; 
		// The order number is kept only for negative status: STAT -1 keeps SONR, while STAT 0 or
		// "--" clears it.
		if (statInt > -1) onum="";
		// Example with m_maxStat 3: status 2 is deletable, status 4 is not.
		boolean deletable= (statInt <= m_maxStat);

		StringBuffer buf = new StringBuffer(256);		
		buf.append("<SCRIPT language=\"JavaScript\">");

		// The cell id is required because it becomes the node id and, through Cell.id2Row, the row
		// number.
		if (cellID==null) {
			throw new RuntimeException("ComboAction called without cellID.");
		}
		String study_key = IMKey.genStudyKey(syui, imSession._sid);

		// These keys are read by comboWrite2Node, so renaming one breaks the client.
		Map data = new HashMap();
		data.put("node", cellID);
		data.put("syui", syui);
		data.put("key", study_key);
		data.put("rights", m_rights);
		data.put("dispnam", patient_name);
		data.put("rowNum", Cell.id2Row(cellID));
		data.put("nimg", nimg);
		data.put("nSrc", nsrc);
		data.put("deletable", deletable);
		data.put("editable", editable);
		data.put("isLockKnown", ownlock_known);
		data.put("locker", lockOwner);
		data.put("needRedirect", needRedirect);
		data.put("redirectHost", redirectHost);
		data.put("serverName", imSession.httpx_host);
		data.put("serverID", serverID);
		data.put("sid", sid);
		data.put("isChanged", isChanged);
		data.put("ownlock", ownlock);
		data.put("orderNum", onum);
		data.put("isShortcut", shortcut);
		data.put("folder", folder);
		data.put("ssui", ssui);
		data.put("strNotLocked", LocalizedMessage.getSimpleMessage("STUDY_NOT_LOCKED"));
		data.put("strLockedByYou", LocalizedMessage.getSimpleMessage("LOCKED_BY_YOU"));
		data.put("strLockedBy", LocalizedMessage.getSimpleMessage("LOCKED_BY"));
		data.put("strOpenGroup", LocalizedMessage.getSimpleMessage("ALT_TEXT_OPEN_GROUP"));
		data.put("strQuickView", LocalizedMessage.getSimpleMessage("ALT_TEXT_QUICK_VIEW"));
		data.put("strOpenPatientFolder", LocalizedMessage.getSimpleMessage("PATIENTFOLDER_OPEN"));
		data.put("strEdit", LocalizedMessage.getSimpleMessage("GENERIC_EDIT"));
		data.put("strOpen", LocalizedMessage.getSimpleMessage("BUTTON_OPEN"));
		data.put("strCancel", LocalizedMessage.getSimpleMessage("ALT_TEXT_CANCEL"));
		data.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
		data.put("strForwardExport", LocalizedMessage.getSimpleMessage("RIGHTS_FORWARD_EXPORT_RIGHT"));
		data.put("strPriorStudiesFor", LocalizedMessage.getSimpleMessage("ALT_TEXT_PRIOR_STUDIES_FOR"));
		data.put("strMakeCopyFromShortcut", LocalizedMessage.getSimpleMessage("ALT_TEXT_MAKE_COPY_FROM_SHORTCUT_TO"));
		data.put("strStudyExistsMultipleHubServers", LocalizedMessage.getSimpleMessage("ALT_TEXT_STUDY_EXISTS_MULTIPLE_HUB_SERVERS"));
		data.put("strEditOnOwnerDevice", LocalizedMessage.getSimpleMessage("ALT_TEXT_EDIT_ON_OWNER_DEVICE"));
		data.put("strDetachShortcutOf", LocalizedMessage.getSimpleMessage("ALT_TEXT_DETACH_SHORTCUT_OF"));
		data.put("strSeeTasks", LocalizedMessage.getSimpleMessage("ALT_TEXT_SEE_TASKS"));
		data.put("isGetPbsServlet", IMSession.isGetPbsServlet());
		buf.append("comboWrite2Node(" + JSHelper.toJSON(data) + ");");
		buf.append("</SCRIPT>\n");

		return buf.toString();
	}

	/**
	 * For rows with an order number below 2, the group link gets an empty study UID. An unparsable
	 * ONUM counts as 0.
	 */
	private String getOrderGroupContent(Result res) {
		String syui = res.getValue("PSYU");
		String cBack = m_extraPars.getProperty("cBack");
		String onum_str = res.getValue("ONUM", "0");
		Map data = new HashMap();
		data.put("strViewElementsGroup", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_VIEW_ELEMENTS_GROUP"));
		int onum = 0;
		try {
			onum = Integer.parseInt(onum_str);
		} catch (Throwable e) {}
		// the field is set to 0 by default
		// but raw value is 1 for non groups
		if (onum < 2) syui = "";
		return "<SCRIPT language=\"JavaScript\">comboWriteOrderGrouping(\""+jsLiteral(syui)+"\", \""+jsLiteral(cBack)+"\", " +
				JSHelper.toJSON(data) +
				");</SCRIPT>\n";
	}
	/**
	 * isLocal is true when the study table has a row with this UID. Any query failure is logged
	 * and leaves it false.
	 */
	private String getMediaContent(Result res) {
		String syui = res.getValue("SYUI");
		String panm = res.getValue("PANM");
		String q = "select STYIUID from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?";
		Map data = new HashMap();
		data.put("strAddTo", LocalizedMessage.getSimpleMessage("GENERIC_ADDTO"));
		data.put("strGet", LocalizedMessage.getSimpleMessage("GENERIC_GET"));
		boolean isLocal=false;
		try (PreparedStatement ps=IMEnv.getDB().prepareStatement(q)) {
			ps.setString(1, syui);
			isLocal=ps.executeQuery().first();// first=next, since looking by key
		} catch (Throwable e) {
			Helper.DEBUG("ComboAction.getContent", q+": "+Helper.throwable2String(e));
		}
		return "<SCRIPT language=\"JavaScript\">comboWriteMedia(\""+m_rights+"\", \""+jsLiteral(syui)+"\", \"" +jsLiteral(panm)+"\", "+
				isLocal+", " +
				JSHelper.toJSON(data) +
				");</SCRIPT>\n";
	}
	/**
	 * A null RSRC becomes an empty string before URL encoding. isAdmin is true when the session's
	 * right string contains "A".
	 */
	private String getQRContent(IMSession imSession, Result res) throws IOException {
		String syui = res.getValue("SYUI");
		String panm = res.getValue("PANM");
		String rsrc = res.getValue("RSRC");
		Map data = new HashMap();
		data.put("strMove", LocalizedMessage.getSimpleMessage("BUTTON_MOVE"));
		data.put("strGet", LocalizedMessage.getSimpleMessage("GENERIC_GET"));
		data.put("strAgain", LocalizedMessage.getSimpleMessage("GENERIC_AGAIN"));
		data.put("strIsRetrieving", LocalizedMessage.getSimpleMessage("GENERIC_ISRETRIEVING"));
		if (rsrc == null) {
			rsrc="";
		}
		rsrc = Helper.URLEncode(rsrc);
		String q = "select STYIUID from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?";
		boolean isLocal=false;
		try (PreparedStatement ps=IMEnv.getDB().prepareStatement(q)) {
			ps.setString(1, syui);
			isLocal=ps.executeQuery().first();// first=next, since looking by key
		} catch (Throwable e) {
			Helper.DEBUG("ComboAction.getContent", q+": "+Helper.throwable2String(e));
		}
		boolean isStagedQR = PriorToolbox.isStagedQR(syui);
		boolean isAdmin = imSession.regRights.indexOf("A") > -1;
		return "<SCRIPT language=\"JavaScript\">comboWriteQR(\""+m_rights+"\", \""+rsrc+"\", \""+jsLiteral(syui)+"\", \"" +jsLiteral(panm)+"\", "+
				isLocal+", "+
				isStagedQR +", " +
				isAdmin +
				", " +
				JSHelper.toJSON(data) +
				");</SCRIPT>\n";
	}
	/**
	 * A missing TSKF is sent as an empty, URL-encoded string.
	 */
	private String getTaskContent(Result res) {
		String tskf = Helper.URLEncode(res.getValue("TSKF",""));
		Map data = new HashMap();
		data.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
		data.put("strEdit", LocalizedMessage.getSimpleMessage("GENERIC_EDIT") );
		data.put("strSuspend", LocalizedMessage.getSimpleMessage("GENERIC_SUSPEND"));
		data.put("strReschedule", LocalizedMessage.getSimpleMessage("GENERIC_RESCHEDULE"));
		return "<SCRIPT language=\"JavaScript\">comboWriteTask(\""+m_rights+"\", \""+tskf+"\", " + 
				JSHelper.toJSON(data) +
				");</SCRIPT>\n";
	}
	/**
	 * Only the second part of the decomposed FLDR value is sent, URL-encoded together with LUSR.
	 */
	private String getFolderContent(Result res) {
		String luser = Helper.URLEncode(res.getValue("LUSR", ""));
		String lflr = Helper.URLEncode(FolderToolbox.decomposeFolderName(res.getValue("FLDR", ""))[1]);
		Map data = new HashMap();
		data.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
		data.put("strRename", LocalizedMessage.getSimpleMessage("OPER_RENAME"));
		return 	"<SCRIPT language=\"JavaScript\">comboWriteFolder(\""+m_rights+"\", \""+luser+"\", \""+lflr+"\", " +
				JSHelper.toJSON(data) +
				");</SCRIPT>\n";
	}
	/**
	 * Sends a per-row copy of the rights, adjusted by who owns the list; m_rights itself is never
	 * changed here.
	 */
	private String getListContent(IMSession imSession, Result res) {
		String luser_raw = Helper.URLDecode( Helper.URLDecode( Helper.URLEncode(res.getValue("LUSR", ""))));
		String luser = Helper.URLEncode( Helper.URLEncode(res.getValue("LUSR", "")));
		String llst = Helper.encodeByRty(res.getValue("LLST", ""));
		String llst_plain = res.getValue("LLST", "");
		Map data = new HashMap();
		data.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
		data.put("strRename", LocalizedMessage.getSimpleMessage("OPER_RENAME"));
		data.put("strOverride", LocalizedMessage.getSimpleMessage("OPER_OVERRIDE"));
		data.put("strSemLocked", LocalizedMessage.getSimpleMessage("OPER_SEMLOCKED"));
		boolean  deletable = GenericUserList.isDeletable(listType, luser_raw,
				llst_plain);
		String rights = m_rights;
		// For group lists, whose owner starts with #, a user without the G right gets just "w",
		// which drops every other letter. With G, "w" is appended only when the profile user's
		// AGROUP matches the list owner.
		if (luser_raw.startsWith("#")) {
			if (m_rights.indexOf("G") == -1) {
				rights = "w";
			} else {
				String q2="SELECT AGROUP FROM "+IMEnvBase.getEnv("ACCESSTBL")+" WHERE ID=?";
				try (PreparedStatement ps=IMEnv.getDB().prepareStatement(q2)) {
					ps.setString(1, String.valueOf(imSession.getProfileUser()));
					ResultSet rs=ps.executeQuery();
					if (rs.next() && luser_raw.equals("#"+rs.getString("AGROUP"))) {
						rights += "w";
					}
				} catch (SQLException e) {
				}
			}
		}
		// For personal lists, "o" is appended when the owner's group has a filter file named after
		// the list. Any SQLException leaves the rights unchanged.
		if (!luser_raw.startsWith("#")) {
			String q2="SELECT AGROUP FROM "+IMEnvBase.getEnv("ACCESSTBL")+" WHERE ID=?";
			try (PreparedStatement ps=IMEnv.getDB().prepareStatement(q2)) {
				ps.setString(1, luser_raw);
				ResultSet rs=ps.executeQuery();
				if (rs.next() && 
						(new File(IMEnvBase.getEnv("USERS_DATA")+"/#"+rs.getString("AGROUP")+"/filters/"+llst_plain+".rec")).exists()) {
					rights += "o";
				}
			} catch (SQLException e) {
			}
		}

		// The list name is sent twice, once plain and once encoded by encodeByRty, each passed
		// through jsLiteral. The owner is URL-encoded twice.
		return "<SCRIPT language=\"JavaScript\">comboWriteList(\""+rights+"\", \""+luser+"\", \""+jsLiteral(llst_plain)+"\", \""+jsLiteral(llst)+"\", "+
				deletable+
				", " +
				JSHelper.toJSON(data) +
				" );</SCRIPT>\n";
	}
}
