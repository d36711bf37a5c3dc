package mellevex.jsputil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** a page stored as a file of the scheduler */
public class SchedulerFrame extends Frame
{
	private String m_relPath;
	private String m_mimeType;

	/** relPath: relative to the attachment root */
	public SchedulerFrame(int num, String name, String relPath, String mimeType)
	{
		super(num, name);
		m_relPath = relPath;
		m_mimeType = mimeType;
	}

	public String getRelPath()
	{
		return m_relPath;
	}

	public String getMimeType()
	{
		return m_mimeType;
	}

	public byte[] getContent() throws IOException
	{
		return Files.readAllBytes(Paths.get(AttachmentManager.getDirRoot(), m_relPath));
	}
}
