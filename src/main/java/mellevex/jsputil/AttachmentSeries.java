package mellevex.jsputil;

/** the series an attachment is stored into the archive with */
public class AttachmentSeries
{
	/**
	 * the series UID and number, passed to dicomUpload as -e and -n
	 */
	public String m_seriesUID;
	public int    m_seriesNumber;

	public AttachmentSeries(String seriesUID, int seriesNumber)
	{
		m_seriesUID = seriesUID;
		m_seriesNumber = seriesNumber;
	}
}
