package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.IOException;

/** one frame of an image object of the archive, as JPEG */
public class PacsJpegFrame extends Frame
{
	private String m_studyUID;
	private String m_sopInstanceUID;

	/** frameNo counts from 1 */
	public PacsJpegFrame(int frameNo, String studyUID, String fname, String sopInstanceUID)
	{
		super(frameNo, fname);
		m_studyUID = studyUID;
		m_sopInstanceUID = sopInstanceUID;
	}

	public String getMimeType()
	{
		return "image/jpeg";
	}

	/** the frame converted by ImageMagick */
	public byte[] getContent() throws IOException
	{
		String file = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_studyUID) + "/" + m_name;
		Process p = new ProcessBuilder(IMEnvBase.getEnv("IMAGEMAGICK_HOME") + "/bin/convert",
			"dcm:" + file + "[" + (m_num - 1) + "]", "jpeg:-").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		return p.getInputStream().readAllBytes();
	}
}
