/*
 * A filter for File.list that keeps only the entries of dir that are directories.
 */
package mellevex.jsputil;

import java.io.File;
import java.io.FilenameFilter;

/** the domain folders */
class AttachmentManagerClosure4 implements FilenameFilter
{
	public boolean accept(File dir, String name)
	{
		return new File(dir, name).isDirectory();
	}
}
