/*
 * Resolves IP addresses to host names by sending an XML GetHosts request, as an HTTP POST over a
 * plain socket, to the host named by targets on the httpd port, then reading the XML reply with
 * SAX. getPort must run first: it reads the port from a slot file under NAS_DB, and getClientNames
 * will not connect while the port is still 0. getClientNames stores the caller's list and map in
 * static fields. startElement then runs on a new handler instance, removes each matched address
 * from that list and puts its host name into that map. Error results put INVALID or RETRY keys
 * into the map instead, and main uses these keys to drive its retry loop.
 */
import com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Parser for parsing xml from MAC responses
 * 
 * 
 */
public class MACXMLHandler extends DefaultHandler {

    static boolean DEBUG = Global.DEBUG;

    /**
     * When true, the reply is read at once instead of polling once a second for br.ready.
     */
    static boolean runFromMain = false;
    
    /**
     * 0 means no port has been found yet; getPort reads the file only while it is 0, and it stays
     * 0 if no line matches.
     */
    static int HTTPDPORT = 0;
    
    // Constants used by outputData
    final static String CDATA = "CDATA";

    final static String EMPTY = "";

    /**
     * Set true only by a result line that has neither error code 7 nor 8; both the parse and
     * startElement check it.
     */
    static boolean validXML = false;
    
    
    /** Static global map for IP addresses */
    static Map<String, String> ipToName;
	/** Static global queue for validated IP addresses */
    static List<String> ips;
    
    /**
     * Holds the address from the last matched ADDR attribute until a HOSTNAME attribute pairs with
     * it.
     */
    static String id = null;

    public MACXMLHandler() {
    }
    
