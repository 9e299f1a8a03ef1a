import com.sleepycat.db.DatabaseException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Class CreateSystemGroupsDB creates statistic group database

public class CreateSystemGroupsDB {
	/**
	 * Counter names of the default groups, shared by the instance fields below. Arrays.asList
	 * gives fixed-size lists: set works, but add and remove throw UnsupportedOperationException.
	 */
	private static final List<String> BASIC_COUNTERS = Arrays.asList(new String[]{"kernel.cpu.utilization.cpuUtil",
		"net.basic.inBytes" , "net.basic.outBytes", "store.readBytes", "store.writeBytes"});
	private static final List<String> CIFS_COUNTERS = Arrays.asList(new String[]{"cifs.global.basic.totalCalls",
		"cifs.global.basic.reads", "cifs.global.basic.readBytes", "cifs.global.basic.readAvgSize", "cifs.global.basic.writes",
		"cifs.global.basic.writeBytes", "cifs.global.basic.writeAvgSize", "cifs.global.usage.currentConnections",
		"cifs.global.usage.currentOpenFiles"});

	private static final List<String> NFS_COUNTERS = Arrays.asList(new String[]{"nfs.totalCalls", "nfs.basic.reads",
		"nfs.basic.readBytes", "nfs.basic.readAvgSize", "nfs.basic.writes", "nfs.basic.writeBytes", "nfs.basic.writeAvgSize",
		"nfs.currentThreads"});

	private static final List<String> CACHES_COUNTERS = Arrays.asList(new String[] {"fs.dnlc.hitRatio",
		"fs.ofCache.hitRatio", "kernel.memory.bufferCache.hitRatio"});

	private static final List<String> TNET_COUNTER =  Arrays.asList(new String[]{"net.device"});

	private static final List<String> TDVOL_COUNTER =  Arrays.asList(new String[]{"store.diskVolume"});

	private static final List<String> TFSVOL_COUNTER =  Arrays.asList(new String[]{"store.logicalVolume.metaVolume"});

	private static final List<String> TCIFS_COUNTER =  Arrays.asList(new String[]{"cifs.smb1.op", "cifs.smb2.op"});

	private static final List<String> TNFS_COUNTER =  Arrays.asList(new String[]{"nfs.v2.op", "nfs.v3.op", "nfs.v4.op"});

	/**
	 * Empty, so by default no group links to a system-defined group.
	 */
	private static List<String> BASIC_MEMBEROF = new ArrayList<String>();
	private static List<String> CIFS_MEMBEROF = new ArrayList<String>();
	private static List<String> NFS_MEMBEROF = new ArrayList<String>();
	private static List<String> CACHES_MEMBEROF = new ArrayList<String>();
	private static List<String> TNET_MEMBEROF = new ArrayList<String>();
	private static List<String> TDVOL_MEMBEROF = new ArrayList<String>();
	private static List<String> TFSVOL_MEMBEROF = new ArrayList<String>();
	private static List<String> TCIFS_MEMBEROF = new ArrayList<String>();
	private static List<String> TNFS_MEMBEROF = new ArrayList<String>();

	/**
	 * Arguments: name, description, stats, memberOf, isSysDefined, vis.
	 */
	StatGroup basic = new StatGroup("basic-std", "The basic system-defined group.", BASIC_COUNTERS, BASIC_MEMBEROF, true, Global.PRODUCT);

	StatGroup cifs = new StatGroup("cifs-std", "The cifs system-defined group.", CIFS_COUNTERS, CIFS_MEMBEROF, true, Global.PRODUCT);

	StatGroup nfs = new StatGroup("nfs-std", "The nfs system-defined group.", NFS_COUNTERS, NFS_MEMBEROF, true, Global.PRODUCT);

	StatGroup caches = new StatGroup("caches-std", "The caches system-defined group.", CACHES_COUNTERS, CACHES_MEMBEROF, true, Global.PRODUCT);

	StatGroup netDevices = new StatGroup("netDevices-std", "The net table  system-defined group.", TNET_COUNTER, TNET_MEMBEROF, true, Global.PRODUCT);

	StatGroup diskVolumes = new StatGroup("diskVolumes-std", "The disk volume table system-defined group.", TDVOL_COUNTER, TDVOL_MEMBEROF, true, Global.PRODUCT);

	StatGroup metaVolumes = new StatGroup("metaVolumes-std", "The meta volume table system-defined group.", TFSVOL_COUNTER, TFSVOL_MEMBEROF, true, Global.PRODUCT);

