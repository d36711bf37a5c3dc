package mellevex.jsputil;

import java.io.File;
import java.io.FilenameFilter;

/** the admin files in the attachment root: files and multi-page folders, not the doctype files nor the domains */
class AttachmentManagerClosure3 implements FilenameFilter
{
	public boolean accept(File dir, String name)
	{
		File f = new File(dir, name);
		return !name.endsWith(AttachmentManager.DOCTYPE_POSTFIX) && (f.isFile() || new File(f, name + "#1.jpg").exists());
	}
}
