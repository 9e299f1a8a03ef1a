import com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory;

import java.util.ArrayList;
import java.util.List;

/** 
 * Resolves stat group names into stat names
 */
public class NameResolver {

	/** Database handler */
	protected BDBHandler db;
	
	/** Visibility */
	protected int visibility = Global.PRODUCT; // default level
	
	/** Association of stats that have already been resolved */
	protected List<String> resolved = new ArrayList<String>();
	
	/** Constructor 
	 * 
	 * @param db
	 * @param level
	 */
	public NameResolver(BDBHandler db, String level) {
		this.db = db;
		// "support" gives 2, "eng" 3, anything else the default 1; a group shows when its vis is
		// at most this.
		if (level.equals("support"))
			visibility = Global.SUPPORT;
		else if (level.equals("eng"))
			visibility = Global.ENG;
	}
	
	/** 
	 * Resolves a list of names into stat names
	 * 
	 * @param mnemonics
	 * @return
	 * @throws StatsException 
	 */
	public List<String> resolve(List<String> mnemonics) throws StatsException {
		List<String> toCollect = new ArrayList<String>();
		
		// look up the mnemonics and add the list of stats to the list
		for (String mnemonic : mnemonics) {
			// for each mnemonic; already resolved ones yield null
			List<String> stats = resolveStat(mnemonic);
			// Duplicates are removed only within one group's expansion, so two groups sharing a
			// stat add it twice.
			if (stats != null)
				toCollect.addAll(stats);
		}
		
		return toCollect;
	}
	
	/**
	 * Helper method for resolve that attempts to resolve a single stat
	 * 
	 * @param value
	 * @return The list of stats associated with the mnemonic (may be empty),
	 *         or null if it has already been resolved
	 * @throws StatsException
	 */
	public List<String> resolveStat(String value) throws StatsException{
		// lowercase the input to make matching easier
		String key = value.toLowerCase();
		
		List<String> toCollect = new ArrayList<String>();
		StatGroup group = null;
		
		/** Retrieve a stat group from the database and verify that it exists  */
		if ((group = db.get(key)) != null) {	
					
			// The key is marked resolved before expansion, so a "~" cycle or a group named twice
			// stops with null instead of recursing forever.
			if (group.vis <= this.visibility) {
				/** Make sure that it hasn't already been resolved */
				if (resolved.contains(key))
					return null;
				else
					resolved.add(key);
				
				if (group.stats.isEmpty()) {
					throw new StatsException(MessageFactory
							.makeErrorStatGroupIsEmpty(value), false, false);						
				}
				for (String stat : group.stats) {
					// "~name" pulls in another group: a = [x, ~b] with b = [y, x] gives [x, y].
					if (stat.startsWith("~")) {
						String toStat = stat.substring(1);
						List<String> additionalStats = resolveStat(toStat);
						if (additionalStats != null) {
							for (String s : additionalStats) {
								if (!toCollect.contains(s))
									toCollect.add(s);
							}
						}
					} else {
						if (!toCollect.contains(stat))
							toCollect.add(stat);
					}
				}
			} else if (group.vis > visibility)
				throw new StatsException(MessageFactory.makeErrorUnknownStat(value), 
						false, false);
			else if (resolved.contains(key)) {  
				return null;}
		} 
		
		// An unknown name returns an empty list, not an error.
		return toCollect;
	}
}
