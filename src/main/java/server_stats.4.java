import com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 *        The server_stats class implements the server_stats command.
 *
 */
public class server_stats
{

	private static boolean DEBUG = Global.DEBUG;

	private static boolean isSyntaxError = true;

	private static boolean isStatmonSerRun = true;

	private static boolean isPortInCmd = false;

	/**
	 * The same table name, in any case, may be given twice only with identical sort column, sort
	 * order and row count.
	 */
	private static void checkDupTable(String tableStr, TableStat.Options tableOpt) throws StatsException {
		TableStat.Options tableOptTemp = null;
		if (Settings.tableOpts.containsKey(tableStr.toLowerCase())) {
			tableOptTemp = Settings.tableOpts.get(tableStr.toLowerCase());
			if (tableOptTemp.getSortColumn() != tableOpt.getSortColumn()
				|| tableOptTemp.getSortOrder() != tableOpt.getSortOrder()
				|| tableOptTemp.getNumRows() != tableOpt.getNumRows()) {
				if(Global.DEPENDANT) {
					throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMonOptsForDuplicateStat(tableStr), false, false);
				}
				else {
					System.out.println("invalid arg for -sort");
					System.exit(1);
				}
			}
		}
	}

	private static void printUsage()
	{
		// Exits with status 1 after printing the usage text.
		Global.err.println(USAGE_MESSAGE);
		System.exit(1);
	}

	public static boolean isStatmonSettingInEof()
		throws StatsException
	{
		// dmhostname must contain an underscore; the text after the first one picks the slot
		// directory, e.g. "server_2" gives "slot_2".
		String eofPath = Settings.NAS_DB + "/server/slot_" + Settings.dmhostname.split("_")[1] + "/eof";

		if (DEBUG) Global.err.println("isStatmonSettingInEof:Settings.dmhostname\t"+Settings.dmhostname); //$NON-NLS-1$

		File eofFile = new File(eofPath);

		if (!(eofFile.exists() && eofFile.canRead())) {
			if(Global.DEPENDANT) {
				throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorStatmonConfigFile(Settings.datamover), false, false);
			}
			else {
				System.out.println("error statmon config file");
				System.exit(1);
			}
		}

		try {
			BufferedReader in  = new BufferedReader(new FileReader(eofFile));

			String str = null;
			try {
				while ((str = in.readLine()) != null) {
					if (str.startsWith("statmonService start")) {
						String temp[] = str.split(" ");
						for (int i = 0; i<temp.length; i++) {
							if (temp[i].startsWith("port")) {
								// A port given on the command line wins; the eof value is then
								// kept only as text so updateStatmonSettingInEof can swap it out
								// with the new port.
								if (!server_stats.isPortInCmd) {
									try {
										Settings.portNumber  = Integer.parseInt(temp[i].split("=")[1]);
									}
									catch (NumberFormatException e) {
										// In delete mode an unparsable port is ignored and
										// portNumber keeps its earlier value.
										if (!Settings.serviceDeleteMode) {
											if(Global.DEPENDANT) {
												throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorInvalidStatmonServiceConfig(Settings.datamover), false, false);
											}
											else {
												System.out.println("invalid statmon service config");
												System.exit(1);
											}
										}
									}
								}
								else {
									Settings.portNumberInEof = temp[i].split("=")[1];
								}
							}
							else if (temp[i].startsWith("allow")) {
								Settings.allowIp = temp[i].split("=")[1];
							}
						}
						// The first statmonService start line ends the search, even if it carries
						// no port or allow token.
						return true;
					}
				}
			}
			finally {
				in.close();
			}
		} catch (IOException e) {
			if (DEBUG) e.printStackTrace();
		}
		// Also reached when reading fails, since the IOException is only printed in debug mode.
		return false;
	}

	public static void runServiceOpt(String[] args)
		throws StatsException
	{
		boolean is_statmon_header = false;

		try {
			Process p = Runtime.getRuntime().exec(args);
			String str0 = Arrays.asList(args).toString();
			// Turns "[a, b, c]" into "a  b  c" for the trace message only; the process already
			// received args.
			String str = str0.substring(1, str0.length()-1).replaceAll(",", " ");
			if (Settings.traceMode) {
				Global.err.println("ran: '" + str + "'");
			}
			BufferedReader results  = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = null;
			while ((line = results.readLine()) != null) {
				if (Settings.traceMode) {
					Global.err.println("received: '" + line + "'");
				}
				if (Settings.serviceStartMode) {
					if (line.indexOf("An invalid allow address was specified") > -1) {
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorInvalidStatmonServiceConfig(Settings.datamover), false, false);
						}
						else {
							System.out.println("invalid statmon service config");
							System.exit(1);
						}
					}
					else if (line.indexOf("started on port:") > -1) {
		    			Global.out.println(Settings.datamover + " : " + "statmonService " + line.substring(line.indexOf("started on port:")) + ".");
						return;
					}
					else if (line.indexOf("Unknown command") > -1) {
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorIncompatibleDMVersion(Settings.datamover), false, false);
						}
						else {
							System.out.println("incompatible DM Version");
							System.exit(1);
						}
					}
					else if (line.startsWith("ERROR:") || line.indexOf("ERROR") > -1 || line.indexOf("Error") > -1) {
						// this error code means the user is not authorized for the command
						if (line.startsWith("Error 13422428165") ) {
							if(Global.DEPENDANT) {
								throw new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
							}
							else {
								System.out.println("lost contact with DM");
								System.exit(1);
							}
						}
						// Any other error line is reported as lost contact.
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverLostContact(Settings.datamover), false, false);
						}
						else {
							System.out.println("lost contact with DM");
							System.exit(1);
						}
					}
				}
				else if (Settings.serviceStopMode) {
					if (line.indexOf("statmonManager service stop") > -1) {
						if (!Settings.serviceDeleteMode) {
			    			Global.out.println(Settings.datamover + " : " + "done.");
						}
						return;
					}
					else if (line.indexOf("Unknown command") > -1) {
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorIncompatibleDMVersion(Settings.datamover), false, false);
						}
						else {
							System.out.println("incompatible DM Version");
							System.exit(1);
						}
					}
					else if (line.startsWith("ERROR:") || line.indexOf("ERROR") > -1 || line.indexOf("Error") > -1) {
						if (line.startsWith("Error 13422428165") ) {
							if(Global.DEPENDANT) {
								throw new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
							}
							else {
								System.out.println("lost contact with DM");
								System.exit(1);
							}
						}
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverLostContact(Settings.datamover), false, false);
						}
						else {
							System.out.println("lost contact with DM");
							System.exit(1);
						}
					}
				}
				else if (Settings.serviceStatusMode) {
					// In status mode the error test comes first, so a line containing "Error" is
					// never echoed as status output.
					if (line.indexOf("ERROR:") > -1 || line.indexOf("ERROR") > -1 || line.indexOf("Error") > -1) {
						if (line.startsWith("Error 13422428165") ) {
							if(Global.DEPENDANT) {
								throw new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
							}
							else {
								System.out.println("lost contact with DM");
								System.exit(1);
							}
						}
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverLostContact(Settings.datamover), false, false);
						}
						else {
							System.out.println("lost contact with DM");
							System.exit(1);
						}
					}
					else if (line.indexOf("Unknown command") > -1) {
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorIncompatibleDMVersion(Settings.datamover), false, false);
						}
						else {
							System.out.println("incompatible DM Version");
							System.exit(1);
						}
					}
					else if (line.indexOf("PERFSTATS: 6:") > -1
						|| line.indexOf("format=sar") > -1) {

						if (line.indexOf("Start options:") > -1) {
							String temp[] = line.split(" ");
							for (int i = 0; i<temp.length; i++) {
								if (temp[i].startsWith("interface=")
									|| temp[i].startsWith("port=")
									|| temp[i].startsWith("allow=")) {
					    			Global.out.println(temp[i]);
								}
							}
						}
						else if (line.indexOf("format=sar") > -1) {
			    			Global.out.println(line.trim());
						}
						else {
							// The prefix is printed once without a newline, so the first stats
							// line follows it on the same line.
							if (!is_statmon_header) {
								/* add statmon header */
				    			Global.out.print(Settings.datamover + " : ");
								is_statmon_header = true;
							}
			    			// Thirteen is the length of "PERFSTATS: 6:", so only the text after
			    			// the marker is printed.
			    			Global.out.println(line.substring(line.indexOf("PERFSTATS: 6:")+13).trim());
						}
					}
				}
				else {
					if (line.indexOf("ERROR:") > -1 || line.indexOf("ERROR") > -1 || line.indexOf("Error") > -1) {
						if (line.startsWith("Error 13422428165") ) {
							if(Global.DEPENDANT) {
								throw new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
							}
							else {
								System.out.println("lost contact with DM");
								System.exit(1);
							}
						}
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverLostContact(Settings.datamover), false, false);
						}
						else {
							System.out.println("lost contact with DM");
							System.exit(1);
						}
					}
					else if (line.indexOf("the statmonService is not running") > -1
						|| line.indexOf("statmonService is shutting down") > -1) {
						// Reading stops here and the rest of the output is left unread.
						server_stats.isStatmonSerRun = false;
						return;
					}
					else if (line.indexOf("Unknown command") > -1) {
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorIncompatibleDMVersion(Settings.datamover), false, false);
						}
						else {
							System.out.println("incompatible DM Version");
							System.exit(1);
						}
					}
					else if (line.indexOf("Start options:") > -1) {
						// A Start options line marks the service as running and records its port;
						// this parse has no NumberFormatException handler.
						server_stats.isStatmonSerRun = true;
						String temp[] = line.split(" ");
						for (int i = 0; i<temp.length; i++) {
							if (temp[i].startsWith("port=")) {
								Settings.portNumber = Integer.parseInt(temp[i].split("=")[1]);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			if (DEBUG) e.printStackTrace();
		}
	}

	public static void updateStatmonSettingInEof(String str)
		throws StatsException
	{
		String eofPath = Settings.NAS_DB + "/server/slot_" + Settings.dmhostname.split("_")[1] + "/eof";

		File eofFile = new File(eofPath);

		// Write access is also required because the file is rewritten in full.
		if (!(eofFile.exists() && eofFile.canRead() && eofFile.canWrite())) {
			if(Global.DEPENDANT) {
				throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorStatmonConfigFile(Settings.datamover), false, false);
			}
			else {
				System.out.println("error statmon config file");
				System.exit(1);
			}

		}

		try {
			if (str.equals("startupdate")) {
				// This replace only changes the file if portNumberInEof was set by
				// isStatmonSettingInEof beforehand; otherwise the contents are written back
				// unchanged.
				setContentsOfEof(eofFile, getContentsOfEof(eofFile, "startupdate").replace("port=" + Settings.portNumberInEof, "port=" + Settings.portNumber));
			}
			else if (str.equals("startadd")) {
				setContentsOfEof(eofFile, getContentsOfEof(eofFile, "startadd"));
			}
			else if (str.equals("delete")) {
				// Any other str value leaves the file untouched.
				setContentsOfEof(eofFile, getContentsOfEof(eofFile, "delete"));
			}
		} catch (IOException e) {
			if (DEBUG) e.printStackTrace();
		}
	}

	/**
	 * Reads the eof file; "delete" drops the statmonService line,
	 * "startadd" inserts one after the dpinit line.
	 */
	public static String getContentsOfEof(File file, String str)
	{
		StringBuilder contents = new StringBuilder();
		
		try {
			BufferedReader input =  new BufferedReader(new FileReader(file));

			String line = null; // not declared within while loop
			try {
				while ((line = input.readLine()) != null){
					if (str.equals("delete")) {
						// Every line with this prefix is dropped, not only the first.
						if (!line.startsWith("statmonService start port")) {
							contents.append(line);
							contents.append(System.getProperty("line.separator"));
						}
					}
					else if (str.equals("startadd")) {
						// The service line is inserted after each dpinit line; with no dpinit line
						// nothing is added.
						if (line.startsWith("dpinit")){
							contents.append(line);
							contents.append(System.getProperty("line.separator"));
							contents.append("statmonService start port=" + Settings.portNumber + " allow=203.0.113.100:203.0.113.101:203.0.113.110:203.0.113.111");
							contents.append(System.getProperty("line.separator"));
						}
						else {
							contents.append(line);
							contents.append(System.getProperty("line.separator"));
						}
					}
					else {
						contents.append(line);
						contents.append(System.getProperty("line.separator"));
					}
				}
			}
			finally {
				input.close();
			}
		} catch (IOException e) {
			if (DEBUG) e.printStackTrace();
		}

		// After a read failure this returns whatever was read so far, possibly an empty string,
		// and that is what gets written back.
		return contents.toString();
	}

	public static void setContentsOfEof(File file, String aContents) throws IOException
	{
		// FileWriter truncates the file on open, so the old contents are gone before aContents is
		// written.
		Writer output = new BufferedWriter(new FileWriter(file));

		try {
			output.write(aContents);
		} finally {
			output.close();
		}
	}

	/**
	 * Asks the data mover for the port of the running statmon service.
	 * With dmCheck set, failures return the port found so far instead of failing.
	 */
	public static int getPortNumber(String dmhostname, String NAS_ROOT, String server_config_dir, boolean dmCheck)
		throws StatsException
	{
		int port_num = -1;

		if(Global.DEPENDANT) {
			// exec(String[]) does no shell parsing, so the quote characters are passed as part of
			// the last argument.
			String[] args = {NAS_ROOT + server_config_dir + "/" + ".server_config", dmhostname, "-v", "-t", "60", "\"statmonManager service stat\""};		
			
			try {
		        Process p = Runtime.getRuntime().exec(args);
		    	String str0 = Arrays.asList(args).toString();
		    	String str = str0.substring(1, str0.length()-1).replaceAll(",", " ");
		    	if (Settings.traceMode) {
		    		Global.err.println("ran: '" + str + "'");
		    	}
		        BufferedReader results  = new BufferedReader(new InputStreamReader(p.getInputStream()));

		        String line = null;
		        while ((line = results.readLine()) != null){
		        	if (line.indexOf("Start options:") > -1) {
		        		if (Settings.traceMode) {
		        			Global.err.println("received: '" + line + "'");
		        		}

		        		try {
							// Five skips "port=", and the value ends at the next space, so a port
							// token at the very end of the line has no terminating space to find.
							port_num = Integer.parseInt(line.substring(line.indexOf("port=")+5, line.indexOf(" ", line.indexOf("port=")+1)));
							// rejects ports outside the valid range
							try {
								// InetSocketAddress throws IllegalArgumentException for ports
								// outside 0-65535; this is turned into NumberFormatException so
								// both bad cases take the same path.
								InetSocketAddress addr = new InetSocketAddress(port_num);
							}
							catch (IllegalArgumentException e) {
								if (DEBUG) Global.err.println(e.getLocalizedMessage());
								throw new NumberFormatException();
							}
						}
		        		catch (NumberFormatException e) {
		        			if (dmCheck) {
		        				return port_num;
		        			}
							isSyntaxError = false;
							if(Global.DEPENDANT) {
								throw new StatsException(com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError("Statmon service is running on invalid port number"), true, false);
							}
							else {
								System.out.println("statmon service is running on invalid port number");
								System.exit(1);
							}
						}
		        		// Only the first Start options line is used; later output is not read.
		        		break;
		        	}
		        	else if (line.indexOf("Unknown command") > -1) {
		        		if (dmCheck) {
		        			return port_num;
		        		}
						isSyntaxError = false;
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorIncompatibleDMVersion(Settings.datamover), false, false);
						}
						else {
							System.out.println("incompatible DM Version");
							System.exit(1);
						}
		        	}
		        	else if (line.startsWith("ERROR:") || line.indexOf("ERROR") > -1 || line.indexOf("Error") > -1) {
						// The unauthorized error is thrown before the dmCheck test, so it is
						// raised even when dmCheck is set.
						isSyntaxError = false;
						if (line.startsWith("Error 13422428165") ) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
						}

		        		if (dmCheck) {
		        			return port_num;
		        		}

						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverLostContact(Settings.datamover), false, false);
						}
						else {
							System.out.println("lost contact with DM");
							System.exit(1);
						}
		        	}
		        }

				// port_num is still -1 when no Start options line arrived, e.g. the process
				// printed nothing.
				if (port_num==-1) {
					if (dmCheck) {
						return port_num;
					}
					isSyntaxError = false;
					if(Global.DEPENDANT) {
						throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverConnectFailed(Settings.dmhostname), false, false);
					}
					else {
						System.out.println("contact with DM failed");
						System.exit(1);
					}
				}
			} catch (IOException e) {
				if (DEBUG) e.printStackTrace();
			}
		}
		else {
			// Outside DEPENDANT mode the data mover is not queried and this fixed port is
			// returned.
			port_num = 7777;
		}

		return port_num;
	}

	private static String removeExtraEnding(String str)
	{
		if (str.endsWith(".*")) {
			return str.substring(0, str.length()-2);
		}
		else if (str.endsWith(".*.")) {
			return str.substring(0, str.length()-3);
		}
		else if (str.toLowerCase().endsWith(".all-elements")) {
			// Thirteen is the length of ".all-elements", so "a.b.all-elements" (16 chars) becomes
			// "a.b"; the branch below strips 14 for the trailing-dot form.
			return str.substring(0, str.length()-13);
		}
		else if (str.toLowerCase().endsWith(".all-elements.")) {
			return str.substring(0, str.length()-14);
		}
		else {
			return str;
		}
	}

	/**
	 * Replaces each "all-elements" (any case) with "*".
	 */
	private static String removeAllElementStr(String str)
	{
		String origin = str;
		str = str.toLowerCase();
		int preIndex = str.lastIndexOf("all-elements");
		while (preIndex!=-1) {
			// Scanning from the last match backwards keeps the earlier indices valid in origin,
			// and the lowercase copy is cut at each match so the search is case-insensitive; 12 is
			// the length of "all-elements", so "x.ALL-ELEMENTS.y" becomes "x.*.y".
			origin = origin.substring(0, preIndex) + "*" + origin.substring(preIndex+12, origin.length());
			str = str.substring(0, preIndex);
			preIndex = str.lastIndexOf("all-elements");
		}
		return origin;
	}

} // end of class server_stats

// EOF server_stats.java
