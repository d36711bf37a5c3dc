/*
 * Builds an HTML report that checks the disk-space limit configuration of three repositories
 * against one another and against the disks they sit on. validateAll reads global limits from the
 * environment and limit.conf, sums partition sizes from the disk info, and checks the flag and
 * lock files. It then calls validateOne for each repository, which parses repository.cfg
 * thresholds with defaults and calls validateMount for each listed mount. Mount thresholds fall
 * back to the repository's parsed values, and validateOne reads m_dbOnly, so validateAll's order
 * of steps matters. Findings are appended as HTML through the error and warning helpers.
 */
package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Tool for validating our repositories.
 */
public class RepositoryValidator
{
	/**
	 * Base directories read from the environment when the class loads; each index lines up with
	 * DATA, PROCESSED, CACHE and DISPLAYREPO.
	 */
	private static final String[] REPOSITORIES = new String[] { IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"),
			IMEnvBase.getEnv("REPOSITORY_PROCESSED"), IMEnvBase.getEnv("REPOSITORY_CACHE") };
	private static final String[] DISPLAYREPO = new String[] { "Data", "Processed", "Cache" };
	private static final int DATA = 0;
	private static final int PROCESSED = 1;
	private static final int CACHE = 2;

	private static final String PROP_MOUNT = "mountPoints";
	private static final String PROP_LEGACY = "legacyDir";
	private static final String PROP_REMIND = "remindLimit";
	private static final String PROP_WARN1 = "warnLimit";
	private static final String PROP_WARN2 = "warn2Limit";
	private static final String PROP_WARN3 = "warn3Limit";
	private static final String PROP_SWITCH = "switchLimit";
	private static final String PROP_FULL = "fullLimit";
	private static final String PROP_CLEAN = "cleanLimit";
	private static final String PROP_MOVE = "moveLimit";
	private static final String PROP_NOMOVE = "nomoveTime";
	private static final String PROP_NOMOVESEC = "nomoveTimeSeconds";
	private static final String PROP_ISCLEARABLE = "isClearable";

	/**
	 * Paired by index with PROPSDEFAULTS in the constructor, so a new property must be added to
	 * both arrays at the same position, or the constructor indexes past the end of PROPSDEFAULTS.
	 */
	private static final String[] ALLPROPS = new String[] { PROP_MOUNT, PROP_LEGACY, PROP_REMIND, PROP_WARN1, PROP_WARN2,
			PROP_WARN3, PROP_SWITCH, PROP_FULL, PROP_CLEAN, PROP_MOVE, PROP_NOMOVE, PROP_NOMOVESEC, PROP_ISCLEARABLE, };

	/**
	 * Percent-full threshold above which fullLimit, cleanLimit and moveLimit values draw an ext3
	 * warning.
	 */
	private static final float EXT3_LIMIT = 95;
	/**
	 * Fallback percentages used by validateOne when repository.cfg lacks the key.
	 */
	private static final float REMIND_DEFAULT = 80;
	private static final float WARN1_DEFAULT = 90;
	private static final float WARN2_DEFAULT = 92;
	private static final float WARN3_DEFAULT = 94;
	private static final float SWITCH_DEFAULT = 95;
	private static final float FULL_DEFAULT = 97;
	private static final float CLEAN_DEFAULT = 98;
	private static final float MOVE_DEFAULT = 99;

	/**
	 * Report text for missing keys as well as defaults; the numeric entries render through
	 * Float.toString, for example "80.0".
	 */
	private static final String[] PROPSDEFAULTS = new String[] { "empty, means whole repository is 1 mount", "no legacy",
			Float.toString(REMIND_DEFAULT), Float.toString(WARN1_DEFAULT), Float.toString(WARN2_DEFAULT),
			Float.toString(WARN3_DEFAULT), Float.toString(SWITCH_DEFAULT), Float.toString(FULL_DEFAULT),
			Float.toString(CLEAN_DEFAULT), Float.toString(MOVE_DEFAULT), "1 (day)", "empty, means nomoveTime applies",
			"false", };

	/**
	 * One entry per repository, indexed like REPOSITORIES; validateOne fills its limits and
	 * validateMount appends mount entries to it.
	 */
	private RepoData[] m_repoData;
	private Set<String> m_knownProps;
	private IMProperties m_propDefs;

