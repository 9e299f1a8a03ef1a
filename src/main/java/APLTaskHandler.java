/*
 * Resolves numeric user or group ids to names by sending an XML lookup task to a local service
 * over TCP and parsing the XML reply. The port must be set before a lookup, either by getPort or
 * directly as main does. getUidGidNames writes the request with a SAX serializer, half-closes the
 * socket, buffers the whole reply and parses it with this object as the SAX handler. startElement
 * takes lookup results only after the task and status elements have marked the reply valid. Each
 * resolved id moves out of the caller's ids list into the caller's idToName map, and any
 * StatsException prints a message and ends the process.
 */
import com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class APLTaskHandler extends DefaultHandler {
	static boolean DEBUG = Global.DEBUG;
	/**
	 * When true, the lookup skips polling for reply data and reads straight away.
	 */
	static boolean runFromMain = false;

	static final String LOCALHOST = "localhost";
	/**
	 * Zero means the port is not yet known; getPort loads it once and later calls return early.
	 */
	static int APLPORT;
	static final String CDATA = "CDATA";
	static final String EMPTY = "";

	boolean complete = false;
	/**
	 * The reply flags start pessimistic, so a reply lacking the matching attributes never becomes
	 * valid.
	 */
	boolean failed = true;
	boolean statusOk = false;
	boolean validXML = false;
	Map<String, String> idToName;
	List<String> ids;
	/**
	 * id and domain carry state between the attributes of one NameLookup element until its value
	 * is stored.
	 */
	String id = null;
	String domain = null;
	final String idType;

	public APLTaskHandler(String idType) {
		this.idType = idType;
	}

	/**
	 * Missing NAS_DB or host name settings end the process through the StatsException handler
	 * below.
	 */
	public static void getPort(){
		if(APLPORT != 0){
			return;
		}
		try {
			if (server_stats.Settings.NAS_DB == null || server_stats.Settings.NAS_DB.length() == 0) {
				throw new StatsException(MessageFactory.makeErrorInternalError("NAS_DB is not set."), true, false);
			}
			if (server_stats.Settings.dmhostname == null || server_stats.Settings.dmhostname.length() == 0) {
				throw new StatsException(MessageFactory.makeErrorInternalError("Host Name is not set."), true, false);
			}
			// Read the port number from the task manager config file.
			BufferedReader br = new BufferedReader(new FileReader(server_stats.Settings.NAS_DB + "/site/task_mgr.cfg"));
			String str;
			while ((str = br.readLine()) != null) {
				// Only a line of the exact form port=digits matches, so "port= 98" is skipped; if
				// several lines match, the last one wins.
				if (str.matches("port=\\d++")) {
					// A digit run too large for an int throws NumberFormatException, which leaves
					// any earlier value in place.
					APLPORT = Integer.parseInt(str.split("=")[1]);
				}
			}
			br.close();

		} catch (NumberFormatException e) {
			// Ignore this, the port stays unset.
		}catch (FileNotFoundException e) {
			// Ignore this, a missing port is reported when a lookup is attempted
		} catch (IOException e) {
		}catch (StatsException e) {
			Global.err.println(OutputFormatter.getCCMDMessage(e, null));
			System.exit(e.getExitCode());
		}
	}


	/**
	 * ids is shared with the caller and shrinks as ids are resolved, so after the call it holds
	 * the ids that got no name.
	 */
	public void getUidGidNames(String mover, List<String> ids, Map<String, String> idToName) {
		this.ids = ids;
		this.idToName = idToName;
		try {
		try {
			if (APLPORT == 0) {
				throw new StatsException(MessageFactory.makeErrorInternalError("Could not get APL port."), true, false);
			}

			// Fails with an IOException, wrapped below, if nothing listens on the port.
			Socket apl = new Socket(InetAddress.getByName(LOCALHOST), APLPORT);
			InputStream istream = null;
			PrintWriter out = null;
			try {
				istream = apl.getInputStream();
				out = new PrintWriter(apl.getOutputStream(), true);
			} catch (IOException e) {
				throw(new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverConnectFailed(LOCALHOST),false,false));
			}

			OutputFormat format = new OutputFormat("XML","UTF-8",true);
			format.setIndent(1);
			format.setIndenting(true);
			format.setStandalone(true);
			XMLSerializer serializer = new XMLSerializer(out, format);
			ContentHandler hd = serializer.asContentHandler();
			AttributesImpl atts = new AttributesImpl();

			hd.startDocument();
			atts.addAttribute(EMPTY, EMPTY, "id", CDATA, "16920");//APL's Id for Name Lookups
			atts.addAttribute(EMPTY, EMPTY, "expireAge", CDATA, "0");
			atts.addAttribute(EMPTY, EMPTY, "originator", CDATA, "nasadmin@localhost");
			atts.addAttribute(EMPTY, EMPTY, "description", CDATA, "Query name lookup server_2:All:" + idType + ".");
			atts.addAttribute(EMPTY, EMPTY, "xmlns", CDATA, "http://www.emc.com/schemas/celerra/apl_1.0");
			hd.startElement(EMPTY, EMPTY, "APLTask", atts);

			atts.clear();
			atts.addAttribute(EMPTY, EMPTY, "properties", CDATA, "mover,type,domain,key,value,");

			StringBuffer keys = new StringBuffer();
			// Joins the ids with commas, so ["600","601"] becomes "600,601"; an empty list gives
			// an empty keys attribute.
			for(Iterator<String> key = ids.iterator(); key.hasNext();){
				keys.append(key.next());
				if(key.hasNext()){
					keys.append(',');
				}
			}

			hd.startElement(EMPTY, EMPTY, "List", atts);
			atts.clear();
			atts.addAttribute(EMPTY, EMPTY, "keys", CDATA, keys.toString());
			atts.addAttribute(EMPTY, EMPTY, "type", CDATA, idType);
			atts.addAttribute(EMPTY, EMPTY, "mover", CDATA, mover);

			hd.startElement(EMPTY, EMPTY, "NameLookups", atts);
			hd.endElement(EMPTY, EMPTY, "NameLookups");

			hd.endElement(EMPTY, EMPTY, "List");
			hd.endElement(EMPTY, EMPTY, "APLTask");
			hd.endDocument();


			// Closing only the output side marks the end of the request while the reply can still
			// be read.
			apl.shutdownOutput();

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities in the reply.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
			// Polls once a second until reply data is ready. When run from main this wait is
			// skipped. An interrupt closes the socket and returns without parsing, leaving
			// idToName unchanged and the thread still interrupted.
			while (!reader.ready() && !runFromMain) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					apl.close();
					Thread.currentThread().interrupt();
					return;
				}
			}
			String line;
			StringBuffer aplXML = new StringBuffer();
			// Reads until the peer closes its side, so the full reply is buffered before any
			// parsing starts.
			line = reader.readLine();
			while (line != null) {
				if (DEBUG) {
					Global.err.println(line);
				}
				aplXML.append(line);
				aplXML.append("\n");
				line = reader.readLine();
			}
			InputSource source = new InputSource(new StringReader(aplXML.toString()));
			SAXParser parser = factory.newSAXParser();
			// Parsing drives startElement, which fills idToName.
			parser.parse(source, this);
			if (apl != null && !apl.isClosed()) {
				apl.close();
			}

		} catch (IOException e) {
			// This inner try wraps checked exceptions as StatsException; the outer catch handles
			// those and the port or connect failures by printing and exiting.
			throw new StatsException(MessageFactory.makeErrorInternalError("IO Exception from IP resolver"), e, true, false);
		} catch (SAXException e) {
			throw new StatsException(MessageFactory.makeErrorInternalError("SAX Exception from IP resolver"), e, true, false);
		} catch (ParserConfigurationException e) {
			throw new StatsException(MessageFactory.makeErrorInternalError("PCE Exception from IP resolver"), e, true, false);
		}
		}catch (StatsException e){
			Global.err.println(OutputFormatter.getCCMDMessage(e, null));
			System.exit(e.getExitCode());
		}
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) {
		if (atts != null) {
			for (int i = 0; i < atts.getLength(); i++) {
				String aName = atts.getLocalName(i); // Attr name
				if ("".equals(aName)) {
					aName = atts.getQName(i);
				}
				String aValue = atts.getValue(i);
				if (name.equals("APLTask")) {

					if (aName.equals("complete") && aValue.equals("true")) {
						complete = true;
					}
					if (aName.equals("failed") && aValue.equals("false")) {
						failed = false;
					}
				}
				if (name.equals("Status")) {
					// validXML becomes true only if complete and failed were already set by the
					// APLTask attributes, and it is never reset afterwards.
					if (aName.equals("id") && aValue.equals("35165437953")) {
						statusOk = true;
						if (complete && !failed && statusOk) {
							validXML = true;
						}
					}
				}
				if (validXML) {
					if (name.equals("NameLookup") && aName.equals("domain")) {
						domain = aValue;
					} else if (name.equals("NameLookup") && aName.equals("key") && ids.contains(aValue)) {
						id = aValue;
						ids.remove(aValue);
					} else if (name.equals("NameLookup") && aName.equals("value") && aValue.length() > 0 && id != null) {
						if(domain != null){
							// Qualify the name with its domain when one was given.
							aValue = domain+"\\"+aValue;
						}
						idToName.put(id, aValue);
						// Clearing these keeps one element's key or domain from leaking into the
						// next element.
						id = null;
						domain = null;
					}
				}
			}
		}
	}


	/**
	 * Looks up six uids on mover server_2 at a fixed port, with polling turned off, and prints the
	 * resulting map.
	 */
	public static void main(String args[]) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add("600");
		ids.add("601");
		ids.add("602");
		ids.add("553");
		ids.add("554");
		ids.add("604");
		runFromMain = true;
		server_stats.Settings.NAS_DB = "/nas";
		APLPORT = 9827;
		Map<String, String> idToName = new HashMap<String, String>();
		APLTaskHandler handler = new APLTaskHandler("uid");
		handler.getUidGidNames("server_2", ids, idToName);
		System.out.println(idToName);
	}
}
