package mellevex.jsputil;

import mellevex.util.RepositoryHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** the PDF encapsulated in an object of the archive */
public class PacsPdfFrame extends Frame
{
	private String m_studyUID;
	private String m_sopInstanceUID;

	public PacsPdfFrame(String studyUID, String fname, String sopInstanceUID)
	{
		super(0, fname);
		m_studyUID = studyUID;
		m_sopInstanceUID = sopInstanceUID;
	}

	public String getMimeType()
	{
		return "application/pdf";
	}

	/** the document's bytes: from its "%PDF" to the end of the object's file */
	public byte[] getContent() throws IOException
	{
		byte[] b = Files.readAllBytes(Paths.get(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_studyUID), m_name));
		int i = new String(b, StandardCharsets.ISO_8859_1).indexOf("%PDF");
		if (i == -1)
		{
			throw new IOException("no PDF in object " + m_sopInstanceUID);
		}
		return Arrays.copyOfRange(b, i, b.length);
	}
}
