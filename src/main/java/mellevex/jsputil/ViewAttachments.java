/*
 * Builds and serves the attachment pages of one study or order. createVA reads the study's order
 * number once and keeps it in m_order. The instance methods then work on two sources: the
 * scheduler's files kept under that order, and the archive's objects of the study. processForm
 * handles a posted form by checking its parameters in a fixed order and doing only the first
 * action whose parameter is present. The static methods answer the scanning client, the outside
 * client, the administrator's file page and showattachment.jsp, which sends the requested content
 * once the user's access to its doctype is checked.
 */
package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.MultipartRequest;
import mellevex.util.RunCommandResult;
import mellevex.util.Proxy;

import java.io.File;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

/** the attachments of one study or order, as the pages list, show and change them */
public class ViewAttachments
{
	/**
	 * Every scheduler call in this class passes this domain, with m_order as the id;
	 * getAttachmentList also prefixes it with "generic/" when it builds links.
	 */
	private static final String DOMAIN = "order";

	/**
	 * Set only by createVA, since the class is built only there.
	 */
	private String m_studyUID;
	private String m_order; // the bin of the scheduler's files: the study's order number, null without order

	/**
	 * The order lookup happens once, here, so each later method tests m_order instead of querying
	 * the database again.
	 */
	public static ViewAttachments createVA(IMSession session, String studyUID) throws Exception
	{
		ViewAttachments va = new ViewAttachments();
		va.m_studyUID = studyUID;
		PreparedStatement ps = IMEnv.getDB().prepareStatement(
			"select ORDERNUM from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
		ps.setString(1, studyUID);
		ResultSet rs = ps.executeQuery();
		// A null and an empty ORDERNUM are both treated as "no order", and so is a study with no
		// row, which leaves m_order null in all three cases.
		if (rs.next() && rs.getString(1) != null && !"".equals(rs.getString(1)))
		{
			va.m_order = rs.getString(1);
		}
		ps.close();
		return va;
	}

	/** the attachments the user may see: objects of the archive (pacs) and files of the order (scheduler) */
	public int getAttachmentCount(IMSession session, AttachmentManager.LOCATION location, boolean pacs, boolean scheduler)
		throws Exception
	{
		// Adds the two sources the flags ask for. For example, 2 visible archive objects and 3
		// order files give 5; with no order the scheduler is not asked and the result is 2.
		int n = 0;
		if (pacs)
		{
			n += AttachmentManager.rmiGetStudyAttachmentCount(null, m_studyUID, session.regID, location);
		}
		if (scheduler && m_order != null)
		{
			Integer c = AttachmentManager.rmiGetSchedulerAttachmentCount(null, m_studyUID, m_order, Boolean.FALSE,
				session.regID, location, Boolean.FALSE, Boolean.TRUE);
			// A null count from the scheduler adds nothing.
			n += (c == null) ? 0 : c.intValue();
		}
		return n;
	}

	/** does what the form asks (upload, scanned page, delete, print, change of doctype); returns the message for the user */
	public String processForm(IMSession session) throws Throwable
	{
		MultipartRequest mp = session.getMpRequest();
		String name = mp.getParameter("cName");
		String docType = mp.getParameter("cDocType");
		String owner = Dotcom.getProxyID(session, m_studyUID, false);
		// This test comes first so that an upload for a study owned elsewhere is never stored
		// here; other actions on such a study fall through to the local handling below.
		if ((owner != null) && mp.isMultiPart() && (mp.getParameter("cFile") != null))
		{
			return forwardUpload(session, owner, mp, name);
		}
		// An upload whose doctype AttachmentManager counts as a PACS type goes into the study's
		// archive objects, and this works even when the study has no order.
		if (mp.isMultiPart() && (mp.getParameter("cFile") != null) && AttachmentManager.isDocumentPACStype(docType))
		{
			return storeInArchive(mp, name, docType);
		}
		// Without an order, the only action left is changing the doctype of an archive object: an
		// upload is answered with ATT_NO_ORDER and any other request gets no message.
		if (m_order == null && mp.getParameter("cChangePACSType") == null)
		{
			return (mp.getParameter("cFile") == null) ? null : msg("ATT_NO_ORDER", m_studyUID);
		}
		// From here on, every branch except cChangePACSType works on the order's files. A cPages
		// value marks one page of a scanned document; other uploads are stored as one file,
		// converted to PDF when cPDF is checked.
		if (mp.isMultiPart() && mp.getParameter("cFile") != null)
		{
			String tmp = mp.getParameter("cFile");
			String orig = mp.getFileNameFor("cFile");
			String pages = mp.getParameter("cPages");
			boolean overwrite = (mp.getParameter("cOverwrite") != null);
			if ((name == null) || "".equals(name))
			{
				name = orig;
			}
			// createScanned stores scanned pages as PDF only when the configured scan target is
			// SCANTO_PDF.
			boolean ok = (pages != null)
				? AttachmentManager.createScanned(orig, DOMAIN, m_order, name, tmp, overwrite, true, pages, false,
					AttachmentManager.SCANTO_PDF.equals(AttachmentManager.getScanTargetType()), docType)
				: AttachmentManager.createGeneric(DOMAIN, m_order, name, tmp, overwrite, (mp.getParameter("cPDF") != null), docType);
			// When the store is refused, the uploaded temporary file is removed. For scanned
			// pages, any empty page set under the name without its extension is cleared too, so
			// that a retry can start fresh.
			if (!ok)
			{
				new File(tmp).delete();
				if (pages != null)
				{
					AttachmentManager.deleteEmptyGenericMultipleJPG(DOMAIN, m_order, AttachmentManager.getNameWithoutExtension(name));
				}
				return msg("ATT_EXISTS", name);
			}
			// Every page but the last is only acknowledged; the attachment counts are updated
			// once, after the last page of the document.
			if ((pages != null) && !AttachmentManager.isLastPage(pages, orig))
			{
				return msg("ATT_PAGE_STORED", name);
			}
			AttachmentManager.setAttachmentCounts(m_order, false);
			return msg("ATT_STORED", name);
		}
		// name is reused here: the cName read above is replaced by the file name that the pressed
		// button sends.
		if ((name = mp.getParameter("cDelete")) != null)
		{
			boolean ok = AttachmentManager.deleteGeneric(DOMAIN, m_order, name);
			String[] left = AttachmentManager.getNamesGeneric(DOMAIN, m_order);
			// Once the last file is deleted, the order's now-empty generic directory is removed
			// with it.
			if (AttachmentManager.existsGenericDirectory(DOMAIN, m_order) && ((left == null) || (left.length == 0)))
			{
				AttachmentManager.deleteEmptyGenericID(DOMAIN, m_order, false);
			}
			AttachmentManager.setAttachmentCounts(m_order, false);
			return msg(ok ? "ATT_DELETED" : "ATT_NOT_FOUND", name);
		}
		if ((name = mp.getParameter("cChangeType")) != null)
		{
			// A scheduler file is identified by this server's id, the order and the name, and it
			// takes the doctype chosen in the same row's form.
			Boolean ok = AttachmentManager.rmiChangeSchedulerDocType(null, DotcomConfig.selfId(), m_order, name, docType);
			return msg(ok ? "ATT_TYPE_CHANGED" : "ATT_NOT_FOUND", name);
		}
		if ((name = mp.getParameter("cChangePACSType")) != null)
		{
			Boolean ok = AttachmentManager.rmiChangePACSDocType(null, m_studyUID, name, docType);
			return msg(ok ? "ATT_TYPE_CHANGED" : "ATT_NOT_FOUND", name);
		}
		if ((name = mp.getParameter("cPrint")) != null)
		{
			// A file that is not there is reported before any print is tried.
			if (!AttachmentManager.existsGeneric(DOMAIN, m_order, name))
			{
				return msg("ATT_NOT_FOUND", name);
			}
			// PDFs are printed through printPDF, which gets the absolute path; every other file
			// goes to printGS, which gets the path relative to the attachment root.
			String rel = AttachmentManager.getRelativeFileNameGeneric(DOMAIN, m_order, name);
			String err = AttachmentManager.isPdf(name)
				? AttachmentManager.printPDF(AttachmentManager.getDirRoot() + "/" + rel, session)
				: AttachmentManager.printGS(rel, session);
			// Any error text from printing is shown to the user, HTML-encoded, in place of the
			// success message.
			return err.trim().length() > 0 ? Helper.htmlEncode(err.trim()) : msg("ATT_PRINTED", name);
		}
		// Reached when the request carries none of the parameters above, for example when the page
		// is simply opened.
		return null;
	}

	/** a file of a doctype that goes into the study: stored by the archive as an object of a new series */
	private String storeInArchive(MultipartRequest mp, String name, String docType) throws Exception
	{
		String tmp = mp.getParameter("cFile");
		if ((name == null) || "".equals(name))
		{
			name = mp.getFileNameFor("cFile");
		}
		// A new series is made for each upload, so each stored file shows up as an object of its
		// own series in the study.
		AttachmentSeries series = AttachmentManager.genAttachmentSeries(m_studyUID, docType);
		RunCommandResult rc = Helper.runCommandEx(new String[] {IMEnvBase.getEnv("SR_HOME") + "/bin/dicomUpload",
			"-s", m_studyUID, "-e", series.m_seriesUID, "-n", "" + series.m_seriesNumber, "-t", docType, "-f", name, tmp});
		// The temporary upload is removed before the exit code is checked, so it goes away whether
		// or not the store succeeded.
		new File(tmp).delete();
		if (rc.getExitCode() != 0)
		{
			// The uploader's error text is HTML-encoded because it is shown on the page.
			return Helper.htmlEncode(rc.getError().trim());
		}
		// For example, report.pdf stored as series 3 is reported as "report.pdf (3)".
		return msg("ATT_STORED_SERIES", name + " (" + series.m_seriesNumber + ")");
	}

	/**
	 * the scanning client's questions, answered in key=value lines: its settings, the doctypes of a category with
	 * their defaults, the doctypes the user may not use freely, the id of a doctype's display name, and the study
	 * and schedule of an order (or of a study, and of the order study it stands for)
	 */
	public static String getScanInfo(IMSession session, String category, String doctypeName, String defaultFor,
		String order, String study)
	{
		// A null category means the "Scheduler" doctypes. nvl turns any missing value into an
		// empty one, so the client gets "Key=" and never the text "null".
		String ret = "ScanSettings=" + AttachmentManager.getScanSettings() + "\nTargetType="
			+ AttachmentManager.getScanTargetType() + "\nAccess="
			+ AttachmentManager.getAccessInfoForDoctypes(session.regID, AttachmentManager.LOCATION.ATTACHMENTS) + "\n"
			+ AttachmentManager.getDoctypeData((category == null) ? "Scheduler" : category);
		if (doctypeName != null)
		{
			ret += "DoctypeID=" + nvl(AttachmentManager.getDoctypeIDFromDisplayName(doctypeName)) + "\n";
		}
		if (defaultFor != null)
		{
			ret += "DefaultDoctype=" + AttachmentManager.getDefaultDoctypeName(defaultFor) + "\n";
		}
		// An order takes precedence over a study. A study gets ProposedStudyUID only when
		// StudyToolbox.isOrder says it stands for an order; any other study gets only its
		// schedule.
		if (order != null)
		{
			ret += "StudyUID=" + nvl(AttachmentManager.getStudyIUIDForOrder(order)) + "\nScheduledDate="
				+ nvl(AttachmentManager.getScheduledDateForOrder(order)) + "\nScheduledTime="
				+ nvl(AttachmentManager.getScheduledTimeForOrder(order)) + "\n";
		}
		else if ((study != null) && StudyToolbox.isOrder(study))
		{
			ret += "ScheduledDate=" + nvl(AttachmentManager.getScheduledDateForPACSOrder(study)) + "\nScheduledTime="
				+ nvl(AttachmentManager.getScheduledTimeForPACSOrder(study)) + "\nProposedStudyUID="
				+ nvl(AttachmentManager.getProposedStudyUIDForPACSOrder(study)) + "\n";
		}
		else if (study != null)
		{
			ret += "ScheduledDate=" + nvl(AttachmentManager.getScheduledDateForStudy(study)) + "\nScheduledTime="
				+ nvl(AttachmentManager.getScheduledTimeForStudy(study)) + "\n";
		}
		return ret;
	}

	/** the administrator's files at the attachment root: stores an upload (cFile) or deletes one (cDelete) */
	public static String processAdminForm(IMSession session) throws Exception
	{
		MultipartRequest mp = session.getMpRequest();
		String name = mp.getParameter("cDelete");
		// A delete is handled first. Only a name that getAdminNames lists is passed to
		// deleteAdmin; any other name gets ATT_NOT_FOUND.
		if (name != null)
		{
			String[] names = AttachmentManager.getAdminNames();
			boolean listed = (names != null) && java.util.Arrays.asList(names).contains(name);
			return msg(listed && AttachmentManager.deleteAdmin(name) ? "ATT_DELETED" : "ATT_NOT_FOUND", name);
		}
		if (!mp.isMultiPart() || (mp.getParameter("cFile") == null))
		{
			return null;
		}
		name = mp.getParameter("cName");
		// getName keeps only the last part of the name, so "a/b.pdf" is stored as "b.pdf".
		name = new File(((name == null) || "".equals(name)) ? mp.getFileNameFor("cFile") : name).getName();
		if (!AttachmentManager.createAdmin(name, mp.getParameter("cFile"), mp.getParameter("cOverwrite") != null,
			mp.getParameter("cPDF") != null, mp.getParameter("cDocType")))
		{
			// When createAdmin refuses, for example because the name exists and overwrite is off,
			// the uploaded temporary file is removed.
			new File(mp.getParameter("cFile")).delete();
			return msg("ATT_EXISTS", name);
		}
		return msg("ATT_STORED", name);
	}

	/** the table of the administrator's files, each with its view link and delete button */
	public static String getAdminListHTML()
	{
		String ret = "<TABLE border=1 cellpadding=3><TR class=BgMedDark><TH>" + LocalizedMessage.getSimpleMessage("ATT_NAME")
			+ "</TH><TH>" + LocalizedMessage.getSimpleMessage("ATT_DOCTYPE") + "</TH><TH></TH></TR>\n";
		String[] names = AttachmentManager.getAdminNames();
		for (int i = 0; (names != null) && (i < names.length); i++)
		{
			// Each file is linked through cAdmin by its name; showAttachment resolves that name
			// through getAdminFile.
			ret += "<TR><TD><A href=\"/cases/showattachment.jsp?cAdmin=" + Helper.URLEncode(names[i]) + "\">"
				+ Helper.htmlEncode(names[i]) + "</A></TD><TD>" + Helper.htmlEncode(AttachmentManager.getDoctypeDisplayNameFromID(
				AttachmentManager.getDocType(AttachmentManager.getAdminFile(names[i])))) + "</TD><TD><FORM method=post>"
				+ button("cDelete", names[i], "ATT_DELETE") + "</FORM></TD></TR>\n";
		}
		return ret + "</TABLE>\n<FORM method=post enctype=\"multipart/form-data\"><INPUT type=file name=cFile> "
			+ LocalizedMessage.getSimpleMessage("ATT_NAME") + ": <INPUT name=cName> <SELECT name=cDocType>" + docTypeOptions(null)
			+ "</SELECT> <LABEL><INPUT type=checkbox name=cOverwrite>" + LocalizedMessage.getSimpleMessage("ATT_OVERWRITE")
			+ "</LABEL> <LABEL><INPUT type=checkbox name=cPDF>" + LocalizedMessage.getSimpleMessage("ATT_TO_PDF")
			+ "</LABEL> <INPUT type=submit value=\"" + LocalizedMessage.getSimpleMessage("ATT_UPLOAD") + "\"></FORM>\n";
	}

	/**
	 * the outside client's list of the attachment files of an order (or of the order of a study): the count the user
	 * may see, then a block of key=value lines for each file (each page of a multi-page one) with its /attachment/ link
	 */
	public static String getAttachmentList(IMSession session, String study, String order) throws Exception
	{
		// HasAttachment is sent only when the caller gives a study rather than an order. In that
		// case the order is taken from the study, and a study without an order gets this line
		// alone.
		String ret = "";
		if (order == null)
		{
			ret = "HasAttachment=" + IMTypeATNM.hasAttachment(study) + "\n";
			order = createVA(session, study).m_order;
		}
		if (order == null)
		{
			return ret;
		}
		ret += "Count=" + AttachmentManager.getGenericAttachmentsCount(order, session.regID,
			AttachmentManager.LOCATION.ATTACHMENTS) + "\n";
		// Files are listed by order when no study is given, and otherwise by study.
		Vector<AttFile> files = AttachmentManager.toAttachmentFileList((study == null)
			? AttachmentManager.listAttachments(order) : AttachmentManager.listAttachmentsForStudy(study));
		for (int i = 0; (files != null) && (i < files.size()); i++)
		{
			AttFile f = files.get(i);
			// The generic link is tried first, with the plain domain link as the fallback.
			String link = AttachmentManager.getFileLink("generic/" + DOMAIN, order, f.m_name);
			link = (link == null) ? AttachmentManager.getFileLink(DOMAIN, order, f.m_name) : link;
			// When the stored file's name differs from the attachment's name, as it does for each
			// page of a multi-page attachment, that file name is appended to the link. The replace
			// turns the '+' that URLEncode gives a space into %20, as a path segment needs.
			ret += "\nName=" + f.m_name + "\nPage=" + f.m_frameNum + "\nType=" + f.m_type + "\nDoctype=" + f.m_docType
				+ "\nLink=" + link + (new File(f.m_absFileName).getName().equals(f.m_name) ? ""
				: "/" + Helper.URLEncode(new File(f.m_absFileName).getName()).replace("+", "%20")) + "\n";
		}
		return ret;
	}

	/**
	 * Keeps a missing value as an empty one in the key=value lines.
	 */
	private static String nvl(String s)
	{
		return (s == null) ? "" : s;
	}

	/** the upload of a study that another server owns is stored there; the message is the one that server gives */
	private String forwardUpload(IMSession session, String owner, MultipartRequest mp, String name)
	{
		// An empty name is replaced in the request by the client's file name, so the owning server
		// stores the file under the same name this server would have used.
		if ((name == null) || "".equals(name))
		{
			mp.addOrReplaceParam("cName", mp.getFileNameFor("cFile"), MultipartRequest.MP_STRING_PARAM);
		}
		String answer = Proxy.forwardUpload(session, owner, "/cases/attachments.jsp");
		// The owner's reply is an HTML page. Its message is the text between "<P class=message>"
		// (17 characters, hence the offset) and the next "</P>": "...<P class=message>Stored
		// x</P>" gives "Stored x". When the marker is missing, ATT_FORWARD_FAILED is returned with
		// the owner.
		int i = (answer == null) ? -1 : answer.indexOf("<P class=message>");
		return (i == -1) ? msg("ATT_FORWARD_FAILED", owner) : answer.substring(i + 17, answer.indexOf("</P>", i));
	}

	/**
	 * A localized message with one argument, usually the file name.
	 */
	private static String msg(String key, String arg)
	{
		return LocalizedMessage.getCompoundMessage(key, null, new Object[] {arg}, true);
	}

	/**
	 * The button's name is the action and its value is the file name, which is how processForm
	 * learns both from mp.getParameter.
	 */
	private static String button(String field, String value, String key)
	{
		return "<BUTTON type=submit name=" + field + " value=\"" + Helper.htmlEncode(value) + "\">"
			+ LocalizedMessage.getSimpleMessage(key) + "</BUTTON>";
	}

	/** the doctypes an attachment can be given, as OPTIONs */
	private static String docTypeOptions(String selected)
	{
		// Scheduler doctypes come first, then Study doctypes. selected marks the attachment's
		// current doctype; null marks none.
		String ret = "";
		List<String> ids = AttachmentManager.getDocumentTypesID("Scheduler");
		ids.addAll(AttachmentManager.getDocumentTypesID("Study"));
		for (String id : ids)
		{
			ret += "<OPTION value=\"" + Helper.htmlEncode(id) + "\"" + (id.equals(selected) ? " selected" : "") + ">"
				+ Helper.htmlEncode(AttachmentManager.getDoctypeDisplayNameFromID(id)) + "</OPTION>";
		}
		return ret;
	}

	/**
	 * Each row is its own form with cStudy, so a button in it posts the study together with the
	 * doctype chosen in the row's SELECT, which the change-type actions use.
	 */
	private String row(String link, String name, String docType, int pages, String actions)
	{
		return "<TR><TD><A href=\"" + link + "\">" + Helper.htmlEncode(name) + "</A></TD><TD>"
			+ Helper.htmlEncode(AttachmentManager.getDoctypeDisplayNameFromID(docType)) + "</TD><TD>" + pages + "</TD><TD>"
			+ "<FORM method=post><INPUT type=hidden name=cStudy value=\"" + Helper.htmlEncode(m_studyUID) + "\">"
			+ actions + "<SELECT name=cDocType>" + docTypeOptions(docType) + "</SELECT></FORM></TD></TR>\n";
	}

	/** the table of the attachments the user may see, with their doctypes and what can be done with them */
	public String getListHTML(IMSession session) throws Exception
	{
		StringBuilder sb = new StringBuilder("<TABLE border=1 cellpadding=3><TR class=BgMedDark><TH>"
			+ LocalizedMessage.getSimpleMessage("ATT_NAME") + "</TH><TH>" + LocalizedMessage.getSimpleMessage("ATT_DOCTYPE")
			+ "</TH><TH>" + LocalizedMessage.getSimpleMessage("ATT_PAGES") + "</TH><TH></TH></TR>\n");
		// n counts rows from both sources, so the "none" row appears only when there are no order
		// files and no visible archive objects.
		int n = 0;
		String[] names = (m_order == null) ? null : AttachmentManager.getNamesGenericVisible(DOMAIN, m_order,
			session.regID, AttachmentManager.LOCATION.ATTACHMENTS, true);
		for (int i = 0; (names != null) && (i < names.length); i++, n++)
		{
			// Order files appear only when the study has an order. A multi-page file shows its
			// page count, and any other file counts as 1 page.
			String rel = AttachmentManager.getRelativeFileNameGeneric(DOMAIN, m_order, names[i]);
			sb.append(row("/cases/showattachment.jsp?cFileName=" + Helper.URLEncode(rel), names[i],
				AttachmentManager.getDocType(AttachmentManager.getFileGeneric(DOMAIN, m_order, names[i])),
				AttachmentManager.isMultipleGeneric(DOMAIN, m_order, names[i])
					? AttachmentManager.getMultipleNumGeneric(DOMAIN, m_order, names[i]) : 1,
				button("cPrint", names[i], "ATT_PRINT") + button("cDelete", names[i], "ATT_DELETE")
					+ button("cChangeType", names[i], "ATT_CHANGE_TYPE")));
		}
		Vector<ObjectTableResult> objects = AttachmentManager.rmiGetObjectTableResult(null, m_studyUID, "");
		for (ObjectTableResult o : objects)
		{
			// Archive objects are listed only when the user's access to their doctype is not NO.
			if (AttachmentManager.getAccess(o.m_docType, session.regID, AttachmentManager.LOCATION.ATTACHMENTS)
				!= AttachmentManager.ACCESS.NO)
			{
				n++;
				// An object reporting 0 frames, such as an encapsulated PDF, is shown as 1 page.
				sb.append(row("/cases/showattachment.jsp?cStore=PACS&cStudy=" + Helper.URLEncode(m_studyUID) + "&cFile="
					+ Helper.URLEncode(o.m_fname), o.m_fname, o.m_docType, Math.max(o.m_frames, 1),
					button("cChangePACSType", o.m_fname, "ATT_CHANGE_TYPE")));
			}
		}
		if (n == 0)
		{
			sb.append("<TR><TD colspan=4>" + LocalizedMessage.getSimpleMessage("ATT_NONE") + "</TD></TR>\n");
		}
		return sb.append("</TABLE>\n").toString();
	}

	/** the form that uploads a file (or one page of a scanned document) */
	public String getUploadHTML(IMSession session)
	{
		return "<FORM method=post enctype=\"multipart/form-data\"><INPUT type=hidden name=cStudy value=\""
			+ Helper.htmlEncode(m_studyUID) + "\"><INPUT type=file name=cFile> "
			+ LocalizedMessage.getSimpleMessage("ATT_NAME") + ": <INPUT name=cName> <SELECT name=cDocType>"
			+ docTypeOptions(null) + "</SELECT> <LABEL><INPUT type=checkbox name=cOverwrite>"
			+ LocalizedMessage.getSimpleMessage("ATT_OVERWRITE") + "</LABEL> <LABEL><INPUT type=checkbox name=cPDF>"
			+ LocalizedMessage.getSimpleMessage("ATT_TO_PDF") + "</LABEL> <INPUT type=submit value=\""
			+ LocalizedMessage.getSimpleMessage("ATT_UPLOAD") + "\"></FORM>\n";
	}

	/**
	 * sends what showattachment.jsp asks for: a file or multi-page folder of the attachment root (cFileName),
	 * or a frame of an attachment got through AttachmentManager.getAttachment (cStudy or cOrder, cFile, cStore, cFrame)
	 */
	public static void showAttachment(IMSession session) throws Exception
	{
		// The path info is preferred over cFileName, without its leading '/'.
		String f = (session.request.getPathInfo() != null) ? session.request.getPathInfo().substring(1)
			: session.request.getParameter("cFileName");
		String admin = session.request.getParameter("cAdmin");
		if (admin != null)
		{
			admin = new File(admin).getName(); // an administrator's file is asked for by its name
			// An unknown administrator file becomes "..", which the check below refuses, and the
			// request ends in a 404.
			f = (AttachmentManager.getAdminFile(admin) == null) ? ".." : admin;
		}
		String scale = AttachmentManager.getImageScale();
		byte[] content = null;
		String mime = null;
		// A path containing ".." sends nothing and gets a 404; it does not fall through to the
		// lookup by study or order below.
		if ((f != null) && !f.contains(".."))
		{
			if (AttachmentManager.isMultiple(f))
			{
				session.out.print("<HTML><BODY>" + AttachmentManager.showMultiple(f, scale) + "</BODY></HTML>");
				return;
			}
			File file = new File(AttachmentManager.getDirRoot() + "/" + f);
			// A plain file is sent only when it is a regular file and the user's access to its
			// doctype is not NO.
			if (file.isFile() && (AttachmentManager.getAccess(AttachmentManager.getDocType(file.getPath()), session.regID,
				AttachmentManager.LOCATION.ATTACHMENTS) != AttachmentManager.ACCESS.NO))
			{
				content = java.nio.file.Files.readAllBytes(file.toPath());
				mime = java.net.URLConnection.guessContentTypeFromName(f.replace('#', '_')); // the JDK cuts a name at '#'
			}
		}
		else if (f == null)
		{
			String study = session.request.getParameter("cStudy");
			String frame = session.request.getParameter("cFrame");
			// The boolean tells getAttachment whether the id is a study (cStudy) or an order
			// (cOrder).
			Attachment a = AttachmentManager.getAttachment(session, (study != null) ? study : session.request.getParameter("cOrder"),
				study != null, session.request.getParameter("cFile"), session.request.getParameter("cStore"));
			// An attachment with several frames and no cFrame is answered with a page of images.
			// Each image repeats the query with cFrame set, counting from 0: three frames give
			// cFrame=0, 1 and 2.
			if ((a != null) && (frame == null) && (a.getFrames().size() > 1))
			{
				String s = "";
				for (int i = 0; i < a.getFrames().size(); i++)
				{
					s += "<IMG width=" + scale + "% src='/cases/showattachment.jsp?" + Helper.htmlEncode(session.request.getQueryString())
						+ "&cFrame=" + i + "'><BR>&nbsp;<BR>";
				}
				session.out.print("<HTML><BODY>" + s + "</BODY></HTML>");
				return;
			}
			if ((a != null) && (AttachmentManager.getAccess(a.getDocType(), session.regID,
				AttachmentManager.LOCATION.ATTACHMENTS) != AttachmentManager.ACCESS.NO))
			{
				// Without cFrame, the first frame is sent.
				Frame fr = a.getFrames().get((frame == null) ? 0 : Integer.parseInt(frame));
				content = fr.getContent();
				mime = fr.getMimeType();
			}
		}
		// A missing file and a refused access both end here with the same 404.
		if (content == null)
		{
			session.response.sendError(404);
			return;
		}
		// Buffered page output is discarded first, so only the attachment's bytes reach the
		// response stream.
		session.out.clear();
		session.response.setContentType(mime);
		OutputStream os = session.response.getOutputStream();
		os.write(content);
		os.flush();
	}
}
