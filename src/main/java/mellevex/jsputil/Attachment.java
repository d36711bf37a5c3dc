/*
 * An attachment's id, name, type and document type, with its pages kept in m_frames in the order
 * that addFrame adds them.
 */
package mellevex.jsputil;

import java.io.Serializable;
import java.util.Vector;

/** an attachment of a study or an order, with its pages */
public abstract class Attachment implements Serializable
{
	protected String                 m_id;
	protected String                 m_name;
	protected AttachmentManager.TYPE m_type;
	protected String                 m_docType;
	/**
	 * A Vector, so adding and reading pages is synchronized; getFrames hands out this list itself,
	 * so a caller's changes reach the attachment.
	 */
	protected Vector<Frame>          m_frames = new Vector<Frame>();

	protected Attachment(String id, String name, AttachmentManager.TYPE type, String docType)
	{
		m_id = id;
		m_name = name;
		m_type = type;
		m_docType = docType;
	}

	public String getName()
	{
		return m_name;
	}

	public AttachmentManager.TYPE getType()
	{
		return m_type;
	}

	public String getDocType()
	{
		return m_docType;
	}

	public void setDocType(String docType)
	{
		m_docType = docType;
	}

	public void addFrame(Frame frame)
	{
		m_frames.add(frame);
	}

	public Vector<Frame> getFrames()
	{
		return m_frames;
	}
}
