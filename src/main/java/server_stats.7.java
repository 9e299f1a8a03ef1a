import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The purpose of this class is to provide information about statistics from given stats file. */

public class server_stats {
	private static boolean DEBUG = Global.DEBUG;

	private static List<String> infoList;
	private static Map<String, StatInfo> infoMap;
	
	/**
	 * Keys are lower-cased statpaths; each value is a comma-separated stat line whose field 0 is
	 * the statpath in its stored case and field 2 its type. Insertion order is kept because
	 * correctStatPathElement scans keys in order, starting after a given key.
	 */
	private static Map<String, String> statinfoMap = new LinkedHashMap<String, String>();

	/**
	 * Set by resolveSetElement on every call: 0 when resolved, 1 when an element is unknown, 2
	 * when a set element is unknown in infomode. Read it right after the call, since the next call
	 * resets it.
	 */
	private static int errorMode = 0;

	protected static class StatInfo {

		/**
		 * Shared by all instances. Stats built after a compound take it as their parent, so
		 * entries must be constructed in file order.
		 */
		static String currentParent="";

		String statpath;
		String type;
		String description;
		String operation="";
		String[] line;
		String parent="";

		List<String> member_stats;
		List<String> member_elements;

		@SuppressWarnings("unchecked")
		public StatInfo(String[] line , int seq, ObjectResolver resolver) {
			member_stats = new ArrayList<String>();
			member_elements = new ArrayList<String>();
			this.line = line;
			statpath = resolver.resolveElementIDs(line[0]);
			type = line[2];
			description = line[4];

			if(type.equals("computed")){
				operation = line[6];
				String member;
				for(int i=7; i< line.length;i++){
					// A member without a dot is a sibling. For statpath a.b.x, member y becomes
					// a.b.y.
					if(line[i].contains("."))
						member = line[i];
					else
						member = statpath.substring(0,server_stats.dotLastIndexOf(statpath)+1) + line[i];
					member_stats.add(member);
				}
			}else if(type.equals("cmpd")){
				// Remember the compound so that the statistics following it can take it as their parent
				currentParent=statpath;
				// Following entries belong to the compound while their path contains its statpath.
				// The scan stops at the first one that does not.
				ListIterator it = infoList.listIterator(seq+1);
				while(it.hasNext()){
					String[] nextStatinfo=server_stats.splitOnComma((String)it.next(),false);
					String member = nextStatinfo[0];
					if(member.contains(statpath)){
						member_stats.add(member.replaceAll("\\.\\*\\.", ".ALL-ELEMENTS."));
					}else break;
				}
			} else if(type.matches("e?set")) {
				String expr = statpath.replaceAll("\\\\.", "\\\\\\.");
				expr = expr.replaceAll("\\.", "\\\\.");
				//replace wildcard in statistic path with general regular expression
				expr = expr.replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.");
				expr = expr.replaceAll("\\,", "\\\\,");
				expr = expr.replaceAll("\\[","\\\\[");
				expr = expr.replaceAll("\\]","\\\\]");
				expr = expr.concat("\\..+?");
				Pattern min_level_pattern = Pattern.compile(expr);
				List oneLevelEleList=server_stats.splitStatpathOnDot(statpath);
				// number of elements of the set's own statpath
				int size=oneLevelEleList.size();
				if(statpath.contains(".*.")) parent=statpath.substring(0,statpath.lastIndexOf(".*."));
				ListIterator it = infoList.listIterator(seq+1);
				while(it.hasNext()){
					String next=(String)it.next();
					String[] nextStatinfo=server_stats.splitOnComma(next,false);
					String members = nextStatinfo[0];
					//Find the statistics using the regular expression
					List childEleList=server_stats.splitStatpathOnDot(members);
					String[] childEle = new String[childEleList.size()];
					childEleList.toArray(childEle);
					Matcher matcher = min_level_pattern.matcher(members);
					if(matcher.matches()){
						//Get the full statpath of it's child
						String child=members;
						// Deeper descendants are skipped, not ended on. For set a.b (size 2),
						// a.b.*.c (4 elements) is kept and a.b.*.c.d (5) is skipped.
						if(childEle.length>size+2) {
							continue;
						}

						// Here we will replace the element ID with long index name
						child=resolver.resolveElementIDs(child);
						// A child whose next-to-last element is a wildcard is a per-element
						// statistic. Other matches are named elements of the set.
						if(childEle.length>=3 && childEle[childEle.length-2].equals("*"))
							member_stats.add(child.replaceAll("\\.\\*\\.", ".ALL-ELEMENTS."));
						else 
							member_elements.add(child);
					}else break;// the set's members end at the first statistic that does not match
				}
			} else if(type.equals("setElement")){
				// The set is the path before the last unescaped dot, and the remaining element is
				// the index. Members are copied only if the set's StatInfo is already in infoMap.
				parent=statpath.substring(0,server_stats.dotLastIndexOf(statpath));
				String arrayIndex = statpath.replaceAll(parent.concat("."),"");
				if(server_stats.infoMap.get(parent)!=null)
					member_stats.addAll(Arrays.asList(server_stats.splitOnComma(server_stats.infoMap.get(parent).getMemberStats().replace("ALL-ELEMENTS", arrayIndex),false)));
			}

			if (type.equals("computed")||type.equals("cntr")||type.equals("fact")){
				if(statpath.contains(".*.")) parent=statpath.substring(0,statpath.lastIndexOf(".*."));
				else if(statpath.contains(currentParent)) parent=currentParent;
			}

		} // end of constructor

