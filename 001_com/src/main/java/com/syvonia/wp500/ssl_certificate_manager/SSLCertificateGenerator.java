/*
 * Generates a self-signed TLS key and certificate set under /ssl-certificates by running keytool
 * and openssl through bash, then installs those files into Tomcat's conf directory and reboots the
 * machine. generate_ssl_certificte reads validity, subject fields and optional DNS and IP names
 * from a JSON request, makes sure the directory exists, and builds a JKS keystore, an exported
 * certificate, a PKCS12 file and PEM key and certificate files, each from the file before it.
 * applySSLCertificate depends on those outputs: it checks that four of them exist, copies them,
 * and starts the reboot on its own thread. Both public flows report through a JSONObject and log
 * to log4j and FileBasedLogger. Helpers also add an HTTPS connector to server.xml and restart
 * Tomcat through its scripts.
 */
package com.syvonia.wp500.ssl_certificate_manager;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SSLCertificateGenerator {

	private static Logger logger = Logger.getLogger(SSLCertificateGenerator.class);
	private static SSLCertificateGenerator instance = null;
	private static final String CERTIFICATE_DN = "CN=WP500, OU=Example, O=ExampleOrg, L=Exampletown, ST=EX, C=IN";
	private static final String CERTIFICATE_ALIAS = "wp500";
	/**
	 * One password serves as keystore and key password, PKCS12 export password, openssl input
	 * password, and the keystorePass written to and matched in server.xml, so all of these must
	 * change together.
	 */
	private static final String KEYSTORE_PASSWORD = "CHANGE_ME_KEYSTORE_PASSWORD";
	private static final String VALIDITY = "36500";
	private static final String KEYSTORE_FILE = "/ssl-certificates/keystore.jks";
	private static final String CERTIFICATE_FILE = "/ssl-certificates/certificate.crt";
	private static final String PFX_FILE = "/ssl-certificates/keystore.pfx";

	private static final String PRIVATE_KEY_FILE = "/ssl-certificates/private.pem";

	private static final String CERTIFICATE_PEM_FILE = "/ssl-certificates/certificate.pem";

	private static final String serverXmlPath = "/opt/apache-tomcat-9.0.85/conf/server.xml";

	private static final String sslCertificateFileName = "/ssl-certificates";
	/**
	 * Joined with the file names below, this directory must name the same files the generation
	 * step writes; for example it joins with crtFileName to give the CERTIFICATE_FILE path.
	 */
	private static final String sourceDirectorySslCertificate = "/ssl-certificates";
	private static final String destinationDirectorySslCertificate = "/opt/apache-tomcat-9.0.85/conf";
	private static final String crtFileName = "certificate.crt";
	private static final String jksFileName = "keystore.jks";
	private static final String privateKeyFileNmae = "private.pem";
	private static final String pemCertificateFileName = "certificate.pem";
	private static final String tomcatHome = "/opt/apache-tomcat-9.0.85";

	/**
	 * Every field is a static constant, so the instance holds no state of its own; the first call
	 * creates it and later calls return that same object.
	 */
	public static SSLCertificateGenerator getInstance() {
		if (instance == null) {
			instance = new SSLCertificateGenerator();
		}
		return instance;
	}

	/**
	 * Runs directory creation and then generation; a missing or mistyped required JSON key throws
	 * inside generation and ends up in the catch below rather than reaching the caller.
	 */
	public JSONObject generate_ssl_certificte(JSONObject json, String user) throws JSONException {

		JSONObject resultObj = new JSONObject();
		try {
			// Returns true both when the directory is created and when it already exists, so this
			// branch fails only if creation throws.
			boolean sslCertificateFileResult = createSslDirectory(sslCertificateFileName);
			if (sslCertificateFileResult) {
				boolean keystoreAndCertificateGenerated = generateSSLKeystoreAndCertificate(json);
				// Normal paths report under this key; only the exception path sets a plain
				// "status" key.
				resultObj.put("status-keystoreAndCertificateGenerated", keystoreAndCertificateGenerated);
				if (keystoreAndCertificateGenerated) {
					resultObj.put("message", "certificate generated successfully.");
					logger.info("Generated SSL certificate successsfully.");
					FileBasedLogger.info("Application", "Generated SSL certificate successsfully.", user);
				} else {
					resultObj.put("message", "Failed to generate certificate.");
					logger.info("Failed to Generate SSL certificate.");
					FileBasedLogger.info("Application", "Failed to Generate SSL certificate.", user);
				}
			} else {
				resultObj.put("message", "Failed to create SSL certificate.");
				logger.info("Failed to Generated SSL certificate directory.");
				FileBasedLogger.info("Application", "Failed to Generated SSL certificate directory.", user);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultObj.put("status", false);
			resultObj.put("message", "Error occurred while generating SSL keystore and certificate.");
			logger.error("Error occurred while generating SSL Keystore and certificate : " + e);
			FileBasedLogger.error("Application",
					"Error occurred while generating SSL Keystore and certificate : " + e, user);

		}
		return resultObj;
	}

	/**
	 * Copies generated files into Tomcat's conf directory and reboots; it only succeeds after a
	 * generation run has left all four files in place.
	 */
	public JSONObject applySSLCertificate(String user) {

		JSONObject resultObj = new JSONObject();

		try {
			// Check if the files exist
			File crtFile = new File(sourceDirectorySslCertificate, crtFileName);
			File jksFile = new File(sourceDirectorySslCertificate, jksFileName);
			File privatePemFile = new File(sourceDirectorySslCertificate, privateKeyFileNmae);
			File crtPemFile = new File(sourceDirectorySslCertificate, pemCertificateFileName);

			// If any one of the four files is absent, nothing is copied and the reply still
			// carries status "success" with a message asking for regeneration first.
			if (!crtFile.exists() || !jksFile.exists() || !privatePemFile.exists() || !crtPemFile.exists()) {
				logger.error("Files not exist. Regenerating the SSL certificate.");
				FileBasedLogger.error("Application", "Files not exist. Regenerating the SSL certificate.", user);

				resultObj.put("message", "Regenerating the SSL certificate 1st.");
				resultObj.put("status", "success");
				return resultObj;
			}

			// Files are copied here; only rebooting runs on a new thread, so this method returns its
			// message before the system goes down.
			{
				try {
					// Copy files from source directory to destination directory
					boolean crtCopySuccess = moveFile(sourceDirectorySslCertificate,
							destinationDirectorySslCertificate, crtFileName);
					// All four copies run before their results are checked, so if a later copy
					// fails, the earlier ones have already replaced files in the destination.
					boolean jksCopySuccess = moveFile(sourceDirectorySslCertificate,
							destinationDirectorySslCertificate, jksFileName);
					boolean privateCopySuccess = moveFile(sourceDirectorySslCertificate,
							destinationDirectorySslCertificate, privateKeyFileNmae);
					boolean crtPemCopySuccess = moveFile(sourceDirectorySslCertificate,
							destinationDirectorySslCertificate, pemCertificateFileName);

					if (crtCopySuccess && jksCopySuccess && privateCopySuccess && crtPemCopySuccess) {
						// The reboot runs on a new thread so that this method can finish and
						// return its reply before the machine goes down.
						new Thread(this::rebootService).start();

					} else {
						handleApplicationFailure(user, resultObj, "Error occurred while applying SSL certificate.");
						return resultObj;
					}
				} catch (JSONException e) {
					logger.error("Error occurred while copying CSK or JKS files: " + e);
					FileBasedLogger.error("Application", "Error occurred while copying CSK or JKS files: " + e, user);
					handleApplicationFailure(user, resultObj, "Error occurred while applying SSL certificate.");
					return resultObj;
				}
			}

			resultObj.put("message", "Applying SSL certificate. The system is now rebooting. Please be wait !!");
			resultObj.put("status", "success");

		} catch (Exception e) {
			// The outer catch writes a message but no status key.
			logger.error("Error during SSL certificate application: " + e.getMessage(), e);
			FileBasedLogger.error("Application", "Error during SSL certificate application: " + e.getMessage(), user);
			resultObj.put("message", "Error during SSL certificate application.");
		}

		return resultObj;
	}

	/**
	 * Logs the error to both loggers and marks the reply with the string "fail", unlike the
	 * boolean false used by the generation flow.
	 */
	private void handleApplicationFailure(String user, JSONObject resultObj, String errorMessage) {
		logger.error(errorMessage);
		FileBasedLogger.error("Application", errorMessage, user);
		resultObj.put("message", errorMessage);
		resultObj.put("status", "fail");
	}

	/**
	 * Builds the subject and SAN arguments from the request, clears earlier outputs, then runs
	 * five commands in order; each later command reads the file the one before it wrote, using the
	 * same random alias.
	 */
	private static boolean generateSSLKeystoreAndCertificate(JSONObject json) throws Exception {
		String certificateAlias = generateRandomAlias();
		// getInt and getString throw JSONException when a key is missing, so validity and all six
		// subject fields are required.
		int validity = json.getInt("validity");

		String commonName = json.getString("commonName");
		String organization = json.getString("organization");
		String organizationalUnit = json.getString("organizationalUnit");
		String location = json.getString("location");
		String state = json.getString("state");
		String country = json.getString("country");

		JSONArray dnsNames = null;
		JSONArray ipAddresses = null;

		if (json.has("dnsNames")) {
			dnsNames = json.getJSONArray("dnsNames");
		}

		if (json.has("ipAddresses")) {
			ipAddresses = json.getJSONArray("ipAddresses");
		}

		// Stays empty when neither array key is present; if either key is present, even with an
		// empty array, the option becomes -ext 'san=' with nothing after the equals sign.
		String sanOptions = "";
		if (dnsNames != null || ipAddresses != null) {
			List<String> sanList = new ArrayList<>();
			if (dnsNames != null) {
				for (int i = 0; i < dnsNames.length(); i++) {
					sanList.add("dns:" + dnsNames.getString(i));
				}
			}
			if (ipAddresses != null) {
				for (int i = 0; i < ipAddresses.length(); i++) {
					sanList.add("ip:" + ipAddresses.getString(i));
				}
			}
			sanOptions = "-ext " + shellQuote("san=" + String.join(",", sanList));
		}

		// Values are put in as given; the whole string is quoted as one shell argument below.
		String dname = "CN=" + commonName + ", O=" + organization + ", OU=" + organizationalUnit + ", L=" + location
				+ ", ST=" + state + ", C=" + country;

		// Each generation starts from no earlier keystore, PFX or PEM files, which keytool would add to
		for (String file : new String[] { KEYSTORE_FILE, PFX_FILE, PRIVATE_KEY_FILE, CERTIFICATE_PEM_FILE }) {
			// The delete result is ignored, so a file that does not exist yet causes no failure.
			new File(file).delete();
		}
		// Generate the keystore
		boolean keystoreGenerationSuccess = false;
		// Both branches run the same keytool key generation; they differ only in whether the SAN
		// extension is appended.
		if (!sanOptions.isEmpty()) {
			// If SAN options are present, include them in the keystore generation command
			String generateKeystoreCommand = String.format(
					"keytool -genkey -alias %s -validity %d -keyalg RSA -keystore %s -storepass %s -keypass %s -dname %s %s",
					certificateAlias, validity, KEYSTORE_FILE, KEYSTORE_PASSWORD, KEYSTORE_PASSWORD,
					shellQuote(dname), sanOptions);
			keystoreGenerationSuccess = executeCommand(generateKeystoreCommand);
		} else {
			// If no SAN options are present, generate keystore without SAN options
			String generateKeystoreCommand = "keytool -genkey -alias " + certificateAlias + " -validity " + validity
					+ " -keyalg RSA -keystore " + KEYSTORE_FILE + " -storepass " + KEYSTORE_PASSWORD + " -keypass "
					+ KEYSTORE_PASSWORD + " -dname " + shellQuote(dname);
			keystoreGenerationSuccess = executeCommand(generateKeystoreCommand);
		}

		// Export works only if the keystore step created an entry under this alias.
		String exportCertificateCommand = String.format(
				"keytool -export -alias %s -keystore %s -file %s -storepass %s", certificateAlias,
				KEYSTORE_FILE, CERTIFICATE_FILE, KEYSTORE_PASSWORD);
		boolean exportCertificateSuccess = executeCommand(exportCertificateCommand);

		String convertToPfxCommand = String.format(
				"keytool -importkeystore -srckeystore %s -srcalias %s -destkeystore %s -deststoretype PKCS12 -srcstorepass %s -deststorepass %s",
				KEYSTORE_FILE, certificateAlias, PFX_FILE, KEYSTORE_PASSWORD, KEYSTORE_PASSWORD);
		// Conversion to PKCS12 gives openssl a format it can read for the two extraction steps.
		boolean pfxGenerationSuccess = executeCommand(convertToPfxCommand);

		String extractPrivateKeyCommand = String.format(
				"openssl pkcs12 -in %s -nocerts -out %s -nodes -passin pass:%s", PFX_FILE, PRIVATE_KEY_FILE,
				KEYSTORE_PASSWORD);
		// -nodes writes the private key to the PEM file without encryption.
		boolean privateKeyExtractionSuccess = executeCommand(extractPrivateKeyCommand);

		String extractCertificateCommand = String.format(
				"openssl pkcs12 -in %s -clcerts -nokeys -out %s -passin pass:%s", PFX_FILE, CERTIFICATE_PEM_FILE,
				KEYSTORE_PASSWORD);
		boolean certificateExtractionSuccess = executeCommand(extractCertificateCommand);

		// Every step runs even when an earlier one failed. The result is true only if keystore
		// creation, certificate export, PFX conversion and both PEM extractions exited with 0.
		return keystoreGenerationSuccess && exportCertificateSuccess && pfxGenerationSuccess && privateKeyExtractionSuccess
				&& certificateExtractionSuccess;
	}

	// Wraps a value in single quotes so bash passes it as one literal argument
	private static String shellQuote(String value) {
		// For O'Brien this returns 'O'"'"'Brien': close the quote, add a double-quoted single
		// quote, reopen, so bash still sees one argument.
		return "'" + value.replace("'", "'\"'\"'") + "'";
	}

	private static String generateRandomAlias() {
		// Math.random is in [0, 1), so the suffix is 0 to 999; for 0.4271 the alias is wp500427.
		int randomNum = (int) (Math.random() * 1000);
		return "wp500" + randomNum;
	}

	private static boolean executeCommand(String command) {
		try {
			// Commands run as one bash -c string, so quoting inside the string decides how
			// arguments split.
			ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", "-c", command);
			// With stderr merged into stdout, all output comes through the first reader.
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();

			// Read the output stream
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				// Lines are read and dropped so the child process cannot stall on a full output
				// pipe before it exits.
				while ((line = reader.readLine()) != null) {
				}
			}

			// Read the error stream
			try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
				String errorLine;
				while ((errorLine = errorReader.readLine()) != null) {
					logger.debug("Error while execute command :" + errorLine);

				}
			}

			// Wait for the process to exit
			int exitCode = process.waitFor();

			// Check the exit code
			if (exitCode == 0) {
				logger.debug("Command executed successfully.");
				return true;
			} else {
				FileBasedLogger.error("Application", "Command failed with error code : " + exitCode, "system");
				logger.error("Command failed with error code : " + exitCode);
				return false;
			}
		} catch (IOException | InterruptedException e) {
			FileBasedLogger.error("Application", "Error while executing SSL certificate command : " + e.getMessage(),
					"system");
			logger.error("Error while executing SSL certificate command : " + e.getMessage());
			return false;
		}
	}

	/**
	 * Adds an HTTPS connector on port 443 to server.xml unless a matching one is already there; it
	 * returns true only when it actually wrote a new connector, so an existing match also yields
	 * false.
	 */
	private static boolean updateServerXml() {

		boolean updateSuccessful = false;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			File file = new File(serverXmlPath);
			Document doc = dBuilder.parse(file);
			NodeList connectors = doc.getElementsByTagName("Connector");
			boolean connectorExists = false;
			for (int i = 0; i < connectors.getLength(); i++) {
				Node connector = connectors.item(i);
				if (connector.getNodeType() == Node.ELEMENT_NODE) {
					Element connectorElement = (Element) connector;
					// The first connector that matches all checked attributes stops the search.
					if (checkAttributes(connectorElement)) {
						connectorExists = true;
						break;
					}
				}
			}
			if (!connectorExists) {
				// The connector goes into the first Service element; if there is none, item(0) is
				// null and the resulting exception is caught below, returning false.
				Node serviceNode = doc.getElementsByTagName("Service").item(0);
				// Create a new Connector element
				Element newConnector = doc.createElement("Connector");
				newConnector.setAttribute("protocol", "org.apache.coyote.http11.Http11NioProtocol");
				newConnector.setAttribute("port", "443");
				newConnector.setAttribute("maxThreads", "200");
				newConnector.setAttribute("scheme", "https");
				newConnector.setAttribute("secure", "true");
				newConnector.setAttribute("SSLEnabled", "true");
				newConnector.setAttribute("keystoreFile", KEYSTORE_FILE);
				newConnector.setAttribute("keystorePass", KEYSTORE_PASSWORD);
				newConnector.setAttribute("certificateFile", CERTIFICATE_FILE);
				newConnector.setAttribute("clientAuth", "false");
				newConnector.setAttribute("sslProtocol", "TLS");

				// Inserted as the Service's first child, so it comes before any existing
				// connectors.
				serviceNode.insertBefore(newConnector, serviceNode.getFirstChild());

				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(file);
				// The whole parsed document is written back over the same server.xml file.
				transformer.transform(source, result);

				logger.debug("New SSL Connector added and configuration updated in server.xml file.");
				updateSuccessful = true;

			} else {
				FileBasedLogger.info("Application",
						"SSL Connector with specified attributes already exists. No changes made.", "system");
				logger.info("SSL Connector with specified attributes already exists. No changes made.");

			}
		} catch (Exception e) {
			FileBasedLogger.error("Application", "Error while updating server.xml : " + e.getMessage(), "system");
			logger.error("Error while updating server.xml : " + e.getMessage());
		}
		return updateSuccessful;
	}

	/**
	 * Every attribute must match exactly as a string; getAttribute gives an empty string for a
	 * missing attribute, so a connector lacking any of them does not match.
	 */
	private static boolean checkAttributes(Element connectorElement) {
		return connectorElement.getAttribute("protocol").equals("org.apache.coyote.http11.Http11NioProtocol")
				&& connectorElement.getAttribute("port").equals("443")
				&& connectorElement.getAttribute("scheme").equals("https")
				&& connectorElement.getAttribute("secure").equals("true")
				&& connectorElement.getAttribute("SSLEnabled").equals("true")
				&& connectorElement.getAttribute("keystoreFile").equals(KEYSTORE_FILE)
				&& connectorElement.getAttribute("keystorePass").equals(KEYSTORE_PASSWORD)
				&& connectorElement.getAttribute("certificateFile").equals(CERTIFICATE_FILE)
				&& connectorElement.getAttribute("clientAuth").equals("false")
				&& connectorElement.getAttribute("sslProtocol").equals("TLS");
	}

	/**
	 * Runs shutdown.sh and waits; startup.sh runs only if shutdown exited with 0, so a failed
	 * shutdown leaves Tomcat untouched by this method.
	 */
	public void restartTomcat() {
		try {
			// Stop Tomcat
			String[] shutdownCommand = { "/bin/bash", "-c", tomcatHome + "/bin/shutdown.sh" };
			ProcessBuilder shutdownProcessBuilder = new ProcessBuilder(shutdownCommand);
			Process shutdownProcess = shutdownProcessBuilder.start();
			int shutdownExitCode = shutdownProcess.waitFor();

			if (shutdownExitCode == 0) {
				// Start Tomcat
				String[] startupCommand = { "/bin/bash", "-c", tomcatHome + "/bin/startup.sh" };
				ProcessBuilder startupProcessBuilder = new ProcessBuilder(startupCommand);
				Process startupProcess = startupProcessBuilder.start();
				// Waits for the startup script to exit; its exit code is the only result checked.
				int startupExitCode = startupProcess.waitFor();

				if (startupExitCode != 0) {
					FileBasedLogger.error("Application",
							"Failed to start Tomcat server. Exit code: " + startupExitCode, "system");
					logger.error("Failed to start Tomcat server. Exit code: " + startupExitCode);
				}
			} else {
				FileBasedLogger.error("Application",
						"Failed to shutdown Tomcat server. Exit code: " + shutdownExitCode, "system");
				logger.error("Failed to shutdown Tomcat server. Exit code: " + shutdownExitCode);
			}
		} catch (IOException | InterruptedException e) {
			FileBasedLogger.error("Application", "Error occurred while restarting Tomcat server : " + e.getMessage(),
					"system");
			logger.error("Error occurred while restarting Tomcat server : " + e.getMessage());
		}
	}

	/**
	 * Creates the directory and any missing parents; it returns true whether it creates the
	 * directory or finds it already there, and false only when an exception is thrown.
	 */
	private static boolean createSslDirectory(String sslcertificatefilename2) {
		try {
			Path path = Paths.get(sslcertificatefilename2);
			if (!Files.exists(path)) {
				Files.createDirectories(path);
				logger.debug("Folder is created for ssl certificate. ");
				return true;
			} else {
				FileBasedLogger.info("Application", "Folder is created for ssl certificate.", "system");
				logger.info("Folder is created for ssl certificate. ");
				return true;
			}
		} catch (Exception e) {
			FileBasedLogger.error("Application", "Failed to create directory for ssl certificate : " + e, "system");
			logger.error("Failed to create directory for ssl certificate : " + e);
			return false;
		}

	}

	/**
	 * Copies the file and leaves the source in place; an existing destination file is overwritten.
	 */
	private static boolean moveFile(String sourceDirectory, String destinationDirectory, String fileName) {
		Path sourcePath = Paths.get(sourceDirectory, fileName);
		Path destinationPath = Paths.get(destinationDirectory, fileName);

		try {
			// Ensure the source file exists and is a regular file
			if (Files.exists(sourcePath) && Files.isRegularFile(sourcePath)) {
				// Copy the file to the destination directory with the same name
				Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
				return true;
			} else {
				// Handle case where the file does not exist in the source directory
				FileBasedLogger.error("Application", "File not found in the source directory: " + fileName, "system");
				logger.error("File not found in the source directory: " + fileName);
				return false;
			}
		} catch (IOException e) {
			// Handle the exception
			FileBasedLogger.error("Application", "Error moving file " + fileName + ": " + e.getMessage(), "system");
			logger.error("Error moving file " + fileName + ": " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs reboot through executeCommand; success is logged only if the command exits with 0
	 * before the process ends.
	 */
	public void rebootService() {
		// Command to reboot the system
		String serviceCommand = "reboot";

		try {
			// Execute the reboot command
			if (executeCommand(serviceCommand)) {
				logger.info("Service reboot successfully :");
				FileBasedLogger.error("Application", "Service reboot successfully: ", "system");
			} else {
				logger.error("Error reboot service: command failed");
				FileBasedLogger.error("Application", "Error reboot service: command failed", "system");
			}
		} catch (Exception e) {
			FileBasedLogger.error("Application", "Error reboot service: " + e.getMessage(), "system");
			logger.error("Error reboot service: " + e.getMessage());
		}
	}

}
