/*
 * A filter for File.list that passes every name not ending in AttachmentManager.DOCTYPE_POSTFIX.
 */
package mellevex.jsputil;

import java.io.File;
import java.io.FilenameFilter;

/** skips the doctype files */
class AttachmentManagerClosure implements FilenameFilter
{
	public boolean accept(File dir, String name)
	{
		return !name.endsWith(AttachmentManager.DOCTYPE_POSTFIX);
	}
}