		public String getName(){
			return server_stats.removeEscapeCharFromStatpath(statpath.replaceAll("\\.\\*\\.", ".ALL-ELEMENTS."));
		}
		
		public String getUnModifiedName(){
			return statpath;
		}

		public String getDescription() {
			// Drops the first and last character, the quotes around the description. It needs at
			// least two characters.
			return description.substring(1,description.length()-1);
		}

		public String getType() {
			if(type.equals("fact")) return "Fact";
			else if(type.equals("cmpd")) return "Compound";
			else if(type.equals("cntr")) return "Counter";
			else if(type.equals("computed")){
				if(operation.equals("add")) return "Computed Fact - Addition";
				else if(operation.equals("sub")) return "Computed Fact - Subtraction";
				else if(operation.equals("mult")) return "Computed Fact - Multiplication";
				else if(operation.equals("div")) return "Computed Fact - Division";
				else if(operation.equals("avg")) return "Computed Fact - Average";
				else if(operation.equals("pct")) return "Computed Fact - Percent";
				else if(operation.equals("sum")) return "Computed Fact - Summation";
				else if(operation.equals("pdct")) return "Computed Fact - Product";
				else if(operation.contains("c_add")) return "Computed Counter - Addition";
				else if(operation.contains("c_sub")) return "Computed Counter - Subtraction";
				else if(operation.contains("c_mult")) return "Computed Counter - Multiplication";
				else if(operation.contains("c_div")) return "Computed Counter - Division";
				else if(operation.contains("c_avg")) return "Computed Counter - Average";
				else if(operation.contains("c_pct")) return "Computed Counter - Percent";
				else if(operation.contains("c_sum")) return "Computed Counter - Summation";
				else if(operation.contains("c_pdct")) return "Computed Counter - Product";
				return "";
			}
			else if(type.equals("family")) return "Family";
			else if(type.equals("set")) return "Set";
			else if(type.equals("eset")) return "Correlated Set";
			else if(type.equals("setElement")) return "Element";
			// Unknown types give four spaces, not an empty string.
			return "    ";
		}

		public String getMemberStats() {
			StringBuffer member_stats_buffer = new StringBuffer();
			Iterator it = member_stats.iterator();
			while (it.hasNext()){
				member_stats_buffer.append(server_stats.removeEscapeCharFromStatpath((String)it.next()));
				if(it.hasNext()) member_stats_buffer.append(",");
			}
			// Comma-joined with escapes removed. setElement splits this output back on commas and
			// replaces ALL-ELEMENTS.
			return member_stats_buffer.toString().replaceAll("\\.\\*\\.", ".ALL-ELEMENTS.");
		}
		
		public String getMemberElements(){
			StringBuffer member_elements_buffer = new StringBuffer();
			Iterator it = member_elements.iterator();	
			while (it.hasNext()){
				member_elements_buffer.append(server_stats.removeEscapeCharFromStatpath((String)it.next()));
				if(it.hasNext()) member_elements_buffer.append(",");
			}
			return member_elements_buffer.toString();
		}
		
		public String getParent() {
			return server_stats.removeEscapeCharFromStatpath(parent.replaceAll("\\.\\*\\.", ".ALL-ELEMENTS."));
		} 
	}

	/**
	 * Last dot not preceded by a backslash, or -1. Escaped dots are part of an element name.
	 */
	public static int dotLastIndexOf(String str){
		int index = str.lastIndexOf('.');
		while(index>-1 && (index<=-1 || !(str.charAt(index-1)!='\\'))) index=str.lastIndexOf('.',index-1);
		return(index);
	}

	public static int indexOfDot(String str){
		return(indexOfDot(str,0)); 
	}

