/*
 * Holds the definition of a stat group: its name, description, member stat names, the groups it
 * belongs to, whether the system defined it, and its visibility. The constructor stores the given
 * lists as they are. toString builds a labelled dump over several lines, and getMemberStats and
 * getMemberOf join lists into comma-separated text.
 */
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Handles basic statgroup functions
 */
public class StatGroup implements Serializable {
	
	/**
	 * Basic string to identify a stat group
	 */
	protected String name;

	/**
	 * Description to identify a stat group to human
	 */
	protected String description;
	
	/**
	 * stats
	 */
	protected List<String> stats;
	
	/**
	 * statgroup member 
	 */
	protected List<String> memberOf; 

	/**
	 * system-defined
	 */
	protected boolean isSysDefined = false; 
	/**
	 * visibility
	 */
	protected int vis = 0;       
	
	static final long serialVersionUID = 0L;

	public StatGroup(String name, String description, List<String> stats, 
			List<String> memberOf, boolean isSysDefined, int vis) {
		this.name = name;
		this.description = description;
		this.stats = stats;
		this.memberOf = memberOf;
		this.isSysDefined = isSysDefined;
		this.vis = vis;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("\nSG Name: \t");
		sb.append(this.name);

		sb.append("\nSG Description: ");
		sb.append(this.description);

		sb.append("\nSG SysDef: \t");
		sb.append(this.isSysDefined);

		sb.append("\nSG Stats: \t");
		// Cuts the brackets from the list's toString output, so stats and memberOf must not be
		// null.
		sb.append(this.stats.toString().substring(1,
				this.stats.toString().length() - 1));

		sb.append("\nSG Member of: \t");
		sb.append(this.memberOf.toString().substring(1,
				this.memberOf.toString().length() - 1));

		return sb.toString();
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public String getType(){
		String type;
		if(this.isSysDefined)
			type = "System-defined";
		else
			type = "User-defined";
		
		return type;
	}
	
	/**
	 * Entries that start with "~" are added without the tilde and with their commas left alone;
	 * other entries have their commas escaped, so that a bare comma only separates entries. Then
	 * ".*." becomes ".ALL-ELEMENTS.", for example "a.*.b" becomes "a.ALL-ELEMENTS.b".
	 */
	public String getMemberStats(){
		StringBuffer memberStats = new StringBuffer();
		Iterator iter = this.stats.iterator();
		String value;
		while(iter.hasNext()){
			value = (String) iter.next();
			if(value.startsWith("~"))
				memberStats.append(value.substring(1));
			else
				memberStats.append(value.replace(",", "\\,"));
			if(iter.hasNext()) memberStats.append(",");
		}
		return memberStats.toString().replaceAll("\\.\\*\\.", ".ALL-ELEMENTS.");
	}
	
	/**
	 * Joins the list it is given, not the memberOf field, without escaping anything.
	 */
	public String getMemberOf(List<String> grps){
		StringBuffer memberOf = new StringBuffer();
		Iterator iter = grps.iterator();
		while(iter.hasNext()){
			memberOf.append((String) iter.next());
			if(iter.hasNext()) memberOf.append(",");
		}
		return memberOf.toString();
	}
}
