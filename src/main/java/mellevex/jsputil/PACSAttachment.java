package mellevex.jsputil;

/** an attachment kept as an object of the archive: an encapsulated PDF, or a secondary capture with its frames */
public class PACSAttachment extends Attachment
{
	private int m_cols;
	private int m_rows;

	public PACSAttachment(String studyUID, String fname, AttachmentManager.TYPE type, String docType, PacsPdfFrame frame)
	{
		super(studyUID, fname, type, docType);
		addFrame(frame);
	}

	public PACSAttachment(String studyUID, String fname, AttachmentManager.TYPE type, String docType, int cols, int rows)
	{
		super(studyUID, fname, type, docType);
		m_cols = cols;
		m_rows = rows;
	}
}
