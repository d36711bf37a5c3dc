package mellevex.jsputil;

import java.io.File;
import java.util.Comparator;

/** the order of upload: oldest first, by name when stored at the same time */
class AttachmentManagerClosure2 implements Comparator<File>
{
	public int compare(File a, File b)
	{
		int c = Long.compare(a.lastModified(), b.lastModified());
		return c != 0 ? c : a.getName().compareToIgnoreCase(b.getName());
	}
}