	StatGroup cifsOps = new StatGroup("cifsOps-std", "The cifs table system-defined group.", TCIFS_COUNTER, TCIFS_MEMBEROF, true, Global.PRODUCT);

	StatGroup nfsOps = new StatGroup("nfsOps-std", "The nfs table system-defined group.", TNFS_COUNTER, TNFS_MEMBEROF, true, Global.PRODUCT);

	/**
	 * Filled by fillUpgradeDataMap. Keys are stored group or statistic names. Values are the
	 * target StatGroup, or for a statistic its new name.
	 */
	private static Map<String, Object> upgradeDataMap;

	public static void main(String[] args) {
		CreateSystemGroupsDB db = new CreateSystemGroupsDB();
		BDBHandler handler = new BDBHandler();

		try {
			// "large" is tested first, so an argument containing both words builds the large set.
			// With no argument, args[0] throws ArrayIndexOutOfBoundsException, which is caught
			// below.
			if (args[0].contains("large")) {
				System.err.println("arg: " + args[0]);
				db.createLargeTestSet(handler);
			} else if (args[0].contains("small")) {
				System.err.println("arg: " + args[0]);
				db.createSmallTestSet(handler);
			} else {
				System.err.println("error: " + args[0]);
			}
		} catch (DatabaseException dbe) {
			System.err.println("ExampleDatabaseLoad: " + dbe.toString());
			dbe.printStackTrace();
		} catch (Exception de) {
			System.out.println("Exception: " + de.toString());
			de.printStackTrace();
		} finally {
			// Closes the handler on every path. "All done." is printed even after an error.
			handler.close();
		}
		System.out.println("All done.");
	}

	/**
	 * Replaces all records at "/nas" with 10,000 test groups. Each description is 9 × 31 + 8 = 287
	 * characters, and each group holds 6 counters of 20 characters.
	 */
	public void createSmallTestSet(BDBHandler handler) throws DatabaseException, StatsException {
		handler.setup("/nas");
		handler.truncate();

		List counters = new ArrayList();
		List memberOf = new ArrayList();
		memberOf.add("basic-std");
		memberOf.add("cifs-std");

		for( int i = 0; i < 6; i++ ){
			counters.add( "01234567890123456789" );
		}
		for( int i = 0; i < 10000; i++ ){
			// Names are distinct, e.g. "basic-std12345678900" for i = 0. They end in a digit, so
			// the upgrade's "-std" checks do not match them. All records share the same counters
			// and memberOf list objects.
			handler.put( new StatGroup( "basic-std" + "1234567890" + i, "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basi"
			, counters, memberOf, true, Global.PRODUCT ));
		}
		// The checkpoint comes first so that removeOldLogFiles can delete the log files it no
		// longer needs.
		handler.getEnvironment().checkpoint( null );
		handler.getEnvironment().removeOldLogFiles();
	}

	/**
	 * Like the small set, but with 5,000 groups, 28 × 31 + 8 = 876-character descriptions and 27
	 * counters of 27 characters.
	 */
	public void createLargeTestSet(BDBHandler handler) throws DatabaseException, StatsException {
		handler.setup("/nas");
		handler.truncate();

		List counters = new ArrayList();
		List memberOf = new ArrayList();
		memberOf.add("basic-std");
		memberOf.add("cifs-std");

		for( int i = 0; i < 27; i++ ){
			counters.add( "012345678901234567890123456" );
		}
		for( int i = 0; i < 5000; i++ ){
			handler.put( new StatGroup( "basic-std" + "1234567890" + i, "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basic system-defined group."
			+ "The basi"
			, counters, memberOf, true, Global.PRODUCT ));	}
	}

	/**
	 * Stores the nine default groups, then reads each one back by name and prints it.
	 */
	public void addDefaultSgRecords(BDBHandler handler) throws DatabaseException {
		handler.put(basic);
		handler.put(cifs);
		handler.put(nfs);
		handler.put(caches);
		handler.put(netDevices);
		handler.put(diskVolumes);
		handler.put(metaVolumes);
		handler.put(cifsOps);
		handler.put(nfsOps);

		StatGroup basicGroup = handler.get("basic-std");
		System.out.println(basicGroup.toString());
		StatGroup cifsGroup = handler.get("cifs-std");
		System.out.println(cifsGroup.toString());
		StatGroup nfsGroup = handler.get("nfs-std");
		System.out.println(nfsGroup.toString());
		StatGroup cachesGroup = handler.get("caches-std");
		System.out.println(cachesGroup.toString());
		StatGroup netDevicesGroup = handler.get("netDevices-std");
		System.out.println(netDevicesGroup.toString());
		StatGroup diskVolumesGroup = handler.get("diskVolumes-std");
		System.out.println(diskVolumesGroup.toString());
		StatGroup metaVolumesGroup = handler.get("metaVolumes-std");
		System.out.println(metaVolumesGroup.toString());
		StatGroup cifsOpsGroup = handler.get("cifsOps-std");
		System.out.println(cifsOpsGroup.toString());
		StatGroup nfsOpsGroup = handler.get("nfsOps-std");
		System.out.println(nfsOpsGroup.toString());
	}