	/**
	 * First unescaped dot at or after fromIndex, or -1.
	 */
	public static int indexOfDot(String str,int fromIndex){
		int index = str.indexOf('.',fromIndex);
		while(index>-1 && (index<=-1 || !(str.charAt(index-1)!='\\'))) index=str.indexOf('.',index+1);
		return(index);
	}

	/**
	 * This method finds the statistic from statistic list.
	 * If infomode is on the matching statistic key is returned, otherwise 
	 * the statistic path as found
	 * @param statistic Statpath for which information is required
	 * @return	Statistic path  against which information is required
	 */
	private static String resolveSetElement(String statistic){
		return resolveSetElement(statistic,false);
	}

	/**
	 * This method finds the statistic from statistic list.
	 * If infomode is on the matching statistic key is returned, otherwise 
	 * the statistic path as found
	 * @param statistic Statpath for which information is required
	 * @param getParent if true the matching statistic key is returned regardless of infomode
	 * @return	Statistic path  against which information is required
	 */
	private static String resolveSetElement(String statistic,boolean getParent){
		errorMode = 0;
		boolean set_flag = false;
		String parent;

		// Elements are first mapped to their stored case, so the lookups below compare against
		// stored keys.
		statistic=correctStatPathElement(statistic);

		if(statinfoMap.get(statistic.toLowerCase())!=null)
			return(Settings.infomode?statistic.toLowerCase():statistic);
		List one_level_eleList =  splitStatpathOnDot(statistic);
		parent = ((String)one_level_eleList.remove(0)).toLowerCase();
		String item = statinfoMap.get(parent);
		String finding_stat = parent;

		// The first element must be a known top-level statistic.
		if(item ==null){
			errorMode = 1;
			return (statistic);
		}

		for(Iterator it = one_level_eleList.iterator();it.hasNext();){

			String child = "";

			if(!set_flag){
				child = ((String)it.next()).toLowerCase();
				item = statinfoMap.get(removeEscapeCharFromStatpath(parent+"."+child));
				if(item ==null){
					errorMode = 1;
					return (statistic);
				}
				parent += "."+child;
				finding_stat += "."+child;
			}else{
				// After a set, the following elements form one element name, which may contain
				// dots. They are joined with escaped dots until parent.*.child names a known
				// statistic.
				String tempfinding = finding_stat;
				String rest = "";
				if(it.hasNext()) rest = (String)it.next();
				while(it.hasNext()){
					child = (String)it.next();
					item = statinfoMap.get(parent +".*."+child.toLowerCase());
					if(item!=null){
						parent += ".*."+child.toLowerCase();
						finding_stat += "."+rest+"."+child.toLowerCase();
						set_flag = false;
						break;
					}else{
						rest += "\\." + child;
					}
				}

				if(rest.compareTo("")!=0)
					tempfinding+= "."+ rest;
				if(rest.compareTo("*")!=0)
					if(Settings.infomode && (statinfoMap.get(tempfinding.toLowerCase())==null)){
						errorMode = 2;
						return(removeExtraEnding(rest));
				}
				if(set_flag){
					// A trailing unescaped dot is dropped by the split. It is kept here as an
					// escaped dot so the element name stays whole.
					if(statistic.endsWith(".") && !statistic.endsWith("\\.")) rest += "\\.";
					return(Settings.infomode?removeExtraEnding(parent):finding_stat+"."+rest);
				}
			}
			// Decides whether the next element is read as a set element name.
			set_flag = splitOnComma(item,false)[2].matches("e?set");
		}
		if(getParent) return(removeExtraEnding(parent));
		return (Settings.infomode?removeExtraEnding(parent):finding_stat);
	}

	/**
	 * This method can give the elemental list of statistic path.
	 * @param st statistic path for which the elemental list is required
	 * 
	 * @return List of elements of statistic path
	 * 
	 */
	
