/*
 * Stores uploaded attachment files on disk with their document-type metadata, and answers
 * attachment queries for scheduler orders and archive studies. Files live in per-domain repository
 * bins below the ATTACHMENT_DATA root, which RepositoryHandler locates or creates. A multi-page
 * attachment is a directory of page files, and a file's doctype sits beside it in a sidecar named
 * with DOCTYPE_POSTFIX. The upload paths move a temp file into place, may convert it to PDF, then
 * write the sidecar; the listing and counting paths read directory names, filter them by the
 * per-screen access from getAccess, and wrap them as attachment objects. The rmi* methods answer
 * locally when this device holds the data and otherwise forward the same call through
 * RMISubstitute toward the owning or source device.
 */
package mellevex.jsputil;

import mellevex.actions.DcPrintRep;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.tables.Result;
import mellevex.types.number.IMTypeATNM;
import mellevex.types.string.IMTypeiS;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class AttachmentManager
{
	static private String m_tempdir = IMEnvBase.getEnv("TMP");
	/**
	 * Root of all repositories, read once at class load. cutRoot strips this prefix to make names
	 * relative, and the relative-name methods (isMultiple(String), getNamesMultiple,
	 * deleteFileWithRelativeName, printGS) prepend it again.
	 */
	static private String m_dirroot = IMEnvBase.getEnv("ATTACHMENT_DATA");
	/**
	 * Read from the same environment key as m_dirroot, so admin files are kept directly in the
	 * attachment root, with no repository bin in between.
	 */
	static private String m_admindirroot = IMEnvBase.getEnv("ATTACHMENT_DATA");
	/**
	 * Extensions that isImage and isPdf compare against the lower-cased text after the last dot.
	 */
	static public final String SCANTO_JPG = "jpg";
	static public final String SCANTO_PDF = "pdf";

	/**
	 * Runs the createUID tool under UTILS_HOME with the single argument "series" and returns its
	 * trimmed output. A non-zero exit, a null output and a blank output each raise IMException, so
	 * a caller never receives an empty UID.
	 */
	public static String genSeriesUID() throws IMException
	{
		String   ret;
		String[] pComm = null;
		Vector<String> vComm = new Vector<String>();

		vComm.add(IMEnvBase.getEnv("UTILS_HOME") + "/bin/createUID");
		vComm.add("series");
		pComm = vComm.toArray(new String[0]);
		RunCommandResult rc = Helper.runCommandEx(pComm);

		if (rc.getExitCode() != 0)
		{
			throw new IMException("Generate series UID error: " + rc.getError());
		}

		if (rc.getOutput() == null)
		{
			throw new IMException("Generated series UID is NULL");
		}

		// Trimming drops the trailing newline of the tool output before the emptiness check;
		// output of only whitespace therefore counts as empty.
		ret = rc.getOutput().trim();
		if ("".equals(ret))
		{
			throw new IMException("Generated series UID is empty");
		}

		Syslog.debugLog("genSeriesUID", "Generated Series UID: " + ret);
		return ret;
	}

	/**
	 * Finds a series number in the study or order that is not yet used, starting from the
	 * doctype's configured number (default "1"). The start is read as hex and kept as decimal text
	 * for the SQL comparison. Used numbers at or above it are read in order, and the candidate
	 * advances while it matches a used one. The result goes back to the caller in hex. On a parse
	 * or SQL failure the raw start value is returned unconverted.
	 */
	public static String getSeriesNumber(String  orderID_StudyUID, // order ID in case of Scheduler, studyuid in case of PACS
										 String  doctype, // ID, or maybe null (which is 1)
										 String  sopuid)  // if NULL, then the first free is good
	{
		Helper.DEBUG("DicomUpload", "doctype:"+doctype);
		String startNumber = "1";

		// A null doctype, or a doctype whose series-number column is null, keeps the start at "1".
		if (doctype != null)
		{
			startNumber = getDoctypeSeriesNumberFromID(doctype);
			if (startNumber == null)
			{
				startNumber = "1";
			}
		}

		Helper.DEBUG("DicomUpload", "startNumber: " +startNumber);

		String srnb;
		try
		{
			ResultSet result	= null;
			String query		= null;
			String srnm, syui, srui;

			srnm = IMBaseFieldManager.staticGetDbName("SRNM");// number
			syui = IMBaseFieldManager.staticGetDbName("SYUI");// order / study uid
			srui = IMBaseFieldManager.staticGetDbName("SRUI");// series uid

			try
			{
				srnb = startNumber;
				// The start is parsed as hex: "A" becomes the decimal text "10". A value that is
				// not hex, such as "G", returns the start unchanged without any query.
				int aa = Integer.valueOf(srnb, 16).intValue();
				srnb = "" + aa;
			}
			catch(Throwable t)
			{
				Helper.ERRORLOG("DicomUpload", "hex convert exception, number:" + startNumber );
				return startNumber; // original
			}

			// The candidate is inlined as decimal text, and only rows at or above it are read. The
			// loop stops at the first row that differs from the candidate and takes the candidate
			// as unused. Example: candidate 10 and a first row of 12 stop at once, and 10 is
			// returned as "a".
			query = "select distinct "+srnm+" from " + IMEnvBase.getEnv("OBJECTTBL") +
				" where " + syui + "=? AND "+srnm + " >= "+srnb+" ORDER BY " + srnm;
			Helper.DEBUG("DicomUpload", "query: " + query);
			PreparedStatement st1 = IMEnv.getDB().prepareStatement(query);
			st1.setString(1, orderID_StudyUID);
			result = st1.executeQuery();

			while(result.next())
			{
				String aux = result.getString(srnm);
				Helper.DEBUG("DicomUpload", "Found seriesNumber: '" + aux + "'");
				Helper.DEBUG("DicomUpload", "seriesHex: '" + srnb + "'" );

				// 08A and 8A must be the same:
				if ( srnb.equals(aux) )
				{
					// With a sopuid, a used number still ends the search when one of its series
					// UID values equals sopuid, so an object for an existing series keeps that
					// series' number. Without a match, or without a sopuid, the candidate
					// advances.
					if ( sopuid != null )
					{
						// if find the seriesUID, gotit, so go!
						boolean match=false;
						query = "select distinct "+srui+" from " + IMEnvBase.getEnv("OBJECTTBL") +
								" where " + syui + "=? AND "+srnm+" = "+aux;

						Helper.DEBUG("DicomUpload","query2: "+query);
						PreparedStatement st2 = IMEnv.getDB().prepareStatement(query);
						st2.setString(1, orderID_StudyUID);
						ResultSet rs2 = st2.executeQuery();
						while(rs2.next())
						{
							String sersuid = rs2.getString(srui);
							if (sopuid.equals(sersuid))
							{
								// found!
								match = true;
								break;
							}
						}
						if (match)
						{
							break;
						}
					}
				}
				else
				{
					// series number not used, so it is good
					break;
				}

				// The next candidate is IMTypeiS.getNextValue of the current one, read again as
				// hex into decimal text. If that parse fails, the loop ends and keeps the current
				// candidate. If the rows run out first, the candidate already advanced past the
				// last matched row is kept.
				aux = IMTypeiS.getNextValue(srnb);

				try
				{
					int aa = Integer.valueOf(aux, 16).intValue();
					aux = "" + aa;
				}
				catch(Throwable t)
				{
					Helper.ERRORLOG("DicomUpload", "hex convert exception (1), nextValue:" + aux);
					break;
				}

				Helper.DEBUG("DicomUpload", "nextValue: '" + aux + "'");
				srnb = aux;
			}// while RS next
		}// try
		catch(SQLException eee)
		{
			// On a database error the raw doctype start value is returned, not a hex conversion of
			// it.
			Helper.ERRORLOG("MySQL Exception:" + Helper.throwable2String(eee));
			return startNumber; //original
		}

		Helper.DEBUG("DicomUpload", "seriesNumber (0):" + srnb);

		// The decimal candidate is returned as lower-case hex, so 10 becomes "a". If the
		// conversion fails, the doctype's raw start value is returned instead.
		try
		{
			startNumber = Integer.toHexString(Integer.valueOf(srnb));
		}
		catch(Throwable t)
		{
			Helper.DEBUG("DicomUpload", "hex convert exc (1), number:" + srnb );
		}

		return startNumber;
	}// getSeriesNumber

	/**
	 * function "genAttachmentSeries"
	 */
	public static AttachmentSeries genAttachmentSeries(
		String studyUID,
		String docTypeID
	)
		throws SQLException, IMException
	{
		// The hex result of getSeriesNumber is parsed back to an int: "a" gives 10. When it does
		// not parse, number keeps 1. Because no sopuid is passed, every used number is skipped.
		int    number = 1;
		String tnum   = getSeriesNumber(studyUID, docTypeID, null);
		String uid;

		try
		{
			number = Integer.parseInt(tnum, 16);
		}
		catch(Throwable t)
		{
		}

		Syslog.debugLog("genAttachmentSeries", "Series Number: " + number);

		// A new UID is generated on every call, and a failure of the external tool propagates as
		// IMException after the series number has already been chosen.
		uid = genSeriesUID();
		Syslog.debugLog("genAttachmentSeries", "Generated Series UID: " + uid);

		return new AttachmentSeries(uid, number);
	}// genAttachmentSeries


	/**
	 * function "isDocumentPACStype"
	 *
	 */
	public static boolean isDocumentPACStype(String doctype)
	{
		// Only the behaviors "Study" and "Image" count, compared case-sensitively. A doctype with
		// no row, or with a null behavior, gives false.
		String behavior = getBehavior(doctype);

		if (behavior == null)
		{
			return (false);
		}

		if ( "Study".equals(behavior) || "Image".equals(behavior))
		{
			return (true);
		}

		return (false);
	}

	/**
	 * function "getBehavior"
	 *
	 */
	public static String getBehavior(String doctype)
	{
		String behavior = null;

		// A null doctype is looked up as DEFAULT_DOCTYPE.
		if (doctype == null)
		{
			doctype = DEFAULT_DOCTYPE;
		}

		try
		{
			ResultSet   rs;

			String query = null;
			String dtbe;

			dtbe = IMBaseFieldManager.staticGetDbName("DTBE");

			query = "select "+dtbe+" from " + IMEnvBase.getEnv("DOCTYPETBL") +
				" where " + IMBaseFieldManager.staticGetDbName("DTUI") +
				"=?";

			Helper.DEBUG("query: " + query);
			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, doctype);
			rs      = st.executeQuery();

			// If several rows match, the last one read wins. If none match, the result stays null,
			// and an SQL error is logged and also gives null.
			while(rs.next())
			{
				behavior = rs.getString(dtbe);
			}

			st.close();
		}
		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
				Helper.throwable2String(eee));
		}

		return behavior;
	}

	/**
	 * function "getDocumentTypesID"
	 *
	 */
	public static List<String> getDocumentTypesID(String behavior)
	{
		// Never returns null. A null behavior returns the empty list at once, and an SQL error
		// returns whatever rows were gathered before it.
		List<String> ret = new ArrayList<String>();

		if (behavior == null)
		{
			return (ret);
		}

		try
		{
			ResultSet   rs;

			String query = null;
			String aux   = null;
			String dtui, dtna, dtbe;

			dtui = IMBaseFieldManager.staticGetDbName("DTUI");
			dtna = IMBaseFieldManager.staticGetDbName("DTNA");
			dtbe = IMBaseFieldManager.staticGetDbName("DTBE");

			// Keeps the rows with the given behavior whose Doctype_D column is 'no', leaves out
			// DEFAULT_DOCTYPE, and returns the IDs in display-name order.
			query =
				"select " + dtui + " from " + IMEnvBase.getEnv("DOCTYPETBL") +
				" where " + dtbe + "=? AND " +
				" Doctype_D='no' AND "+
				dtui + " != '" + DEFAULT_DOCTYPE + "' " +
				"order by " + dtna;

			Helper.DEBUG("query: " + query);
			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, behavior);
			rs      = st.executeQuery();

			while(rs.next())
			{
				aux = rs.getString(dtui);

				if (aux != null)
				{
					ret.add(aux);
				}
			}

			st.close();
		}
		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
				Helper.throwable2String(eee));
		}

		return ret;
	}

	/**
	 * function "getDocumentTypesDisplay"
	 *
	 */
	public static List<String> getDocumentTypesDisplay(String cat)
	{
		// Same filter and ordering as getDocumentTypesID, but it selects the display names.
		// getDoctypeData builds its text from this list.
		List<String> ret = new ArrayList<String>();

		if (cat == null)
		{
			return (ret);
		}

		try
		{
			ResultSet   rs;

			String query = null;
			String aux   = null;
			String dtna, dtui, dtbe;

			dtna = IMBaseFieldManager.staticGetDbName("DTNA");
			dtui = IMBaseFieldManager.staticGetDbName("DTUI");
			dtbe = IMBaseFieldManager.staticGetDbName("DTBE");

			query =
				"select " + dtna + " from " + IMEnvBase.getEnv("DOCTYPETBL") +
				" where " + dtbe + "=? AND "+
				" Doctype_D='no' AND "+
				dtui + " != '" + DEFAULT_DOCTYPE + "' "+
				" order by " + dtna;

			Helper.DEBUG("getDocumentTypesDisplay", "query: " + query);
			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, cat);
			rs = st.executeQuery();

			while (rs.next())
			{
				aux = rs.getString(dtna);

				if (aux != null)
				{
					ret.add(aux);
				}
			}

			st.close();
		}
		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
				Helper.throwable2String(eee));
		}

		return ret;
	}

	/**
	 * function "isImage"
	 *
	 */
	public static boolean isImage(String s)
	{
		// Decides by extension only, case-insensitively, after the last dot. "X.Tiff" is an image,
		// but "x.tif" and a name without a dot are not.
		if (s == null)
		{
			return false;
		}

		int i = s.lastIndexOf(".");

		if (i == -1)
		{
			return false;
		}

		s = s.substring(i+1).toLowerCase();

		return (
			SCANTO_JPG.equals(s) || "jpeg".equals(s) || "gif".equals(s) ||
			"tiff".equals(s) || "png".equals(s) || "bmp".equals(s)
			);
	}

	/**
	 * function "isPdf"
	 *
	 */
	public static boolean isPdf(String s)
	{
		// Same rule as isImage, with "pdf" as the only match: "A.PDF" is true.
		if (s == null)
		{
			return false;
		}

		int i = s.lastIndexOf(".");

		if (i == -1)
		{
			return false;
		}

		s = s.substring(i+1).toLowerCase();

		return (SCANTO_PDF.equals(s));
	}

	/**
	 * function "getTempDir"
	 *
	 */
	public static String getTempDir()
	{
		return m_tempdir;
	}

	/**
	 * function "exists"
	 *
	 * This function expects the "logical" name of the "domain"
	 * (patient/order/generic) and entities (ordernums).
	 * @param domain: the directory name in /attachment
	 * @param ord: ordernum in case of scheduler counts,
	 * in case of pacs it is studyiuid.
	 * @param filename: the name of the file
	 */
	public static boolean exists(String domain, String ord, String filename)
	{
		// A null location means the repository has no bin for this id, so nothing can exist in it.
		String actdir = getRepositoryDir(domain, ord);

		if (actdir == null)
		{
			return false; // doesnt exist if dir in which it itself is located ,doesnt exist
		}

		// An attachment counts as present either as the file itself or as the multi-page directory
		// named after the file without its extension. For "scan.jpg", either "scan.jpg" or a
		// directory "scan" qualifies.
		String needname = actdir + "/" + filename;
		String multiplelink = getNameWithoutExtension(needname);
		File location = new File(needname);
		File dirlocation = new File(multiplelink);

		return (location.exists() || dirlocation.exists());
	}// exists

	/**
	 * function "existsGeneric"
	 *
	 */
	public static boolean existsGeneric(
		String domain, String ord,
		String filename
	)
	{
		// Generic attachments use the same layout under the domain "generic/<domain>".
		return exists(makeGenericName(domain), ord, filename);
	}// existsGeneric

	/**
	 * function "existsGenericDirectory"
	 *
	 */
	public static boolean existsGenericDirectory(String domain, String ord)
	{
		// Unlike exists, this tests the bin directory itself, so an existing but empty bin gives
		// true.
		String actDir = getRepositoryDir(makeGenericName(domain), ord);
		if (actDir == null) return false;
		return (new File(actDir)).exists();
	}// existsGenericDirectory

	/**
	 * function "isMultipleAbs"
	 *
	 * absolute file name
	 */
	public static boolean isMultipleAbs(String filename)
	{
		// A multi-page attachment is stored as a directory, so being a directory is the whole
		// test. A missing path gives false.
		return (new File(filename)).isDirectory();
	}

	/**
	 * function "isMultiple"
	 *
	 * relative path
	 */
	public static boolean isMultiple(String filename)
	{
		// filename is relative to the attachment root, as produced by cutRoot or
		// getRelativeFileName.
		return isMultipleAbs(getDirRoot() + "/" + filename);
	}

	/**
	 * function "isMultiple"
	 *
	 */
	public static boolean isMultiple(String domain, String ord, String filename)
	{
		File l;
		// Unlike exists, the name is tested exactly as given, without stripping its extension, so
		// "scan.jpg" is false even when a page directory "scan" exists.
		String actdir = getRepositoryDir(domain, ord);
		if (actdir == null) return false;
		String needname = actdir + "/" + filename;
		l = new File(needname);

		return l.isDirectory();
	}

	/**
	 * function "isMultipleGeneric"
	 *
	 */
	public static boolean isMultipleGeneric(
		String domain, String ord,
		String filename
	)
	{
		return isMultiple(makeGenericName(domain), ord, filename);
	}

	/**
	 * function "create"
	 *
	 * The domain is the actual type (patientfile, orderfile etc.)
	 * while the ordnum identifies the "bin-id" for AttachmentManager
	 * (order in case of scheduler, studyiuid if case of pacs),
	 * The filename contains a relative path...
	 * this is the "logical" filename.
	 *
	 * If this filename has no extension, ".jpg" is appended.
	 *
	 * For jpg files the multiple image directory with the same name
	 * is deleted.
	 */
	public static boolean create(
		String domain, String ordnum,
		String filename, String tmpname_originalfile, boolean overwrite,
		boolean convertToPDF, String docType
	) throws IMException
	{
		Helper.DEBUG("normal create, type:"+domain+" ,id:"+ordnum+" ,name:"+filename);

		// createDir creates the repository bin on demand. The mkdirs below also creates the
		// location on disk when the repository returned a path that does not exist yet.
		String  actdir = createDir(domain, ordnum);
		Helper.DEBUG("actdir:"+actdir);
		File loc;
		File tmpFile;
		File jpgFile;

		loc = new File(actdir);
		if (!(loc.exists()))
		{
			if (!(loc.mkdirs()))
			{
				throw new RuntimeException("Couldn't create directory " + actdir + " in Upload");
			}
		}

		// From here on, filename is the absolute target path inside the bin.
		filename = makeFileName(domain, ordnum, filename);
		Helper.DEBUG("needname:"+filename);
		loc = new File(filename);
		tmpFile = new File(tmpname_originalfile);

		// When a target exists and overwrite is false, the method returns before anything moves,
		// and the temp file stays where it was.
		if (loc.exists())
		{
			if (!overwrite)
			{
				return false;
			}
		}

		// Conversion writes a PDF next to the target, with the extension forced to ".pdf", and
		// deletes the temp file. filename then becomes that PDF path, so the doctype sidecar is
		// attached to the converted file.
		if (convertToPDF)
		{
			filename = convertToPDF(tmpname_originalfile,filename,true); //filename = path
		}
		else
		{
			String ext = getExtension(filename);

			// A name without an extension is stored as JPEG: "page" becomes "page.jpg".
			if ("".equals(ext))
			{
				ext = ".jpg";
				filename += ext;
			}

			// Only the exact lower-case ".jpg" enters this branch. "photo.JPG" keeps its name, and
			// any "photo" page directory stays in place.
			if (".jpg".equals(ext))
			{
				//delete previous multiple jpg's only here:
				String aux = getNameWithoutExtension(filename);
				// fname rebuilds the same path as filename. The second overwrite check matters
				// when a missing extension was just appended, because the first check tested the
				// name without ".jpg".
				String fname = aux+ext;
				jpgFile = new File(fname);

				if (jpgFile.exists())
				{
					if (!overwrite)
					{
						return false;
					}
				}

				// A page directory left by an earlier multi-page scan of the same name is removed,
				// so the single file replaces it, and getDocType stops reading the old first page.
				if (new File(aux).exists())
				{
					// we have multiple directory only in case of JPGs.
					// deletion:
					Helper.removeDirectoryRecursively(aux);
					Helper.DEBUG("Directory deleted:"+ aux);
				}

				loc = jpgFile;
			}

			// A false result from renameTo raises RuntimeException. The checked IMException of the
			// signature is not used for this.
			if (!tmpFile.renameTo(loc))
			{
				throw new RuntimeException("Couldn't rename file " + tmpname_originalfile + " to " + filename);
			}
		}

		// The sidecar is written after the content and only for a non-empty docType. An old
		// sidecar stays when docType is empty.
		createDocType(filename, docType);

		return true;
	}
	// create

	/**
	 * function "getNameWithoutExtension"
	 *
	 */
	public static String getNameWithoutExtension(String filename)
	{
		// Strips an extension only from the last path element; a dot before the last '/' or '\' is
		// ignored. "dir.v2/scan" stays whole, while "dir/scan.tar.gz" becomes "dir/scan.tar".
		int last1 = filename.lastIndexOf("/");
		int last2 = filename.lastIndexOf("\\");
		int last = -1;

		if (last1 > last2)
		{
			last = last1;
		}
		else
		{
			last = last2;
		}

		int i = filename.lastIndexOf(".");

		if (i == -1)
		{
			return filename;
		}

		if ((last != -1) && (i < last))
		{
			return filename;
		}

		return filename.substring(0,i);
	}// getNameWithoutExtension

	/**
	 * function "getExtension"
	 *
	 */
	public static String getExtension(String filename)
	{
		// Counterpart of getNameWithoutExtension. It returns the extension with its dot, ".gz" for
		// "dir/scan.tar.gz", or "" when the last element has no dot.
		int last1 = filename.lastIndexOf("/");
		int last2 = filename.lastIndexOf("\\");
		int last = -1;

		if (last1 > last2)
		{
			last = last1;
		}
		else
		{
			last = last2;
		}

		int i = filename.lastIndexOf(".");

		if (i == -1)
		{
			return "";
		}

		if ((last != -1) && (i < last))
		{
			return "";
		}

		return filename.substring(i);
	}// getExtension

	/**
	 * function "getRelativeName"
	 *
	 */
	public static String getRelativeName(String filename) // without path
	{
	    // Keeps the text after the last '/' or '\': "a/b\c.jpg" gives "c.jpg". A name without a
	    // separator comes back unchanged.
	    int last1 = filename.lastIndexOf("/");
	    int last2 = filename.lastIndexOf("\\");
	    int last = -1;

	    if (last1 > last2)
	        last = last1;
	    else
	        last = last2;

	    if (last!= -1)
	    {
	        filename = filename.substring(last+1);
	    }

	    return filename;
	}// getRelativeName

	/**
	 * function "getBaseName"
	 *
	 */
	public static String getBaseName(String fileName)
	{
		// Takes the last path element, drops its extension, then cuts at the first '_':
		// "/tmp/scan_3.jpg" gives "scan". deleteTempsByName rebuilds the numbered temp names from
		// this base.
		if (fileName == null)
		{
			return (null);
		}

		String ret;

		ret = getNameWithoutExtension(getRelativeName(fileName));
		int i = ret.indexOf("_");

		if (i != -1)
		{
			ret = ret.substring(0, i);
		}

		return (ret);
	}// getBaseName

	/**
	 * function "nameMultiple"
	 *
	 */
	public static int nameMultiple(String filename)
	{
		// Reads the page index after the first '_' of the bare name and returns it plus one.
		// "scan_0.jpg" gives 1 and "scan_4.jpg" gives 5, so a zero-based upload index becomes a
		// one-based page number. "scan.jpg" gives -1, because "scan" itself does not parse.
		int ret = -1;

		Helper.DEBUG("nameMultiple", "Called, filename: "+ filename);

		if (filename==null)
		{
			return ret;
		}

		filename = getRelativeName(filename);
		Helper.DEBUG("nameMultiple", "relative name: " + filename);
		filename = getNameWithoutExtension(filename);

		String aux = filename;
		int i = aux.indexOf("_");
		if (i!= -1)
		{
			// base aux as getBaseName
			aux = aux.substring(i+1);
		}

		Helper.DEBUG("filename trimmed:",aux);

		try
		{
			ret = Integer.parseInt(aux);
			ret++; // next
		}
		catch(Throwable t)
		{
		}

		return ret;
	}// nameMultiple

	/**
	 * function "createScanned"
	 *
	 * Stores one page of a scanned document. The pages of a multi-page
	 * document are collected in a directory named after the file; after
	 * the last page they are optionally converted into a single pdf.
	 *
	 *	@param filenameScan: name of the scanned page, the part after "_" is the page index
	 *	@param domain: e.g. orderfolder
	 *	@param ordnum: bin
	 *	@param filename: the target name
	 *	@param tmpname_originalfile: tmp
	 *	@param numberOfFiles: number of pages
	 *	@param convertToPdf: convert the pages into a pdf after the last one
	 */
	public static boolean createScanned(String filenameScan,
										String domain,
										String ordnum,
										String filename, String tmpname_originalfile, boolean overwrite,
										boolean jpg,
										String numberOfFiles,
										boolean adminfile,
										boolean convertToPdf,
										String docType)
		throws IMException
    {
		Helper.DEBUG("createScanned", "Called, ");

		// -1 means the upload is treated as a single file. It changes only when more than one page
		// is announced and the scan name carries a numeric suffix.
		int pagenum = -1;

		String actdir;
		int pageCount = 0;

		try
		{
			// A missing or non-numeric page count stays 0, which takes the single-file path.
			pageCount = Integer.parseInt(numberOfFiles);
		}
		catch(Exception x)
		{
		}

		if (pageCount > 1)
		{
			// "scan_0.jpg" gives page 1. A name without a numeric suffix still gives -1, even
			// inside a multi-page upload.
			pagenum = nameMultiple(filenameScan);
		}

		// The single-file paths apply convertToPdf directly to this file. adminfile takes
		// precedence over jpg, and jpg selects the generic domain.
		if (pagenum == -1)
		{
			// the first or the only one file
			// calling the old procedures
			if (adminfile)
			{
				return createAdmin(filename, tmpname_originalfile, overwrite,
								   convertToPdf, docType);
			}
			else if (jpg)
			{
				return createGeneric(domain, ordnum,
									 filename, tmpname_originalfile, overwrite,
									 convertToPdf, docType);
			}
			else
			{
				return create(domain, ordnum,
							  filename, tmpname_originalfile, overwrite,
							  convertToPdf, docType);
			}
		}// if

		// Same three destinations as the single-file branch: the admin root, the generic domain,
		// or the plain domain.
		if (adminfile)
		{
			actdir = getAdminDir();
		}
		else if (jpg)
		{
			actdir = createDir(makeGenericName(domain), ordnum);
		}
		else
		{
			actdir = createDir(domain, ordnum);
		}

		File edir = new File(actdir);
		if (!(edir.exists()))
		{
			Helper.DEBUG("createScanned","Directory not exists: "+ actdir + " in Upload");
			boolean c=edir.mkdirs();
			if (!c)
			{
				Helper.DEBUG("createScanned","Couldn't create directory " + actdir + " in Upload");
				throw new RuntimeException("Couldn't create directory " + actdir + " in Upload");
			}
		}
		else
		{
			Helper.DEBUG("createScanned","Directory exists: "+ actdir + " in Upload");
		}

		String ext = getExtension(filename);

		// Page files are stored as JPEG, so a ".pdf" or missing extension becomes ".jpg" for them,
		// and any other extension is kept.
		if ( ("".equals(ext)) || ((".pdf").equals(ext)))
		{
			ext = ".jpg";
		}

		// The page directory is named after the target without its extension: target "report.pdf"
		// gives directory "report".
		String baseName = getNameWithoutExtension(filename);

		if (adminfile)
        {
			filename = makeAdminFileName(baseName);
		}
		else if (jpg)
        {
			filename = makeFileName(makeGenericName(domain), ordnum, baseName);
		}
		else
        {
			filename = makeFileName(domain, ordnum, baseName);
		}

		File el = new File(filename);

		// Page 1 starts the document. An existing directory is wiped and recreated when overwrite
		// is set; without overwrite the upload is refused.
		if (pagenum == 1)
		{
			if (el.exists())
			{
				Helper.DEBUG("createScanned","Directory exists: "+ filename + " in Upload");
				if (!overwrite)
				{
					Helper.DEBUG("createScanned","not overwrite!");
					return false; // we can not, we have been set so...
				}
				else
				{
					Helper.removeDirectoryRecursively(filename);
					Helper.DEBUG("createScanned","Directory deleted: "+ filename + " in Upload");
					boolean d=el.mkdirs();
					if (!d)
					{
						Helper.DEBUG("createScanned","Couldn't create directory " + filename + " in Upload");
						throw new RuntimeException("Couldn't create directory " + filename + " in Upload");
					}
					else
					{
						Helper.DEBUG("createScanned","Directory created: "+ filename + " in Upload");
					}
				}
			}
			else
			{
				boolean d=el.mkdirs();
				if (!d)
				{
					Helper.DEBUG("createScanned","Couldn't create directory " + filename + " in Upload");
					throw new RuntimeException("Couldn't create directory " + filename + " in Upload");
				}
				else
				{
					Helper.DEBUG("createScanned","Directory created: "+ filename + " in Upload");
				}
			}
		}
		else // pagenum != 1
		{
			// Later pages only make sure the directory exists, so they are added to what page 1
			// created and never clear it.
			if (!el.exists())
			{
				Helper.DEBUG("createScanned","Directory not exists " + filename + " in Upload, file number: "+ pagenum);
				boolean d=el.mkdirs();
				if (!d)
				{
					Helper.DEBUG("createScanned","Couldn't create directory " + filename + " in Upload");
					throw new RuntimeException("Couldn't create directory " + filename + " in Upload");
				}
			}
		}

		String aux = filename; // save the dir name
		// Page files are named base#page+ext: page 3 of "report" becomes "report/report#3.jpg".
		// getDocType reads the doctype of a whole directory from its "#1.jpg" page.
		filename += "/" + baseName +"#"+pagenum+ext;
		Helper.DEBUG("filename composed:",filename);

		File pageFile = new File(filename);
		File tmpFile = new File(tmpname_originalfile);

		// An existing page file is kept unless overwrite is set; returning false leaves the temp
		// file unmoved.
		if (pageFile.exists())
		{
			if (!overwrite)
			{
				return false;
			}
		}

		if (!tmpFile.renameTo(pageFile))
		{
			throw new RuntimeException("Couldn't rename file " + tmpname_originalfile + " to " + filename);
		}

		// Every page gets its own sidecar, which getGenericAttachment and getNonGenericAttachment
		// fall back on when the first page has none.
		createDocType(filename, docType);

		// Conversion starts when the page whose number equals pageCount arrives, such as page 4 of
		// 4. No other page triggers it.
		if (convertToPdf && pagenum==pageCount)
        {
			// aux is the directory of the pages
			// pages 1 to pageCount in their order (a "*" would list page 10 before page 2)
			convertToPDF(aux + "/" + baseName + "#%d" + ext + "[1-" + pageCount + "]", aux + ".pdf", false);
			// The PDF is written beside the page directory as "<dir>.pdf" and gets the doctype.
			// Only after that is the page directory removed, so a failed conversion throws first
			// and the pages remain.
			createDocType(aux + ".pdf", docType);

			// delete the directory of the pages
			Helper.removeDirectoryRecursively(aux);
		}// convert to pdf: yes

		return true;
	// createScanned
	}

	/**
	 * function "createGeneric"
	 *
	 * The function simply calls the "create" on the generic subdirectory.
	 */
	public static boolean createGeneric(
		String domain, String ordnum,
		String modname, String tmpname, boolean overwrite,
		boolean convertToPDF, String docType
	) throws IMException
	{
		// Identical to create except for the "generic/" domain prefix.
		return create(makeGenericName(domain), ordnum, modname, tmpname, overwrite,
					  convertToPDF, docType);
	}// createGeneric

	/**
	 * function "createAdmin"
	 *
	 */
	public static boolean createAdmin(
		String filename, String tmpname_originalfile, boolean overwrite,
		boolean convertToPDF, String docType
	) throws IMException
	{
		// Admin files are placed straight under the admin root with no repository lookup, and no
		// directory is created for a subpath in filename.
		filename = makeAdminFileName(filename);
		File loc = new File(filename);
		File tmpFile = new File(tmpname_originalfile);

		if (loc.exists())
		{
			if (!overwrite)
			{
				return false;
			}
		}

		if (convertToPDF)
		{
			// As in create, conversion forces the ".pdf" extension, deletes the temp file and
			// returns the new path for the sidecar.
			filename = convertToPDF(tmpname_originalfile, filename, true);
		}
		else
		{
			// Unlike create, a failed move raises IMException rather than RuntimeException.
			if (!tmpFile.renameTo(loc))
			{
				throw new IMException("Couldn't rename file " + tmpname_originalfile + " to " + filename);
			}
		}

		createDocType(filename, docType);

		return true;
	}

	/**
	 * function "dontOverwrite"
	 *
	 * works also with directories.
	 */
	public static boolean dontOverwrite(String filename) throws IMException
	{
		// Deletes an existing path and returns true; false means nothing was there. File.delete
		// removes only files and empty directories, so a non-empty page directory raises
		// IMException.
		File x = new File(filename);

		if (x.exists())
		{
			if (!x.delete())
			{
				throw new IMException("Couldn't delete file " + filename);
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * function "dontOverwriteGeneric"
	 *
	 */
	public static boolean dontOverwriteGeneric(String filename) throws IMException
	{
		// Takes a complete path, so it behaves exactly like dontOverwrite.
		return dontOverwrite(filename);
	}

	/**
	 * function "getNamesGenericVisible"
	 *
	 */
	public static String[] getNamesGenericVisible(
		String domain, String ordnum,
		String user, LOCATION location, boolean sort
	)
	{
		// attachments
		String[] names = getNames(makeGenericName(domain), ordnum, sort);

		// null when the generic bin is unknown or missing.
		if (names == null)
		{
			return (null);
		}

		List<String> ret = new ArrayList<String>();
		ACCESS      access;
		String      doctype;

		// Each name's doctype comes from its sidecar, or from the first page for a directory, and
		// is checked for this user and screen. YES and HIDDEN keep the name, and any other result
		// drops it.
		for (int i=0; i<names.length; i++)
        {
			doctype = getDocType(getFileGeneric(domain, ordnum, names[i]));
			access  = getAccess(doctype, user, location);

			if ( (ACCESS.YES.equals(access)) || (ACCESS.HIDDEN.equals(access)) )
            {
				ret.add(names[i]);
			}
		}

		return ret.toArray(new String[0]);
	}

	/**
	 * function "getNames"
	 *
	 */
	public static String[] getNames (String domain, String ordnum)
	{
		return getNames(domain, ordnum, false);
	}

	/**
	 * function "getNames"
	 *
	 */
	public static String[] getNames(String domain, String ordnum, boolean sort)
	{
		// Returns null when the repository has no bin for the id or the bin is missing on disk.
		String actDir = makeDirName(domain, ordnum);

		if (actDir == null)
		{
			return null;
		}

		File actDirFile = new File(actDir);

		if ( !actDirFile.exists() )
		{
			return null;
		}

		// Both modes apply m_notDocTypeFilter. The unsorted mode still orders names
		// case-insensitively through Helper, while sort=true orders File objects with
		// AttachmentManagerClosure2 and then takes their names.
		if(!sort)
		{
			return Helper.sortCaseInSensitive(
				actDirFile.list(m_notDocTypeFilter));
		}

		File[] names = actDirFile.listFiles(m_notDocTypeFilter);
		Arrays.sort(names, new AttachmentManagerClosure2());

		return (Helper.getNamesFromFiles(names));
	}

	/**
	 * function "getNamesGeneric"
	 *
	 */
	public static String[] getNamesGeneric(String domain, String ordnum)
	{
		return getNames(makeGenericName(domain), ordnum);
	}

	/**
	 * function "getNamesGeneric"
	 *
	 */
	public static String[] getNamesGeneric(
		String domain, String ordnum,
		boolean sort
	)
	{
		return getNames(makeGenericName(domain), ordnum, sort);
	}

	/**
	 * function "getAdminNames"
	 *
	 */
	public static String[] getAdminNames()
	{
		String actDir = getAdminDir();

		File dir = new File(actDir);

		if (!dir.exists())
		{
			return null;
		}

		// Filtered by AttachmentManagerClosure3 and ordered by natural String order, which is
		// case-sensitive, unlike getNames.
		String[] ret = dir.list(new AttachmentManagerClosure3());
		Arrays.sort(ret);

		return ret;
	}

	/**
	 * function "getNamesMultiple"
	 *
	 */
	public static String[] getNamesMultiple (String subname)
    {
		// subname is relative to the attachment root.
		return getNamesMultipleAbs(getDirRoot()+"/"+subname);
	}

	/**
	 * function "getNamesMultipleAbs"
	 *
	 */
	public static String[] getNamesMultipleAbs(String name_with_extension)
	{
		// Lists a page directory through the same filter as getNames, sorted case-insensitively,
		// and returns null when the path is missing.
		String actDir = name_with_extension;

		File actDirFile = new File(actDir);

		if (!(actDirFile.exists()))
		{
			return null;
		}

		return Helper.sortCaseInSensitive(
			actDirFile.list(m_notDocTypeFilter));
	}

	/**
	 * function "getMultipleNum"
	 *
	 */
	public static int getMultipleNum(String domain, String ordnum, String filename)
	{
		String[] names = getNamesMultipleAbs(getFile(domain,ordnum,filename));

		if (names == null)
		{
			return 0;
		}
		else
		{
			return names.length;
		}
	}

	/**
	 * function "getMultipleNumGeneric"
	 *
	 */
	public static int getMultipleNumGeneric(String domain, String ordnum, String filename)
    {
		String fileName;

		// A missing attachment, or a path with no listing, counts as 0 pages.
		fileName = getFileGeneric(domain, ordnum, filename);

		if (fileName == null)
        {
			return 0;
		}

		String[] names = getNamesMultipleAbs(fileName);

		if (names == null)
        {
			return 0;
		}
		else
        {
			return names.length;
		}
	}

	/**
	 * function "getFile"
	 *
	 */
	public static String getFile(String domain, String ordnum, String filename)
	{
		// Returns the absolute path only when something exists there, whether a file or a page
		// directory; otherwise null.
		String needname = makeFileName(domain, ordnum, filename);

		if (needname == null) return null;

		File location = new File(needname);

		if (location.exists())
		{
			return needname;
		}
		else
		{
			return null;
		}
	} // getFile

	/*
	 * function "getFileLink"
	 * the returned string is the part of the file name starting with "/attachment/"
	 */
	public static String getFileLink(String type, String ordnum, String filename)
	{
		// Builds a URL path that starts at the "/attachment/" segment of the absolute path. It
		// returns null when the file is missing or the path has no such segment.
		String needname = makeFileName(type, ordnum, filename);

		if (needname == null) return null;

		File location = new File(needname);

		if (location.exists())
		{
			int pos = needname.indexOf("/attachment/");

			if (pos == -1)
			{
				return null;
			}

			// The directory part is kept verbatim and only filename is URL-encoded, with any '+'
			// from the encoder turned into "%20". For needname ".../attachment/o/7/a.pdf" and
			// filename "a.pdf", the kept prefix is "/attachment/o/7/".
			return (needname.substring(pos, needname.length() - filename.length()) + Helper.URLEncode(filename).replace("+", "%20"));
		}
		else
		{
			return null;
		}
	}// getFileLink

	/**
	 * function "getFileGeneric"
	 *
	 */
	public static String getFileGeneric(
		String domain, String ordnum,
		String filename
	)
	{
		return getFile(makeGenericName(domain), ordnum, filename);
	}

	/**
	 * function "getAdminFile"
	 *
	 */
	public static String getAdminFile(String filename)
	{
		// filename is relative to the admin root and must exist on disk to be returned.
		String needname = getAdminDir()+"/"+filename;
		File location = new File(needname);
		Helper.DEBUG("getAdminFile","needname:"+needname);

		if (location.exists())
		{
			Helper.DEBUG("getAdminFile","exists");
			return needname;
		}
		else
		{
			return null;
		}
	}// getAdminFile

	/**
	 * function "releaseFile"
	 */
	public static boolean releaseFile(String domain, String ordnum, String filename)
	{
		return true;
	}

	/**
	 * function "delete"
	 *
	 */
	public static boolean delete(String domain, String ordnum, String filename) throws IMException
	{
		// The debug log records the translated absolute path before the existence check.
		String needname = makeFileName(domain, ordnum, filename);
		Syslog.debugLog("AttachmentManager", "delete('" + domain + "','" + ordnum + "','" + filename + "') : translated filename is" + needname);
		File loc = new File(needname);

		if (loc.exists())
		{
			String aux = makeRelativeToRootFileName(domain,ordnum,filename);
			// The multi-page test uses the root-relative name of the same bin. A page directory is
			// removed together with its pages and their sidecars, which is why this branch skips
			// deleteDocType.
			if (isMultiple(aux))
			{
				// delete the whole directory if multiple
				Helper.removeDirectoryRecursively(needname);

				return true;
			}
			else
			{
				if (!(loc.delete()))
				{
					throw new IMException("Couldn't delete file " + needname);
				}
				// The sidecar is removed only after the file is gone; deleteDocType merely logs
				// when there is none.
				deleteDocType(needname);

				return true;
			}
		}
		else
		{
			// A leftover sidecar is removed even when the attachment is missing, while false still
			// reports that no attachment was deleted.
			deleteDocType(needname);

			return false;
		}
	}

	/**
	 * function "deleteAdmin"
	 *
	 */
	public static boolean deleteAdmin(String filename) throws IMException
	{
		// Same steps as delete, with the path under the admin root.
		filename = getAdminDir()+"/"+filename;
		File loc = new File(filename);

		if (loc.exists())
		{
			if (isMultipleAbs(filename))
			{
				// delete the whole directory if multiple
				Helper.removeDirectoryRecursively(filename);

				return true;
			}
			else if (!(loc.delete()))
			{
				throw new IMException("Couldn't delete file " + filename);
			}

			deleteDocType(filename);

			return true;
		}
		else
		{
			deleteDocType(filename);

			return false;
		}
	}

	/**
	 * function "deleteFileWithRelativeName"
	 *
	 */
	public static boolean deleteFileWithRelativeName(String filename) throws IMException
	{
		// filename is relative to the attachment root, as returned by getRelativeFileName.
		String needname = m_dirroot + "/" + filename;
		Helper.DEBUG("AMDelete","needname:"+needname);
		File loc = new File(needname);

		if (loc.exists())
		{
			if (isMultiple(filename))
			{
				// delete the whole directory if multiple
				Helper.removeDirectoryRecursively(needname);

				return true;
			}
			else
			{
				if (!(loc.delete()))
				{
					throw new IMException("Couldn't delete file " + needname);
				}
			}

			deleteDocType(needname);

			return true;
		}// exists
		else
		{
			deleteDocType(needname);

			return false;
		}
	}// deleteFileWithRelativeName

	/**
	 * function "deleteGeneric"
	 *
	 */
	public static boolean deleteGeneric(
		String domain, String ordnum,
		String filename
	) throws IMException
	{
		return delete(makeGenericName(domain), ordnum, filename);
	}

	/**
	 * function "getRelativeFileName"
	 * domain:ordnum:path,relative to root directory AND repository included
	 */
	public static String getRelativeFileName(String domain, String ordnum, String filename)
	{
		// Builds the name whether or not the file exists. With root "/data" and bin
		// "/data/order/a/b", it returns "order/a/b/scan.jpg".
		String needname = getRepositoryDir(domain, ordnum);
		if (needname == null) return null;
		needname = cutRoot(needname);

		return needname+"/"+filename;
	}// getRelativeFileName

	/**
	 * function "getRelativeFileNameGeneric"
	 *
	 */
	public static String getRelativeFileNameGeneric(
		String domain, String ordnum,
		String filename
	)
	{
		String needname = getRepositoryDir(makeGenericName(domain), ordnum);

		if (needname == null) return null;
		needname = cutRoot(needname);

		return needname+"/"+filename;
	}

	/**
	 * function "getDirRoot"
	 *
	 */
	public static String getDirRoot()
	{
		return m_dirroot;
	}

	/**
	 * function "deleteEmptyGenericID"
	 *
	 */
	public static boolean deleteEmptyGenericID(
		String domain, String ordnum,
		boolean recursive
	)
	{
		// The generic bin of the id is removed.
		String needname = makeGenericDirName(domain,ordnum);
		File loc = new File(needname);

		if (!(loc.exists()))
        {
			Helper.DEBUG("no deletion of generic ID dir (dir not exists ):"+needname);
			return false;
		}

		// In recursive mode the bin is removed with all its content. Otherwise File.delete
		// succeeds only on an empty directory, and the result reports that.
		if (recursive)
        {
			Helper.removeDirectoryRecursively(loc.getAbsolutePath());

			return true;
		}
		else
        {
			return loc.delete();
		}
	}

	/**
	 * function "deleteEmptyGenericMultipleJPG"
	 *
	 */
	public static boolean deleteEmptyGenericMultipleJPG(
		String domain, String ordnum,
		String filename
	)
	{
		// File.delete removes only an empty directory, so this succeeds only after all pages are
		// gone.
		String needname = makeGenericFileName(domain,ordnum, filename);
		File loc = new File(needname);

		if (!(loc.exists()))
        {
			Helper.DEBUG("no deletion of generic Multiple JPG dir (dir not exists ):"+needname);
			return false;
		}

		return loc.delete();
	}

	/***************** rename id *****************/

	/**
	 * function "renameID"
	 *
	 * @param oldid
	 * @param newid
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public static boolean renameID (String oldid, String newid)
	{
		// First pass: the top-level domains except "generic". Second pass: the domains below
		// "generic".
		boolean flag = renameID(m_dirroot, oldid, newid, "generic");

		// The second pass runs even when the first failed, and a failure in either makes the
		// result false.
		if (!renameID(m_dirroot + "/generic", oldid, newid, null))
		{
			flag = false;
		}

		return flag;
	}

	/**
	 * function "renameID"
	 *
	 * @param rootDir
	 * @param oldid
	 * @param newid
	 * @param strSkip
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	private static boolean renameID(String rootDir, String oldid, String newid, String strSkip)
	{
		File   fTemp = null;
		File   fDir = new File (rootDir);
		String strDirAbs = null;

		if (!fDir.exists())
		{
			return false;
		}

		// AttachmentManagerClosure4 chooses which entries of rootDir are treated as domains.
		String[] domains = fDir.list (new AttachmentManagerClosure4());

		for (int i = 0; i < domains.length; i++)
		{
		    String s = domains[i];

		    if ((s == null) || s.equals(strSkip))
		    {
				continue;
		    }

		    // Asking for the old id's bin creates it when absent. A null result stops the whole
		    // pass with false, leaving the domains already moved as they are.
		    strDirAbs = getOrCreateRepositoryDirAbs(rootDir + "/" + s + "/repository", oldid, rootDir + "/" + s);

			if (strDirAbs == null)
			{
				return false;
			}

			fTemp = new File(strDirAbs);

			// File.delete succeeds only on an empty directory, so only a bin holding files goes on
			// to be moved.
			if (!fTemp.exists() || fTemp.delete())
			{
				continue; // no dir (or an empty one, just made), so no issue
			}

			// The new id's bin is created when needed, so renameTo often meets an existing
			// directory and falls back to moving files one by one.
			strDirAbs = getOrCreateRepositoryDirAbs(rootDir + "/" + s + "/repository", newid, rootDir + "/" + s);

			if (strDirAbs == null)
			{
				return false;
			}

			if (!fTemp.renameTo(new File(strDirAbs)))
			{
				// the new id has files already: the old id's files join them, none overwritten
				for (File f : fTemp.listFiles())
				{
					// A name present in both bins stops the merge with false, and the files
					// already moved stay in the new bin.
					File to = new File(strDirAbs, f.getName());
					if (to.exists() || !f.renameTo(to)) return (false);
				}
				// The emptied old bin is then removed.
				fTemp.delete();
			}
		}

		return (true);
	}

	/**
	 * function "getImageScale"
	 *
	 */
	public static String getImageScale()
	{
		// Reads ImageScale.cfg through ConfigFileResult from SCHEDULER_HOME/cfg and the
		// SCHEDULER_CONFIG location. Each row whose value parses as an int replaces the scale, so
		// the last valid row wins, and "100" stays when none parses. A value " 80" is ignored
		// because parseInt does not trim.
		Result result =
			new ConfigFileResult(
				"ImageScale.cfg",
				IMEnvBase.getEnv("SCHEDULER_HOME") + "/cfg",
				IMEnvBase.getEnv("SCHEDULER_CONFIG"));
		String scale = "100";

		while (result.next())
		{
			String x = result.getValue("");

			try
			{
				int temp = Integer.parseInt(x);
				scale = "" + temp;
			}
			catch(Throwable t)
			{
				Helper.DEBUG("getImageScale","Bad value in ImageScale.cfg: "+ x);
			}
		}

		return scale;
	}// getImageScale

	/**
	 * function "showMultiple"
	 *
	 */
	public static String showMultiple(String filename)
	{
		// Renders the pages at 100 percent width.
		return showMultiple(filename,"100");
	}// showMultiple

	/**
	 * function "showMultiple"
	 *
	 * filename is relative to the attachment root directory
	 */
	public static String showMultiple(String filename, String scale)
	{
		// Builds one IMG tag per page file, each pointing at showattachment.jsp with the
		// root-relative page path URL-encoded in cFileName and HTML-encoded in alt. scale is
		// inserted as given, and a missing directory gives an empty string.
		String[] names = getNamesMultiple(filename);
		String str = "";

		String z;

		if (names != null)
		{
			for (int i = 0; i < names.length ; i++)
			{
				z = filename +"/"+ names[i];
				str +=	"<IMG width="+scale+"% src='/cases/showattachment.jsp?cFileName="+
						Helper.URLEncode(z) + "' "+ "alt='"+Helper.htmlEncode(z)+"'><BR>&nbsp;<BR>";
			}
		}

		return str;
	}// showMultiple

	/**
	 * function "getPrinterForIP"
	 *
	 */
	public static String getPrinterForIP(String ip)
	{
		// Returns the first printer, in priority order, whose CONF/printers/localIPs-<printer>.cfg
		// treats the client IP as local; null when none does.
		List<String> list = DcPrintRep.getPrintersPrioritized();

		for(int i = 0; i < list.size(); ++i)
		{
			String p = list.get(i);

			if (LocalIp.isLocal(ip, IMEnvBase.getEnv("CONF")+"/printers/localIPs-"+p+".cfg"))
			{
				return (p);
			}
		}

		return (null);
	}// getPrinterForIP

	/**
	 * function "addLPParamsToCMD"
	 *
	 */
	private static List<String> addLPParamsToCMD(List<String> cmd, IMSession session)
	{
		// An lpparams request parameter overrides the configured options even when it is empty,
		// and it is split on whitespace into separate arguments. Only when the parameter is absent
		// are the options of the printer matched to the client IP appended.
		String lpparams = session.request.getParameter("lpparams");

		if (lpparams != null)
		{
			if (lpparams.length() > 0)
			{
				StringTokenizer st = new StringTokenizer(lpparams);

				while (st.hasMoreTokens())
				{
					cmd.add(st.nextToken());
				}
			}
		}
		else
		{
			// getPrinterForIP may return null here; the result passes straight to getPrinterOps.
			String[] pTemp = DcPrintRep.getPrinterOps(getPrinterForIP(session.regIP));

			for(int i = 0; i < pTemp.length; ++i)
			{
				cmd.add(pTemp[i]);
			}
		}

		return (cmd);
	}// addLPParamsToCMD

	/**
	 * function "getPrinters"
	 *
	 */
	public static String[] getPrinters(IMSession session)
	{
		List<String> printers   = new ArrayList<String>();
		// Collects the token after each "-d" as a printer name: lpparams "-d lp1 -o x -d lp2"
		// gives [lp1, lp2]. The choice between lpparams and the IP-matched printer options is the
		// same as in addLPParamsToCMD.
		String       lpparams   = session.request.getParameter("lpparams");

		if (lpparams != null)
		{
			if (lpparams.length() > 0)
			{
				// parsing lpparams if present
				StringTokenizer st = new StringTokenizer(lpparams, "\n ");

				while (st.hasMoreTokens())
				{
					String aux = st.nextToken();

					// A trailing "-d" with nothing after it is ignored.
					if ("-d".equals(aux) && st.hasMoreTokens())
					{
						printers.add(st.nextToken());
					}
				}
			}
		}
		else
		{
			String[] pTemp = DcPrintRep.getPrinterOps(getPrinterForIP(session.regIP));

			for(int i = 0; i < pTemp.length; ++i)
			{
				Helper.DEBUG("getPrinters", "param: "+ pTemp[i]);

				if ("-d".equals(pTemp[i]) && ((i+1) < pTemp.length) && (pTemp[i+1] != null))
				{
					printers.add(pTemp[i + 1]);
				}
			}
		}

		return printers.toArray(new String[0]);
	}// getPrinters

	/**
	 * function "getPrinterInfo"
	 *
	 */
	public static String getPrinterInfo(IMSession session)
	{
		// Returns an HTML line such as "Printing on the following printer(s): lp1, lp2<BR>", or
		// the system-default wording when no "-d" is found.
		String ret = "";
		String[] printers = getPrinters(session);

		Helper.DEBUG("getPrinterInfo", "printers found: " + printers);

		if ((printers == null) || (printers.length == 0))
        {
			ret += "Printing on the system default printer";
		}
		else
        {
			ret += "Printing on the following printer(s): ";

			for(int i = 0; i < printers.length; i++)
            {
				ret += printers[i];

				if ((printers.length > 1) && (i < (printers.length-1)))
                {
					ret += ", ";
				}
			}
		}

		ret += "<BR>";

		return ret;
	}// getPrinterInfo

	/**
	 * getPrinterInfoOnButton
	 *
	 */
	public static String getPrinterInfoOnButton(IMSession session)
	{
		// Returns a button-label fragment: two printers read " lp1 and lp2", and no printer gives
		// " default printer".
		String ret = "";
		String[] printers = getPrinters(session);

		Helper.DEBUG("getPrinterInfo", "printers found: " + printers);

		if ((printers == null) || (printers.length == 0))
		{
			ret += " default printer";
		}
		else
		{
			ret += " ";

			for(int i = 0; i < printers.length; i++)
			{
				ret += printers[i];

				if ((printers.length > 1) && (i < (printers.length-1)))
				{
					ret += " and ";
				}
			}
		}

		return ret;
	}// getPrinterInfoOnButton

	/**
	 * function "printGS"
	 *
	 */
	public static String printGS(String filename, IMSession session) throws Throwable
	{
		Helper.DEBUG("Printing: AttachmentManager::printGS","file:"+filename);

		// The command is the printGS.sh script, then the file argument, then the printer options
		// from addLPParamsToCMD.
		List<String> cmd = new ArrayList<String>();
		cmd.add(IMEnvBase.getEnv("SCHEDULER_HOME") + "/printGS.sh");

		// filename is relative to the attachment root. All pages of a directory go into one
		// argument, as absolute paths separated by spaces, rather than as separate arguments.
		if (isMultiple(filename)) // filename is relative and contains the images
		{
			// loop to create the parameter string
			String temp="";
			String paths[]= getNamesMultiple(filename);

			if (paths != null)
			{
				for(int i = 0; i < paths.length; ++i)
				{
					temp += (getDirRoot() + "/" + filename + "/" + paths[i]) + " ";
				}
			}

			filename = temp.trim();
			cmd.add(filename);
		}//if
		else
        {
			// not multiple:
			cmd.add(getDirRoot() + "/" + filename); // a normal filename
		}

		cmd = addLPParamsToCMD(cmd, session);
		Helper.DEBUG("AttachmentManager::printGS","command: "+cmd);

		// The result is the script's error output; the exit code is not part of what callers
		// receive.
		RunCommandResult rc = Helper.runCommandEx(cmd.toArray(new String[0]));
		Helper.DEBUG("AttachmentManager::printGS","print result: "+rc);

		return rc.getError();
	}// printGS

	/**
	 * function "printPDF"
	 *
	 */
	public static String printPDF(String filename, IMSession session) throws Throwable
	{
		Helper.DEBUG("Printing: AttachmentManager::printPDF","file:"+filename);

		List<String> cmd = new ArrayList<String>();
		// filename is passed as given, without the root prefix that printGS adds.
		cmd.add(IMEnvBase.getEnv("SCHEDULER_HOME") + "/printPdf.sh");
		cmd.add(filename);

		cmd = addLPParamsToCMD(cmd, session);
		Helper.DEBUG("AttachmentManager::printPDF","comand: "+cmd);

		RunCommandResult rc = Helper.runCommandEx(cmd.toArray(new String[0]));

		Helper.DEBUG("AttachmentManager::printPDF","print result: "+rc);

		return rc.getError();
	}// printPDF

	/**
	 * function "printHTML"
	 *
	 */
	public static String printHTML(String strPrintURL, IMSession session,
								   DBLDSEntry scheduler_dblds)
		throws Throwable
    {
		// With a layout entry, the entry is written to a temp file whose name is appended as
		// "&cTmpEntryName=...", so strPrintURL must already carry a query string.
		if(scheduler_dblds != null)
        {
			String tmpFilename = DBLDSEntry.writeTmpFile(session, scheduler_dblds);
			strPrintURL += "&cTmpEntryName=" + tmpFilename;
		}

		Helper.DEBUG("Printing: AttachmentManager::printHTML","PrintURL:"+strPrintURL);

		List<String> cmd = new ArrayList<String>();
		cmd.add(IMEnvBase.getEnv("SCHEDULER_HOME")+"/printPage.sh");
		cmd.add(strPrintURL);

		cmd = addLPParamsToCMD(cmd, session);

		Helper.DEBUG("Printing: AttachmentManager::printHTML","Command: "+cmd);

		RunCommandResult rc = Helper.runCommandEx(cmd.toArray(new String[0]));

		Helper.DEBUG("AttachmentManager::printHTML","print result: "+rc);

		return rc.getError();
	}// printHTML

	/**
	 * function "convertToPDF"
	 *
	 * relative or absolute
	 */
	public static String convertToPDF(String source, String dest, boolean deleteorig)
	{
		// Runs convert from IMAGEMAGICK_HOME with source, which may be a path or a page pattern,
		// and dest. A dest that does not end in ".pdf" (case-insensitive) is rewritten, so
		// "scan.jpg" becomes "scan.pdf", and that final dest is returned.
		List<String> cmd = new ArrayList<String>();

		cmd.add(IMEnvBase.getEnv("IMAGEMAGICK_HOME") + "/bin/convert");
		cmd.add(source);
		//if not, then the convert fails:
		if(!(".pdf".equals(getExtension(dest).toLowerCase())))
		{
			dest = getNameWithoutExtension(dest)+".pdf";
		}
		cmd.add(dest);

		Helper.DEBUG("DicomUpload convertoPDF command:" + cmd.toString());

		RunCommandResult rc = Helper.runCommandEx(cmd.toArray(new String[0]),null);

		// A non-zero exit raises RuntimeException. create and createScanned do not catch it, so
		// the upload fails with the source still in place.
		if (rc.getExitCode()!=0)
		{
			Helper.ERRORLOG("Couldn't execute command: " + cmd.toString() +
				", Error message: "+rc.getError());
			throw new RuntimeException("Couldn't convert " + source + " to " + dest + ": " + rc.getError().trim());
		}

		// The source is deleted only after a successful conversion, and a failed delete is only
		// logged. createScanned passes false because its source is a page pattern, not a single
		// file.
		if (deleteorig)
		{
			// delete temp file
			if(!(new File(source)).delete())
			{
				Helper.ERRORLOG("Couldn't delete tmp file: "+source);
			}
		}

		return dest;
	}// convertToPDF

	/**
	 * function "getScanTargetType"
	 *
	 */
	public static String getScanTargetType()
    {
		// Reads "targettype" through DualPropsConfigReader from scan.conf in CONF and in
		// CASES_HOME/cfg, defaulting to an empty string.
		return new DualPropsConfigReader(
			IMEnvBase.getEnv("CONF") + "/scan.conf",
			IMEnvBase.getEnv("CASES_HOME") + "/cfg/scan.conf").getProperty("targettype",""
		);
	}// getScanTargetType

	/**
	 * function "getScanSettings"
	 *
	 */
	public static String getScanSettings()
    {
		// Same two scan.conf files; "settings" defaults to the string "true".
		return new DualPropsConfigReader(
			IMEnvBase.getEnv("CONF") + "/scan.conf",
			IMEnvBase.getEnv("CASES_HOME") + "/cfg/scan.conf").getProperty("settings","true"
		);
	}// getScanSettings

	/**
	 * function "getGenericAttachmentCount"
	 *
	 */
	public static int getGenericAttachmentCount(
		String ord, String filename,
		String user,
		LOCATION location,
		boolean notScheduler,
		boolean scheduler
	)
	{
		// Counts the displayable frames of one generic order attachment. It returns 0 when the
		// file is missing, excluded by the two switches or denied, the page count for a directory,
		// and 1 for a single file.
		Syslog.debugLog(
			"getGenericAttachmentCount",
			"Order: " + ord + "; Name: " + filename + "; USER: " +
				user + " (PACS: " + notScheduler +
				"; Sched: " + scheduler + ")"
		);

		// The attachment must exist in the generic order bin before anything else is checked.
		String fileGeneric = getFileGeneric("order", ord, filename);
		if (fileGeneric == null) // attachment name must exist here!
		{
			Syslog.debugLog(
				"getGenericAttachmentCount",
				"Order: " + ord + "; Name: " + filename + "; NOT FOUND"
			);

			return 0;
		}

		String rootgen = getRelativeFileNameGeneric("order", ord, filename);
		// The doctype drives both filters below: only ACCESS.NO hides the attachment, and HIDDEN
		// still counts.
		String docType = getDocType(fileGeneric);
		boolean pacsType = isDocumentPACStype(docType);

		// notScheduler keeps only PACS-behavior doctypes, and scheduler drops them. With both true
		// every attachment is excluded, and with both false none is.
		if ((notScheduler && !pacsType) || (scheduler && pacsType))
		{
			Syslog.debugLog(
				"getGenericAttachmentCount",
				"Order: " + ord + "; Name: " + filename +
					"; EXCLUDE (is PACS type: " + pacsType + " )"
			);

			return 0;
		}

		// filtering acc docType:
		if (getAccess(docType, user, location) == ACCESS.NO)
		{
			Syslog.debugLog(
				"getGenericAttachmentCount",
				"Order: " + ord + "; Name: " + filename + "; DISPLAY NONE"
			);

			return 0;
		}

		// The directory check uses the name as given; the page count comes from the root-relative
		// path built above.
		if (isMultipleGeneric("order", ord, filename))// checking multiple JPGs
		{
			// multiple
			String[] mp = getNamesMultiple(rootgen);

			if (mp == null)
			{
				Syslog.debugLog(
					"getGenericAttachmentCount",
					"Order: " + ord + "; Name: " + filename +
						"; MULTIFRAME - NULL"
				);

				return 0;
			}
			else
			{
				Syslog.debugLog(
					"getGenericAttachmentCount",
					"Order: " + ord + "; Name: " + filename +
					"; MULTIFRAME - " + mp.length
				);

				return mp.length;
			}
		}
		else
		{
			// single
			Syslog.debugLog(
				"getGenericAttachmentCount",
				"Order: " + ord + "; Name: " + filename + "; SINGLEFRAME "
			);

			return 1;
		}
	}// getGenericAttachmentCount

	/**
	 * function "getGenericAttachment"
	 *
	 */
	public static SchedulerAttachment getGenericAttachment(String ordnum, String filename)
	{
		// Returns null when the generic order file is missing. A PDF, by extension, becomes one
		// application/pdf frame, a page directory one image/jpeg frame per page, and any other
		// file a single image/jpeg frame. All frame paths are root-relative.
		String fileGeneric = getFileGeneric("order", ordnum, filename);
		if (fileGeneric == null) return null;

		String rootgen = getRelativeFileNameGeneric("order", ordnum, filename);
		String docType = getDocType(fileGeneric);

		// The PDF test runs first, so a file named "x.pdf" is never treated as a page directory.
		if (isPdf(fileGeneric))
		{
			SchedulerAttachment attachment =
				new SchedulerAttachment(
					ordnum,
					filename,
					TYPE.PDF,
					docType,
					fileGeneric,
					new SchedulerFrame(0, null, rootgen, "application/pdf")
				);

			return attachment;
		}
		else
		{
			if (isMultipleGeneric("order", ordnum, filename))
			{
				// multiple
				String[] mp = getNamesMultiple(rootgen);
				String    aux;

				if (mp == null)
				{
					return null;
				}

				SchedulerAttachment attachment =
					new SchedulerAttachment(
						ordnum,
						filename,
						TYPE.JPEG,
						docType,
						fileGeneric
					);

				for(int i = 0; i < mp.length; ++i)
				{
					// When the directory's doctype, read from its "#1.jpg" page, is null, the
					// first page whose sidecar exists supplies it.
					aux = getDocType(fileGeneric + "/" + mp[i]);

					if (attachment.getDocType() == null)
					{
						attachment.setDocType(aux);
					}

					aux = rootgen+"/"+mp[i];
					// Frame numbers start at 0 and follow the listing order of getNamesMultiple.
					attachment.addFrame(new SchedulerFrame(i, mp[i], aux, "image/jpeg"));
				}

				return attachment;
			}
			else
			{
				// single
				SchedulerAttachment attachment =
					new SchedulerAttachment(
						ordnum,
						filename,
						TYPE.JPEG,
						docType,
						fileGeneric,
						new SchedulerFrame(0, null, rootgen, "image/jpeg")
					);

				return attachment;
			}
		}
	}// getGenericAttachment

	/**
	 * function "getNonGenericAttachmentCount"
	 *
	 */
	public static int getNonGenericAttachmentCount(
		String ordnum,
		String filename,
		String user,
		LOCATION location
	)
	{
		// Same counting as getGenericAttachmentCount for the plain order domain, without the PACS
		// and scheduler switches.
		String file = getFile("order", ordnum, filename);
		if (file == null) return 0;

		String relName = getRelativeFileName("order", ordnum, filename);

		String doctype = getDocType(file);

		if (getAccess(doctype, user, location) == ACCESS.NO)
        {
			return (0);
		}

		if (isMultiple("order", ordnum, filename))
        {
			// multiple
			String[] mp = getNamesMultiple(relName);

			if (mp == null) return 0;
			return mp.length;
		}
		else
        {
			// single
			return 1;
		}
	}// getNonGenericAttachmentCount

	/**
	 * function "getNonGenericAttachment"
	 *
	 */
	public static SchedulerAttachment getNonGenericAttachment (String ordnum, String filename)
    {
		// Same construction as getGenericAttachment for the plain order domain.
		String file = getFile("order", ordnum, filename);
		if (file == null) return null;

		String relName = getRelativeFileName("order", ordnum, filename);
		String docType = getDocType(file);

		if (isPdf(file))
		{
			SchedulerAttachment attachment =
				new SchedulerAttachment(
					ordnum,
					filename,
					TYPE.PDF,
					docType,
					file,
					new SchedulerFrame(0, null, relName, "application/pdf")
				);

			return attachment;
		}
		else
		{
			if (isMultiple("order", ordnum, filename))
			{
				// multiple
				String[] mp = getNamesMultiple(relName);

				if (mp == null)
				{
					return null;
				}

				SchedulerAttachment attachment =
					new SchedulerAttachment(
						ordnum,
						filename,
						TYPE.JPEG,
						docType,
						file
					);

				String aux;

				for(int i = 0; i < mp.length; ++i)
				{
					aux = getDocType(file + "/" + mp[i]);

					if (attachment.getDocType() == null)
					{
						attachment.setDocType(aux);
					}

					aux = relName+"/"+mp[i];
					attachment.addFrame(new SchedulerFrame(i, mp[i], aux, "image/jpeg"));
				}

				return attachment;
			}
			else
			{
				// single
				SchedulerAttachment attachment =
					new SchedulerAttachment(
						ordnum,
						filename,
						TYPE.JPEG,
						docType,
						file,
						new SchedulerFrame(0, null, relName, "image/jpeg")
					);

				return attachment;
			}
		}
	}// getNonGenericAttachment

	/**
	 * function "getGenericAttachmentsCount"
	 *
	 */
	public static int getGenericAttachmentsCount(
		String ordnum,
		String user,
		LOCATION location
	)
	{
		// Calls the full version with notScheduler false and scheduler true, which leaves out
		// PACS-behavior doctypes.
		return (getGenericAttachmentsCount(ordnum, user, location, false, true));
	}// getGenericAttachmentsCount

	/**
	 * function "listGenericAttachments"
	 *
	 */
	public static Vector<SchedulerAttachment> listGenericAttachments(String ordnum)
	{
		// All doctypes are included.
		return (listGenericAttachments(ordnum, false));
	}// listGenericAttachments

	/**
	 * function "getGenericAttachmentsCount"
	 *
	 */
	public static int getGenericAttachmentsCount(
		String ordnum,
		String user,
		LOCATION location,
		boolean notScheduler,
		boolean scheduler
	)
	{
		int n = 0;
		// Uses the unsorted listing, since the order of names does not affect a sum.
		String[] names = getNamesGeneric("order", ordnum);
		if (names == null) return 0;

		for(int i = 0; i < names.length; ++i)
		{
			n += getGenericAttachmentCount(ordnum, names[i],
										   user, location,
										   notScheduler, scheduler);
		}

		return n;
	}// getGenericAttachmentsCount

	/**
	 * function "listGenericAttachments"
	 *
	 */
	public static Vector<SchedulerAttachment> listGenericAttachments(
		String ordnum,
		boolean pacsTypeOnly
	)
	{
		// Uses the sorted listing through AttachmentManagerClosure2. Names that no longer resolve
		// are skipped, and an empty result is returned as null, not as an empty Vector.
		String[] names = getNamesGeneric("order", ordnum, true);
		SchedulerAttachment attachment;
		Vector<SchedulerAttachment> ret = new Vector<SchedulerAttachment>();

		if (names == null)
		{
			return null;
		}

		for (int i = 0; i < names.length; i++)
		{
			attachment = getGenericAttachment(ordnum, names[i]);

			// With pacsTypeOnly, only doctypes with the "Study" or "Image" behavior are kept.
			if ((attachment != null) &&
				(!pacsTypeOnly || isDocumentPACStype(attachment.getDocType()))
			)
			{
				ret.add(attachment);
			}
		}

		return (ret.isEmpty())?null:ret;
	}// listGenericAttachments

	/**
	 * function "getNonGenericAttachmentsCount"
	 *
	 */
	public static int getNonGenericAttachmentsCount(
		String ordnum,
		String user,
		LOCATION location
	)
    {
		// Every name of the plain order bin is counted through getNonGenericAttachmentCount, which
		// applies the access check per name.
		int n = 0;
		String[] names = getNames("order", ordnum);

		if (names == null)
		{
			return 0;
		}

		for(int i = 0; i < names.length; ++i)
		{
			n += getNonGenericAttachmentCount(ordnum, names[i], user, location);
		}

		return n;
	}// getNonGenericAttachmentsCount

	/**
	 * function "listNonGenericAttachments"
	 *
	 */
	public static Vector<SchedulerAttachment> listNonGenericAttachments(String ordnum)
	{
		// Sorted listing, as in listGenericAttachments; null instead of an empty Vector.
		String[] names = getNames("order", ordnum, true);
		Vector<SchedulerAttachment> ret = new Vector<SchedulerAttachment>();
		SchedulerAttachment       attachment;

		if (names == null)
		{
			return null;
		}

		for (int i = 0; i < names.length; i++)
        {
			attachment = getNonGenericAttachment(ordnum, names[i]);

			if (attachment != null)
			{
				ret.add(attachment);
			}
		}

		return (ret.isEmpty())?null:ret;
	}// listNonGenericAttachments

	/**
	 * function "getAttachmentsCount"
	 *
	 */
	public static int getAttachmentsCount(
		String ordnum,
		String user, LOCATION location,
		boolean notScheduler, boolean schedulerToo
	)
	{
		// schedulerToo adds the plain order files and is also passed as the scheduler switch of
		// the generic count, so PACS-behavior generic files then drop out. With notScheduler true
		// and schedulerToo false, only PACS-behavior generic files count.
		int n = 0;

		if (schedulerToo)
		{
			n += getNonGenericAttachmentsCount(ordnum, user, location);
		}

		n += getGenericAttachmentsCount(ordnum, user, location,
										notScheduler, schedulerToo);
		return n;
	}// getAttachmentsCount

	/**
	 * function "listAttachments"
	 *
	 */
	public static Vector<SchedulerAttachment> listAttachments(String ordnum)
	{
		// Plain order attachments come first, then generic ones; null when both are empty.
		Vector<SchedulerAttachment> ret = new Vector<SchedulerAttachment>();
		Vector<SchedulerAttachment> attachments;

		attachments = listNonGenericAttachments(ordnum);

		if (attachments != null)
		{
			ret.addAll(attachments);
		}

		attachments = listGenericAttachments(ordnum);

		if (attachments != null)
		{
			ret.addAll(attachments);
		}

		return (ret.isEmpty())?null:ret;
	}// listAttachments

	/**
	 * function "getAttachmentsCountForStudy"
	 *
	 */
	public static int getAttachmentsCountForStudy(
		String studyuid,
		String user,
		LOCATION location
	) throws SQLException
	{
		PreparedStatement ps;
		ResultSet         rs;
		String            order;

		// Maps the study UID to its order number through the first matching study row. No row, or
		// an empty order number, gives 0.
		ps = IMEnv.getDB().prepareStatement(
			" select ORDERNUM from " +
			IMEnvBase.getEnv("STUDYTBL") +
			" where STYIUID=?"
		);
		ps.setString(1, studyuid);

		rs = ps.executeQuery();

		if (!(rs.next()))
        {
			ps.close();
			return 0;
		}

		order = rs.getString("ORDERNUM");
		ps.close();

		if ((order == null) || ("".equals(order)))
		{
			return 0;
		}

		// Counts with notScheduler false and schedulerToo true.
		return (getAttachmentsCount(order, user, location, false, true));
	}// getAttachmentsCountForStudy

	/**
	 * function "listAttachmentsForStudy"
	 *
	 */
	public static Vector<SchedulerAttachment> listAttachmentsForStudy(String studyuid) throws SQLException
	{
		PreparedStatement ps;
		ResultSet         rs;
		String            order;

		// Same study-to-order mapping as getAttachmentsCountForStudy, with null for no row or an
		// empty order number.
		ps = IMEnv.getDB().prepareStatement(
			" select ORDERNUM from " +
			IMEnvBase.getEnv("STUDYTBL") +
			" where STYIUID=?"
		);
		ps.setString(1, studyuid);

		rs = ps.executeQuery();

		if (!(rs.next()))
        {
			ps.close();
			return null;
		}

		order = rs.getString("ORDERNUM");
		ps.close();

		if ((order == null) || ("".equals(order)))
		{
			return null;
		}

		return (listAttachments(order));
	}// listAttachmentsForStudy

	/**
	 * function "rmiGetSchedulerAttachmentCount"
	 *
	 */
	public static Integer rmiGetSchedulerAttachmentCount (
		RMISubstitute.RMIContext context,
		String studyUID,
		String ordnum,
		Boolean invoked,
		String user,
		LOCATION action,
		Boolean notScheduler,
		Boolean alsoScheduler
	)
		throws IMException, SQLException, IOException, ClassNotFoundException
	{
		// invoked routes by the study's stored SourceDevice. The call is answered here when that
		// is this device and forwarded toward it otherwise, with the same arguments. A missing
		// attribute returns null, and a device outside the hierarchy raises IMException.
		if (invoked)
		{
			StoreState state = new StoreState(studyUID);
			state.load();
			String srcdev = state.getAttribute("SourceDevice");

			if (srcdev == null)
            {
				return null;
			}

			if (DotcomConfig.selfId().equals(srcdev))
			{
				return new Integer(getAttachmentsCount(ordnum, user, action,
													   notScheduler, alsoScheduler));
			}

			if (DotcomConfig.getConfig().getDevice(srcdev) == null)
			{
				throw new IMException("Device " + srcdev + " not found in hierarchy");
			}

			return (Integer) RMISubstitute.invokeThere(
					context,
					DotcomConfig.getConfig().getServerNameTowards(srcdev),
					AttachmentManager.class,
					"rmiGetSchedulerAttachmentCount",
					new Object[]{studyUID, ordnum, invoked,
						user, action,
						notScheduler,
						alsoScheduler}
			);
		}// invoked

		// When not invoked, a device with a scheduler answers from the study's order, but only
		// when alsoScheduler is set. A device that is not database-only returns null, and so does
		// a database-only device with a scheduler above.
		if (DotcomConfig.selfDevice().hasScheduler())
        {
			if (alsoScheduler)
            {
				return new Integer(getAttachmentsCountForStudy(studyUID, user, action));
			}
			else
            {
				return null;
			}
		}
		else if (!(DotcomConfig.selfDevice().isDbOnly()))
        {
			return null;
		}
		else if (DotcomConfig.getConfig().hasSchedulerAbove())
		{
			return null;
		}

		// Database-only
		ResultSet rs;
		// A remaining database-only device needs an order number for the study and a stored
		// OwnerDevice that is its child. Otherwise it returns null.
		String ord = null;

		PreparedStatement ps = IMEnv.getDB().prepareStatement(
			"select ORDERNUM from " + IMEnvBase.getEnv("STUDYTBL") +
			" where STYIUID=?"
		);
		ps.setString(1, studyUID);

		rs = ps.executeQuery();

		if (rs.next())
        {
			ord = rs.getString("ORDERNUM");
		}

		rs.close();

		if ((ord == null) || ("".equals(ord)))
		{
			return null;
		}

		StoreState state = new StoreState(studyUID);
		state.load();
		String owndev = state.getAttribute("OwnerDevice");

		if (owndev == null)
		{
			return null;
		}

		if (!(DotcomConfig.selfDevice().isChild(owndev)))
		{
			return null;
		}

		// The forwarded call keeps invoked false, so the child repeats this routing from its own
		// role.
		return (Integer) RMISubstitute.invokeThere(
				context,
				owndev,
				AttachmentManager.class,
				"rmiGetSchedulerAttachmentCount",
				new Object[]{studyUID, ordnum, invoked,
					user,  action,
					notScheduler,
					alsoScheduler}
		);
	}// rmiGetSchedulerAttachmentCount

	/**
	 * function "toAttachmentFileList"
	 *
	 * 	Converts "my" kind of attachment list to attachmentfiles list
	 */
	public static Vector<AttFile> toAttachmentFileList(Vector<SchedulerAttachment> attachments)
    {
		// Flattens attachments into file entries. An attachment with at most one frame gives one
		// entry for its absolute path. A multi-frame attachment gives one entry per frame, at
		// <absolute dir>/<frame name>, with the frame number.
		if (attachments == null) return null;
		Vector<AttFile> ret = new Vector<AttFile>();
		String absFileName;
		Vector<Frame> frames;

		for (SchedulerAttachment attachment : attachments)
		{
			frames = attachment.getFrames();

			// Single files and one-page directories map to the attachment path itself, without a
			// frame number.
			if ((frames == null) || (frames.size() <= 1))
            {
				ret.add(new AttFile(attachment.getName(), attachment.getType(),
									attachment.getDocType(),
									attachment.getAbsFileName()));
			}
			else
			{
				absFileName = attachment.getAbsFileName();

				for (Frame frame : frames)
				{
					ret.add(new AttFile(attachment.getName(), frame.getNum(),
										attachment.getType(), attachment.getDocType(),
										(absFileName + "/" + frame.getName())));
				}
			}
		}// for attachments

		return ret;
	}// toAttachmentFileList

	/**
	 * function "getDoctypeIDFromDisplayName"
	 *
	 */
	public static String getDoctypeIDFromDisplayName(String dispname)
	{
		// Returns the ID of the last row with that display name. It is null when none matches and
		// also after a logged SQL error.
		String ret = null;

		try
		{
			ResultSet rs;

			String query = null;
			String dtui, dtna;

			dtui = IMBaseFieldManager.staticGetDbName("DTUI");
			dtna = IMBaseFieldManager.staticGetDbName("DTNA");
			query = "select " + dtui + " from " + IMEnvBase.getEnv("DOCTYPETBL") +
					" where " + dtna + "=?";
			Helper.DEBUG("getDoctypeIDFromDisplayName", "query: " +query);
			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, dispname);
			rs = st.executeQuery();

			while (rs.next())
            {
				ret = rs.getString(dtui);
			}// for

			st.close();
		}
		catch(SQLException e)
        {
			Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
		}

		return ret;
	}// getDoctypeIDFromDisplayName

	/**
	 * function "getDoctypeDisplayNameFromID"
	 *
	 */
	public static String getDoctypeDisplayNameFromID(String id)
    {
		// Reverse of getDoctypeIDFromDisplayName: the last matching row's display name, or null.
		String ret = null;

		try
		{
			ResultSet rs;

			String query = null;
			String dtui, dtna;

			dtna = IMBaseFieldManager.staticGetDbName("DTNA");
			dtui = IMBaseFieldManager.staticGetDbName("DTUI");
			query = "select " + dtna + " from "
					+ IMEnvBase.getEnv("DOCTYPETBL") +
					" where " + dtui + "=?";

			Helper.DEBUG("query: " + query);
			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, id);
			rs = st.executeQuery();

			while (rs.next())
			{
				ret = rs.getString(dtna);
			}// for

			st.close();
		}
		catch(SQLException e)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
		}

		return ret;
	}// getDoctypeDisplayNameFromID

	/**
	 * function "createDocType"
	 *
	 */
	public static void createDocType(String fileName, String docType)
    {
		// Writes docType as the whole content of "<fileName>._doctype_". A null or empty docType
		// writes nothing and leaves any older sidecar in place.
		if ((docType == null) || ("".equals(docType)) || (fileName == null))
		{
			Helper.DEBUG("No doctype creation, fileName:"+fileName+" doctype:"+docType);
			return;
		}

		fileName += DOCTYPE_POSTFIX;
		Helper.writeTextFile(fileName, docType);
	}// createDocType

	/**
	 * fucntion "getDocType"
	 *
	 */
	public static String getDocType(String fileName)
    {
		// For a page directory, the doctype is read from its first page, "<dir name>#1.jpg", as
		// createScanned names it. A directory whose pages carry another extension has no sidecar
		// at that name.
		if (fileName == null)
		{
			Helper.DEBUG("No doctype reading, fileName is null");
			return null;
		}

		// multiple tif-jpg display, may be the first only:
		if (isMultipleAbs(fileName)) {
				// it is multi, we need to go into and read the doctype of the first page
				String  aux;
				aux = getRelativeName(fileName);    // takes the last dir of the abst name.
				if (aux==null) {
					Helper.ERRORLOG("firstfilename is null!");
				}
				else {
					fileName += "/"+aux+"#1.jpg";
				}
		}

		// null when the sidecar is missing; otherwise the file's text as Helper.readTextFile
		// returns it.
		fileName += DOCTYPE_POSTFIX;

		if (!(new File(fileName).exists()))
		{
			Helper.DEBUG("No doctype reading, file not exists:"+fileName);
			return null;
		}

		return Helper.readTextFile(fileName);
	}// getDocType

	/**
	 * function "deleteDocType"
	 *
	 */
	public static void deleteDocType(String fileName)
	{
		// A failed delete, such as a missing sidecar, is only logged.
		if (fileName == null)
		{
			Helper.DEBUG("No doctype deleting, fileName is null");
			return;
		}

		fileName += DOCTYPE_POSTFIX;

		if (!(new File(fileName).delete()))
		{
			Helper.DEBUG("No doctype deleting, file not exists:"+fileName);
		}
	}// deleteDocType

	/**
	 * function "getAccess"
	 *
	 */
	public static ACCESS getAccess(String doctype, String sessionuserid, LOCATION location)
    {
		// Resolves access for one doctype on one screen in three steps: the user's row in the
		// doctype-user table, then the user's group row in the doctype-group table, then the
		// doctype's system-default column. An empty value or "default" falls through to the next
		// step. A null location, unknown screen, unknown doctype, missing default or SQL error
		// yields DEFAULT_DOCTYPE_ACCESS.
		if (location == null)
		{
			Helper.ERRORLOG("location is NULL!");
			return DEFAULT_DOCTYPE_ACCESS;
		}

		// A null or empty doctype is resolved as DEFAULT_DOCTYPE.
		if ((doctype == null) || ("".equals(doctype)))
		{
			doctype = DEFAULT_DOCTYPE;
		}

		ResultSet rs;
		PreparedStatement ps;
		String systemdefault = null;
		String doctypeID = null;
		String doctypetbl, doctypeusertbl, doctypegrouptbl;
		String query;
		String doctype_dbname, doctype_user_dbname, doctype_group_dbname;
		String aux = null;
		String dtid, dtui;
		String group = null;

		// Each screen has its own column triple for the doctype, group and user tables;
		// ATTACHMENTS, for instance, uses DTA2, DGA2 and DUA2.
		if(LOCATION.QUICKVIEW.equals(location))
		{
			doctype_dbname = "DTA1";
			doctype_group_dbname = "DGAC";
			doctype_user_dbname = "DUA1";
		}
		else if(LOCATION.ATTACHMENTS.equals(location))
		{
			// attachments
			doctype_dbname = "DTA2";
			doctype_group_dbname = "DGA2";
			doctype_user_dbname = "DUA2";
		}
		else if (LOCATION.REPORTPANEL.equals(location))
		{
			// report view
			doctype_dbname = "DTA3";
			doctype_group_dbname = "DGA3";
			doctype_user_dbname = "DUA3";
		}
		else if (LOCATION.THUMBNAILPANEL.equals(location))
		{
			// thumbnail view
			doctype_dbname = "DTA4";
			doctype_group_dbname = "DGA4";
			doctype_user_dbname = "DUA4";
		}
		else if (LOCATION.PATIENTFOLDER.equals(location))
		{
			doctype_dbname = "DTA5";
			doctype_group_dbname = "DGA5";
			doctype_user_dbname = "DUA5";
		}
		else if (LOCATION.SCHEDULERORDER.equals(location))
		{
			// Scheduler Order View
			doctype_dbname = "DTA6";
			doctype_group_dbname = "DGA6";
			doctype_user_dbname = "DUA6";
		}
		else if (LOCATION.SCHEDULERPATIENT.equals(location))
		{
			// Scheduler Patient View
			doctype_dbname = "DTA7";
			doctype_group_dbname = "DGA7";
			doctype_user_dbname = "DUA7";
		}
		else if (LOCATION.WEBVIEWER.equals(location))
		{
			doctype_dbname = "DTA8";
			doctype_group_dbname = "DGA8";
			doctype_user_dbname = "DUA8";
		}
		else
		{
			Helper.ERRORLOG("Undefined location!");
			return DEFAULT_DOCTYPE_ACCESS;
		}

		doctypetbl = IMEnvBase.getEnv("DOCTYPETBL");
		doctypeusertbl = IMEnvBase.getEnv("DOCTYPEUSERTBL");
		doctypegrouptbl = IMEnvBase.getEnv("DOCTYPEGROUPTBL");

		dtid = IMBaseFieldManager.staticGetDbName("DTID");
		dtui = IMBaseFieldManager.staticGetDbName("DTUI");
		query = "SELECT * FROM " + doctypetbl +
				" WHERE " + dtui + "=?";

		try
		{
			ps = IMEnv.getDB().prepareStatement(query);
			ps.setString(1, doctype);
			rs = ps.executeQuery();

			if (rs.next())
			{
				doctypeID = rs.getString(dtid);
				// Only the first matching doctype row is read. Its DTID value keys the user and
				// group tables, and the screen's column holds the system default.
				systemdefault = rs.getString(IMBaseFieldManager.staticGetDbName(doctype_dbname));
			}
			ps.close();

			if (doctypeID == null)
			{
				Helper.ERRORLOG("Undefined doctype!");
				return DEFAULT_DOCTYPE_ACCESS;
			}

			// Get Access by user
			query = null;
			rs = null;
			aux = null;

			// Without a session user, the user and group steps are skipped and the system default
			// decides.
			if (sessionuserid != null)
			{
				String dua = IMBaseFieldManager.staticGetDbName(doctype_user_dbname);
				query = "SELECT " + dua +
						" FROM " + doctypeusertbl +
						" WHERE " + IMBaseFieldManager.staticGetDbName("DUDT") +
						"=? AND " +
						IMBaseFieldManager.staticGetDbName("DUNA") +
						"=?";

				ps = IMEnv.getDB().prepareStatement(query);
				ps.setString(1, doctypeID);
				ps.setString(2, sessionuserid);
				rs = ps.executeQuery();

				if (rs.next())
				{
					aux = rs.getString(dua);
				}
				ps.close();

				// Stored labels are matched by upper-casing, so "hidden" gives HIDDEN. A label
				// that names no ACCESS constant makes valueOf throw IllegalArgumentException,
				// which the SQLException handler does not catch.
				if ((aux != null) && !("".equals(aux)) && !(aux.equals(ACCESS.DEFAULT.getLabel())))
				{
					return ACCESS.valueOf(aux.toUpperCase());
				}

				// Get Access by group:
				query = null;
				rs = null;
				aux = null;
				group = null;

				// The group is the AGROUP column of the first ACCESSTBL row whose ID is the user.
				query = "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?";
				ps = IMEnv.getDB().prepareStatement(query);
				ps.setString(1, sessionuserid);
				rs = ps.executeQuery();

				if (rs.next())
				{
					group = rs.getString("AGROUP");
				}
				ps.close();

				if (group!=null)
				{
					String dga = IMBaseFieldManager.staticGetDbName(doctype_group_dbname);
					query = "SELECT " + dga +
							" FROM " + doctypegrouptbl +
							" WHERE " + IMBaseFieldManager.staticGetDbName("DGDT") +
							"=? AND " +
							IMBaseFieldManager.staticGetDbName("DGNA") +
							"=?";

					ps = IMEnv.getDB().prepareStatement(query);
					ps.setString(1, doctypeID);
					ps.setString(2, group);
					rs = ps.executeQuery();

					if (rs.next())
					{
						aux = rs.getString(dga);
					}
					ps.close();

					if ((aux != null) && !("".equals(aux)) && !(aux.equals(ACCESS.DEFAULT.getLabel())))
					{
						return ACCESS.valueOf(aux.toUpperCase());
					}
				}
			}// -------------------- end user

			// The system default is checked only after the user and group steps gave nothing
			// usable.
			if ((systemdefault == null) || ("".equals(systemdefault)))
            {
				Helper.ERRORLOG("Undefined system default access!");
				return DEFAULT_DOCTYPE_ACCESS;
			}

			return ACCESS.valueOf(systemdefault.toUpperCase());

		}// try
		catch(SQLException e)
		{
			Helper.ERRORLOG("SQL EXCEPTION: "+Helper.throwable2String(e));
		}

		return DEFAULT_DOCTYPE_ACCESS;
	}// getAccess

	/**
	 * function "getAccessInfoForDoctypes"
	 *
	 */
	public static String getAccessInfoForDoctypes (String user, LOCATION location)
    {
		// Lists every doctype whose access here is not YES as "id:label", joined by '|', such as
		// "a:no|b:hidden". If all are YES, or on any error, it returns "". Each doctype costs its
		// own getAccess queries.
		String doctypetbl;

		doctypetbl = IMEnvBase.getEnv("DOCTYPETBL");

		String dtui = IMBaseFieldManager.staticGetDbName("DTUI");
		String query = "SELECT " + dtui +
					   " FROM " + doctypetbl;

		try {
			String       ret      = "", docType;
			ResultSet    rs        = IMEnv.getDB().prepareStatement(query).executeQuery();
			ACCESS access;

			while (rs.next())
            {
				docType = rs.getString(dtui);
				access  = getAccess(docType, user, location);

				if (!(ACCESS.YES.equals(access)))
                {
					ret += "|"+docType+":"+access.getLabel();
				}
			}

			// Drops the leading '|' left by the first entry.
			if (ret.length() > 0)
            {
				ret = ret.substring(1);
			}

			return (ret);
		}
		catch(Throwable t)
		{
			Helper.ERRORLOG("Exception:"+Helper.throwable2String(t));
			return ("");
		}
	}// getAccessInfoForDoctypes

	/**
	 * function "changeDocType"
	 *
	 */
	public static void changeDocType (String filename, String docType)
	{
		// For a directory, each listed page gets the new doctype, while the directory's own path
		// gets no sidecar. createDocType ignores an empty docType, so that changes nothing.
		if (isMultipleAbs(filename))
        {
			String[] multi = getNamesMultipleAbs(filename);

			if (multi != null)
			{
				for(int i = 0; i < multi.length; ++i)
                {
					createDocType(filename + "/" + multi[i], docType);
				}
			}
		}
		else
        {
			createDocType(filename, docType);
		}
	}// changeDocType

	/**
	 * function "rmiGetGenericAttachment"
	 *
	 */
	public static SchedulerAttachment rmiGetGenericAttachment(
		RMISubstitute.RMIContext context,
		String ord,
		Boolean pref, // true: studyuid, else: ord
		String filename
	)
		throws IMException, SQLException, IOException, ClassNotFoundException
	{
		// pref means ord holds a study UID. The study's stored SourceDevice either answers here,
		// through the study's order number, or receives the forwarded call.
		if (pref)
		{
			String studyUID = ord;
			StoreState state = new StoreState(studyUID);

			state.load();
			String srcdev = state.getAttribute("SourceDevice");

			if (srcdev == null)
			{
				return null;
			}

			if (DotcomConfig.selfId().equals(srcdev))
			{
				String order = StudyToolbox.getOrderNumber(studyUID); // the files are kept under the study's order number
				return "".equals(order) ? null : getGenericAttachment(order, filename); // call own
			}

			if (DotcomConfig.getConfig().getDevice(srcdev) == null)
			{
				throw new IMException("Device " + srcdev + " not found in hierarchy");
			}

			return (SchedulerAttachment) RMISubstitute.invokeThere(
					context,
					DotcomConfig.getConfig().getServerNameTowards(srcdev),
					AttachmentManager.class,
					"rmiGetGenericAttachment",
					new Object[]{ord, pref, filename}
			);
		}// pref

		// Scheduler or not, we have a file
		if (DotcomConfig.selfDevice().hasScheduler())
		{
			// Without pref, ord is an order ID. A scheduler device answers itself, a device with a
			// scheduler above forwards to its parent with the same arguments, and any other device
			// returns null.
			return getGenericAttachment(ord, filename); // call own
		}

		// scheduler up?
		if (!(DotcomConfig.getConfig().hasSchedulerAbove()))
		{
			// no scheduler above itself, return null
			return null;
		}

		// return to the scheduler above
		return (SchedulerAttachment) RMISubstitute.invokeThere(
			context,
			DotcomConfig.selfParent(),
			AttachmentManager.class,
			"rmiGetGenericAttachment",
			new Object[]{ord, pref, filename}
		);
	}// rmiGetGenericAttachment

	///////////// GET ATTACHMENT

	/**
	 * function "getAttachment"
	 *
	 */
	public static Attachment getAttachment(
		IMSession session,
		String PACS_or_SCHEDULER_idx,
		boolean fromstudyuid,   // else orderid
		String filename,
		String storeType
	)
		throws SQLException, IMException, IOException, ClassNotFoundException
	{
		// storeType must name a STORAGE_TYPE exactly, "SCHEDULER" or "PACS"; any other text throws
		// IllegalArgumentException.
		STORAGE_TYPE storage = STORAGE_TYPE.valueOf(storeType);

		Helper.DEBUG("called");

		Attachment ret;

		// Scheduler attachments come from the file repositories. A failure there is logged and
		// gives null.
		if (storage == STORAGE_TYPE.SCHEDULER)
		{
			try
			{
				ret = rmiGetGenericAttachment(
					null,
					PACS_or_SCHEDULER_idx,
					new Boolean(fromstudyuid),
					filename
				);
			}
			catch(Exception e)
			{
				Helper.ERRORLOG("rmiGetGenericAttachment", Helper.throwable2String(e));
				ret = null;
			}// catch

			return ret;
		}// scheduler

		/////////////////// PACS:
		ResultSet rs;
		String studyuid = PACS_or_SCHEDULER_idx;

		// An order ID is mapped to its study UID. With no study row, the order ID itself is used
		// as the study UID.
		if (!fromstudyuid)
		{
			PreparedStatement ps = IMEnv.getDB().prepareStatement(
				"select STYIUID from " +
				IMEnvBase.getEnv("STUDYTBL") +
				" where ORDERNUM=?"
			);
			ps.setString(1, PACS_or_SCHEDULER_idx);

			rs = ps.executeQuery();

			if (rs.next())
			{
				studyuid = rs.getString("STYIUID");
			}

			rs.close();
			Helper.DEBUG(
				"STUDY UID lookup for order ID '" + PACS_or_SCHEDULER_idx +
				"' found " + studyuid
			);
		}// is studyuid

		// A null filename becomes "", which drops the FNAME filter and matches every attachment of
		// the study. Only the first row, in the query's order, is used.
		Vector<ObjectTableResult> objects = rmiGetObjectTableResult(
			null,
			studyuid,
			(filename == null) ? "" : filename
		);

		if (objects.size() == 0)
        {
			Helper.DEBUG("no result!");
			return null;
		}

		ObjectTableResult otr = objects.get(0);
		String            sopInstanceUID = otr.m_sopiuid;
		String            doctype = otr.m_docType;

		// The PDF test relies on m_sopcluid, which getObjectTableResult fills only for rows with
		// NOOFFRAMES 0.
		if (IMTypeATNM.PDF_SOP_CLASS.equals(otr.m_sopcluid))
		{
			// PDF

			return new PACSAttachment(
				studyuid,
				filename,
				TYPE.PDF,
				doctype,
				new PacsPdfFrame(studyuid, filename, sopInstanceUID)
			);
		}// pdf

		// Frames are numbered from 1: a row with 0 frames gives one frame, and a row with 3 gives
		// frames 1 to 3.
		int nf = (otr.m_frames == 0) ? 1 : otr.m_frames; // 0: a single image
		int cols = otr.m_cols;
		int rows = otr.m_rows;

		PacsJpegFrame frame;
		PACSAttachment attachment =
			new PACSAttachment(
				studyuid,
				filename,
				TYPE.JPEG,
				doctype,
				cols,
				rows);

		for (int i=1; i<=nf; i++)
		{
			frame = new PacsJpegFrame(i, studyuid, filename, sopInstanceUID);
			attachment.addFrame(frame);
		}

		return attachment;
	}// getAttachment

	/*************** admin files ****************/

	/**
	 * function "getAdminDir"
	 *
	 */
	public static String getAdminDir()
	{
		return (m_admindirroot);
	}

	/*************** helper functions ****************/

	/**
	 * function "makeFileName"
	 *
	 * 	@class: base form:  e.g. orderfile
	 *  @ordnum: e.g. 11111111111111
	 *  @filename: e.g. dir/in/dir/root.tif
	 *
	 *
	 */
	public static String makeFileName(String domain, String ordnum, String filename)
	{
		// Plain concatenation: when the bin is unknown, the result begins with "null/".
		return makeDirName(domain,ordnum) + "/" + filename;
	}

	/**
	 * function "makeRelativeToRootFileName"
	 *
	 * the returned name is relative to m_dirroot
	 */
	private static String makeRelativeToRootFileName(String domain, String ordnum, String filename)
	{
		String needname = getRepositoryDir(domain, ordnum);

		if (needname==null) return null;

		needname = cutRoot(needname);

		return (needname + "/" + filename);
	}

	/**
	 * function "createDir"
	 *
	 */
	private static String createDir(String domain, String ordnum)
	{
		// Creates the bin on demand, unlike makeDirName.
		return getOrCreateRepositoryDir(domain, ordnum);
	}

	/**
	 * function "makeDirName"
	 *
	 * Makes the absolute dirname from the relative name
	 * Returns null if the dirname doesnt exist
	 */
	private static String makeDirName(String domain, String ordnum)
	{
		// Never creates anything.
		return getRepositoryDir(domain, ordnum);
	}

	/**
	 * function "makeGenericDirName"
	 *
	 * Just translates the domain with the "generic" toolkit
	 */
	private static String makeGenericDirName(String domain, String ordnum)
	{
		return getRepositoryDir(makeGenericName(domain), ordnum);
	}// makeGenericDirName

	/**
	 * function "makeGenericFileName"
	 *
	 * Just translates the domain with the "generic" toolkit
	 */
	private static String makeGenericFileName(String domain, String ordnum, String filename)
	{
		return makeGenericDirName(domain, ordnum) + "/" + filename;
	}

	/**
	 * function "makeGenericName"
	 *
	 * Just translates the domain with the "generic" toolkit
	 */
	private static String makeGenericName(String domain)
	{
		// Generic domains sit in the "generic" subtree of the root, which renameID handles in a
		// second pass: "order" becomes "generic/order".
		return "generic/" + domain;
	}

	/**
	 * function "makeAdminFileName"
	 *
	 * admin files
	 */
	private static String makeAdminFileName(String modname)
	{
		return getAdminDir() + "/" + modname;
	}

	///////////// for changing the attachment numbers of order or study in MySQL ///////////

	/**
	 * function "setAttachmentCounts"
	 *
	 * the real implementation which sets the attachments counts according to the set numbers
	 */
	private static boolean setAttachmentCounts(String uid,
											   int nPACS, int nObject)
	{
		// the first parameter is the study UID

		Vector<String> vComm = new Vector<String>();

		// Runs setAttachmentNum from SR_HOME with the study UID after -s and the object count
		// after -S. Success is a zero exit code.
		vComm.add(IMEnvBase.getEnv("SR_HOME") + "/bin/setAttachmentNum");
		vComm.add("-s");
		vComm.add(uid);
		vComm.add("-S");
		vComm.add("" + nObject);

		// The PACS count (-P) is sent only when StudyToolbox.isOrder accepts the UID.
		if (StudyToolbox.isOrder(uid))
        {
			vComm.add("-P");
			vComm.add("" + nPACS);
		}

		String[]         pComm = vComm.toArray(new String[0]);
		RunCommandResult rc    = Helper.runCommandEx(pComm, null);

		return (rc.getExitCode() == 0);
	}// setAttachmentCounts

	/**
	 * function "rmiSetAttachmentCount"
	 *
	 */
	public static Boolean rmiSetAttachmentCount(
		RMISubstitute.RMIContext context,
		String studyuid,
		Integer nPACS,
		Integer nObject)
		throws IMException, SQLException, IOException, ClassNotFoundException
	{
		// The study owner runs the update itself. Other devices forward to the OwnerDevice from
		// the stored state, and an owner of "NULL" raises IMException.
		StoreState state = new StoreState(studyuid);

		state.load();

		if ("yes".equals(state.getAttribute("StudyOwner")))
		{
			return new Boolean(setAttachmentCounts(studyuid, nPACS.intValue(), nObject.intValue()));
		}

		String ownerDevice = state.getOwnerDevice();

		if ("NULL".equals(ownerDevice))
		{
			throw new IMException("Ownerdevice could not be detected for study " + studyuid);
		}

		return (Boolean) RMISubstitute.invokeThere(
			context,
			ownerDevice,
			AttachmentManager.class,
			"rmiSetAttachmentCount",
			new Object[] {studyuid, nPACS, nObject}
		);
	}// rmiSetAttachmentCount

	/**
	 * Recounts an order's attachments from disk, plain files first and then generic ones. Each
	 * name counts its page files, or 1 for a single file, and adds to nPACS when its doctype has
	 * the "Study" or "Image" behavior, otherwise to nObject. A two-page PACS-behavior scan plus
	 * one plain PDF gives nPACS 2 and nObject 1.
	 */
	public static boolean setAttachmentCounts(String ordnum, boolean isStudyUID)
	{
		int    nPACS = 0;
		int    nObject = 0;
		int    temp;
		String name;

		String[] names = getNames("order", ordnum);

		if (names != null)
		{
			for (int i=0;i<names.length;i++)
			{
				name = names[i];

				if (name != null)
				{
					// count all the multiple
					temp = 0;

					if (isMultiple("order",ordnum,name))
					{
						// A page directory counts its listed page files, so an empty directory
						// adds 0.
						temp = getMultipleNum("order",ordnum,name);
					}
					else
					{
						temp = 1;
					}

					// temp contains the # of the documents

					if (isDocumentPACStype(getDocType(getFile("order", ordnum, name))))
					{
						nPACS += temp;
					}
					else
					{
						nObject += temp;
					}
				} // name!=null
			}// for
		}// names !=null

		names = getNamesGeneric("order", ordnum);

		if (names != null)
		{
			for (int i=0;i<names.length;i++)
			{
				name = names[i];

				if (name!=null)
				{
					// count all the multiple
					temp = 0;

					if (isMultipleGeneric("order", ordnum, name))
					{
						temp = getMultipleNumGeneric("order", ordnum, name);
					}
					else
					{
						temp = 1;
					}

					// temp contains the # of the documents

					if (isDocumentPACStype(getDocType(getFileGeneric("order", ordnum, name))))
					{
						nPACS += temp;
					}
					else
					{
						nObject += temp;
					}
				} // name!=null
			}// for
		}// names !=null

		// Hands the totals to the variant that resolves the study UID and forwards them.
		return setAttachmentCounts(ordnum, isStudyUID, nPACS, nObject);
	}// setAttachmentCounts

	/**
	 * function "setAttachmentCounts"
	 *
	 */
	public static boolean setAttachmentCounts(
		String ord_StudyUID,
		boolean isStudyUID,
		int nPACS, int nObject
	)
	{
		// set order or study attachment numbers

		String ostudyuid;

		// debug
		Helper.DEBUG("setAttachmentCounts called, orderid: " + ord_StudyUID + ", isUID: " + isStudyUID + ", numPACS: " + nPACS + ", numsScheduler: " + nObject);

		// An order ID is mapped to its study UID first, and an unknown order or a null UID returns
		// false. Any exception, including a forwarding failure, is logged and becomes false.
		try
		{
			if (!isStudyUID)
			{
				// order ID: look up the study UID
				PreparedStatement ps = IMEnv.getDB().
					prepareStatement(" select STYIUID from " +
									 IMEnvBase.getEnv("STUDYTBL") +
									 " where ORDERNUM=?");
				ps.setString(1, ord_StudyUID);

				ResultSet rs = ps.executeQuery();
				if (rs.next())
				{
					ostudyuid = rs.getString("STYIUID");
				}
				else
				{
					rs.close();
					return false; // unknown order
				}

				rs.close();

				if (ostudyuid == null) return false;
			}
			else
			{
				// study UID known
				ostudyuid = ord_StudyUID;
			}

			// The owner check and the forwarding happen in rmiSetAttachmentCount.
			return rmiSetAttachmentCount(null,
										 ostudyuid,
										 new Integer(nPACS),
										 new Integer(nObject));
		}// try
		catch(Exception e)
		{
			Helper.ERRORLOG("setAttachmentCounts", "Exception caught: "+Helper.throwable2String(e));
			return false;
		}
	}// setAttachmentCounts

	/***************  end of change the attachment numbers *************************/

	/**
	 * function "rmiChangeSchedulerDocType"
	 *
	 */
	public static Boolean rmiChangeSchedulerDocType(
		RMISubstitute.RMIContext context,
		String deviceId,
		String orderId,
		String fileName,
		String docType
	)
		throws SQLException, IMException, IOException, ClassNotFoundException
	{
		// Runs on deviceId itself. There it rewrites the sidecars of the generic order file, or
		// returns FALSE when the file is missing. Elsewhere the call is forwarded one hop toward
		// that device, which repeats the check.
		if (deviceId.equals(DotcomConfig.selfId()))
		{
			String fileGeneric = getFileGeneric("order", orderId, fileName);

			if (fileGeneric == null)
            { // attachment name must exist here!
				return Boolean.FALSE;
			}

			changeDocType(fileGeneric, docType);

			return Boolean.TRUE;
		}
		else
		{
			return (Boolean) RMISubstitute.invokeThere(
				context,
				DotcomConfig.getConfig().getServerNameTowards(deviceId),
				AttachmentManager.class,
				"rmiChangeSchedulerDocType",
				new Object[]{deviceId, orderId, fileName, docType}
			);
		}
	}// rmiChangeSchedulerDocType

	/**
	 * function "rmiChangePACSDocType"
	 *
	 */
	public static Boolean rmiChangePACSDocType(
		RMISubstitute.RMIContext context,
		String studyUID,
		String fileName,
		String type
	)
		throws IMException, SQLException, IOException, ClassNotFoundException
	{
		StoreState state = new StoreState(studyUID);

		state.load();

		// The owner edits the stored object with editAttachment from SR_HOME, passing the new type
		// and the object's path in the study's data location; success is a zero exit, and a
		// missing location gives FALSE. Other devices forward to OwnerDevice, read with "NULL" as
		// fallback, and "NULL" raises IMException.
		if ("yes".equals(state.getAttribute("StudyOwner")))
		{
			String location = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUID);

			if (location == null)
			{
				return Boolean.FALSE;
			}

			Vector<String>	vComm = new Vector<String>();

			vComm.add(IMEnvBase.getEnv("SR_HOME") + "/bin/editAttachment");
			vComm.add("--type");
			vComm.add(type);
			vComm.add(location+"/"+fileName);
			String[]          pComm = vComm.toArray(new String[0]);
			RunCommandResult  rc    = Helper.runCommandEx(pComm, null);

			return (rc.getExitCode() == 0)? Boolean.TRUE : Boolean.FALSE;
		}// pacs front

		// else forward to the right one
		String ownerDevice = state.getAttribute("OwnerDevice", "NULL");

		if ("NULL".equals(ownerDevice))
		{
			throw new IMException("Ownerdevice could not be detected for study " + studyUID);
		}

		return (Boolean) RMISubstitute.invokeThere(
			context,
			ownerDevice,
			AttachmentManager.class,
			"rmiChangePACSDocType",
			new Object[]{studyUID, fileName, type}
		);
	}// rmiChangePACSDocType

	// ----------------------------------------
	/**
	 * function "isLastPage"
	 *
	 * @pagenum the # of the last page of the document
	 * @fname the currently examined page
	 */
	public static boolean isLastPage(String pagenum, String fname)
	{
		// True unless more than one page is announced and the page number of fname differs from
		// the count. With pagenum "3", "scan_2.jpg" is page 3 and last, while "scan_0.jpg" is not.
		// A non-numeric pagenum makes every file last.
		boolean ret = true;
		int currentpageno = -1;
		int pageCount = 0;

		try
		{
			pageCount = Integer.parseInt(pagenum);
		}
		catch(Exception q)
		{
		}

		if (pageCount > 1)
		{
			currentpageno = nameMultiple(fname);
			if( currentpageno != pageCount )
			{
				ret = false;
			}
		}

		return (ret);
	}// isLastPage

	// -------- doctypes -----------------
	/**
	 * function "getDoctypeData"
	 *
	 */
	public static String getDoctypeData(String cat)
    {
		// Builds a block of key=value lines for each doctype display name of the category: Doctype
		// and Category, then, for each row with that name, whichever edit and default fields are
		// non-null for modality, study date and target hub. An SQL error for one name is logged,
		// and the next name still gets its block.
		String             query;
		List<String>	names;
		String             aux, ret = "";

		names = getDocumentTypesDisplay(cat); // dispname

		if (names != null)
        {
			for(int i = 0; i < names.size(); ++i)
            {
				aux = names.get(i);

				if (aux != null)
                {
					ret += "Doctype="+aux+"\n";
					ret += "Category="+cat+"\n";
					// get the modality, study date:
					Helper.DEBUG("getdoctypes sent:"+aux);

					try
					{
						ResultSet   rs;

						String dtna  = IMBaseFieldManager.staticGetDbName("DTNA");
						query = "select * from " + IMEnvBase.getEnv("DOCTYPETBL")+ " " +
								"where " + dtna + "=?";
						Helper.DEBUG("query: " + query);

						PreparedStatement st  = IMEnv.getDB().prepareStatement(query);
						st.setString(1, aux);
						rs = st.executeQuery();

						while(rs.next())
                        {
							// modality edit / default
							String res = rs.getString(IMBaseFieldManager.staticGetDbName("DTME"));

							if (res!=null)
                            {
								ret += "ModalityEdit="+res+"\n";
							}

							res = rs.getString(IMBaseFieldManager.staticGetDbName("DTMD"));

							if (res!=null)
                            {
								ret += "ModalityDefault="+res+"\n";
							}

							// study date edit / default
							res = rs.getString(IMBaseFieldManager.staticGetDbName("DTSE"));

							if (res!=null)
                            {
								ret += "StudyDateEdit="+res+"\n";
							}

							res = rs.getString(IMBaseFieldManager.staticGetDbName("DTSD"));

							if (res!=null)
                            {
								ret += "StudyDateDefault="+res+"\n";
							}

							// TARGET HUB edit / default

							res = rs.getString(IMBaseFieldManager.staticGetDbName("DTTE"));
							if (res!=null)
                            {
								ret += "TargetHUBEdit="+res+"\n";
							}

							res = rs.getString(IMBaseFieldManager.staticGetDbName("DTTD"));
							if (res!=null)
                            {
								ret += "TargetHUBDefault="+res+"\n";
							}

						}// rs while
						st.close();
					}// try
					catch(SQLException eee)
					{
						Helper.ERRORLOG("MySQL EXCEPTION:" +
										Helper.throwable2String(eee));
					}// catch
				}// aux!=null
			}// for
		}// names !=null
		return ret;
	}// getDoctypeData

	/**
	 * function "getStudyIUIDForOrder"
	 *
	 *
	 */
	public static String getStudyIUIDForOrder(String orderID)
	{
		// The last matching row wins; null when none matches or after a logged SQL error.
		String syui = null;

		try
		{
			ResultSet rs;

			String query = null;

			query = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL")+ " where " +
					"ORDERNUM =?";
			Helper.DEBUG("query: " + query);

			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, orderID);
			rs = st.executeQuery();

			while(rs.next())
            {
				syui = rs.getString("STYIUID");
			}// if rs.net

			st.close();
		}// try
		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
							Helper.throwable2String(eee));
		}

		return syui;
	}// getStudyIUIDForOrder

	/**
	 *
	 * function "getScheduledDateForOrder"
	 *
	 */
	public static String getScheduledDateForOrder(String orderID)
	{
		// Reads SCHSTARTDATE from the scheduler-order row. The last row wins, and the result is
		// null on no row or SQL error.
		String ret = null;

		try
		{
			ResultSet rs;

			String query = null;

			query = "select SCHSTARTDATE from " + IMEnvBase.getEnv("SCHEDULERORDERTBL") + " where " +
					"ORDERID =?";
			Helper.DEBUG("query: " + query);

			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, orderID);
			rs = st.executeQuery();

			while(rs.next())
            {
				ret = rs.getString("SCHSTARTDATE");
			}// if rs.net

			st.close();
		}// try
		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
							Helper.throwable2String(eee));
		}// catch

		return ret;
	}// getScheduledDateForOrder

	/**
	 * function "getScheduledTimeForOrder"
	 *
	 */
	public static String getScheduledTimeForOrder(String orderID)
	{
		// Same lookup as getScheduledDateForOrder for SCHSTARTTIME.
		String ret = null;

		try
		{
			ResultSet rs;

			String query = null;

			query = "select SCHSTARTTIME from " + IMEnvBase.getEnv("SCHEDULERORDERTBL") + " where " +
					"ORDERID =?";
			Helper.DEBUG("query: " + query);
			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, orderID);
			rs = st.executeQuery();

			while(rs.next())
            {
				ret = rs.getString("SCHSTARTTIME");
			}// if rs.net

			st.close();
		}// try
		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
							Helper.throwable2String(eee));
		}// catch

		return ret;
	}// getScheduledTimeForOrder

	/**
	 * function "getScheduledDateForStudy"
	 *
	 */
	public static String getScheduledDateForStudy(String studyuid)
	{
		// Reads STYDATE of the study row; the last row wins, null otherwise.
		String ret = null;

		try
		{
			ResultSet rs;

			String query = null;

			query = "select STYDATE from " + IMEnvBase.getEnv("STUDYTBL") + " where " +
					"STYIUID =?";
			Helper.DEBUG("query: " + query);
			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, studyuid);
			rs = st.executeQuery();

			while(rs.next())
            {
				ret = rs.getString("STYDATE");
			}// if rs.net

			st.close();
		}// try
		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
							Helper.throwable2String(eee));
		}// catch

		return ret;
	}// getScheduledDateForStudy

	/**
	 * function "getScheduledTimeForStudy"
	 *
	 */
	public static String getScheduledTimeForStudy(String studyuid)
	{
		// Same lookup for STYTIME.
		String ret = null;

		try
		{
			ResultSet rs;

			String query = null;

			query = "select STYTIME from " + IMEnvBase.getEnv("STUDYTBL") + " where " +
					"STYIUID =?";
			Helper.DEBUG("query: " + query);
			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, studyuid);
			rs = st.executeQuery();

			while(rs.next())
            {
				ret = rs.getString("STYTIME");
			}// if rs.net

			st.close();
		}// try
		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
							Helper.throwable2String(eee));
		}// catch

		return ret;
	}// getScheduledTimeForStudy

	/**
	 *
	 * function "getScheduledDateForPACSOrder"
	 *
	 */
	public static String getScheduledDateForPACSOrder(String studyuid)
	{
		// Reads THEDATE of the study row; the last row wins, null otherwise.
		String ret = null;

		try
		{
			ResultSet rs;

			String query = null;

			query = "select THEDATE from " + IMEnvBase.getEnv("STUDYTBL") + " where " +
					"STYIUID =?";
			Helper.DEBUG("query: " + query);
			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, studyuid);
			rs = st.executeQuery();

			while(rs.next())
            {
				ret = rs.getString("THEDATE");
			}// if rs.net

			st.close();
		}// try
		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
							Helper.throwable2String(eee));
		}// catch

		return ret;

	}// getScheduledDateForPACSOrder

	/**
	 * function "getScheduledTimeForPACSOrder"
	 *
	 */
	public static String getScheduledTimeForPACSOrder(String studyuid)
	{
		// Same lookup for THETIME.
		String ret = null;

		try
		{
			ResultSet rs;

			String query = null;

			query = "select THETIME from " + IMEnvBase.getEnv("STUDYTBL") + " where " +
					"STYIUID =?";
			Helper.DEBUG("query: " + query);

			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, studyuid);
			rs = st.executeQuery();

			while(rs.next())
            {
				ret = rs.getString("THETIME");
			}// if rs.net

			st.close();
		}// try
		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
							Helper.throwable2String(eee));
		}// catch

		return ret;
	}// getScheduledTimeForPACSOrder

	/**
	 * function "getProposedStudyUIDForPACSOrder"
	 *
	 */
	public static String getProposedStudyUIDForPACSOrder(String studyuid)
	{
		// Reads PSTYIUID of the study row; the last row wins, null otherwise.
		String pstui = null;

		try
		{
			ResultSet rs;

			String query = null;

			query = "select PSTYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where " +
					"STYIUID =?";
			Helper.DEBUG("query: " + query);
			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, studyuid);
			rs = st.executeQuery();

			while(rs.next())
            {
				pstui = rs.getString("PSTYIUID");
			}// if rs.net

			st.close();
		}// try

		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
							Helper.throwable2String(eee));
		}// catch

		return pstui;
	}// getProposedStudyUIDForPACSOrder

	/**
	 * function "deleteTempsByName"
	 */
	public static void deleteTempsByName(String name, String tempdir, int last)
    {
		// Deletes the numbered temp files <tempdir>/<base>_0<ext> through _<last-1><ext>. For
		// "scan_5.jpg" and last 3, it removes scan_0.jpg, scan_1.jpg and scan_2.jpg. Each missing
		// file is only logged, and last 0 deletes nothing.
		String e = getExtension(name);
		String bn = tempdir+"/"+getBaseName(name);
		String filename;

		for(int i = 0; i < last; ++i)
        {
			filename = bn+"_"+i+e;

			if (!(new File(filename).delete()))
            {
				Helper.ERRORLOG("DicomUpload", "Couldn't delete temp file:"+filename);
			}
		}
	}// deleteTempsByName

	/**
	 * function "getDefaultDoctypeName"
	 *
	 */
	public static String getDefaultDoctypeName(String what)
    {
		// what: field that indicates the default value
		String query = "select DOCTYPENAME from " + IMEnvBase.getEnv("DOCTYPETBL") + " where " +
					   IMBaseFieldManager.staticGetDbName(what)+ " = 'yes'";
		// what is a field code whose column holds 'yes' for the default doctype. The last such
		// row's DOCTYPENAME wins, and "" is returned when none matches or on error.
		String ret="";

		try
		{
			Statement st = IMEnv.getDB().createStatement();
			ResultSet rs = st.executeQuery(query);

			while (rs.next())
            {
				ret = rs.getString("DOCTYPENAME");
			}
			st.close();

		}
		catch(SQLException e)
		{
			Helper.ERRORLOG("SQL Exception, query:"+query+ " Exception:"+Helper.throwable2String(e));
		}

		return ret;
	}// getDefaultDoctypeName

	/**
	 * function "getDoctypeSeriesNumberFromID"
	 *
	 */
	public static String getDoctypeSeriesNumberFromID(String id)
    {
		// Returns the raw series-number text that getSeriesNumber reads as hex; null when none is
		// found.
		String ret = null;

		try
		{
			ResultSet   rs;

			String dtsn, query = null;
			dtsn = IMBaseFieldManager.staticGetDbName("DTSN");

			query = "select " + dtsn + " from " + IMEnvBase.getEnv("DOCTYPETBL") + " where " +
					IMBaseFieldManager.staticGetDbName("DTUI")+"=?";
			Helper.DEBUG("query: " + query);

			PreparedStatement st = IMEnv.getDB().prepareStatement(query);
			st.setString(1, id);
			rs      = st.executeQuery();
			while(rs.next())
            {
				ret = rs.getString(dtsn);
			}

			st.close();
		}
		catch(SQLException eee)
		{
			Helper.ERRORLOG("MySQL EXCEPTION:" +
							Helper.throwable2String(eee));
		}

		return ret;
	}// getDoctypeSeriesNumberFromID

	/**
	 * function "getStudyAttachmentCount"
	 *
	 */
	public static int getStudyAttachmentCount (String studyUID, String user, LOCATION action) throws SQLException
	{
		// Counts the frames of the study's attachment objects in the object table, skipping
		// doctypes with NO access for the user and screen. A row with NOOFFRAMES 0 counts 1, and a
		// row with 12 counts 12. SQL errors propagate to the caller.
		int n        = 0;
		int frames;
		String attachmentClause = IMTypeATNM.isAttachmentClause();

		PreparedStatement ps = IMEnv.getDB().prepareStatement(
			"SELECT DISTINCT IMNUMBER, FNAME, SOPIUID, SOPCLUID, NOOFFRAMES, DOCTYPE, ICOLUMNS, IROWS " +
			"from "+ IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=? "+
			"AND "+attachmentClause+" ORDER BY SOPCLUID desc,IMNUMBER,FNAME"
		);
		ps.setString(1, studyUID);
		ResultSet rs = ps.executeQuery();

		while(rs.next())
		{
			// filtering acc docType:
			if (getAccess(rs.getString("DOCTYPE"), user, action) == ACCESS.NO)
			{
				continue;
			}

			frames = rs.getInt("NOOFFRAMES");

			if (frames == 0)
			{
				++n;
			}
			else
			{
				n += frames;
			}
		}

		ps.close();

		return n;
	}// getStudyAttachmentCount

	/**
	 * function "rmiGetStudyAttachmentCount"
	 * @return
	 * @param context
	 * @param studyUID
	 */
	public static Integer rmiGetStudyAttachmentCount (
		RMISubstitute.RMIContext context, String studyUID,
		String user, LOCATION action)
		throws IMException, SQLException, IOException, ClassNotFoundException
    {
		// A device with an object table counts locally. Otherwise the study owner counts, and
		// other devices forward to the stored OwnerDevice, where "NULL" raises IMException.
		if (!(DotcomConfig.selfDevice().isNoObjectTable()))
        {
			return new Integer(getStudyAttachmentCount(studyUID, user, action));
		}

		StoreState state = new StoreState(studyUID);
		state.load();

		if ("yes".equals(state.getAttribute("StudyOwner")))
        {
			return new Integer(getStudyAttachmentCount(studyUID, user, action));
		}

		String ownerDevice = state.getOwnerDevice();

		if ("NULL".equals(ownerDevice)) throw new IMException("Ownerdevice could not be detected for study " + studyUID);
		return (Integer) RMISubstitute.invokeThere(context,
			ownerDevice,
			AttachmentManager.class, "rmiGetStudyAttachmentCount",
			new Object[] {studyUID, user, action}
		);
	}// rmiGetStudyAttachmentCount

	/**
	 * function "rmiGetObjectTableResult"
	 *
	 */
	public static Vector<ObjectTableResult> rmiGetObjectTableResult(
		RMISubstitute.RMIContext context,
		String stuid,
		String fname
	)
		throws SQLException, IOException, ClassNotFoundException, IMException
	{
		// Same routing as rmiGetStudyAttachmentCount: local object table, then study owner, then
		// forwarding to OwnerDevice.
		if (!(DotcomConfig.selfDevice().isNoObjectTable()))
        {
			return getObjectTableResult(stuid, fname);
		}// frontserver go ahead

		StoreState state = new StoreState(stuid);
		state.load();

		if ("yes".equals(state.getAttribute("StudyOwner")))
        {
			return getObjectTableResult(stuid, fname);
		}

		String ownerDevice = state.getOwnerDevice();

		if ("NULL".equals(ownerDevice))
        {
			throw new IMException("Ownerdevice could not be detected for study " + stuid);
		}

		return (Vector) RMISubstitute.invokeThere(
			context,
			ownerDevice,
			AttachmentManager.class, "rmiGetObjectTableResult", new Object[] {stuid, fname}
		);
	}// rmiGetObjectTableResult

	/**
	 * function "getObjectTableResult"
	 *
	 */
	public static Vector<ObjectTableResult> getObjectTableResult(
		String stuid,
		String fname
	)
		throws SQLException
	{
		// Collects the study's attachment objects into ObjectTableResult entries, in query order.
		Vector<ObjectTableResult> ret = new Vector<ObjectTableResult>();
		String            query;

		String attachmentClause = IMTypeATNM.isAttachmentClause();
		query = "SELECT DISTINCT IMNUMBER, FNAME, SOPIUID, SOPCLUID, NOOFFRAMES, DOCTYPE, ICOLUMNS, IROWS " +
				"from "+ IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=? "+
				"AND "+attachmentClause;

		// An empty fname lists all attachment objects of the study. A non-empty one adds the FNAME
		// filter, bound as the second parameter below.
		if(!("".equals(fname)))
		{
			query += " AND FNAME=? ";
		}

		// Rows are ordered by SOPCLUID descending, then IMNUMBER and FNAME, and getAttachment
		// takes the first.
		query += " ORDER BY SOPCLUID desc,IMNUMBER,FNAME";
		Helper.DEBUG("query:"+query);

		PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
		ps.setString(1, stuid);

		if(!("".equals(fname)))
		{
			ps.setString(2, fname);
		}

		ResultSet rs = ps.executeQuery();
		int             nf;

		while (rs.next())
        {
			nf = rs.getInt("NOOFFRAMES");

			// The class UID is passed only for rows with 0 frames, so multi-frame rows carry null
			// there.
			ret.add(new ObjectTableResult (
				rs.getString("FNAME"),
				rs.getString("SOPIUID"),
				rs.getString("DOCTYPE"),
				rs.getInt("NOOFFRAMES"),
				rs.getInt("ICOLUMNS"),
				rs.getInt("IROWS"),
				(nf==0)? rs.getString("SOPCLUID") : null
			));
		}// while result set

		ps.close();
		return ret;
	}// getObjectTableResult

	// skips the doctype files
	private static FilenameFilter m_notDocTypeFilter = new AttachmentManagerClosure();

	/**
	 * Drops everything up to and including the first "<root>/": with root "/data",
	 * "/mnt/data/order/x" becomes "order/x". A path without that segment is returned unchanged.
	 */
	private static String cutRoot(String aux)
	{
		String temp = m_dirroot +"/";
		int pos=aux.indexOf(temp);

		if (pos!=-1)
        {
			aux = aux.substring(pos + temp.length());
		}// repository

		return aux;
	}

	/**
	 * <root>/<domain> is recorded as the domain's legacy directory when its repository config is
	 * first written.
	 */
	private static String getLegacyDirName(String domain)
    {
		return m_dirroot + "/" + domain;
	}

	/**
	 * Each domain's repository config lives in <root>/<domain>/repository.
	 */
	private static String getRepositoryName(String domain)
    {
		return m_dirroot + "/" + domain + "/repository";
	}

	/**
	 * Bootstraps a repository the first time it is needed: writes repository.cfg with legacyDir
	 * pointing at the old directory, and an empty repositorypart.cfg if absent. Returns true only
	 * when repository.cfg was just written, which tells callers to retry their lookup once.
	 */
	private static boolean checkAndCreateCfg(String repository, String legacy)
    {
		String     cfgFile  = repository + "/repository.cfg";
		String     partFile = repository + "/repositorypart.cfg";

		if (!(new File(cfgFile).exists()))
        {
			Helper.writeTextFile(cfgFile, "legacyDir=" + legacy);

			if (!(new File(partFile).exists()))
            {
				Helper.writeTextFile(partFile, "");
			}

			return true;
		}

		return false;
	}// checkAndCreateCfg

	/**
	 * Looks up the id's location. On a miss with no config yet, the config is created and the
	 * lookup retried once; when a config already exists, an unknown id returns null.
	 */
	public static String getRepositoryDir(String domain, String id)
    {
		String repository = getRepositoryName(domain);
		String location   = RepositoryHandler.getLocation(repository, id);

		if ((location == null) && checkAndCreateCfg(repository, getLegacyDirName(domain)))
        {
			location = RepositoryHandler.getLocation(repository, id);
		}

		return location;
	}

	/**
	 * Same single retry after bootstrapping, but through createDirectory, so the id's bin is made
	 * when absent.
	 */
	private static String getOrCreateRepositoryDirAbs(String repository, String id, String legacy)
    {
		String location = RepositoryHandler.createDirectory(repository, id, false);

		if ((location == null) && checkAndCreateCfg(repository, legacy))
        {
			location = RepositoryHandler.createDirectory(repository, id, false);
		}

		return location;
	}// getOrCreateRepositoryDirAbs

	/**
	 * Resolves the domain to its repository and legacy paths under the root.
	 */
	public static String getOrCreateRepositoryDir(String domain, String id)
    {
		return getOrCreateRepositoryDirAbs(getRepositoryName(domain), id, getLegacyDirName(domain));
	}

	/**
	 * Suffix of the doctype sidecar: the doctype of "a.jpg" is kept in "a.jpg._doctype_".
	 */
	public static final String DOCTYPE_POSTFIX   = "._doctype_";
	/**
	 * ID used for files without a doctype; the doctype lists leave it out.
	 */
	public static final String DEFAULT_DOCTYPE   = "0";
	/**
	 * Returned by getAccess whenever the access cannot be resolved.
	 */
	public static final ACCESS DEFAULT_DOCTYPE_ACCESS = ACCESS.YES;

	public static final String UPLOADWINDOW_WIDTH   = "440";
	public static final String UPLOADWINDOW_HEIGHT  = "300";

	/** the screen an attachment is shown on: each has its own access column of the doctype tables */
	public enum LOCATION { QUICKVIEW, ATTACHMENTS, REPORTPANEL, THUMBNAILPANEL, PATIENTFOLDER, SCHEDULERORDER, SCHEDULERPATIENT, WEBVIEWER }

	/** a doctype's access as the doctype tables hold it */
	public enum ACCESS
	{
		/**
		 * DEFAULT is never returned as a stored result: getAccess treats the label "default" as
		 * unset and moves on to the next step.
		 */
		YES, NO, HIDDEN, DEFAULT;

		public String getLabel()
		{
			// The lower-case form matches the labels stored in the tables, which getAccess maps
			// back through valueOf of the upper-cased text.
			return name().toLowerCase();
		}
	}

	/** the content of an attachment */
	public enum TYPE { PDF, JPEG }

	/** where an attachment is kept: files of the scheduler, or objects of the archive */
	public enum STORAGE_TYPE { SCHEDULER, PACS }
}// class AttachmentManager
