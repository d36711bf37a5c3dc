package mellevex.jsputil;

/** an attachment kept as a file (or a folder of pages) of the scheduler */
public class SchedulerAttachment extends Attachment
{
	private String m_absFileName;

	/** a multi-page attachment: the pages are added after */
	public SchedulerAttachment(String id, String name, AttachmentManager.TYPE type, String docType, String absFileName)
	{
		super(id, name, type, docType);
		m_absFileName = absFileName;
	}

	public SchedulerAttachment(String id, String name, AttachmentManager.TYPE type, String docType, String absFileName,
							   SchedulerFrame frame)
	{
		this(id, name, type, docType, absFileName);
		addFrame(frame);
	}

	/** the file, or the folder of the pages */
	public String getAbsFileName()
	{
		return m_absFileName;
	}
}
