/*
 * Translates between the numeric ids and the display names of file systems, volumes, qtrees,
 * clients, users and groups, for statistic paths and report titles. File system, volume and qtree
 * lookups run the NAS query tools synchronously, either in bulk through the populate methods or
 * one at a time on a cache miss, and the results are kept in synchronized maps. Client addresses,
 * uids and gids are not resolved on the calling thread. A miss returns an "id=" placeholder at
 * once and puts the key on a static queue, and a background thread drains the queue in batches and
 * overwrites the placeholders as answers arrive. The start methods must run before the matching
 * get methods, because those methods offer keys to the static queues the start methods create.
 */
import com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ObjectResolver {
	/**
	 * Copied from Global.DEBUG when the class loads, so a later change to Global.DEBUG does not
	 * reach this class; it only turns on stack traces and trace lines on Global.err.
	 */
	static boolean DEBUG = Global.DEBUG;

	
	/**
	 * Of these codes, only CIFSNFSCLIENTS, UID and GID are used here, as indexes into
	 * elementsReady, whose nine slots cover 0 through FORCE_NO_RESOLVE; the negative CIFSNFSMERGE
	 * could not index it.
	 */
	public static final int CIFSNFSMERGE = -3;
	public static final int NO_RESOLVE = 0;
	public static final int FS = 1;
	public static final int METAVOL = 2;
	public static final int DVOL = 3;
	public static final int QTREE = 4;
	public static final int CIFSNFSCLIENTS = 5;
	public static final int UID = 6;
	public static final int GID = 7;
	public static final int FORCE_NO_RESOLVE = 8;

	private static final int FS_TRUNCATE_LENGTH = 15;
	/**
	 * Both widths are counted in screen columns when the width comes from
	 * OutputFormatter.screenWidthOfString, and in chars otherwise.
	 */
	private static final int QTREE_TRUNCATE_LENGTH = 20; // must be > "..."
															// length (3)
	private static final int FSQTREE_TRUNCATE_LENGTH = FS_TRUNCATE_LENGTH
			+ QTREE_TRUNCATE_LENGTH;
	private static final String TRUNCATE_INDICATOR = "...";
	/**
	 * Columns kept before the "..." in a shortened name: round((15 - 3) / 2.0) = 6.
	 */
	private static final int FS_TRUNCATE_LEADING_LENGTH = (int) Math
			.round((FS_TRUNCATE_LENGTH - TRUNCATE_INDICATOR.length()) / 2.0);
	/**
	 * Columns kept after the "...": 15 - 3 - 6 = 6, so a shortened name is exactly 15 columns
	 * wide.
	 */
	private static final int FS_TRUNCATE_TRAILING_LENGTH = (FS_TRUNCATE_LENGTH
			- TRUNCATE_INDICATOR.length() - FS_TRUNCATE_LEADING_LENGTH);
	/**
	 * A shortened qtree path keeps no head, only "..." plus the last 20 - 3 = 17 columns.
	 */
	private static final int QTREE_TRUNCATE_TRAILING_LENGTH = (QTREE_TRUNCATE_LENGTH - TRUNCATE_INDICATOR
			.length());

	/**
	 * The tool commands are built by plain concatenation, NAS_DB + BINPATH + "/nas_fs", so these
	 * two values must join into a valid directory path.
	 */
	protected final String NAS_DB;
	protected final String BINPATH;
	/**
	 * When false, truncate and truncateFsQtree return their input unchanged, so names stored in
	 * the maps keep their full width.
	 */
	protected final boolean truncate;
	protected final String movername;

	/**
	 * Set by the get methods whenever they queue a new key; getUserName and getGroupName wake
	 * their thread on every call while it is true.
	 */
	public static boolean newElements = false;
	protected static boolean noresolve = false;
	/**
	 * One readiness flag per kind code; the resolver threads set the CIFSNFSCLIENTS, UID and GID
	 * slots after each finished batch.
	 */
	protected static boolean[] elementsReady = new boolean[9];

	/**
	 * Static, so every ObjectResolver shares one thread of each kind; each thread still reads
	 * movername and writes the name map of the instance that started it.
	 */
	public static IpResolver ir;
	public static UidGidResolver ur;
	public static UidGidResolver gr;

	/**
	 * Created only by the start methods; the get methods offer to these queues, so calling one
	 * before its start method would fail on a null queue.
	 */
	protected static ConcurrentLinkedQueue<String> ipQueue;
	protected static ConcurrentLinkedQueue<String> uidQueue;
	protected static ConcurrentLinkedQueue<String> gidQueue;

	public ObjectResolver(String movername, String nasDir, String binPath)
			throws StatsException {
		this(movername, nasDir, binPath, false);
	}

	/**
	 * The maps start empty; fill them with the populate methods or let the get methods fill them
	 * one key at a time.
	 */
	public ObjectResolver(String movername, String nasDir, String binPath,
			boolean truncate) {
		NAS_DB = nasDir;
		BINPATH = binPath;
		this.truncate = truncate;
		this.movername = movername;
	}

	/**
	 * Bulk-loads both file-system maps, id to name and name to id, from one run of nas_fs. If the
	 * tool cannot be run or read, an error is printed and the process exits with the
	 * StatsException exit code.
	 */
	public void populateFsMaps() {
		try {
			populateNameIdMaps(NAS_DB + BINPATH + "/nas_fs", fsNameToId,
					fsIdToName);
		} catch (IOException ioe) {
			if (DEBUG)
				ioe.printStackTrace();
			StatsException se = new StatsException(MessageFactory
					.makeErrorInvalidNasQueryResults("nas_fs"), ioe, false,
					false);

			Global.err.println(OutputFormatter.getCCMDMessage(se, null));
			System.exit(se.getExitCode());
		}
	}

	/**
	 * Bulk-loads the file-system-name to volume-id map and its reverse; the "volumeid,Name" field
	 * order puts the volume id first on each output line.
	 */
	public void populateFsVolMaps() {
		try {
			populateNameIdMaps(NAS_DB + BINPATH + "/nas_fs", "volumeid,Name",
					fsNameToVolId, volIdToFsName);
		} catch (IOException ioe) {
			if (DEBUG)
				ioe.printStackTrace();
			StatsException se = new StatsException(MessageFactory
					.makeErrorInvalidNasQueryResults("nas_fs"), ioe, false,
					false);

			Global.err.println(OutputFormatter.getCCMDMessage(se, null));
			System.exit(se.getExitCode());
		}
	}

	/**
	 * Bulk-loads the volume maps from nas_volume, using the default "Id,Name" fields.
	 */
	public void populateVolMaps() {
		try {
			populateNameIdMaps(NAS_DB + BINPATH + "/nas_volume", volNameToId,
					volIdToName);
		} catch (IOException ioe) {
			if (DEBUG)
				ioe.printStackTrace();
			StatsException se = new StatsException(MessageFactory
					.makeErrorInvalidNasQueryResults("nas_fs"), ioe, false,
					false);

			Global.err.println(OutputFormatter.getCCMDMessage(se, null));
			System.exit(se.getExitCode());
		}
	}

	/**
	 * Bulk-loads the qtree maps. Keys have the form "fsid:qtreeid" and names have the form
	 * "fsname:path".
	 */
	public void populateQtreeMaps() {
		try {
			populateQtreeNameIdMaps(NAS_DB + BINPATH + "/nas_fs",
					"FileSystemID,ID,FileSystem,Path", qtreeNameToId,
					qtreeIdToName);
		} catch (IOException ioe) {
			if (DEBUG)
				ioe.printStackTrace();
			StatsException se = new StatsException(MessageFactory
					.makeErrorInvalidNasQueryResults("nas_fs"), ioe, false,
					false);

			Global.err.println(OutputFormatter.getCCMDMessage(se, null));
			System.exit(se.getExitCode());
		}
	}

	/**
	 * Shortens a name wider than 15 columns to its first 6 and last 6 chars around "...". For
	 * example, "filesystem_number_01" (20 chars) becomes "filesy" + "..." + "ber_01". The width is
	 * measured in screen columns only when Global.DEPENDANT is set, and in chars otherwise.
	 */
	protected String truncate(String s) {
		String rVal = s;
		int sw = 0;
		if (Global.DEPENDANT)
			sw = OutputFormatter.screenWidthOfString(rVal);
		else
			sw = rVal.length();

		// -11 is the width value treated as an allocation failure, and it triggers a shutdown
		// through Shutdown.doShutdown.
		if (sw == -11) {
			StatsException exception = new StatsException(
					com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorMemoryAllocFail(), false, false);
			Global.err.println(OutputFormatter.getCCMDMessage(exception, null));
			Shutdown.doShutdown(exception.getExitCode());
		}

		if (!truncate || sw <= FS_TRUNCATE_LENGTH) {
			// do nothing
		} else {
			StringBuffer buf = new StringBuffer();

			// The cut positions count chars, while the test above counts columns; pieces that hold
			// wide characters are trimmed again to their column budget below.
			int start = rVal.length() - FS_TRUNCATE_TRAILING_LENGTH;

			// A head of 6 wide characters would take 12 columns, so getTruncateMultiByteString
			// keeps only as many chars as fit in 6 columns.
			String fsLeadName = rVal.substring(0, FS_TRUNCATE_LEADING_LENGTH);
			if (OutputFormatter.containsWideChars(fsLeadName))
				fsLeadName = getTruncateMultiByteString(fsLeadName,
						FS_TRUNCATE_LEADING_LENGTH, true);

			buf.append(fsLeadName);
			buf.append(TRUNCATE_INDICATOR);

			// For the tail, trimming starts at the end of the string, so the last characters are
			// the ones kept.
			String fsEndName = rVal.substring(start);
			if (OutputFormatter.containsWideChars(fsEndName))
				fsEndName = getTruncateMultiByteString(fsEndName,
						FS_TRUNCATE_TRAILING_LENGTH, false);
			buf.append(fsEndName);

			rVal = buf.toString();
		}
		return rVal;
	}

	/**
	 * Takes "fsname:qtreepath" and shortens at most one side. The string must contain ':', since
	 * both halves are cut at its first occurrence. Widths here always come from
	 * screenWidthOfString, whatever Global.DEPENDANT says.
	 */
	protected String truncateFsQtree(String s) {
		String fs = s.substring(0, s.indexOf(':'));
		String qtree = s.substring(s.indexOf(':') + 1);

		/*
		 * If the combined width is too long and only one of the fs name and
		 * qtree strings exceeds its maximum length, truncate that one.
		 * Otherwise leave both strings as is.
		 */
		int fsw = 0;
		int qw = 0;

		fsw = OutputFormatter.screenWidthOfString(fs);
		qw = OutputFormatter.screenWidthOfString(qtree);

		if (fsw == -11
				|| qw == -11) {
			StatsException exception = new StatsException(
					com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorMemoryAllocFail(), false, false);
			Global.err.println(OutputFormatter.getCCMDMessage(exception, null));
			Shutdown.doShutdown(exception.getExitCode());
		}

		// Nothing changes when the pair fits in 35 columns or when each side fits its own limit.
		// For example, fs width 12 with qtree width 22 totals 34 and is left alone, even though
		// the qtree is over 20.
		if (!truncate || (fsw + qw) <= FSQTREE_TRUNCATE_LENGTH
				|| (fsw <= FS_TRUNCATE_LENGTH && qw <= QTREE_TRUNCATE_LENGTH)) {
			// do nothing
		} else {

			// The FS name is cut only when the qtree already fits. When both sides exceed their
			// limits, neither branch runs and the string is returned whole.
			if (qw <= QTREE_TRUNCATE_LENGTH) {
				// truncate FS string and leave QTree string alone
				int start = 0;
				StringBuffer buf = new StringBuffer();

				// The cut follows the same 6 + "..." + 6 scheme as truncate.
				start = fs.length() - FS_TRUNCATE_TRAILING_LENGTH;
				String fsLeadName = fs.substring(0, FS_TRUNCATE_LEADING_LENGTH);
				if (OutputFormatter.containsWideChars(fsLeadName))
					fsLeadName = getTruncateMultiByteString(fsLeadName,
							FS_TRUNCATE_LEADING_LENGTH, true);
				buf.append(fsLeadName);
				buf.append(TRUNCATE_INDICATOR);
				String fsEndName = fs.substring(start);
				if (OutputFormatter.containsWideChars(fsEndName))
					fsEndName = getTruncateMultiByteString(fsEndName,
							FS_TRUNCATE_TRAILING_LENGTH, false);
				buf.append(fsEndName);

				fs = buf.toString();
			} else if (fsw <= FS_TRUNCATE_LENGTH) {
				// truncate QTree string and leave FS string alone
				int start = 0;
				StringBuffer buf = new StringBuffer();

				// The qtree is cut only when the FS name fits. For example, fs width 10 with a
				// 30-column path gives "..." plus the path's last 17 chars.
				start = qtree.length() - QTREE_TRUNCATE_TRAILING_LENGTH;

				buf.append(TRUNCATE_INDICATOR);
				String qtreeEndName = qtree.substring(start);
				if (OutputFormatter.containsWideChars(qtreeEndName))
					qtreeEndName = getTruncateMultiByteString(qtreeEndName,
							QTREE_TRUNCATE_TRAILING_LENGTH, false);

				buf.append(qtreeEndName);

				qtree = buf.toString();
			}
		}
		return (fs + ':' + qtree);
	}

	/**
	 * Runs the tool with one query and reads its output a line at a time. A line is taken only
	 * when it splits into exactly two space-separated tokens, so a name that contains a space is
	 * skipped. The first token is the key, the second is shortened with truncate, and both
	 * directions are stored. If two names shorten to the same text, the later line wins in nidMap.
	 */
	private void populateNameIdMaps(String dbPath, String nidMask,
			Map<String, String> nidMap, Map<String, String> ndiMap)
			throws IOException {

		// <dbPath> -query:* -format:%s %s\n -fields:<nidMask>

		String[] cmd = new String[] { dbPath, "-query:*",
				"-format:%s %s\\n", "-fields:" + nidMask };
		// exec runs the program directly with these arguments, without a shell. Any IOException
		// from starting it or reading its output goes to the populate callers, and they exit.
		Process p = Runtime.getRuntime().exec(cmd);
		BufferedReader in = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		String line = in.readLine();
		while (line != null) {
			String[] fsstr = line.split(" ");
			if (fsstr.length == 2) {
				String trunc = truncate(fsstr[1]);
				nidMap.put(trunc, fsstr[0]);
				ndiMap.put(fsstr[0], trunc);
			}
			line = in.readLine();
		}
		// Ends the command if still running and closes its pipes.
		p.destroy();
	}

	/**
	 * Works like populateNameIdMaps for qtrees. The second query's format "%s:%s %s:%s" makes each
	 * line "fsid:qtreeid fsname:path", and the second token goes through truncateFsQtree.
	 */
	private void populateQtreeNameIdMaps(String dbPath, String nidMask,
			Map<String, String> nidMap, Map<String, String> ndiMap)
			throws IOException {

		String[] cmd = new String[] { dbPath, "-query:*",
				"-fields:TreeQuotas,ID,Name", "-format:%q%s:0 %s:\\n",
				"-query:*", "-format:%s:%s %s:%s\\n", "-fields:" + nidMask,
				"| " + "sort | uniq" };

		Process p = Runtime.getRuntime().exec(cmd);
		BufferedReader in = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		String line = in.readLine();
		while (line != null) {
			String[] qtstr = line.split(" ");
			// A path that contains a space yields more than two tokens, and the line is dropped.
			if (qtstr.length == 2) {
				String trunc = truncateFsQtree(qtstr[1]);
				nidMap.put(trunc, qtstr[0]);
				ndiMap.put(qtstr[0], trunc);
			}
			line = in.readLine();
		}
		// Ends the command if still running and closes its pipes.
		p.destroy();
	}

	private void populateNameIdMaps(String dbPath, Map<String, String> nidMap,
			Map<String, String> ndiMap) throws IOException {

		populateNameIdMaps(dbPath, "Id,Name", nidMap, ndiMap);
	}

	/**
	 * Created only once per process. The queue is made before the thread because the thread polls
	 * it from the moment start() runs in its constructor.
	 */
	public void startIpResolver() {
		if (ir == null) {
			ipQueue = new ConcurrentLinkedQueue<String>();
			ir = new IpResolver();
		}
	}

	/**
	 * The queue must be assigned before the thread is built, because the UidGidResolver
	 * constructor stores the uidQueue reference it finds at that moment.
	 */
	public void startUidResolver() {
		if (ur == null) {
			uidQueue = new ConcurrentLinkedQueue<String>();
			ur = new UidGidResolver("uid");
		}
	}

	public void startGidResolver() {
		if (gr == null) {
			gidQueue = new ConcurrentLinkedQueue<String>();
			gr = new UidGidResolver("gid");
		}
	}

	/**
	 * Looks up the name in the cache, then asks nas_fs for a single ID. A failed lookup caches the
	 * name itself as its own id, so the query is not retried and the name is returned unchanged.
	 */
	public String getFsId(String name) {
		String rVal = name;
		if (fsNameToId.containsKey(name))
			rVal = fsNameToId.get(name);
		else {
			String id = getSingleValue("nas_fs", "Name==" + name, "ID");
			if (null != id) {
				fsNameToId.put(name, id);
				rVal = id;
			} else {
				fsNameToId.put(name, rVal);
			}
		}
		return rVal;
	}

	/**
	 * Only keys containing ':' are resolved; anything else is returned as it is. The filter text
	 * joins the two conditions with no separator, and the value line that comes back has the form
	 * "fsid:id".
	 */
	public String getQtreeId(String s) {
		String rVal = s;

		if (s.contains(":")) {
			// check string type - it is not a number - it cannot be validated
			// yet it is ok to try to resolve
			if (qtreeNameToId.containsKey(s)) {
				rVal = qtreeNameToId.get(s);
			} else {
				String fsid = s.substring(0, s.indexOf(':'));
				String qtreeid = s.substring(s.indexOf(':') + 1, s.length());
				StringBuffer qbuf = new StringBuffer();
				qbuf.append("FileSystemID==");
				qbuf.append(fsid);
				qbuf.append("ID==");
				qbuf.append(qtreeid);
				String id = getSingleQtreeValue("nas_fs", qbuf.toString(),
						"FileSystemID,ID");
				if (null != id) {
					qtreeNameToId.put(s, id);
					rVal = id;
				} else {
					qtreeNameToId.put(s, rVal);
				}
			}
		} else
			rVal = s;

		return rVal;
	}

	/**
	 * Same cache-then-query pattern as getFsId, against nas_volume. A miss caches and returns the
	 * input name.
	 */
	public String getVolId(String name) {
		String rVal = name;
		if (volNameToId.containsKey(name))
			rVal = volNameToId.get(name);
		else {
			String id = getSingleValue("nas_volume", "Name==" + name, "ID");
			if (null != id) {
				volNameToId.put(name, id);
				rVal = id;
			} else {
				volNameToId.put(name, rVal);
			}
		}
		return rVal;
	}

	/**
	 * Maps a file-system name to its volume id through nas_fs, caching the input name itself when
	 * no answer comes.
	 */
	public String getVolFsId(String name) {
		String rVal = name;
		if (fsNameToVolId.containsKey(name))
			rVal = fsNameToVolId.get(name);
		else {
			String id = getSingleValue("nas_fs", "name==" + name, "volumeid");
			if (null != id) {
				fsNameToVolId.put(name, id);
				rVal = id;
			} else {
				fsNameToVolId.put(name, rVal);
			}
		}
		return rVal;
	}

	/**
	 * The "id=" default is never returned, because each branch assigns rVal again. A string
	 * without ':' comes back unchanged.
	 */
	public String getQtreeName(String s) {
		String rVal = "id=" + s;

		if (s.contains(":")) {
			// check string type - it is not a number - it cannot be validated
			// yet it is ok to try to resolve
			if (qtreeIdToName.containsKey(s)) {
				rVal = qtreeIdToName.get(s);
			} else {
				String fsid = s.substring(0, s.indexOf(':'));
				String qtreeid = s.substring(s.indexOf(':') + 1, s.length());
				StringBuffer qbuf = new StringBuffer();
				qbuf.append("FileSystemID==");
				qbuf.append(fsid);
				qbuf.append("ID==");
				qbuf.append(qtreeid);
				String id = getSingleQtreeValue("nas_fs", qbuf.toString(),
						"FileSystem,Path");
				// The value line from getSingleQtreeValue has the form "fsname:path" and is
				// shortened before it is cached.
				if (null != id) {
					id = truncateFsQtree(id);
					qtreeIdToName.put(s, id);
					rVal = id;
				} else {
					// When no qtree answer comes, the FS part alone is shown. For example, "12:5"
					// becomes getFsName("12") + ":", which is either "name:" or "id=12:".
					String name = getFsName(fsid);
					name = name + ":";
					qtreeIdToName.put(s, name);
					rVal = name;
				}
			}
		} else
			rVal = s;

		return rVal;
	}

	/**
	 * Resolves a file-system id to a shortened name. A miss caches the placeholder "id=<s>", which
	 * resolveTitle later strips to the bare id.
	 */
	public String getFsName(String s) {
		String rVal = "id=" + s;
		if (fsIdToName.containsKey(s))
			rVal = fsIdToName.get(s);
		else {
			String name = getSingleValue("nas_fs", "ID==" + s, "Name");
			if (null != name) {
				name = truncate(name);
				fsIdToName.put(s, name);
				rVal = name;
			} else {
				fsIdToName.put(s, rVal);
			}
		}
		return rVal;
	}

	/**
	 * Only all-digit ids are looked up; "abc" comes back as "abc", and an unknown "42" comes back
	 * as "id=42".
	 */
	public String getVolName(String s) {
		String rVal = "id=" + s;
		if (s.matches("\\d+")) {
			if (volIdToName.containsKey(s))
				rVal = volIdToName.get(s);
			else {
				String name = getSingleValue("nas_volume", "ID==" + s, "Name");
				if (null != name) {
					name = truncate(name);
					volIdToName.put(s, name);
					rVal = name;
				} else {
					volIdToName.put(s, rVal);
				}
			}
		} else
			rVal = s;
		return rVal;
	}

	/**
	 * Same as getVolName, but asks nas_fs for the name of the file system whose volumeid matches.
	 */
	public String getVolFsName(String s) {
		String rVal = "id=" + s;
		if (s.matches("\\d+")) {
			if (volIdToFsName.containsKey(s))
				rVal = volIdToFsName.get(s);
			else {
				String name = getSingleValue("nas_fs", "volumeid==" + s, "name");
				if (null != name) {
					name = truncate(name);
					volIdToFsName.put(s, name);
					rVal = name;
				} else {
					volIdToFsName.put(s, rVal);
				}
			}
		} else
			rVal = s;
		return rVal;
	}

	public String getClientName(String address) {
		String originalName = null;
		String add = null;
		if (address.indexOf('_') > -1) {
			originalName = address.substring(0, address.indexOf('_'));
			add = address.substring(address.indexOf('_'));
			address = originalName;
		}
		if (ipToName.containsKey(address)) {
			originalName = ipToName.get(address);
		} else {
			// Storing the placeholder before queuing means a repeated address is queued once, not
			// on every call.
			ipToName.put(address, "id=" + address);
			originalName = "id=" + address;
			ipQueue.offer(address);
			newElements = true;
		}
		if (add != null)
			originalName = originalName + add;

		return originalName;
	}

	/**
	 * Returns "id=<uid>" on the first miss and queues the uid for the uid thread. Later calls
	 * return whatever the thread has written by then.
	 */
	public String getUserName(String uid) {
		String originalName = null;
		if (uidToName.containsKey(uid)) {
			originalName = uidToName.get(uid);
		} else {
			uidToName.put(uid, "id=" + uid);
			originalName = "id=" + uid;
			uidQueue.offer(uid);
			newElements = true;
		}
		// Because newElements stays true until something clears it, every later call also notifies
		// the thread, including calls that hit the cache.
		if (newElements)
			ur.wakeup();
		return originalName;
	}

	/**
	 * Works like getUserName, with the gid queue, gidToName and the gid thread.
	 */
	public String getGroupName(String gid) {
		String originalName = null;
		if (gidToName.containsKey(gid)) {
			originalName = gidToName.get(gid);
		} else {
			gidToName.put(gid, "id=" + gid);
			originalName = "id=" + gid;
			gidQueue.offer(gid);
			newElements = true;
		}
		if (newElements)
			gr.wakeup();
		return originalName;
	}

	/**
	 * Background thread that collects up to MAX_IDS queued client addresses and resolves them in
	 * one MACXMLHandler.getClientNames call, writing into ipToName. It sleeps on its own monitor
	 * until wakeup or die.
	 */
	public class IpResolver extends Thread {
		ArrayList<String> ips;
		boolean dieNow = false;

		public IpResolver() {
			ips = new ArrayList<String>();
			// MACXMLHandler.getPort() is called before the thread starts.
			MACXMLHandler.getPort();
			start();
		}

		public synchronized void wakeup() {
			if (DEBUG)
				Global.err.println("TM: waking up");
			notify();
		}

		/**
		 * Holding the monitor for the whole loop is what allows wait() here. wakeup can get the
		 * monitor only while the thread is waiting, because wait releases it.
		 */
		public synchronized void run() {
			while (!dieNow) {
				// Addresses are moved one at a time from the queue into ips. A batch is sent once
				// the queue runs dry or 256 have been gathered, so a burst of 600 addresses goes
				// out as 256, 256 and 88.
				if (ipQueue.isEmpty() || ips.size() >= MAX_IDS) {
					if (!ips.isEmpty()) {
						if (DEBUG)
							Global.err.println(System.currentTimeMillis() + ": "
									+ ips + ": start");

						// The results map also carries two control keys. Under "INVALID" is an
						// address, which is dropped from the batch before the call is repeated.
						// "RETRY" causes a 500 ms pause and then a repeat. The loop ends only when
						// neither key is present.
						do {
							// remove anything in INVALID
							if (ipToName.containsKey("INVALID")) {
								ips.remove(ipToName.get("INVALID"));
								ipToName.remove("INVALID");
							}
							if (ipToName.containsKey("RETRY")) {
								try {
									wait(500);
								} catch (InterruptedException e) {
									// This break leaves only the retry loop. The batch is still
									// marked ready and cleared, and the outer loop then checks
									// dieNow.
									break;
								}
							}
							MACXMLHandler.getClientNames(movername, ips, ipToName);
							if (DEBUG)
								Global.err.println(ipToName);
						} while (ipToName.containsKey("INVALID")
								|| ipToName.containsKey("RETRY"));

						elementsReady[CIFSNFSCLIENTS] = true;
						// Addresses left unanswered keep their placeholder.
						ips.clear();

						if (DEBUG)
							Global.err
									.println(System.currentTimeMillis() + ": "
											+ ips + ": done");
					} else {
						if (DEBUG)
							Global.err.println("TM: sleeping");
						// An interrupt, as sent by die, ends the loop and so the thread.
						try {
							wait();
						} catch (InterruptedException e) {
							break;
						}
					}
				} else {
					String ip = ipQueue.poll();
					if (DEBUG)
						Global.err.println("ip: " + ip);
					ips.add(ip);
					if (DEBUG)
						Global.err.println("ips.size(): " + ips.size());
				}
			}
		}

		/**
		 * The interrupt is sent before dieNow is set. If the thread is busy and not waiting, the
		 * pending interrupt makes its next wait throw, so it still stops.
		 */
		public void die() {
			interrupt();
			dieNow = true;
		}
	}

	/**
	 * Shared worker for user and group ids. The constructor argument "uid" selects the uid queue
	 * and map, and any other value selects the gid ones. Batches go to
	 * APLTaskHandler.getUidGidNames.
	 */
	public class UidGidResolver extends Thread {
		ArrayList<String> ids;
		ConcurrentLinkedQueue<String> queue;
		String idType;
		APLTaskHandler handler;
		Map<String, String> idToName;
		boolean dieNow = false;

		public UidGidResolver(String type) {
			ids = new ArrayList<String>();
			if (type.equals("uid")) {
				queue = uidQueue;
				idToName = uidToName;
			} else {
				queue = gidQueue;
				idToName = gidToName;
			}
			idType = type;
			// The handler is created with the same type string, before the static
			// APLTaskHandler.getPort() call and before the thread starts.
			handler = new APLTaskHandler(idType);
			APLTaskHandler.getPort();
			start();
		}

		public synchronized void wakeup() {
			if (DEBUG)
				Global.err.println("TM: waking up");
			notify();
		}

		/**
		 * Same batching as IpResolver, but with no INVALID or RETRY handling: each batch gets a
		 * single getUidGidNames call.
		 */
		public synchronized void run() {
			while (!dieNow) {
				if (queue.isEmpty() || ids.size() >= MAX_IDS) {
					if (!ids.isEmpty()) {
						if (DEBUG)
							Global.err.println(System.currentTimeMillis() + ": "
									+ ids + ": start");
						handler.getUidGidNames(movername, ids, idToName);
						if (DEBUG)
							Global.err.println(idToName);
						if (idType.equals("uid"))
							elementsReady[UID] = true;
						else
							elementsReady[GID] = true;
						// Ids left unanswered keep their placeholder.
						ids.clear();

						if (DEBUG)
							Global.err
									.println(System.currentTimeMillis() + ": "
											+ ids + ": done");
					} else {
						if (DEBUG)
							Global.err.println("TM: sleeping");
						try {
							wait();
						} catch (InterruptedException e) {
							break;
						}
					}
				} else {
					String id = queue.poll();
					if (DEBUG)
						Global.err.println("id: " + id);
					// Ids that are not numbers, or that are 2^31 or higher (for example
					// "4294967295"), are dropped and keep their "id=" placeholder. A negative id
					// such as "-1" passes the test.
					try {
						if (Long.parseLong(id) < D_2_POW_31) // only ids below 2^31
							ids.add(id);
					} catch (NumberFormatException e) {
					}

					if (DEBUG)
						Global.err.println("ids.size(): " + ids.size());
				}
			}
		}

		/**
		 * Same shutdown order as IpResolver.die: interrupt first, then set the flag.
		 */
		public void die() {
			interrupt();
			dieNow = true;
		}
	}

	/**
	 * Runs a single filtered qtree query in which each result line starts with '.', which
	 * separates result lines from any other output. It returns the first such line without its
	 * dot, or null when there is none or the tool fails. Unlike getSingleValue, it does not check
	 * Global.DEPENDANT.
	 */
	private String getSingleQtreeValue(String command,String filter, String fields) {
		String cVal = null;
		String[] cmd = new String[] { NAS_DB + BINPATH + "/" + command,
				"-query:*", "-fields:TreeQuotas", "-format:%q", "-query:" + filter,
				"-format:.%s:%s\\n", "-fields:" + fields };
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader in = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String line = in.readLine();
			while (line != null) {
				if (line.trim() != "") {
					if (line.startsWith(".")) {
						p.destroy();
						return (line.substring(1));
					}
				}
				line = in.readLine();
			}
			p.destroy();
		} catch (IOException ioe) {
			if (DEBUG)
				ioe.printStackTrace();
		}
		return cVal;
	}

	/**
	 * Returns null at once unless Global.DEPENDANT is set. In that case every cache-miss lookup
	 * falls back to its placeholder or its input.
	 */
	private String getSingleValue(String command,String filter, String fields) {

		if (Global.DEPENDANT) {
			String cVal = null;
			String[] cmd = new String[] { NAS_DB + BINPATH + "/" + command,
					"-query:" + filter, "-format:.%s\\n",
					"-fields:" + fields };
			try {
				Process p = Runtime.getRuntime().exec(cmd);
				BufferedReader in = new BufferedReader(new InputStreamReader(p
						.getInputStream()));
				String line = in.readLine();
				while (line != null) {
					if (line.trim() != "") {
						// The process is destroyed as soon as the first value line is read, so
						// only the first match counts.
						if (line.startsWith(".")) {
							p.destroy();
							return (line.substring(1));
						}
					}
					line = in.readLine();
				}
				p.destroy();
			} catch (IOException ioe) {
				if (DEBUG)
					ioe.printStackTrace();
			}
			return cVal;
		} else
			return null;
	}

	/**
	 * Rewrites the first numeric id in a known stat path into a name and keeps the rest of the
	 * path. For example, "store.volume.42.reads" becomes "store.volume." + getVolName("42") +
	 * ".reads". The '.' in these patterns is unescaped, so it matches any char, and the original
	 * prefix text and case are kept.
	 */
	public String resolveElementIDs(String element) {

		if (element.toLowerCase().matches("(?i)store.diskvolume.\\d+.*")) {
			// 17 is the length of "store.diskvolume.", so start points at the first char of the
			// id.
			int start = 17;
			String value = "";
			String remaining = "";
			// When there is no later dot, the id runs to the end of the string and remaining stays
			// empty.
			if (element.indexOf('.', start) != -1) {
				value = element.substring(start, element.indexOf('.', start));
				if (element.indexOf('.', start) != -1)
					remaining = element.substring(element.indexOf('.', start));
			} else {
				value = element.substring(start);
			}
			String resolved = getVolName(value);
			element = element.substring(0, start) + resolved + remaining;
		} else if (element.toLowerCase().matches("(?i)store.volume.\\d+.*")) {
			// 13 is the length of "store.volume.".
			int start = 13;
			String value = "";
			String remaining = "";
			if (element.indexOf('.', start) != -1) {
				value = element.substring(start, element.indexOf('.', start));
				if (element.indexOf('.', start) != -1)
					remaining = element.substring(element.indexOf('.', start));
			} else {
				value = element.substring(start);
			}
			String resolved = getVolName(value);
			element = element.substring(0, start) + resolved + remaining;
		} else if (element.toLowerCase().matches(
				"(?i)store.logicalvolume.metavolume.\\d+.*")) {
			// 31 is the length of "store.logicalvolume.metavolume."; the id is a volume id, so it
			// resolves to a file-system name.
			int start = 31;
			String value = "";
			String remaining = "";
			if (element.indexOf('.', start) != -1) {
				value = element.substring(start, element.indexOf('.', start));
				if (element.indexOf('.', start) != -1)
					remaining = element.substring(element.indexOf('.', start));
			} else {
				value = element.substring(start);
			}
			String resolved = getVolFsName(value);
			element = element.substring(0, start) + resolved + remaining;
		} else if (element.toLowerCase().matches(
				"(?i)store.metavolume.\\d+.*")) {
			int start = 17;
			String value = "";
			String remaining = "";
			if (element.indexOf('.', start) != -1) {
				value = element.substring(start, element.indexOf('.', start));
				if (element.indexOf('.', start) != -1)
					remaining = element.substring(element.indexOf('.', start));
			} else {
				value = element.substring(start);
			}
			String resolved = getVolFsName(value);
			element = element.substring(0, start) + resolved + remaining;
		} else if (element.toLowerCase().matches(
				"(?i)fs.ufs.findnode.\\d+.*")) {
			int start = 16;
			String value = "";
			String remaining = "";
			if (element.indexOf('.', start) != -1) {
				value = element.substring(start, element.indexOf('.', start));
				if (element.indexOf('.', start) != -1)
					remaining = element.substring(element.indexOf('.', start));
			} else {
				value = element.substring(start);
			}
			String resolved = getFsName(value);
			element = element.substring(0, start) + resolved + remaining;
		} else if (element.toLowerCase().matches(
				"(?i)fs.ufs.indirectblk.\\d+.*")) {
			int start = 19;
			String value = "";
			String remaining = "";
			if (element.indexOf('.', start) != -1) {
				value = element.substring(start, element.indexOf('.', start));
				if (element.indexOf('.', start) != -1)
					remaining = element.substring(element.indexOf('.', start));
			} else {
				value = element.substring(start);
			}
			String resolved = getFsName(value);
			element = element.substring(0, start) + resolved + remaining;
		} else if (element.toLowerCase().matches("(?i)fs.ufs.name.\\d+.*")) {
			// The offsets 16, 19 and 12 used in these fs.ufs branches are the lengths of
			// "fs.ufs.findnode.", "fs.ufs.indirectblk." and "fs.ufs.name.".
			int start = 12;
			String value = "";
			String remaining = "";
			if (element.indexOf('.', start) != -1) {
				value = element.substring(start, element.indexOf('.', start));
				if (element.indexOf('.', start) != -1)
					remaining = element.substring(element.indexOf('.', start));
			} else {
				value = element.substring(start);
			}
			String resolved = getFsName(value);
			element = element.substring(0, start) + resolved + remaining;
		} else if (element.toLowerCase().matches(
				"(?i)snap.pfs.\\d+.checkpoint.\\d+.*")) {
			// This branch has to come before the plain snap.pfs branch, which would also match.
			// For example, "snap.pfs.7.checkpoint.12.x" gives value "7", the dot at index 10,
			// start 22 and value2 "12".
			int start = 9;
			String value = element.substring(start, element.indexOf('.', start));
			// Adding 12, the length of ".checkpoint.", moves start to the first char of the second
			// id.
			start = element.indexOf('.', start) + 12;
			String value2 = "";
			String remaining = "";
			if (element.indexOf('.', start) != -1) {
				value2 = element.substring(start, element.indexOf('.', start));
				if (element.indexOf('.', start) != -1)
					remaining = element.substring(element.indexOf('.', start));
			} else {
				value2 = element.substring(start);
			}
			String resolved = getVolFsName(value);
			String resolved2 = getFsName(value2);
			// element.substring(start - 12, start) keeps the original ".checkpoint." text between
			// the two resolved names.
			element = element.substring(0, 9) + resolved
					+ element.substring(start - 12, start) + resolved2
					+ remaining;
		} else if (element.toLowerCase().matches("(?i)snap.pfs.\\d+.*")) {
			int start = 9;
			String value = "";
			String remaining = "";
			if (element.indexOf('.', start) != -1) {
				value = element.substring(start, element.indexOf('.', start));
				if (element.indexOf('.', start) != -1)
					remaining = element.substring(element.indexOf('.', start));
			} else {
				value = element.substring(start);
			}
			String resolved = getVolFsName(value);
			element = element.substring(0, start) + resolved + remaining;
		}
		return element;
	}

	/**
	 * Reverse of resolveElementIDs: turns a name segment back into an id. The end of the segment
	 * comes from server_stats.indexOfDot, and the segment goes through
	 * server_stats.removeEscapeCharFromStatpath before the lookup. The prefix is rebuilt in
	 * lowercase, so "Store.Volume.v1" becomes "store.volume.<id>". A name with no known id is
	 * passed through as it is.
	 */
	public String resolveElementNames(String element) {

		// Here the dots are escaped and \w+ accepts letters, digits and underscores, so names can
		// be matched as well as numbers.
		if (element.matches("(?i)store\\.diskvolume\\.\\w+.*")) {
			int start = 17;
			String value = "";
			String remaining = "";
			if (server_stats.indexOfDot(element, start) != -1) {
				value = element.substring(start, server_stats.indexOfDot(
						element, start));
				if (server_stats.indexOfDot(element, start) != -1)
					remaining = element.substring(server_stats.indexOfDot(
							element, start));
			} else {
				value = element.substring(start);
			}
			String valueDequoted = server_stats
					.removeEscapeCharFromStatpath(value);
			String resolved = getVolId(valueDequoted);
			// The whole prefix is written out again rather than copied from the input.
			element = "store.diskvolume." + resolved + remaining;
		} else if (element.matches("(?i)store\\.volume\\.\\w+.*")) {
			int start = 13;
			String value = "";
			String remaining = "";
			if (server_stats.indexOfDot(element, start) != -1) {
				value = element.substring(start, server_stats.indexOfDot(
						element, start));
				if (server_stats.indexOfDot(element, start) != -1)
					remaining = element.substring(server_stats.indexOfDot(
							element, start));
			} else {
				value = element.substring(start);
			}
			String valueDequoted = server_stats
					.removeEscapeCharFromStatpath(value);
			String resolved = getVolId(valueDequoted);
			element = "store.volume." + resolved + remaining;
		} else if (element
				.matches("(?i)store\\.logicalvolume\\.metavolume\\.\\w+.*")) {
			int start = 31;
			String value = "";
			String remaining = "";
			if (server_stats.indexOfDot(element, start) != -1) {
				value = element.substring(start, server_stats.indexOfDot(
						element, start));
				if (server_stats.indexOfDot(element, start) != -1)
					remaining = element.substring(server_stats.indexOfDot(
							element, start));
			} else {
				value = element.substring(start);
			}
			String valueDequoted = server_stats
					.removeEscapeCharFromStatpath(value);
			String resolved = getVolFsId(valueDequoted);
			element = "store.logicalvolume.metavolume." + resolved + remaining;
		} else if (element.matches("(?i)store\\.metavolume\\.\\w+.*")) {
			int start = 17;
			String value = "";
			String remaining = "";
			if (server_stats.indexOfDot(element, start) != -1) {
				value = element.substring(start, server_stats.indexOfDot(
						element, start));
				if (server_stats.indexOfDot(element, start) != -1)
					remaining = element.substring(server_stats.indexOfDot(
							element, start));
			} else {
				value = element.substring(start);
			}
			String valueDequoted = server_stats
					.removeEscapeCharFromStatpath(value);
			String resolved = getVolFsId(valueDequoted);
			element = "store.metavolume." + resolved + remaining;
		} else if (element.toLowerCase().matches(
				"(?i)fs\\.ufs\\.findnode\\.\\w+.*")) {
			int start = 16;
			String value = "";
			String remaining = "";
			if (server_stats.indexOfDot(element, start) != -1) {
				value = element.substring(start, server_stats.indexOfDot(
						element, start));
				if (server_stats.indexOfDot(element, start) != -1)
					remaining = element.substring(server_stats.indexOfDot(
							element, start));
			} else {
				value = element.substring(start);
			}
			String valueDequoted = server_stats
					.removeEscapeCharFromStatpath(value);
			String resolved = getFsId(valueDequoted);
			element = "fs.ufs.findnode." + resolved + remaining;
		} else if (element.toLowerCase().matches(
				"(?i)fs\\.ufs\\.indirectblk\\.\\w+.*")) {
			int start = 19;
			String value = "";
			String remaining = "";
			if (server_stats.indexOfDot(element, start) != -1) {
				value = element.substring(start, server_stats.indexOfDot(
						element, start));
				if (server_stats.indexOfDot(element, start) != -1)
					remaining = element.substring(server_stats.indexOfDot(
							element, start));
			} else {
				value = element.substring(start);
			}
			String valueDequoted = server_stats
					.removeEscapeCharFromStatpath(value);
			String resolved = getFsId(valueDequoted);
			element = "fs.ufs.indirectblk." + resolved + remaining;
		} else if (element.toLowerCase().matches("(?i)fs\\.ufs\\.name\\.\\w+.*")) {
			int start = 12;
			String value = "";
			String remaining = "";
			if (server_stats.indexOfDot(element, start) != -1) {
				value = element.substring(start, server_stats.indexOfDot(
						element, start));
				if (server_stats.indexOfDot(element, start) != -1)
					remaining = element.substring(server_stats.indexOfDot(
							element, start));
			} else {
				value = element.substring(start);
			}
			String valueDequoted = server_stats
					.removeEscapeCharFromStatpath(value);
			String resolved = getFsId(valueDequoted);
			element = "fs.ufs.name." + resolved + remaining;
		} else if (element.toLowerCase().matches(
				"(?i)snap\\.pfs\\.\\w+\\.checkpoint\\.\\w+.*")) {
			// As in resolveElementIDs, this branch has to come before the plain snap.pfs one. It
			// needs a dot after the first segment, because value is cut at that dot without
			// checking for -1.
			int start = 9;
			String value = element.substring(start, server_stats.indexOfDot(
					element, start));
			// The 12 skips the length of ".checkpoint.".
			start = server_stats.indexOfDot(element, start) + 12;
			String value2 = "";
			String remaining = "";
			if (server_stats.indexOfDot(element, start) != -1) {
				value2 = element.substring(start, server_stats.indexOfDot(element, start));
				if (server_stats.indexOfDot(element, start) != -1)
					remaining = element.substring(server_stats.indexOfDot(
							element, start));
			} else {
				value2 = element.substring(start);
			}
			String valueDequoted = server_stats
					.removeEscapeCharFromStatpath(value);
			String value2Dequoted = server_stats
					.removeEscapeCharFromStatpath(value2);
			String resolved = getVolFsId(valueDequoted);
			String resolved2 = getFsId(value2Dequoted);
			// The first segment maps through a volume-to-fs-name lookup and the second through a
			// file-system name lookup.
			element = "snap.pfs." + resolved + ".checkpoint." + resolved2
					+ remaining;
		} else if (element.toLowerCase().matches("(?i)snap\\.pfs\\.\\w+.*")) {
			int start = 9;
			String value = "";
			String remaining = "";
			if (server_stats.indexOfDot(element, start) != -1) {
				value = element.substring(start, server_stats.indexOfDot(
						element, start));
				if (server_stats.indexOfDot(element, start) != -1)
					remaining = element.substring(server_stats.indexOfDot(
							element, start));
			} else {
				value = element.substring(start);
			}
			String valueDequoted = server_stats
					.removeEscapeCharFromStatpath(value);
			String resolved = getVolFsId(valueDequoted);
			element = "snap.pfs." + resolved + remaining;
		}

		return element;
	}

	/**
	 * Replaces the "id=<n>" token that follows each known title prefix with a resolved name. Each
	 * number must be followed by a space, because it is cut at the next ' '. Any "id=" left at the
	 * end is removed, so an unresolved "FS Name id=25 " ends as "FS Name 25 ".
	 */
	public String resolveTitle(String title) {
		if (title.startsWith("MetaVol")) {
			int ind = title.indexOf("id=");
			if (ind > -1) {
				String number = title.substring(ind + 3, title
						.indexOf(' ', ind + 3));
				title = title
						.replace("id=" + number, getVolFsName(number));
			}
		} else if (title.startsWith("dVol")) {
			int ind = title.indexOf("id=");
			if (ind > -1) {
				String number = title.substring(ind + 3, title
						.indexOf(' ', ind + 3));
				title = title.replace("id=" + number, getVolName(number));
			}
		} else if (title.startsWith("FS Name")
				|| title.startsWith("UFS FileSystem Name")) {
			int ind = title.indexOf("id=");
			if (ind > -1) {
				String number = title.substring(ind + 3, title
						.indexOf(' ', ind + 3));
				title = title.replace("id=" + number, getFsName(number));
			}
		} else if (title.startsWith("PFS Volume ID")) {
			// A "PFS Volume ID" title holds two ids. The first resolves through getVolFsName and
			// is replaced with replaceFirst, which reads its argument as a regex; that works as
			// long as the id is digits.
			int ind1 = title.indexOf("id=");
			if (ind1 > -1) {
				String number = title.substring(ind1 + 3, title.indexOf(' ', ind1 + 3));
				title = title.replaceFirst("id=" + number, getVolFsName(number));
			}
			// The search for the second id starts three chars after the first one, so the first id
			// is not matched again.
			int ind = title.indexOf("id=", ind1 + 3);
			if (ind > -1) {
				String number = title.substring(ind + 3, title
						.indexOf(' ', ind + 3));
				title = title.replace("id=" + number, getFsName(number));
			}
		}
		
		// ...and finally, remove any other "id=" preceding item.
		return title.replace("id=","");
	}

	/**
	 * Builds the longest run of chars whose summed screen widths stay within maxWidth. It walks
	 * forward from the start, or backward from the end and then reverses, and trims surrounding
	 * spaces. Each UTF-16 char is measured on its own. For example, with maxWidth 6 and characters
	 * 2 columns wide, three characters are kept.
	 */
	private static String getTruncateMultiByteString(String charsToTrunc,
			int maxWidth, boolean fromBeginning) {
		int tlen = 0;
		int tmlen = 0;
		String charCol = null;
		StringBuffer tStr = new StringBuffer();

		if (fromBeginning) {
			for (int i = 0; i < charsToTrunc.length(); i++) {
				char c = charsToTrunc.charAt(i);
				charCol = Character.toString(c);

				tmlen = OutputFormatter.screenWidthOfString(charCol);
				if (tmlen == -11) {
					StatsException exception = new StatsException(
							com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorMemoryAllocFail(), false,
							false);
					Global.err.println(OutputFormatter
							.getCCMDMessage(exception, null));
					Shutdown.doShutdown(exception.getExitCode());
				}

				if (tmlen <= -1) // skip characters without a screen width
				{
					continue;
				}

				// The walk stops at the first char that would overflow, so a narrower char after
				// it is not tried.
				if ((tlen + tmlen) > (maxWidth)) {
					break;
				}
				tStr.append(charCol);
				tlen += tmlen;
			}
		} else {
			for (int i = charsToTrunc.length() - 1; i >= 0; i--) {
				char c = charsToTrunc.charAt(i);
				charCol = Character.toString(c);

				tmlen = OutputFormatter.screenWidthOfString(charCol);
				if (tmlen == -11) {
					StatsException exception = new StatsException(
							com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorMemoryAllocFail(), false,
							false);
					Global.err.println(OutputFormatter
							.getCCMDMessage(exception, null));
					Shutdown.doShutdown(exception.getExitCode());
				}

				if (tmlen <= -1) // skip characters without a screen width
				{
					continue;
				}

				if ((tlen + tmlen) > (maxWidth)) {
					break;
				}

				tStr.append(charCol);
				tlen += tmlen;
			}
			// Chars were appended last-first, so reversing restores their original order.
			tStr.reverse();
		}
		return (tStr.toString().trim());
	}

	/**
	 * Stops each resolver thread that was started. The static references are not cleared, so a
	 * later start call sees a non-null thread and does not start a new one.
	 */
	public static void killResolvers() {
		if (ir != null)
			ir.die();
		if (ur != null)
			ur.die();
		if (gr != null)
			gr.die();
	}

	/**
	 * Caches, each synchronized because the resolver threads write ipToName, uidToName and
	 * gidToName while callers read them. Each map holds resolved names, placeholders or
	 * pass-through inputs, and none of them is ever evicted.
	 */
	protected Map<String, String> fsNameToId = Collections
			.synchronizedMap(new HashMap<String, String>());
	protected Map<String, String> fsIdToName = Collections
			.synchronizedMap(new HashMap<String, String>());
	protected Map<String, String> volNameToId = Collections
			.synchronizedMap(new HashMap<String, String>());
	protected Map<String, String> volIdToName = Collections
			.synchronizedMap(new HashMap<String, String>());
	protected Map<String, String> volIdToFsName = Collections
			.synchronizedMap(new HashMap<String, String>());
	protected Map<String, String> fsNameToVolId = Collections
			.synchronizedMap(new HashMap<String, String>());
	protected Map<String, String> qtreeIdToName = Collections
			.synchronizedMap(new HashMap<String, String>());
	protected Map<String, String> qtreeNameToId = Collections
			.synchronizedMap(new HashMap<String, String>());
	protected Map<String, String> ipToName = Collections
			.synchronizedMap(new HashMap<String, String>());
	protected Map<String, String> uidToName = Collections
			.synchronizedMap(new HashMap<String, String>());
	protected Map<String, String> gidToName = Collections
			.synchronizedMap(new HashMap<String, String>());
	/**
	 * The largest number of keys a resolver thread collects before it sends a batch.
	 */
	public static final int MAX_IDS = 256;
	/**
	 * 2^31 = 2147483648; uids and gids at or above this value are never sent for resolution.
	 */
	protected static final long D_2_POW_31 = (long) Math.pow(2, 31);

}