    public static void getPort()
    {
    	if (HTTPDPORT == 0)
    	{
    		try {
	    		if (server_stats.Settings.NAS_DB == null || server_stats.Settings.NAS_DB.length() == 0)
	    			throw new StatsException(MessageFactory.makeErrorInternalError(
	    										"NAS_DB is not set."), true, false);
	    		if (server_stats.Settings.dmhostname == null || server_stats.Settings.dmhostname.length() == 0)
	    			throw new StatsException(MessageFactory.makeErrorInternalError(
											"Host Name is not set."), true, false);
	    		/** server/slot_<slot>/eof */
	    		String[] parts = server_stats.Settings.dmhostname.split("_");
	    		// The slot number is the text after the first underscore: "server_2" gives slot 2
	    		// and the file NAS_DB/server/slot_2/eof. Text there that is not a number throws
	    		// NumberFormatException, which is ignored, so the port stays 0.
	    		int slot = Integer.parseInt(parts[1]);
	    		BufferedReader br = new BufferedReader(new FileReader(server_stats.Settings.NAS_DB + "/server/slot_" 
	    																			+ slot +"/eof"));
	    		String line;
	    		while ((line = br.readLine()) != null)
	    		{
	    			// The whole line must start with httpd and end with port= followed by digits.
	    			// The text after the first '=' is parsed, and a later matching line overwrites
	    			// an earlier one.
	    			if (line.matches("httpd.*?port=\\d++"))
	    			{
	    				String[] p = line.split("=");
	    				HTTPDPORT = Integer.parseInt(p[1]);
	    			}
	    		}

	    		br.close();
	    		
    		}
    		catch (NumberFormatException nfe) {
    			/** IGNORE */
    		}
    		catch (FileNotFoundException fnfe) {
    			/** IGNORE */
    		}
    		catch (IOException ioe)
    		{
    			/** IGNORE */
    		}
    		catch (StatsException se)
    		{
				Global.err.println(OutputFormatter.getCCMDMessage(se, null));
				// The process exits with the exception's own exit code.
				System.exit(se.getExitCode());
    		}
    			
    	}
    }
	/**
	 * Gets the client names by connecting to the MAC demon
	 * 
	 * @param targets
	 *            The data mover that is being used
	 * @param unknown
	 *            ip addresses
	 * */
	public static void getClientNames(String targets, List<String> unknown,
			Map<String, String> clientNames) {
		/** cache the values to make the call easier */
		ips = unknown;
		// The parser callbacks reach the caller's list and map only through these static fields,
		// so that list shrinks and that map fills in place.
		ipToName = clientNames;
		// Each response is judged on its own.
		validXML = false;
		try {
			try {
				// getPort must have found a port before this call; otherwise this reports an error
				// and exits.
				if (HTTPDPORT == 0) {
					throw new StatsException(
											MessageFactory.makeErrorInternalError(
																"Could not get MAC port."), true, false);
				}

				Socket socket = new Socket(InetAddress.getByName(targets),
						HTTPDPORT);

				BufferedReader br = null;
				PrintWriter out2Socket = null;
				
				/** connect to the server */
				try {
					// Autoflush is on, so each println reaches the socket at once.
					out2Socket = new PrintWriter(socket.getOutputStream(),
							true);

					br = new BufferedReader(new InputStreamReader(socket
							.getInputStream()));
				} catch (IOException e1) {
					throw new StatsException(
							com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverConnectFailed(targets),
							false, false);
				}

				/************************************************
				 * Create a Serializer for XML P.S. Want THIS: sample1 <?xml
				 * version="1.0" encoding="UTF-8"?> <MAC_REQUEST ID="2">
				 * <MAC_COMMAND ID="1" ACTION="GetHosts"> <ETrace_User>
				 * <GETHOSTSBYADDR> <IPADDRLIST COUNT="2"> <IPADDR
				 * ADDR="10.102.247.135" /> <IPADDR ADDR="10.102.227.165" />
				 * </IPADDRLIST> </ETrace_User> </GETHOSTSBYADDR>
				 * </MAC_COMMAND> </MAC_REQUEST>
				 ***********************************************/

				OutputFormat format = new OutputFormat("xml", "UTF-8", true);
				format.setIndent(1);
				format.setIndenting(true);

				StringWriter sw = new StringWriter();
				XMLSerializer serializer = new XMLSerializer(sw, format);
				ContentHandler hd = serializer.asContentHandler();

				AttributesImpl atts = new AttributesImpl();
				hd.startDocument();

				// MAC_REQUEST ID=2
				atts.clear();
				atts.addAttribute(EMPTY, EMPTY, "ID", CDATA, "2");
				hd.startElement(EMPTY, EMPTY, "MAC_REQUEST", atts);

				// MAC_COMMAND ID=1 ACTION=GetHosts
				atts.clear();
				atts.addAttribute(EMPTY, EMPTY, "ID", CDATA, "1");
				atts.addAttribute(EMPTY, EMPTY, "ACTION", CDATA, "GetHosts");
				hd.startElement(EMPTY, EMPTY, "MAC_COMMAND", atts);

				atts.clear();
				hd.startElement(EMPTY, EMPTY, "ETrace_User", atts);

				atts.clear();
				hd.startElement(EMPTY, EMPTY, "GETHOSTSBYADDR", atts);

				atts.clear();
				// COUNT is the list size; an empty list sends COUNT 0 and no IPADDR elements.
				atts.addAttribute(EMPTY, EMPTY, "COUNT", CDATA, Integer
						.toString(ips.size()));
				hd.startElement(EMPTY, EMPTY, "IPADDRLIST", atts);

				for (Iterator<String> i = ips.iterator(); i.hasNext();) {
					/** create an attributes item for each ip address */
					atts.clear();
					atts.addAttribute(EMPTY, EMPTY, "ADDR", CDATA, i.next());
					hd.startElement(EMPTY, EMPTY, "IPADDR", atts);
					hd.endElement(EMPTY, EMPTY, "IPADDR");
				}

				hd.endElement(EMPTY, EMPTY, "IPADDRLIST");
				hd.endElement(EMPTY, EMPTY, "ETrace_User");
				hd.endElement(EMPTY, EMPTY, "GETHOSTSBYADDR");
				hd.endElement(EMPTY, EMPTY, "MAC_COMMAND");
				hd.endElement(EMPTY, EMPTY, "MAC_REQUEST");
				hd.endDocument();

				// send a request to the server

				StringBuffer hs = new StringBuffer();
				// Header lines end in "\n", and println adds a line end after the last one, which
				// gives the blank line that ends the header.
				hs.append("POST /mac HTTP/1.1\n");
				hs.append("Host: server_2:5082\n");
				hs.append("Accept: */*\n");
				hs.append("Content-Type: text/xml\n");
				hs.append("Content-Length: ");
				hs.append(sw.toString().length());
				hs.append("\n");
				out2Socket.println(hs);
				if (DEBUG) Global.err.println(hs);

				StringBuffer xml = new StringBuffer(sw.toString());
				out2Socket.println(xml.toString());

				if (DEBUG) Global.err.println(xml);

				MACXMLHandler handler = new MACXMLHandler();
				SAXParserFactory fm = SAXParserFactory.newInstance();
				// Turns off external general and parameter entities, so the reply cannot pull in
				// outside content while it is parsed.
				fm.setFeature("http://xml.org/sax/features/external-general-entities", false);
				fm.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				String line = null;
				StringBuffer doc = new StringBuffer();
				
				// wait until the server response is ready
				while (!br.ready() && !runFromMain) {
					try {
						Thread.sleep(1000); /* 1 sec */
					} catch (InterruptedException e) {
						return;
					}
				}			
				line = br.readLine();
				
				while (line != null) {
					if (DEBUG) Global.err.println(line);

					// Only lines that start with optional spaces and then '<' are kept, which
					// drops the HTTP status and header lines.
					if (line.length() > 0
							&& line.matches(" *?<.*")) {
						/*
						 * Check for an error message from server.
						 */
						if (line.startsWith("<MAC_COMMAND_RESULT ")) {
							// The line is split on " - ", and the last three characters of the
							// second piece are dropped. For example, a piece abc"/> gives abc,
							// which is stored under INVALID; main removes that value from its list
							// before trying again.
							if (line.contains("ERROR_CODE=\"8\"")) {
								String[] eParts = line
										.split(" - ");
								String rs = eParts[1]
										.substring(0, eParts[1].length() - 3);
								/**
								 * For messages with error code 8, change the
								 * IP and continue
								 */
								ipToName.put("INVALID", rs);
							} else if (line.contains("ERROR_CODE=\"7\"")) {
								/**
								 * For messages with error code 7, resubmit the
								 * query
								 */
								ipToName.put("RETRY", "");
							} else {
								/**
								 * For any other result the response is
								 * treated as valid
								 */
								validXML = true;
							} // end inner if else							
						}
						doc.append(line);
						doc.append("\n");
					}
					// Stopping at the closing MAC_RESPONSE tag means the read does not wait for
					// the server to close the connection.
					if (line.startsWith("</MAC_RESPONSE>"))
						break;
					
					line = br.readLine();
				}
						
				// Error replies are never parsed, so in that case the map holds only the INVALID
				// or RETRY marker.
				if (validXML) {
					InputSource resultsSource = new InputSource(new StringReader(doc
							.toString()));
					fm.newSAXParser().parse(resultsSource, handler);
				}

				// Close Client Stuff
				if (null != socket && !socket.isClosed()) {
					socket.close();
				}
			} catch (IOException e) {
				// IO, SAX and parser setup failures all become StatsException, and the outer
				// handler prints it and exits.
				throw new StatsException(
										MessageFactory.makeErrorInternalError(
															"IO Exception from IP resolver"), 
															e, true,
															false);
			} catch (SAXException e) {
				throw new StatsException(
										MessageFactory.makeErrorInternalError(
																	"SAX Exception from IP resolver"),
																	e, true, false);
			} catch (ParserConfigurationException e) {
				throw new StatsException(MessageFactory.makeErrorInternalError(
								"PCE Exception from IP resolver"), e, true, false);
			}
		} catch (StatsException e) {
			Global.err.println(OutputFormatter.getCCMDMessage(e, null));
			System.exit(e.getExitCode());
		}
	}