	/* This method fill map with data, which is needed for upgrade database */
	public void fillUpgradeDataMap() {
		// Fresh lists on every call, so records changed during the upgrade do not share the static
		// lists. They hold the same names as the static lists above.
		List<String> basicCounters = Arrays.asList(new String[]{"kernel.cpu.utilization.cpuUtil",
		"net.basic.inBytes" , "net.basic.outBytes", "store.readBytes", "store.writeBytes"});

		List<String> cifsCounters = Arrays.asList(new String[]{"cifs.global.basic.totalCalls",
		"cifs.global.basic.reads", "cifs.global.basic.readBytes", "cifs.global.basic.readAvgSize", "cifs.global.basic.writes",
		"cifs.global.basic.writeBytes", "cifs.global.basic.writeAvgSize", "cifs.global.usage.currentConnections",
		"cifs.global.usage.currentOpenFiles"});

		List<String> nfsCounters = Arrays.asList(new String[]{"nfs.totalCalls", "nfs.basic.reads", "nfs.basic.readBytes",
		"nfs.basic.readAvgSize", "nfs.basic.writes", "nfs.basic.writeBytes", "nfs.basic.writeAvgSize", "nfs.currentThreads"});

		List<String> cachesCounters = Arrays.asList(new String[]{"fs.dnlc.hitRatio", "fs.ofCache.hitRatio",
		"kernel.memory.bufferCache.hitRatio"});

		List<String> netDevicesCounter = Arrays.asList(new String[]{"net.device"});

		List<String>  diskVolumesCounter =  Arrays.asList(new String[]{"store.diskVolume"});

		List<String>  metaVolumesCounter =  Arrays.asList(new String[]{"store.logicalVolume.metaVolume"});

		List<String>  cifsOpsCounter = Arrays.asList(new String[]{"cifs.smb1.op", "cifs.smb2.op"});

		List<String>  nfsOpsCounter = Arrays.asList(new String[]{"nfs.v2.op", "nfs.v3.op", "nfs.v4.op"});

		ArrayList<String> basicMemberOf = new ArrayList<String>();
		ArrayList<String> cifsMemberOf = new ArrayList<String>();
		ArrayList<String> nfsMemberOf = new ArrayList<String>();
		ArrayList<String> cachesMemberOf = new ArrayList<String>();
		ArrayList<String> netDevicesMemberOf = new ArrayList<String>();
		ArrayList<String> diskVolumesMemberOf = new ArrayList<String>();
		ArrayList<String> metaVolumesMemberOf = new ArrayList<String>();
		ArrayList<String> cifsOpsMemberOf = new ArrayList<String>();
		ArrayList<String> nfsOpsMemberOf = new ArrayList<String>();

		StatGroup basicGroup = new StatGroup("basic-std", "The basic system-defined group.", basicCounters, basicMemberOf, true, Global.PRODUCT);
		StatGroup cifsGroup = new StatGroup("cifs-std", "The cifs system-defined group.", cifsCounters, cifsMemberOf, true, Global.PRODUCT);
		StatGroup nfsGroup = new StatGroup("nfs-std", "The nfs system-defined group.", nfsCounters, nfsMemberOf, true, Global.PRODUCT);
		StatGroup cachesGroup = new StatGroup("caches-std", "The caches system-defined group.", cachesCounters, cachesMemberOf, true, Global.PRODUCT);
		StatGroup netDevicesGroup = new StatGroup("netDevices-std", "The net table  system-defined group.", netDevicesCounter, netDevicesMemberOf, true, Global.PRODUCT);
		StatGroup diskVolumesGroup = new StatGroup("diskVolumes-std", "The disk volume table system-defined group.", diskVolumesCounter, diskVolumesMemberOf, true, Global.PRODUCT);
		StatGroup metaVolumesGroup = new StatGroup("metaVolumes-std", "The meta volume table system-defined group.", metaVolumesCounter, metaVolumesMemberOf, true, Global.PRODUCT);
		StatGroup cifsOpsGroup = new StatGroup("cifsOps-std", "The cifs table system-defined group.", cifsOpsCounter, cifsOpsMemberOf, true, Global.PRODUCT);
		StatGroup nfsOpsGroup = new StatGroup("nfsOps-std", "The nfs table system-defined group.", nfsOpsCounter, nfsOpsMemberOf, true, Global.PRODUCT);

		/* Fill upgrade data map */
		upgradeDataMap = new LinkedHashMap<String, Object>();
		upgradeDataMap.put("basic-std", basicGroup);
		upgradeDataMap.put("cifs-std", cifsGroup);
		upgradeDataMap.put("nfs-std", nfsGroup);
		upgradeDataMap.put("caches-std", cachesGroup);
		upgradeDataMap.put("netDevices-std", netDevicesGroup);
		upgradeDataMap.put("diskVolumes-std", diskVolumesGroup);
		upgradeDataMap.put("metaVolumes-std", metaVolumesGroup);
		upgradeDataMap.put("cifsOps-std", cifsOpsGroup);
		upgradeDataMap.put("nfsOps-std", nfsOpsGroup);
	}