	public static List<String> splitStatpathOnDot(String st){
		// Splits on unescaped dots only and keeps the backslashes in the elements. A trailing dot
		// adds no empty element, and an empty string gives an empty list. Example: a.b\.c.d gives
		// a, b\.c, d.
		List<String> elementList = new ArrayList<String>();
		int ind = st.indexOf('.');
		int lastIndex = 0;
		while((ind>-1)){
			if(ind>1){
				if(!(st.charAt(ind-1)=='\\')){
					elementList.add(st.substring(lastIndex,ind));
					lastIndex = ind+1;
				}
			}
			ind= st.indexOf('.',ind+1);
		}
		if((ind==-1) && (lastIndex<st.length()))
			elementList.add(st.substring(lastIndex));
		return elementList;
	}

	
	/**
	 * This method can construct the statistic path from given elements with dot
	 * @param elementList	list of elements in a statistic path
	 * 
	 * @return Constructed a statistic path from given elements
	 */ 
	public static String constructStatPath(List<String> elementList){
		// Joins with plain dots. An empty list gives an empty string.
		boolean isFirst = true;
		String statPath = "";
		for(Iterator<String> it=elementList.iterator(); it.hasNext();){
			String ele = it.next();
			if(isFirst){
				statPath = ele;
				isFirst = false;
			}else
				statPath = statPath + "."+ ele;
		}
		return statPath;
	}
		
	
	/**
	 * This method can correct the element of stat path according to the element specified
	 * by the other stat path.
	 * @param statpath1 reference of this statpath
	 * @param statpath2 the element need to be corrected is taken from this statpath
	 * 
	 * @return Statistics path corrected according to the respective  element
	 */
	public static String correctStatPath(String statpath1, String statpath2){
		String ec_sp = "";
		List<String> correct_sp = new ArrayList<String>();
		
		// statpath1 must be a key in statinfoMap, because its stored path is read without a check.
		List<String> eleList1= splitStatpathOnDot(splitOnComma(statinfoMap.get(statpath1),false)[0]);
		if(DEBUG) Global.out.println("eleList1 :"+ eleList1);
		List<String> eleList2 = splitStatpathOnDot(correctStatPathElement(statpath2));
		if(DEBUG) Global.out.println("eleList2 :"+ eleList2);
		
		ListIterator it1 = eleList1.listIterator();
		ListIterator it2 = eleList2.listIterator();
		while(it1.hasNext() || it2.hasNext()){	
			String ele1=null;
			String ele2 = null;

			if(it1.hasNext())
				ele1 = (String)it1.next();
			if(it2.hasNext())
				ele2 = (String)it2.next();
	
			// Once one path runs out, the rest of the longer one is copied unchanged.
			if(ele1 ==null)			
				correct_sp.add(ele2);
			else if(ele2==null)
				correct_sp.add(ele1);
			else if(!ele1.equals(ele2)){
				String descending_compound_stat = constructStatPath(correct_sp);
				descending_compound_stat =  descending_compound_stat+"."+ele2;
				String descending_compound_stat_info=statinfoMap.get(removeEscapeCharFromStatpath(descending_compound_stat.toLowerCase()));
				if(descending_compound_stat_info!=null){
					String[] descending_compound_stat_list1=splitOnComma(descending_compound_stat_info,false);
					// Where the elements differ, the stored spelling of prefix.ele2 is used if it
					// exists, otherwise ele2 as given.
					correct_sp.add(descending_compound_stat_list1[0].substring(server_stats.dotLastIndexOf(descending_compound_stat_list1[0])+1));
				}else correct_sp.add(ele2);
			}
			else
				correct_sp.add(ele1);
		}
		
		ec_sp = constructStatPath(correct_sp);
		if(DEBUG) Global.out.println("The output of correctStatPath function :" + ec_sp);
		
		return ec_sp;
	}

