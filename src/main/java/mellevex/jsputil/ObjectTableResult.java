/*
 * A plain holder of one object-table row's fields, set once by the constructor and left public for
 * direct reading.
 */
package mellevex.jsputil;

import java.io.Serializable;

/** a row of the object table that is an attachment */
public class ObjectTableResult implements Serializable
{
	public String m_fname;
	public String m_sopiuid;
	public String m_docType;
	/**
	 * A number of frames, not a list of Frame objects.
	 */
	public int    m_frames;
	public int    m_cols;
	public int    m_rows;
	public String m_sopcluid;

	public ObjectTableResult(String fname, String sopiuid, String docType, int frames, int cols, int rows, String sopcluid)
	{
		m_fname = fname;
		m_sopiuid = sopiuid;
		m_docType = docType;
		m_frames = frames;
		m_cols = cols;
		m_rows = rows;
		m_sopcluid = sopcluid;
	}
}