	/**
	 * The only keys accepted in repositorypart.cfg; any other key draws a misspelling warning.
	 */
	private Set<String> m_knownPropsMount;

	/**
	 * Global limits, seeded from environment variables and then read from limit.conf in
	 * validateAll.
	 */
	private IMProperties m_prpLimit;
	private int m_safetyFreePercent;
	private int m_remindFreePercent;
	private int m_minimalCachePercent;
	private boolean m_readOnly;
	private boolean m_dbOnly;

	/**
	 * Filled from MakeSpaceTask.parseDiskInfo under "DATA" and "CACHE", each mapping a partition
	 * directory to Properties with TOTAL, FREE and MYUSED; they stay null if parsing throws
	 * IMException.
	 */
	Map<String, Map<String, Properties>> m_partitionMaps;
	Map<String, Properties> m_dataPartMap;
	Map<String, Properties> m_cachePartMap;

	public RepositoryValidator()
	{
		m_repoData = new RepoData[REPOSITORIES.length];
		m_knownProps = new HashSet<String>();
		m_propDefs = new IMProperties();

		m_knownPropsMount = new HashSet<String>();

		m_prpLimit = new IMProperties();
		m_safetyFreePercent = 0;
		m_remindFreePercent = 0;
		m_minimalCachePercent = 0;
		m_readOnly = false;
		m_dbOnly = false;

		for (int i = 0; i < REPOSITORIES.length; i++)
		{
			m_repoData[i] = new RepoData(this);
		}

		for (int i = 0; i < ALLPROPS.length; i++)
		{
			m_knownProps.add(ALLPROPS[i]);
			m_propDefs.setProperty(ALLPROPS[i], PROPSDEFAULTS[i]);
		}

		m_knownPropsMount.add(PROP_SWITCH);
		m_knownPropsMount.add(PROP_FULL);
		m_knownPropsMount.add(PROP_CLEAN);
		m_knownPropsMount.add(PROP_MOVE);
	}

	/**
	 * Any failure gives def, including a missing key, because parseInt(null) throws; for example
	 * "abc" or an absent name both return def.
	 */
	public static int getIntValue(Properties prp, String name, int def)
	{
		int res = def;
		try
		{
			res = Integer.parseInt(prp.getProperty(name));
		}
		catch (Throwable t)
		{}
		return res;
	}

	/**
	 * Unlike getIntValue, only a missing key returns def; a malformed value throws, and callers
	 * catch it to add a warning while the target field keeps its prior value.
	 */
	public static float getFloatValue(Properties prp, String name, float def) throws NumberFormatException
	{
		String s = prp.getProperty(name);
		if (s == null)
		{
			return def;
		}

		return Float.parseFloat(prp.getProperty(name));
	}

	/**
	 * Wraps s in a bold red HTML line; s is inserted without escaping.
	 */
	private static String error(String s)
	{
		return "<B><FONT color=red>ERROR: " + s + "<BR></FONT></B>";
	}

	private static String warning(String s)
	{
		return "<B><FONT color=brown>WARNING: " + s + "<BR></FONT></B>";
	}