	/**
	 * This method can correct the element of stat path according to the statistic list
	 * @param statPath	statistic path with user provdied elements in it
	 * 
	 * @return Statistics path corrected according to actual stat path elements
	 */
	private static String correctStatPathElement(String statPath){
		String ccStatPath="";
		String des_correct_path = "";
		boolean isFirst =true;
		boolean isMatchFound = false;
		String lastMemberStat="";
		String memberStat="";
		String lastChild="";
		
		String des_path = statPath;
		List<String> child =  new ArrayList<String>();
		List<String> childStatpaths =  splitStatpathOnDot(statPath.toLowerCase());
		List infoKeys = new ArrayList(statinfoMap.keySet());
		
		for(Iterator it=childStatpaths.iterator(); it.hasNext();){
			String mChildStat=(String)it.next();
			// The first element must be a known key, otherwise the input is returned unchanged.
			if(isFirst){
				if(statinfoMap.containsKey(removeEscapeCharFromStatpath(mChildStat))){
					child.add(splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(mChildStat)),false)[0]);
					des_correct_path = mChildStat;
					lastChild = des_correct_path;
					isFirst = false;
					continue;
				}
				return statPath;
			}
			des_correct_path = des_correct_path + "."+ mChildStat;
			if(mChildStat.equals("*")){
				String setPath;
				if(!memberStat.equals("")){
					setPath = memberStat.toLowerCase();
					memberStat = "";
				}else
					setPath = des_correct_path.substring(0,des_correct_path.length()-2);
				if(statinfoMap.containsKey(removeEscapeCharFromStatpath(setPath))){
					String desPathData[] = splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(setPath)),false);
					if(desPathData[2].matches("e?set")){
						child.add("*");
						des_path =desPathData[0]+".*";
						lastChild="*";
						continue;
					}else return statPath;
				}
				continue;
			}
			if(statinfoMap.containsKey(removeEscapeCharFromStatpath(des_correct_path))){
				des_path = splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(des_correct_path)),false)[0];
				List memberStatpathData=splitStatpathOnDot(des_path);
				child.add((String)memberStatpathData.get(memberStatpathData.size()-1));
				lastChild=(String)memberStatpathData.get(memberStatpathData.size()-1);
				lastMemberStat = "";
				continue;
			}
			// Tries the path with the previous element replaced by a wildcard, to reach
			// per-element statistics of a set.
			String temp_path = des_correct_path.replace("."+removeEscapeCharFromStatpath(lastChild.toLowerCase())+".", ".*.");
			if(statinfoMap.containsKey(removeEscapeCharFromStatpath(des_path.toLowerCase()+"."+mChildStat))){
				des_path = splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(des_path.toLowerCase()+"."+mChildStat)),false)[0];
				List memberStatpathData=splitStatpathOnDot(des_path);
				child.add((String)memberStatpathData.get(memberStatpathData.size()-1));
				lastChild=(String)memberStatpathData.get(memberStatpathData.size()-1);
				lastMemberStat = "";
				continue;
			}
			if(statinfoMap.containsKey(removeEscapeCharFromStatpath(temp_path))){
				memberStat = splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(temp_path)),false)[0];
				List memberStatpathData=splitStatpathOnDot(memberStat);
				child.add((String)memberStatpathData.get(memberStatpathData.size()-1));
				lastChild=(String)memberStatpathData.get(memberStatpathData.size()-1);
				lastMemberStat = "";
				continue;
			}
			// A wildcard inside a longer element cannot be corrected.
			if(mChildStat.length()>1 &&mChildStat.contains("*")) return statPath;
			// Check whether it is for set
			String expr = removeEscapeCharFromStatpath(des_correct_path).replaceAll("\\\\.", "\\\\\\.");
			expr = expr.replaceAll("\\.", "\\\\.");
			expr = expr.replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.");
			expr = expr.replaceAll("\\,", "\\\\,");
			expr = expr.replaceAll("\\[","\\\\[");
			expr = expr.replaceAll("\\]","\\\\]");
			Pattern min_level_pattern = Pattern.compile(expr);
			if(DEBUG){
				Global.out.println("regular expression for statistic path :" + removeEscapeCharFromStatpath(des_correct_path).replaceAll("\\\\.", "\\\\\\.").replaceAll("\\.", "\\\\.").replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.").replaceAll("\\,", "\\\\,").replaceAll("\\[","\\\\[").replaceAll("\\]","\\\\]"));
			}
			// Statistics list from which it has to start to check
			ListIterator it1 = infoKeys.listIterator(infoKeys.indexOf(des_path.toLowerCase())+1);
			Matcher match;
			while(it1.hasNext()){
				String next = (String)it1.next();
				match = min_level_pattern.matcher(next);
				if(match.matches()){
					isMatchFound = true;
					List memberStatpathData=splitStatpathOnDot(splitOnComma(statinfoMap.get(next),false)[0]);
					child.add((String)memberStatpathData.get(memberStatpathData.size()-1));
					lastChild=(String)memberStatpathData.get(memberStatpathData.size()-1);
					lastMemberStat = "";
					break;
				}
			}
			// With no match on the last element, only the corrected prefix is replaced in the
			// input, and the rest keeps the user's text.
			if(!isMatchFound && !it.hasNext()){
				if(!child.isEmpty()){
					ccStatPath = constructStatPath(child);
					statPath =statPath.replace(removeEscapeCharFromStatpath(ccStatPath.toLowerCase()),ccStatPath );
				}
				return statPath;
			}
			isMatchFound = false;
		}
	
		
		if(!lastMemberStat.equals("")){
			String descending_path = des_path + "."+lastMemberStat;
			if(statinfoMap.containsKey(removeEscapeCharFromStatpath(descending_path.toLowerCase()))){
				List itemData=splitStatpathOnDot(splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(descending_path)),false)[0]);
				child.add((String)itemData.get(itemData.size()-1));
			}else child.add(lastMemberStat);
		}

		ccStatPath = constructStatPath(child);
		if(DEBUG) Global.out.println("The output of  correctStatPathElement function :" + ccStatPath);
		return ccStatPath;
	}


}
