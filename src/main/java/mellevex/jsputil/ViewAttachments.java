package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.MultipartRequest;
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
	private static final String DOMAIN = "order";

	private String m_studyUID;
	private String m_order; // the bin of the scheduler's files: the study's order number, null without order

	public static ViewAttachments createVA(IMSession session, String studyUID) throws Exception
	{
		ViewAttachments va = new ViewAttachments();
		va.m_studyUID = studyUID;
		PreparedStatement ps = IMEnv.getDB().prepareStatement(
			"select ORDERNUM from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
		ps.setString(1, studyUID);
		ResultSet rs = ps.executeQuery();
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
		int n = 0;
		if (pacs)
		{
			n += AttachmentManager.rmiGetStudyAttachmentCount(null, m_studyUID, session.regID, location);
		}
		if (scheduler && m_order != null)
		{
			Integer c = AttachmentManager.rmiGetSchedulerAttachmentCount(null, m_studyUID, m_order, Boolean.FALSE,
				session.regID, location, Boolean.FALSE, Boolean.TRUE);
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
		if ((owner != null) && mp.isMultiPart() && (mp.getParameter("cFile") != null))
		{
			return forwardUpload(session, owner, mp, name);
		}
		if (m_order == null && mp.getParameter("cChangePACSType") == null)
		{
			return (mp.getParameter("cFile") == null) ? null : msg("ATT_NO_ORDER", m_studyUID);
		}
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
			boolean ok = (pages != null)
				? AttachmentManager.createScanned(orig, DOMAIN, m_order, name, tmp, overwrite, true, pages, false,
					AttachmentManager.SCANTO_PDF.equals(AttachmentManager.getScanTargetType()), docType)
				: AttachmentManager.createGeneric(DOMAIN, m_order, name, tmp, overwrite, (mp.getParameter("cPDF") != null), docType);
			if (!ok)
			{
				new File(tmp).delete();
				return msg("ATT_EXISTS", name);
			}
			if ((pages != null) && !AttachmentManager.isLastPage(pages, orig))
			{
				return msg("ATT_PAGE_STORED", name);
			}
			AttachmentManager.setAttachmentCounts(m_order, false);
			return msg("ATT_STORED", name);
		}
		if ((name = mp.getParameter("cDelete")) != null)
		{
			boolean ok = AttachmentManager.deleteGeneric(DOMAIN, m_order, name);
			AttachmentManager.setAttachmentCounts(m_order, false);
			return msg(ok ? "ATT_DELETED" : "ATT_NOT_FOUND", name);
		}
		if ((name = mp.getParameter("cChangeType")) != null)
		{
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
			if (!AttachmentManager.existsGeneric(DOMAIN, m_order, name))
			{
				return msg("ATT_NOT_FOUND", name);
			}
			String rel = AttachmentManager.getRelativeFileNameGeneric(DOMAIN, m_order, name);
			String err = AttachmentManager.isPdf(name)
				? AttachmentManager.printPDF(AttachmentManager.getDirRoot() + "/" + rel, session)
				: AttachmentManager.printGS(rel, session);
			return err.trim().length() > 0 ? Helper.htmlEncode(err.trim()) : msg("ATT_PRINTED", name);
		}
		return null;
	}

	/** the upload of a study that another server owns is stored there; the message is the one that server gives */
	private String forwardUpload(IMSession session, String owner, MultipartRequest mp, String name)
	{
		if ((name == null) || "".equals(name))
		{
			mp.addOrReplaceParam("cName", mp.getFileNameFor("cFile"), MultipartRequest.MP_STRING_PARAM);
		}
		String answer = Proxy.forwardUpload(session, owner, "/cases/attachments.jsp");
		int i = (answer == null) ? -1 : answer.indexOf("<P class=message>");
		return (i == -1) ? msg("ATT_FORWARD_FAILED", owner) : answer.substring(i + 17, answer.indexOf("</P>", i));
	}

	private static String msg(String key, String arg)
	{
		return LocalizedMessage.getCompoundMessage(key, null, new Object[] {arg}, true);
	}

	private static String button(String field, String value, String key)
	{
		return "<BUTTON type=submit name=" + field + " value=\"" + Helper.htmlEncode(value) + "\">"
			+ LocalizedMessage.getSimpleMessage(key) + "</BUTTON>";
	}

	/** the doctypes an attachment can be given, as OPTIONs */
	private static String docTypeOptions(String selected)
	{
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
		int n = 0;
		String[] names = (m_order == null) ? null : AttachmentManager.getNamesGenericVisible(DOMAIN, m_order,
			session.regID, AttachmentManager.LOCATION.ATTACHMENTS, true);
		for (int i = 0; (names != null) && (i < names.length); i++, n++)
		{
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
			if (AttachmentManager.getAccess(o.m_docType, session.regID, AttachmentManager.LOCATION.ATTACHMENTS)
				!= AttachmentManager.ACCESS.NO)
			{
				n++;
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
		if (m_order == null)
		{
			return msg("ATT_NO_ORDER", m_studyUID);
		}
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
		String f = session.request.getParameter("cFileName");
		String scale = AttachmentManager.getImageScale();
		byte[] content = null;
		String mime = null;
		if ((f != null) && !f.contains(".."))
		{
			if (AttachmentManager.isMultiple(f))
			{
				session.out.print("<HTML><BODY>" + AttachmentManager.showMultiple(f, scale) + "</BODY></HTML>");
				return;
			}
			File file = new File(AttachmentManager.getDirRoot() + "/" + f);
			if (file.isFile())
			{
				content = java.nio.file.Files.readAllBytes(file.toPath());
				mime = java.net.URLConnection.guessContentTypeFromName(f);
			}
		}
		else if (f == null)
		{
			String study = session.request.getParameter("cStudy");
			String frame = session.request.getParameter("cFrame");
			Attachment a = AttachmentManager.getAttachment(session, (study != null) ? study : session.request.getParameter("cOrder"),
				study != null, session.request.getParameter("cFile"), session.request.getParameter("cStore"));
			if ((a != null) && (frame == null) && (a.getFrames().size() > 1))
			{
				String s = "";
				for (int i = 0; i < a.getFrames().size(); i++)
				{
					s += "<IMG width=" + scale + "% src='/cases/showattachment.jsp?" + session.request.getQueryString()
						+ "&cFrame=" + i + "'><BR>&nbsp;<BR>";
				}
				session.out.print("<HTML><BODY>" + s + "</BODY></HTML>");
				return;
			}
			if (a != null)
			{
				Frame fr = a.getFrames().get((frame == null) ? 0 : Integer.parseInt(frame));
				content = fr.getContent();
				mime = fr.getMimeType();
			}
		}
		if (content == null)
		{
			session.response.sendError(404);
			return;
		}
		session.out.clear();
		session.response.setContentType(mime);
		OutputStream os = session.response.getOutputStream();
		os.write(content);
		os.flush();
	}
}