	/**
	 * j is the repository index and mountname is either "" (the base directory itself) or "/name".
	 * The MountData is registered before any check, so a mount whose folder or cfg is missing
	 * still gets an entry, though no limits are parsed for it.
	 */
	private String validateMount(int j, String mountname)
	{
		StringBuffer sb = new StringBuffer();
		MountData mp = new MountData(this);
		m_repoData[j].m_mountData.add(mp);
		String mountpoint = REPOSITORIES[j] + mountname;
		sb.append("<BR><B><FONT size=4>Mount: " + mountpoint + "</FONT></B><BR><BR>");

		if (!(new File(mountpoint).exists()))
		{
			sb.append(error("the folder of this mount doesn't exist!"));
			return sb.toString();
		}

		String partcfg = mountpoint + "/repositorypart.cfg";
		if (!(new File(partcfg).exists()))
		{
			sb.append(error("repositorypart.cfg not found!"));
			return sb.toString();
		}

		mp.m_cfgProps.recRead(partcfg, 2);
		if (mp.m_cfgProps.isEmpty())
		{
			sb.append("Found empty repositorypart.cfg<BR>");
			return sb.toString();
		}

		sb.append("Found repositorypart.cfg:<BR>");
		Enumeration e = mp.m_cfgProps.keys();
		while (e.hasMoreElements())
		{
			String k = (String)e.nextElement();
			sb.append("&nbsp;&nbsp;&nbsp;" + k + " = " + mp.m_cfgProps.getProperty(k, "") + "<BR>");
			if (!m_knownPropsMount.contains(k))
			{
				sb.append(warning(" unknown property in repositorypart.cfg (may be misspelling!):'" + k + "'"));
			}
		}

		try
		{
			// Each mount limit falls back to the repository's already parsed value, so a mount
			// overrides only the keys its own cfg names.
			mp.m_switchLimit = getFloatValue(mp.m_cfgProps, PROP_SWITCH, m_repoData[j].m_switchLimit);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_SWITCH + " :" + mp.m_cfgProps.getProperty(PROP_SWITCH)));
		}

		try
		{
			mp.m_fullLimit = getFloatValue(mp.m_cfgProps, PROP_FULL, m_repoData[j].m_fullLimit);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_FULL + " :" + mp.m_cfgProps.getProperty(PROP_FULL)));
		}

		try
		{
			mp.m_moveLimit = getFloatValue(mp.m_cfgProps, PROP_MOVE, m_repoData[j].m_moveLimit);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_MOVE + " :" + mp.m_cfgProps.getProperty(PROP_MOVE)));
		}

		try
		{
			mp.m_cleanLimit = getFloatValue(mp.m_cfgProps, PROP_CLEAN, m_repoData[j].m_cleanLimit);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_CLEAN + " :" + mp.m_cfgProps.getProperty(PROP_CLEAN)));
		}

		// some warnings
		if (mp.m_fullLimit <= mp.m_switchLimit)
		{
			sb.append(error("fullLimit is not greater than switchLimit which is incorrect"));
		}
		if (mp.m_moveLimit <= mp.m_cleanLimit)
		{
			sb.append(error("moveLimit is not greater than cleanLimit which is incorrect"));
		}
		if (m_repoData[j].m_isClearable && mp.m_moveLimit > mp.m_fullLimit)
		{
			sb.append(warning("moveLimit is bigger than fullLimit, that's strange for a clearable repository's mount!"));
		}
		// Only the DATA repository compares its repository-level warn3Limit with the mount's
		// fullLimit.
		if (j == DATA && (m_repoData[j].m_warn3Limit >= mp.m_fullLimit))
		{
			sb.append(error("fullLimit is not greater than warn3Limit (this creates DISK_FULL flag) which is incorrect"));
		}
		// The ext3 checks fire only when the mount cfg sets the key itself, so inherited
		// repository values are not reported again per mount.
		if (m_repoData[j].m_isClearable && mp.m_cfgProps.getProperty(PROP_MOVE) != null && mp.m_moveLimit > EXT3_LIMIT)
		{
			sb.append(warning("moveLimit is greater than " + EXT3_LIMIT + " which is not optimal on ext3"));
		}
		if (mp.m_cfgProps.getProperty(PROP_FULL) != null && mp.m_fullLimit > EXT3_LIMIT)
		{
			sb.append(warning("fullLimit is greater than " + EXT3_LIMIT + " which is not optimal on ext3"));
		}


		return sb.toString();
	}

	/**
	 * Reads repository.cfg for repository i, shows every known key with its value or default,
	 * parses the limits into m_repoData[i], checks their ordering and clearability, then validates
	 * each mount.
	 */
	private String validateOne(int i) throws java.io.IOException
	{
		StringBuffer sb = new StringBuffer();
		RepoData ra = m_repoData[i];

		sb.append("<BR><B><FONT size=6>" + DISPLAYREPO[i] + " repository</FONT></B><BR><BR>");

		sb.append("Base directory: " + REPOSITORIES[i] + "<BR>");

		String rcfg = REPOSITORIES[i] + "/repository.cfg";
		if (!(new File(rcfg).exists()))
		{
			sb.append(warning("repository.cfg file doesn't exist"));
		}
		else
		{
			// Backslashes are doubled before loading because properties loading treats a backslash
			// as an escape, and mountPoints uses the backslash as its separator; doubling keeps
			// them literal.
			String content = Helper.readTextFile(rcfg);
			content = Helper.replace(content, "\\", "\\\\");
			InputStream is = new ByteArrayInputStream(content.getBytes());
			ra.m_cfgProps.recLoad(is, 2);
			is.close();
			sb.append("Found " + (ra.m_cfgProps.isEmpty() ? "empty " : "") + "repository.cfg:<BR>");
		}

		IMProperties prop = ra.m_cfgProps;

		for (int j = 0; j < ALLPROPS.length; j++)
		{
			String k = ALLPROPS[j];
			sb.append("&nbsp;&nbsp;&nbsp;" + k + " = " + prop.getProperty(k, "(default): " + PROPSDEFAULTS[j]) + "<BR>");
		}

		// Only the exact text "true" makes the repository clearable; the default from m_propDefs
		// is "false".
		ra.m_isClearable = "true".equals(prop.getProperty(PROP_ISCLEARABLE, m_propDefs.getProperty(PROP_ISCLEARABLE)));

		try
		{
			ra.m_remindLimit = getFloatValue(ra.m_cfgProps, PROP_REMIND, REMIND_DEFAULT);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_REMIND + " :" + ra.m_cfgProps.getProperty(PROP_REMIND)));
		}

		try
		{
			ra.m_warn1Limit = getFloatValue(ra.m_cfgProps, PROP_WARN1, WARN1_DEFAULT);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_WARN1 + " :" + ra.m_cfgProps.getProperty(PROP_WARN1)));
		}

		try
		{
			ra.m_warn2Limit = getFloatValue(ra.m_cfgProps, PROP_WARN2, WARN2_DEFAULT);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_WARN2 + " :" + ra.m_cfgProps.getProperty(PROP_WARN2)));
		}

		try
		{
			ra.m_warn3Limit = getFloatValue(ra.m_cfgProps, PROP_WARN3, WARN3_DEFAULT);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_WARN3 + " :" + ra.m_cfgProps.getProperty(PROP_WARN3)));
		}

		try
		{
			ra.m_switchLimit = getFloatValue(ra.m_cfgProps, PROP_SWITCH, SWITCH_DEFAULT);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_SWITCH + " :" + ra.m_cfgProps.getProperty(PROP_SWITCH)));
		}

		try
		{
			ra.m_fullLimit = getFloatValue(ra.m_cfgProps, PROP_FULL, FULL_DEFAULT);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_FULL + " :" + ra.m_cfgProps.getProperty(PROP_FULL)));
		}

		try
		{
			ra.m_cleanLimit = getFloatValue(ra.m_cfgProps, PROP_CLEAN, CLEAN_DEFAULT);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_CLEAN + " :" + ra.m_cfgProps.getProperty(PROP_CLEAN)));
		}

		try
		{
			ra.m_moveLimit = getFloatValue(ra.m_cfgProps, PROP_MOVE, MOVE_DEFAULT);
		}
		catch (NumberFormatException exc)
		{
			sb.append(warning("couldn't parse value for " + PROP_MOVE + " :" + ra.m_cfgProps.getProperty(PROP_MOVE)));
		}

		// Relies on m_dbOnly having been set by validateAll before this runs; a non-cache
		// repository with any cfg keys is flagged.
		if (m_dbOnly && i != CACHE && !ra.m_cfgProps.isEmpty())
		{
			sb.append(warning(DISPLAYREPO[i] + " repository is not empty for a Database Only server"));
		}

		// check for typos
		Enumeration e = prop.keys();
		while (e.hasMoreElements())
		{
			String k = (String)e.nextElement();
			if (!m_knownProps.contains(k))
			{
				sb.append(warning(" unknown property in repository.cfg (may be misspelling!):'" + k + "'"));
			}
		}

		// some warnings
		if (ra.m_fullLimit <= ra.m_switchLimit)
		{
			sb.append(error("fullLimit is not greater than switchLimit which is incorrect"));
		}
		if (ra.m_moveLimit <= ra.m_cleanLimit)
		{
			sb.append(error("moveLimit is not greater than cleanLimit which is incorrect"));
		}
		// For example warn3Limit 94 with fullLimit 97 passes, while warn3Limit 97 with fullLimit
		// 97 is an error.
		if (i == DATA && (ra.m_warn3Limit >= ra.m_fullLimit))
		{
			sb.append(error("fullLimit is not greater than warn3Limit (this creates DISK_FULL flag) which is incorrect"));
		}

		if (m_repoData[i].m_isClearable && ra.m_cleanLimit > EXT3_LIMIT)
		{
			sb.append(warning("cleanLimit is greater than " + EXT3_LIMIT + " which is not optimal on ext3"));
		}

		if (ra.m_fullLimit > EXT3_LIMIT)
		{
			sb.append(warning("fullLimit is greater than " + EXT3_LIMIT + " which is not optimal on ext3"));
		}

		// Clearable is expected for the cache repository only; the other two are warned the
		// opposite way.
		if (i == CACHE && !m_repoData[i].m_isClearable)
		{
			sb.append(warning("the cache repository should be clearable"));
		}
		else if (i != CACHE && m_repoData[i].m_isClearable)
		{
			sb.append(warning(DISPLAYREPO[i] + " repository should not be clearable"));
		}


		if (ra.m_isClearable && ra.m_moveLimit > ra.m_fullLimit)
		{
			sb.append(warning("moveLimit is bigger than fullLimit, that's strange for a clearable repository!"));
		}
		// An empty value means the base directory is the single mount, checked as REPOSITORIES[i]
		// plus "/repositorypart.cfg". Otherwise "m1\m2" yields mounts "/m1" and "/m2"; the
		// tokenizer skips empty tokens, and tokens are not trimmed.
		String mountpoints = prop.getProperty(PROP_MOUNT, "").trim();
		Helper.DEBUG("mounts:'" + mountpoints + "'");
		if ("".equals(mountpoints))
		{
			sb.append(validateMount(i, mountpoints));
		}
		else
		{
			StringTokenizer st = new StringTokenizer(mountpoints, "\\");
			while (st.hasMoreTokens())
			{
				String mn = st.nextToken();
				sb.append(validateMount(i, "/" + mn));
			}
		}

		return sb.toString();
	}

	/**
	 * Produces the full report: general limits and disk checks first, then one section per
	 * repository in DATA, PROCESSED, CACHE order.
	 */
	public String validateAll() throws java.io.IOException, mellevex.exception.IMException
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<BR><B><FONT size=6>General information</FONT></B><BR><BR>");
		try
		{
			// Both calls share one try, so a missing first variable also skips the second; setting
			// a null value on Properties throws, which is swallowed and leaves the key absent.
			m_prpLimit.setProperty("SAFETY_FREE_LIMIT", IMEnvBase.getEnv("SAFETY_FREE_LIMIT"));
			m_prpLimit.setProperty("MINIMAL_CACHE_SIZE", IMEnvBase.getEnv("MINIMAL_CACHE_SIZE"));
		}
		catch (Throwable t)
		{}

		m_prpLimit.recRead(IMEnvBase.getEnv("CONF") + "/limit.conf");

		m_readOnly = "true".equals(m_prpLimit.getProperty("NO_DELETE"));
		// Defaults are 10 and 15 percent; the remind limit defaults to safety plus 5, so 15 when
		// nothing is configured.
		m_safetyFreePercent = getIntValue(m_prpLimit, "SAFETY_FREE_LIMIT", 10);
		m_minimalCachePercent = getIntValue(m_prpLimit, "MINIMAL_CACHE_SIZE", 15);
		m_remindFreePercent = getIntValue(m_prpLimit, "REMIND_FREE_LIMIT", m_safetyFreePercent + 5);
		if (m_readOnly)
		{
			sb.append("This is a 'read only' (a.k.a. NO_DELETE) server<BR>");
			if ("yes".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive")))
			{
				sb.append(warning("NO_DELETE is set for this server, though it has internal archive."));
			}

		}


		sb.append("Safety free limit: " + m_safetyFreePercent + "%<BR>");
		sb.append("Remind free limit: " + m_remindFreePercent + "%<BR>");
		sb.append("Minimal cache size: " + m_minimalCachePercent + "%<BR>");

		// Kilobyte totals summed over the DATA partitions; cachetotalk is filled later, in the
		// repository loop.
		long totalk = 0;
		long freek = 0;
		long usedk = 0;
		long cachetotalk = 0;
		try
		{
			m_partitionMaps = MakeSpaceTask.parseDiskInfo();
			m_dataPartMap = m_partitionMaps.get("DATA");
			m_cachePartMap = m_partitionMaps.get("CACHE");

			for (String partDirFull : m_dataPartMap.keySet())
			{
				Properties dataProp = m_dataPartMap.get(partDirFull);

				totalk += Long.parseLong(dataProp.getProperty("TOTAL"));
				freek += Long.parseLong(dataProp.getProperty("FREE"));
				if (m_cachePartMap.containsKey(partDirFull))
				{
					Properties cacheProp = m_cachePartMap.get(partDirFull);
					usedk += Long.parseLong(cacheProp.getProperty("MYUSED"));
				}
			}

		}
		catch (IMException exc)
		{
			sb.append(error("Couldn't parse disk_info file:" + exc.getMessage()));
		}

		if (!m_readOnly && m_dataPartMap != null)
		{
			// Dividing the annual prediction by 365 * 1024 gives the daily figure compared below
			// against kilobyte totals.
			double dailyv = VolumeChecker.predictAnnualVolume() / (365 * 1024d);

			// totalk is divided by 100 first in long arithmetic: totalk 1,000,000 with 10 and 15
			// percent gives 10,000 * 25 = 250,000 KB.
			double spacecreated = (totalk / 100) * (m_safetyFreePercent + m_minimalCachePercent);
			if ((int)spacecreated < (int)dailyv)
			{
				sb.append(warning("the space the daily cleanup process tries to create is " + (int)spacecreated
						+ " Kbytes, is less then the predicted daily study volume, which is " + (int)dailyv + " Kbytes"));
			}
		}


		// Sets m_dbOnly here, before the repository loop in which validateOne reads it.
		DotcomDevice selfd = DotcomConfig.selfDevice();
		if (selfd == null)
		{
			sb.append("selfdevice null<BR>");
		}
		if (selfd != null && selfd.isDbOnly())
		{
			sb.append("This is a Database Only server<BR>");
			m_dbOnly = true;
		}


		// The flag file existing means the disk-full flag is currently raised, which is reported.
		boolean cantfind = !(new File(IMEnvBase.getEnv("DISK_FULL_FLAG_FILE"))).exists();
		// do not expect it here
		if (!cantfind)
		{
			sb.append(warning("The DISK_FULL flag is actually on on this server!"));
		}

		File f = new File(IMEnvBase.getEnv("LOCK_VAR"));
		File[] fl = f.listFiles(new FilterNames("semaphore_IMRepositoryHandler-", 1));
		if (fl != null)
		{
			for (int j = 0; j < fl.length; j++)
			{
				File fj = fl[j];
				// 1000 * 3600 * 24 is 86,400,000 ms, one day, which fits in an int.
				if (fj.lastModified() < System.currentTimeMillis() - 1000 * 3600 * 24)
				{
					sb.append(warning("possibly stuck repository lock file found (older than 1 day) :" +
							fj.getAbsolutePath()));
				}
			}
		}


		for (int i = 0; i < REPOSITORIES.length; i++)
		{
			sb.append(validateOne(i));

			// Runs after validateOne(CACHE) because it uses the cache fullLimit parsed there.
			// Example: DATA total 2,000,000 KB at 15 percent needs 300,000; cache total 500,000 at
			// fullLimit 97 gives 5,000 * 97 = 485,000, so no warning.
			if (i == CACHE && m_cachePartMap != null)
			{
				for (String partDirFull : m_cachePartMap.keySet())
				{
					Properties cacheProp = m_cachePartMap.get(partDirFull);
					cachetotalk += Long.parseLong(cacheProp.getProperty("TOTAL"));
				}
				long needed = totalk / 100 * m_minimalCachePercent;
				long cachesize = (long)(cachetotalk / 100 * m_repoData[i].m_fullLimit);
				if (needed > cachesize)
				{
					sb.append(warning("The needed cache size (total space on DATA mounts * Minimal cache size percent) is: " +
							needed + " Kbytes and this is more than the cache size available (total space on Cache mounts * cache fullLimit percent): " +
							cachesize + " Kbytes"));

				}
			}

		}

		return sb.toString();
	}

}