	/**
	 * Brings the system-defined groups stored at path up to the definitions built by
	 * fillUpgradeDataMap. It merges memberOf lists, carries visibility and renamed group links
	 * into member groups, and deletes stored system-defined groups the map no longer names. An
	 * IllegalArgumentException ends the process with status 1; other exceptions reach the caller.
	 */
	public void upgradeSgRecords(String path, BDBHandler handler) throws DatabaseException, StatsException, FileNotFoundException {
		try {
			handler.setup(path);
			// Must run before the loop. The map is a LinkedHashMap, so groups are processed in
			// insertion order, basic-std first.
			fillUpgradeDataMap();
			/* Get list of all system-defined records */
			List systemDefinedStatisticGroupRecords = handler.getSystemDefinedStatisticGroupRecords();
			StatGroup upgradeGroup;
			StatGroup currentGroup;

			for (Map.Entry<String, Object> entry : upgradeDataMap.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof StatGroup) { // value is Statistic Group
					// value is Statistic Group, get StatGroup object from the database with current system-defined group name
					upgradeGroup = (StatGroup)entry.getValue();
					currentGroup = handler.get(entry.getKey()); // current group
					if (!upgradeGroup.name.equals(currentGroup.name)) {
						/* Current name of the group is not equal to the map value. Replace group name in memberOf list of other records and delete current group */
						if (upgradeGroup.memberOf.size() > 0) { // upgrade sg record has memberOf members
							// List.equals also compares order, so the same names in another order
							// still go through the merge. The merge only adds and removes names.
							if (!upgradeGroup.memberOf.equals(currentGroup.memberOf)) { // does system-defined record memberOf list equal to current record memberOf list
									for (String memberName : upgradeGroup.memberOf) {
										if (!currentGroup.memberOf.contains(memberName)) { // current memberOf does not contain member name
											currentGroup.memberOf.add(memberName);
										}
									}
									// Iterates over a copy because removing from the list being
									// iterated throws ConcurrentModificationException. Names
									// ending in "-std" that the upgrade no longer lists are
									// dropped; all other names are kept.
									for (String memberName : new ArrayList<String>(currentGroup.memberOf)) {
										if (memberName.endsWith("-std")) { // check memberOf list to delete system-defined groups, which were removed from system-defined group memberOf
											if (!upgradeGroup.memberOf.contains(memberName))
												currentGroup.memberOf.remove(memberName); // remove from members of this group system-defined group, which is not in the list anymore
										}
									}
							}
						} else { // group does not have memberOf list
							for (String memberName : new ArrayList<String>(currentGroup.memberOf)) {
								if (memberName.endsWith("-std")) {
									currentGroup.memberOf.remove(memberName); // remove system-defined group from members of this group
								}
							}
						}
						for (String memberName : currentGroup.memberOf) {
							StatGroup memberGroup = handler.get(memberName);
							// Every group in memberOf must hold "~" plus the old name in its
							// stats. If it does not, indexOf gives -1 and set throws
							// IndexOutOfBoundsException.
							memberGroup.stats.set(memberGroup.stats.indexOf("~".concat(currentGroup.name)), "~".concat(upgradeGroup.name));
							handler.put(memberGroup);
						}
						// Member groups are touched only when this group's vis changes.
						if (upgradeGroup.vis != currentGroup.vis) {
							for (String memberName : currentGroup.memberOf) {
								StatGroup memberGroup = handler.get(memberName);
								// A member whose vis is below the upgrade group's is raised to it.
								// For example, member 1 and upgrade 2 make the member 2.
								if (memberGroup.vis < upgradeGroup.vis) {
									memberGroup.vis = upgradeGroup.vis;
									handler.put(memberGroup);
								} else if (memberGroup.vis > upgradeGroup.vis) {
									// local vars
									String statName;
									StatGroup linkedGroup;
									List plainStats = new ArrayList();
									// Rebuilt for each member group; it gathers the vis of every
									// group linked from that member.
									nas_stats.visMap = new HashMap<String, Integer>();

									for (String groupMemberName : memberGroup.stats) {
										// check if member is not stat, but group
										if (groupMemberName.startsWith("~")) { //memberName is group
											statName = groupMemberName.substring(1); // remove ~ from the begin of group name
											if (!upgradeGroup.name.equals(statName)) {
												linkedGroup = handler.get(statName);
												nas_stats.visMap.put(linkedGroup.name, linkedGroup.vis); // put name and visibility of linked group to visMap, which is necessary for determine visibility of current group
											} else {
												// The stored record still carries the old vis, so
												// the upgrade group's new value stands in for it.
												nas_stats.visMap.put(upgradeGroup.name, upgradeGroup.vis);
											}
										} else {
											plainStats.add(groupMemberName);
										}
									}
									// Determine visibility in the list of statistics (plainStats) and linked groups (visMap) and store in the local variable
									if (!plainStats.isEmpty()) {
										// Called only when the member holds at least one plain
										// statistic.
										nas_stats.determineVisibility(nas_stats.getDataMoverList(), memberGroup.vis, plainStats);
									}
									// The member keeps its vis if any linked group has the same
									// value. Otherwise 3 becomes 2 if visMap holds a 2, else 1 if
									// it holds a 1. A 2 becomes 1 only if visMap holds a 1. Vis 1
									// is never changed here.
									if (!nas_stats.visMap.containsValue(memberGroup.vis)) { // check if visMap does not contains member group visibility
										// visibility is not found in visMap, change visibility to detected visibility
										if (memberGroup.vis == Global.ENG) { // group is engineering
											if (nas_stats.visMap.containsValue(Global.SUPPORT)) {
												memberGroup.vis = Global.SUPPORT;
												handler.put(memberGroup);
											} else if (nas_stats.visMap.containsValue(Global.PRODUCT)) {
												memberGroup.vis = Global.PRODUCT;
												handler.put(memberGroup);
											}
										} else if (memberGroup.vis == Global.SUPPORT) { // group is support
											if (nas_stats.visMap.containsValue(Global.PRODUCT)) {
												memberGroup.vis = Global.PRODUCT;
												handler.put(memberGroup);
											}
										}
									}
								}
							}
						}
						// Carries the merged list into the new record.
						upgradeGroup.memberOf = currentGroup.memberOf; // set memberOf list, because it was modified
						// Written under the new name before the old record is deleted, so the
						// group is stored under at least one name at every step.
						handler.put(new StatGroup(upgradeGroup.name, upgradeGroup.description, upgradeGroup.stats, upgradeGroup.memberOf, upgradeGroup.isSysDefined, upgradeGroup.vis)); // create group with upgrade name
						handler.delete(handler.get(entry.getKey())); // delete current group
					} else { // group name is not changed
							/* Compare members of the upgrade group with current group */
						if (upgradeGroup.memberOf.size() > 0) { // upgrade sg record has memberOf members
							if (!upgradeGroup.memberOf.equals(currentGroup.memberOf)) { //system-defined record memberOf list equal to current record memberOf list
									for (String memberName : upgradeGroup.memberOf) {
										if (!currentGroup.memberOf.contains(memberName)) { // current memberOf does not contain member name
											currentGroup.memberOf.add(memberName);
										}
									}
									for (String memberName : new ArrayList<String>(currentGroup.memberOf)) {
										if (memberName.endsWith("-std")) { // check memberOf list to delete system-defined groups, which was removed from system-defined group memberOf
											if (!upgradeGroup.memberOf.contains(memberName)) {
												currentGroup.memberOf.remove(memberName); // remove from members of this group system-defined group, which is not in the list anymore
											}
										}
									}
							}
						} else { // group does not have memberOf list
							for (String memberName : new ArrayList<String>(currentGroup.memberOf)) {
								if (memberName.endsWith("-std")) {
									currentGroup.memberOf.remove(memberName); // remove system-defined group from members of this group
								}
							}
						}
						// member group has visibility less than upgrade visible = increase group visible
						if (upgradeGroup.vis != currentGroup.vis) {
							for (String memberName : currentGroup.memberOf) {
								StatGroup memberGroup = handler.get(memberName);
								if (memberGroup.vis < upgradeGroup.vis) {
									memberGroup.vis = upgradeGroup.vis;
									handler.put(memberGroup);
								} else if (memberGroup.vis > upgradeGroup.vis) {
									// local vars
									String statName;
									StatGroup linkedGroup;
									List plainStats = new ArrayList();
									nas_stats.visMap = new HashMap<String, Integer>();

									for (String groupMemberName : memberGroup.stats) {
										// check if member is not stat, but group
										if (groupMemberName.startsWith("~")) { //memberName is group
											statName = groupMemberName.substring(1); // remove ~ from the begin of group name
											if (!upgradeGroup.name.equals(statName)) {
												linkedGroup = handler.get(statName);
												nas_stats.visMap.put(linkedGroup.name, linkedGroup.vis); // put name and visibility of linked group to visMap, which is necessary for determine visibility of current group
											} else {
												nas_stats.visMap.put(upgradeGroup.name, upgradeGroup.vis);
											}
										} else {
											plainStats.add(groupMemberName);
										}
									}
									// Determine visibility in the list of statistics (plainStats) and linked groups (visMap) and store in the local variable
									if (!plainStats.isEmpty()) {
										nas_stats.determineVisibility(nas_stats.getDataMoverList(), memberGroup.vis, plainStats);
									}
									if (!nas_stats.visMap.containsValue(memberGroup.vis)) { // check if visMap does not contains member group visibility
										// visibility is not found in visMap, change visibility to detected visibility
										if (memberGroup.vis == Global.ENG) { // group is engineering
											if (nas_stats.visMap.containsValue(Global.SUPPORT)) {
												memberGroup.vis = Global.SUPPORT;
												handler.put(memberGroup);
											} else if (nas_stats.visMap.containsValue(Global.PRODUCT)) {
												memberGroup.vis = Global.PRODUCT;
												handler.put(memberGroup);
											}
										} else if (memberGroup.vis == Global.SUPPORT) { // group is support
											if (nas_stats.visMap.containsValue(Global.PRODUCT)) {
												memberGroup.vis = Global.PRODUCT;
												handler.put(memberGroup);
											}
										}
									}
								}
							}
						}
						/* Set description, stats and visibility values */
						currentGroup.description = upgradeGroup.description;
						// The stored stats, including any "~" links, are replaced by the upgrade
						// list; memberOf keeps the merged value.
						currentGroup.stats = upgradeGroup.stats;
						currentGroup.vis = upgradeGroup.vis;
						handler.put(currentGroup);
 					}
					// Names still in this list after the loop are stored system-defined groups the
					// map does not describe; they are deleted below.
					systemDefinedStatisticGroupRecords.remove(entry.getKey()); // remove from the list system-defined statistic group, for processing not yet processed records from the list
				} else if (value instanceof String) { // value is a String, is it a statistic
					String newName = (String)value;
					// A String value renames the statistic given by the key in every stored
					// record.
					for (StatGroup record : handler.getAllRecordWithoutVis()) {
						// Only the first occurrence in each record is renamed, since indexOf and
						// set touch one index.
						if (record.stats.contains(entry.getKey())) {
							record.stats.set(record.stats.indexOf(entry.getKey()), newName);
							handler.put(record);
						}
					}
				}
			}
			if (!systemDefinedStatisticGroupRecords.isEmpty()) {// there are some records, which were not changed
				// delete this records from database and remove from their members
				for (Object obj : systemDefinedStatisticGroupRecords) {
					// The list holds group names, so each one is cast to String and its record
					// fetched.
					String groupName = (String)obj;
					StatGroup group = handler.get(groupName);
					for (String memberName : group.memberOf) {
						StatGroup memberGroup = handler.get(memberName);
						// Unlinks the group from each member before deleting it. remove(Object)
						// drops only the first matching entry.
						memberGroup.stats.remove("~".concat(group.name));
						handler.put(memberGroup);
					}
					handler.delete(group);
				}
			}
		} catch (IllegalArgumentException exception) {
		System.exit(1);
	}
	}
}