	@Override
	public void startElement(String namespaceURI, String sname, // simple name
			String qname, // qualified name
			Attributes attrs) {
		String attName;
		String value;

		if (attrs != null) {

			for (int i = 0; i < attrs.getLength(); ++i) {
				// get the name without worrying about prefix
				attName = attrs.getLocalName(i);

				// if that's empty, get it with the prefix
				if ("".equals(attName)) {
					attName = attrs.getQName(i);
				}

				// get the corresponding value
				value = attrs.getValue(i);

				// ADDR must come before HOSTNAME within the reply. An address is taken only while
				// it is still in the list, and is then removed, so a repeated address in the reply
				// is not paired again.
				if (validXML) {
					/** validate against MAC */
					if ((qname.equals("IPADDR"))
							&& (attName.equals("ADDR"))
							&& (ips.contains(value))) {
						id = value;
						ips.remove(value);
						continue;
					}
					if ((qname.equals("IPADDR"))
							&& (attName.equals("HOSTNAME")) && (value.length() > 0)) {
						if (null != id) {
							if (id.equals(value))
								value = "id=" + value;
							ipToName.put(id, value);
							// Clearing id means a HOSTNAME without a matched ADDR before it is
							// ignored. An empty HOSTNAME leaves id set until the next matched ADDR
							// replaces it.
							id = null;
						}
					}
				}
			}
		}
	}

	/**
	 * A driver that fills in the settings and the port directly, skipping getPort, and includes
	 * entries that are not addresses.
	 */
	public static void main(String[] args) {
		List<String> ips = new ArrayList<String>();
		ips.add("10.103.11.104");
		ips.add("10.103.11.105");
		ips.add("10.103.11.106");
		ips.add("1asdf");
		ips.add("foo");

		DEBUG = true;
		runFromMain = true;
		server_stats.Settings.dmhostname = "server_2";
		server_stats.Settings.NAS_DB = "/nas";
		HTTPDPORT = 5082;
		
		Map<String, String> clientNames = new HashMap<String, String>();

		// Each pass removes the address reported as INVALID, clears the map and queries again. A
		// RETRY sends the same list again, and the loop stops once neither key is present.
		do {
			if (clientNames.containsKey("INVALID"))
				ips.remove(clientNames.get("INVALID"));
			clientNames.clear();
			getClientNames("server_2", ips, clientNames);
			System.out.println(clientNames);
		} while ((clientNames.containsKey("INVALID") || clientNames
				.containsKey("RETRY")));
	}
}
