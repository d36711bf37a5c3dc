package mellevex.jsputil;

/** one file of an attachment: the whole of a single-page one, or one page */
public class AttFile
{
	public String                 m_name;
	public int                    m_frameNum;
	public AttachmentManager.TYPE m_type;
	public String                 m_docType;
	public String                 m_absFileName;

	public AttFile(String name, AttachmentManager.TYPE type, String docType, String absFileName)
	{
		this(name, 0, type, docType, absFileName);
	}

	public AttFile(String name, int frameNum, AttachmentManager.TYPE type, String docType, String absFileName)
	{
		m_name = name;
		m_frameNum = frameNum;
		m_type = type;
		m_docType = docType;
		m_absFileName = absFileName;
	}
}
