package mellevex.jsputil;

import java.io.IOException;
import java.io.Serializable;

/** one page (frame) of an attachment, as it is shown */
public abstract class Frame implements Serializable
{
	protected int    m_num;
	protected String m_name;

	protected Frame(int num, String name)
	{
		m_num = num;
		m_name = name;
	}

	public int getNum()
	{
		return m_num;
	}

	/** the page's file name in the attachment's folder, null for a single page */
	public String getName()
	{
		return m_name;
	}

	public abstract String getMimeType();

	/** the page as the browser gets it */
	public abstract byte[] getContent() throws IOException;
}
