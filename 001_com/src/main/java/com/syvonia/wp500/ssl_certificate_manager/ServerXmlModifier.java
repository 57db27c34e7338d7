package com.syvonia.wp500.ssl_certificate_manager;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerXmlModifier {

	private static Logger logger = Logger.getLogger(ServerXmlModifier.class);
	static public final int ID=1;
	/**
	 * Set once by getInstance and reused afterwards.
	 */
	private static ServerXmlModifier instance= null;

	public static final String CONFIG_PATH="/etc/wp500cfg/config.ini";
	private ServerXmlModifier()
	{
		// Running the binding check in the constructor means the first getInstance call can
		// rewrite server.xml and start a Tomcat restart.
		setWebIp();
	}

	public static ServerXmlModifier getInstance()
	{
		// Lazy creation: only the first call constructs, so the startup binding check runs once
		// per class load.
		if(instance==null)
		{
			instance = new ServerXmlModifier();
		}
		return instance;
	}

	public void setWebIp()
	{
		String serverXmlIp=getConnectorAddress();
		if(serverXmlIp==null)
		{
			String lanTypeIp="0.0.0.0";
			boolean resultBind=updateConnectorAddress(lanTypeIp);
			if(resultBind)
			{
				logger.info("Web server IP bind successfully.");
				FileBasedLogger.info("Application", "Web server IP bind successfully.","system");
				rebootSystem1();
			}
		}
	}

	public JSONObject setIpToXml(JSONObject json)
	{
		JSONObject resultObj = new JSONObject();
		String lanType=json.getString("lan_type");
		String lanTypeIp;
		// Any is matched case-insensitively, but getEthernetIpByType matches lan names exactly, so
		// LAN0 resolves to the empty string.
		if(lanType.equalsIgnoreCase("Any")){
			lanTypeIp="0.0.0.0";
		}else {
			lanTypeIp=getEthernetIpByType(lanType);
		}
		String serverXmlIp=getConnectorAddress();
		// An empty address means the LAN type was unknown or config.ini could not be read; nothing
		// is written in that case.
		if(lanTypeIp.isEmpty()) {
			resultObj.put("status", "fail");
			resultObj.put("msg", "Error while binding web server ip.");
		}else if(!lanTypeIp.equals(serverXmlIp)) {
			boolean resultBind=updateConnectorAddress(lanTypeIp);
			if(resultBind)
			{
				resultObj.put("status", "success");
				resultObj.put("msg", "Web server IP bound successfully. You will need to log in again.");
				logger.info("Modification completed successfully in the server file.");
				// The restart runs on its own thread, so this response is built and returned
				// before Tomcat goes down.
				rebootSystem1();
			}else {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Error while binding web server ip.");
			}
		}else {
			resultObj.put("status", "success");
			resultObj.put("msg", "Web server IP is already bind.");
		}
		return resultObj;
	}

	/**
	 * Every connector with port 443 and the NIO protocol gets the address. The result is true once
	 * such a connector has been seen and server.xml was written back.
	 */
	public boolean updateConnectorAddress(String lanTypeIp)
	{
		// Stays false when no connector matches, although the file is still written back. Any
		// exception, including one during writing, also gives false.
		boolean connectorFound =false;
		// The same path is read by getConnectorAddress, so a write here is what that method sees
		// next.
		File serverXmlFile = new File("/opt/apache-tomcat-9.0.85/conf/server.xml");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(serverXmlFile);

			// Get all Connector nodes
			NodeList connectorNodes = document.getElementsByTagName("Connector");
			// getElementsByTagName returns Connector elements at any depth, in document order.
			for (int i = 0; i < connectorNodes.getLength(); i++) {
				Node connectorNode = connectorNodes.item(i);
				Node portAttr = connectorNode.getAttributes().getNamedItem("port");

				// Check if this node matches the port=443 and protocol
				if (portAttr != null && portAttr.getNodeValue().equals("443") &&
						connectorNode.getAttributes().getNamedItem("protocol").getNodeValue().equals("org.apache.coyote.http11.Http11NioProtocol")) {
					// This is the Connector node we want to modify
					connectorFound=true;
					// Check if the address attribute already exists
					Node addressAttr = connectorNode.getAttributes().getNamedItem("address");
					if (addressAttr != null) {
						// Address attribute exists, so update its value
						addressAttr.setNodeValue(lanTypeIp);
					} else {
						// Address attribute does not exist, so add it
						addressAttr = document.createAttribute("address");
						addressAttr.setNodeValue(lanTypeIp);
						connectorNode.getAttributes().setNamedItem(addressAttr);
					}
				}
			}

			// Write the changes back to the file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// A Transformer with no stylesheet does an identity copy, serializing the whole
			// modified DOM over server.xml.
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(serverXmlFile);
			transformer.transform(source, result);

		} catch (Exception e) {
			logger.error("Error modifying the server file: " + e.getMessage());
			FileBasedLogger.error("Application", "Error modifying the server file: " + e.getMessage(),"system");
			e.printStackTrace();
			// Reset so that a failure after a match still reports false, and callers then skip the
			// restart.
			connectorFound=false;
		}
		return connectorFound;

	}

	/**
	 * Returns the trimmed lanN_ipaddr value for lan0, lan1 or lan2. Any other type, a missing key
	 * (trim on null throws and is caught) or an unreadable file leaves the empty string.
	 */
	public String getEthernetIpByType(String lanType) {
		String ipAddr = "";
		// config.ini is parsed with java.util.Properties, so entries are read as key=value lines.
		try (FileInputStream fis = new FileInputStream(CONFIG_PATH)) {
			Properties prop = new Properties();
			prop.load(fis);
			switch (lanType) {
			case "lan0":
				ipAddr = prop.getProperty("lan0_ipaddr").trim();
				break;
			case "lan1":
				ipAddr = prop.getProperty("lan1_ipaddr").trim();
				break;
			case "lan2":
				ipAddr = prop.getProperty("lan2_ipaddr").trim();
				break;
			default:
				logger.error("Invalid LAN type provided: " + lanType);
				break;
			}
			// Also logged for an invalid type, because the default branch only logs and breaks.
			logger.debug("Ethernet settings fetched successfully for LAN type: " + lanType);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while getting ethernet details: " + e);
			logger.info("Failed to fetch ethernet settings for LAN type: " + lanType);
			FileBasedLogger.error("Application", "Error occurred while getting ethernet details: " + e,"system");
		} 
	
		return ipAddr;
	}


	/**
	 * Reverse lookup that checks lan0, then lan1, then lan2, and returns the first match, so a
	 * shared address reports the lowest-numbered interface. No match or a read error yields the
	 * empty string.
	 */
	private String getEthernetTypeByIp(String address) {
		String lanType = "";
		try (FileInputStream fis = new FileInputStream(CONFIG_PATH)) {
			Properties property = new Properties();
			property.load(fis);

			// Missing keys default to the empty string here, so trim cannot fail on an absent
			// entry.
			String lan0IpAddr = property.getProperty("lan0_ipaddr", "").trim();
			String lan1IpAddr = property.getProperty("lan1_ipaddr", "").trim();
			String lan2IpAddr = property.getProperty("lan2_ipaddr", "").trim();

			if (address.equals(lan0IpAddr)) {
				lanType = "lan0";
			} else if (address.equals(lan1IpAddr)) {
				lanType = "lan1";
			} else if (address.equals(lan2IpAddr)) {
				lanType = "lan2";
			} else {
				FileBasedLogger.error("Application", "No matching LAN type found for address: " + address,"system");
				logger.error("No matching LAN type found for address: " + address);
			}

			// If lanType is not empty (meaning a match was found), log success
			if (!lanType.isEmpty()) {
				logger.info("LAN type fetched successfully for address: " + address + ", LAN type: " + lanType);
				FileBasedLogger.info("Application", "LAN type fetched successfully for address: " + address + ", LAN type: " + lanType,"system");
			}
		} catch (Exception e) {
			logger.error("Error occurred while getting LAN type for address: " + address + ", Error: " + e.getMessage());
			FileBasedLogger.error("Application", "Error occurred while getting LAN type for address: " + address + ", Error: " + e.getMessage(),"system");
			e.printStackTrace();
		} 
		return lanType;
	}

	/**
	 * Returns the address of the first connector with port 443 and the NIO protocol. It returns
	 * null when that connector has no address, when none matches, or when parsing fails.
	 */
	public String getConnectorAddress()
	{
		String addressValue=null;
		File serverXmlFile = new File("/opt/apache-tomcat-9.0.85/conf/server.xml");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(serverXmlFile);

			// Get all Connector nodes
			NodeList connectorNodes = document.getElementsByTagName("Connector");
			for (int i = 0; i < connectorNodes.getLength(); i++) {
				Node connectorNode = connectorNodes.item(i);
				Node portAttr = connectorNode.getAttributes().getNamedItem("port");

				// Check if this node matches the port=443 and protocol
				if (portAttr != null && portAttr.getNodeValue().equals("443") &&
						connectorNode.getAttributes().getNamedItem("protocol").getNodeValue().equals("org.apache.coyote.http11.Http11NioProtocol")) {
					// This is the Connector node we want, now check for the address attribute
					Node addressAttr = connectorNode.getAttributes().getNamedItem("address");
					if (addressAttr != null) {
						// Address attribute exists, so get its value
						addressValue = addressAttr.getNodeValue();
					} 
					// Stops at the first match even if it has no address, whereas
					// updateConnectorAddress changes every match.
					return addressValue; // We found the node, so we can return the value

				}
			}

		} catch (Exception e) {
			logger.error("Error retrieving the address from the server file: " + e.getMessage());
			FileBasedLogger.error("Application", "Error retrieving the address from the server file: " + e.getMessage(),"system");
			e.printStackTrace();
			addressValue=null;
		}
		return addressValue;
	}

	public JSONObject getWebServerIp() {
		JSONObject resultObj = new JSONObject();
		try {
			String lanType = "";
			String address = getConnectorAddress();
			if (address.equals("0.0.0.0")) {
				lanType = "Any";
			} else {
				lanType = getEthernetTypeByIp(address);
			}
			resultObj.put("status", "success");
			resultObj.put("message", "Successfully fetched web server configuration.");
			resultObj.put("lan_type", lanType);
			resultObj.put("ip_address", address);
		} catch (Exception e) {
			resultObj.put("status", "fail");
			resultObj.put("msg", "error while fetch web server configuration.");
		}
		return resultObj;
	}


	/**
	 * The caller gets the success object at once, while a separate thread runs reboot and only
	 * logs its exit status. The reply therefore does not reflect whether the reboot worked.
	 */
	public JSONObject rebootSystem() throws JSONException
	{
		JSONObject json=new JSONObject();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Execute the reboot command
					Process process = Runtime.getRuntime().exec("reboot");
					int exitStatus = process.waitFor(); // Wait for the command to complete
					if (exitStatus == 0) {
						logger.info("Rebooting the system.");
						FileBasedLogger.info("Application", "Rebooting the system.","system");
					} else {
						logger.error("Failed to reboot the system.");
						FileBasedLogger.error("Application", "Failed to reboot the system.","system");
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Error occurred while rebooting the system." + e.getMessage());
					FileBasedLogger.error("Application", "Error occurred while rebooting the system." + e.getMessage(),"system");
					try {
						json.put("status", "error");
						json.put("msg", "Error occurred while rebooting the system.");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}).start();
		try {
			json.put("status", "success");
			json.put("msg", "Web server ip bind successfully.System is Rebooting. Please wait !!!");
		} catch (JSONException e) {
			logger.error("Error occurred while rebooting the system." + e.getMessage());
			FileBasedLogger.error("Application", "Error occurred while rebooting the system." + e.getMessage(),"system");
			json.put("status", "fail");
			json.put("msg", "Failed to reboot the system.");
		}
		return json;
	}

	/**
	 * Starts the Tomcat restart on a background thread and returns at once; the outcome is only
	 * logged. setWebIp and setIpToXml call this after each successful write.
	 */
	public void rebootSystem1() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						logger.info("Attempting to restart Apache Tomcat...");

						// Restart Apache Tomcat using systemctl
						Process restartTomcat = Runtime.getRuntime().exec("systemctl restart apache-tomcat.service");
						// waitFor blocks only this background thread until systemctl exits.
						int tomcatExitStatus = restartTomcat.waitFor();
						if (tomcatExitStatus == 0) {
							logger.info("Apache Tomcat restarted successfully.");
						} else {
							logger.error("Failed to restart Apache Tomcat. Exit status: " + tomcatExitStatus);
						}
					} catch (Exception e) {
						logger.error("Error occurred while restarting Apache Tomcat: " + e.getMessage());
					}
				}
			}).start();
		} catch (JSONException e) {
			logger.error("Error occurred while rebooting the system." + e.getMessage());
			FileBasedLogger.error("Application", "Error occurred while rebooting the system." + e.getMessage(),"system");
		}
	}

}
