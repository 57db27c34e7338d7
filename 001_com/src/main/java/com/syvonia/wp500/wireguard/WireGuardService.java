/*
 * Wraps the host's WireGuard command-line tools. It creates and caches a key pair in a working
 * directory and brings the wg0 interface up or down through wg-quick. It also returns the output
 * of wg and reads or rewrites the wg0 configuration file line by line. One lazily created instance
 * reads the keys when it is built and generates new ones if either key file is missing. The public
 * methods report their outcome as a JSONObject with "status" and "msg", plus command output or
 * file lines where relevant.
 */
package com.syvonia.wp500.wireguard;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WireGuardService {

	private static final Logger logger = Logger.getLogger(WireGuardService.class);
	/**
	 * Set once by getWireguardInstance and reused for every later call.
	 */
	private static WireGuardService instanceGuardService;
	/**
	 * executeCommand starts its shell here, so the relative names private.txt and publickey.txt in
	 * the key commands resolve to files in this directory.
	 */
	private static final String WORKING_DIRECTORY = "/home/wp500/wireguard";
	/**
	 * Shared by wg-quick up and down and by the methods that read and rewrite the configuration.
	 */
	private static final String configFile = "/etc/wireguard/wg0.conf";
	/**
	 * Key text with all line breaks removed, or null when the file could not be read;
	 * getPrivateAndPublicKeys reloads both fields on every call.
	 */
	private String privateKey;
	private String publicKey;

	/**
	 * Building the instance can run shell commands, because readKeys generates keys when either
	 * file is missing.
	 */
	private WireGuardService() {
		readKeys();
	}

	/**
	 * The method is synchronized so that two threads calling it at the same time cannot each build
	 * an instance and each run the key setup.
	 */
	public static synchronized WireGuardService getWireguardInstance() {
		if (instanceGuardService == null) {
			instanceGuardService = new WireGuardService();
		}
		return instanceGuardService;
	}

	/**
	 * The shell redirect overwrites any existing private.txt in the working directory.
	 */
	private void generatePrivateKey() {
		executeCommand("wg genkey > private.txt", "Generate private key");
	}

	private void readKeys() {
		// The directory must exist before key generation, because the shell redirects write their
		// files into it.
		createDirectory(WORKING_DIRECTORY);

		privateKey = readFile("/home/wp500/wireguard/private.txt");
		publicKey = readFile("/home/wp500/wireguard/publickey.txt");

		// If either file is missing, both keys are regenerated and any existing private key is
		// replaced. The fields keep the values read above, which may be null, until
		// getPrivateAndPublicKeys reads the files again.
		if (privateKey == null || publicKey == null) {
			generateKeys();
		}
	}

	/**
	 * Always regenerates the pair, then reads it back under the user "wp500". It returns null only
	 * when an exception escapes those calls; otherwise it returns the object built by
	 * getPrivateAndPublicKeys.
	 */
	public JSONObject genrateKeys() {

		JSONObject resultObject = null;
		try {
			generateKeys();
			resultObject = getPrivateAndPublicKeys("wp500");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while genrating new keys : " + e);
			FileBasedLogger.error("Application", "Error occurred while genrating new keys : " + e, "system");
		}

		return resultObject;

	}

	/**
	 * The order matters: the public key is derived from the private key just written. The private
	 * key is read back from disk because wg genkey writes its output into the file, not to the
	 * caller.
	 */
	private void generateKeys() {
		generatePrivateKey();
		String privateKey = readFile("/home/wp500/wireguard/private.txt");
		generatePublicKey(privateKey);
	}

	private void generatePublicKey(String privateKey) {
		// The key is piped into wg pubkey, and the whole string then runs inside the bash -c that
		// executeCommand adds around it.
		executeCommand("bash -c 'echo " + privateKey + " | wg pubkey > publickey.txt'", "Generate public key");
	}

	/**
	 * Runs the command through bash -c so that pipes and redirects work, and blocks until the
	 * process exits. A nonzero exit code is only logged at debug level and is not returned.
	 * Callers find out about a failure when the expected output file is missing or unreadable.
	 */
	private void executeCommand(String command, String action) {
		try {
			ProcessBuilder processBuilder = new ProcessBuilder("bash", "-c", command);
			processBuilder.directory(new File(WORKING_DIRECTORY));
			Process process = processBuilder.start();
			int exitCode = process.waitFor();
			if (exitCode == 0) {
				logger.debug(action + " command executed successfully.");
			} else {
				logger.debug(action + " command failed with exit code : " + exitCode);
			}
		} catch (IOException | InterruptedException e) {
			FileBasedLogger.error("Application", "Error while " + action.toLowerCase() + ": " + e.getMessage(),
					"system");
			logger.error("Error while " + action.toLowerCase() + ": " + e.getMessage());
		}
	}

	/**
	 * Does nothing if the path already exists. A failure to create it is logged and not thrown, so
	 * later file reads simply return null.
	 */
	private void createDirectory(String directoryPath) {
		Path path = Paths.get(directoryPath);
		if (Files.notExists(path)) {
			try {
				Files.createDirectories(path);
				logger.debug("Directory created : " + directoryPath);
			} catch (IOException e) {
				FileBasedLogger.error("Application", "Failed to create directory : " + directoryPath, "system");
				logger.error("Failed to create directory : " + directoryPath);
			}
		}
	}

	/**
	 * Returns the file as one string with every CR and LF removed, wherever they appear. For
	 * example, "abc=\r\n" becomes "abc=". It returns null on any IOException, including a missing
	 * file, and decodes with the platform default charset.
	 */
	private String readFile(String filePath) {
		try {
			String content = new String(Files.readAllBytes(Paths.get(filePath)));
			return content.replace("\n", "").replace("\r", "");
		} catch (IOException e) {
			logger.error("Error while reading file : " + e.getMessage());
			FileBasedLogger.error("Application", "Error while reading file : " + e.getMessage(), "system");
			return null;
		}
	}

	/**
	 * Reports success only when both files were read. If either read returns null, the status is
	 * "fail" and no keys are included. The user argument appears only in the error log.
	 */
	public JSONObject getPrivateAndPublicKeys(String user) {

		JSONObject resultObject = new JSONObject();

		try {
			privateKey = readFile("/home/wp500/wireguard/private.txt");
			publicKey = readFile("/home/wp500/wireguard/publickey.txt");

			if (publicKey != null && privateKey != null) {

				resultObject.put("private_key", privateKey);
				resultObject.put("public_key", publicKey);
				resultObject.put("status", "success");
				resultObject.put("msg", "Successfully read the keys files.");
				logger.debug("Read the keys files successsfully.");

			} else {

				resultObject.put("status", "fail");
				resultObject.put("msg", "Error generating WireGuard keys");
				logger.debug("Generating an error for wireguard keys.");
			}
		} catch (Exception e) {
			logger.error(" Error while reading private and public keys from file : " + e.getMessage());
			FileBasedLogger.error("Application",
					" Error while reading private and public keys from file : " + e.getMessage(), user);
		}

		return resultObject;
	}

	private String readFromFile(String fileName) {
		try {
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(WireGuardService.class.getResourceAsStream("/" + fileName)))) {
				return reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same bring-up sequence as activateWireGuard, without the kernel-module retry. If an
	 * exception occurs, it returns an object with no status or msg.
	 */
	public JSONObject activateWireGuard1(String user) {

		JSONObject resultObject = new JSONObject();

		try {
			if (isWireGuardServiceRunning()) {
				deactivateWireGuard();
			}

			String[] command = { "wg-quick", "up", configFile };
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();

			int exitCode = process.waitFor();

			JSONArray printOutput = printOutput(process);

			if (exitCode == 0) {
				logger.info("WireGuard Activated successfully.");
				FileBasedLogger.info("Audit", "WireGuard Activated successfully.", user);
				resultObject.put("status", "success");
				resultObject.put("msg", "Successfully activate WireGuard service.");
				resultObject.put("result", printOutput);
			} else {
				logger.info("Failed  while activating WireGuard service.");
				FileBasedLogger.info("Audit", "Failed  while activating WireGuard service.", user);
				resultObject.put("status", "fail");
				resultObject.put("msg", "Failed to activate WireGuard service.");
				resultObject.put("result", printOutput);
			}

		} catch (Exception e) {
			FileBasedLogger.error("Audit", "Error occurred while activting wireguad :" + e.getMessage(), user);
			logger.error("Error occurred while activting wireguad :" + e.getMessage());
			e.printStackTrace();
		}
		return resultObject;
	}

	/**
	 * Brings wg0 up. If the interface already exists, it is taken down first so that wg-quick up
	 * starts from a stopped interface. The result object carries wg-quick's combined output lines
	 * under "result".
	 */
	public JSONObject activateWireGuard(String user) {
		JSONObject resultObject = new JSONObject();

		try {
			// Holds the same path as the configFile field, which it hides inside this method.
			String configFile = "/etc/wireguard/wg0.conf";
			if (isWireGuardServiceRunning()) {
				deactivateWireGuard();
			}

			String[] command = { "wg-quick", "up", configFile };
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// Error output is merged into standard output so that wg-quick messages such as
			// "Unknown device type" appear in the lines scanned below.
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			int exitCode = process.waitFor();
			JSONArray printOutput = printOutput(process);

			// "Unknown device type" means the kernel module is missing; load it and retry once
			if (printOutput.toString().contains("Unknown device type")) {
				// Retries only when modprobe exits with 0, reusing the same builder. The retry's
				// exit code and output replace the first attempt's, so the reply describes the
				// second run.
				if (loadWireGuardModule()) {
					logger.debug("Detected missing WireGuard kernel module. Attempting to load it.");
					process = processBuilder.start();
					exitCode = process.waitFor();
					printOutput = printOutput(process);
				}
			}

			if (exitCode == 0) {
				logger.info("WireGuard Activated successfully.");
				FileBasedLogger.info("Audit", "WireGuard Activated successfully.", user);
				resultObject.put("status", "success");
				resultObject.put("msg", "Successfully activated WireGuard service.");
				resultObject.put("result", printOutput);
			} else {
				logger.info("Failed while activating WireGuard service.");
				FileBasedLogger.info("Audit", "Failed while activating WireGuard service.", user);
				resultObject.put("status", "fail");
				resultObject.put("msg", "Failed to activate WireGuard service.");
				resultObject.put("result", printOutput);
			}

		} catch (Exception e) {
			logger.error("Error occurred while activating WireGuard: " + e.getMessage());
			FileBasedLogger.error("Audit", "Error occurred while activating WireGuard: " + e.getMessage(), user);
			e.printStackTrace();
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// further up can still see the interruption.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			resultObject.put("status", "fail");
			resultObject.put("msg", "Error occurred while activating WireGuard: " + e.getMessage());
		}

		return resultObject;
	}

	/**
	 * Returns true only when modprobe exits with 0. Its merged output is never read.
	 */
	private boolean loadWireGuardModule() {
		try {
			String[] command = { "modprobe", "wireguard" };
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			int exitCode = process.waitFor();

			return exitCode == 0;
		} catch (Exception e) {
			logger.error("Error occurred while loading WireGuard kernel module: " + e.getMessage());
			FileBasedLogger.error("Application",
					"Error occurred while loading WireGuard kernel module: " + e.getMessage(), "system");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the process output until end of stream, logging each line at debug level and storing
	 * it as one array element. Callers invoke it after waitFor, so it collects everything the
	 * process wrote. Closing the reader also closes the process's output stream.
	 */
	private JSONArray printOutput(Process process) throws IOException {
		JSONArray resultArray = new JSONArray();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				logger.debug(line);
				resultArray.put(line);
			}
		}
		return resultArray;
	}

	/**
	 * Public shutdown that reports its outcome. Unlike deactivateWireGuard, it does not check
	 * whether wg0 is up first, so taking down an absent interface gives "fail" along with
	 * wg-quick's message.
	 */
	public JSONObject deActivateWireGuard(String user) {
		JSONObject resultObject = new JSONObject();

		try {
			String[] command = { "wg-quick", "down", configFile };
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();

			int exitCode = process.waitFor();
			JSONArray printOutput = printOutput(process);

			if (exitCode == 0) {
				logger.info("WireGuard deactivated successfully.");
				FileBasedLogger.info("Application", "WireGuard deactivated successfully.", user);
				resultObject.put("status", "success");
				resultObject.put("msg", "Successfully deactivate WireGuard service.");
				resultObject.put("result", printOutput);
			} else {
				resultObject.put("status", "fail");
				resultObject.put("msg", "Failed to  deactivate WireGuard service.");
				resultObject.put("result", printOutput);
				logger.info("Failed to deactivating WireGuard.");
				FileBasedLogger.info("Application", "Failed to deactivating WireGuard.", user);
			}
		} catch (Exception e) {
			logger.error(" Error occurred while deactivting wireguad : " + e.getMessage());
			FileBasedLogger.error("Audit", " Error occurred while deactivting wireguad : " + e.getMessage(), user);
			e.printStackTrace();
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			resultObject.put("status", "fail");
			resultObject.put("msg", "Error occurred while deactivating WireGuard: " + e.getMessage());
		}

		return resultObject;
	}

	/**
	 * An exit code of 0 from "wg show wg0" is taken to mean the interface exists. The output is
	 * discarded, and exceptions propagate to the caller's catch block.
	 */
	private boolean isWireGuardServiceRunning() throws IOException, InterruptedException {
		String[] checkCommand = { "wg", "show", "wg0" };
		ProcessBuilder checkProcessBuilder = new ProcessBuilder(checkCommand);
		checkProcessBuilder.redirectErrorStream(true);
		checkProcessBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		Process checkProcess = checkProcessBuilder.start();

		int exitCode = checkProcess.waitFor();
		return exitCode == 0;
	}

	/**
	 * Used only before bring-up. A failure is logged but not thrown, so activation continues with
	 * wg-quick up. The output is drained and logged at debug level.
	 */
	private void deactivateWireGuard() throws IOException, InterruptedException {
		String[] deactivateCommand = { "wg-quick", "down", configFile };
		ProcessBuilder deactivateProcessBuilder = new ProcessBuilder(deactivateCommand);
		deactivateProcessBuilder.redirectErrorStream(true);
		Process deactivateProcess = deactivateProcessBuilder.start();

		int exitCode = deactivateProcess.waitFor();
		printOutput(deactivateProcess);

		if (exitCode == 0) {
			logger.info("WireGuard deactivated successfully.");
			FileBasedLogger.info("Application", "WireGuard deactivated successfully.", "system");
		} else {
			logger.error("Error deactivating WireGuard. Exit code: " + exitCode);
			FileBasedLogger.error("Application", "Error deactivating WireGuard. Exit code: " + exitCode, "system");
		}
	}

	/**
	 * Runs wg with no arguments and reads its output to the end before waiting for the exit code.
	 * Error output is not merged, so error text does not appear in "wireguard_info". The declared
	 * JSONException can only come from the puts in the catch block.
	 */
	public JSONObject getWireGuardInfo(String user) throws JSONException {
		JSONObject resultObject = new JSONObject();
		try {
			ProcessBuilder processBuilder = new ProcessBuilder("wg");
			Process process = processBuilder.start();

			JSONArray wireGuardInfoArray = readWireGuardInfo(process);
			int exitCode = process.waitFor();
			if (exitCode == 0) {
				logger.info("WireGuard information retrieved successfully.");
				FileBasedLogger.info("Audit", "WireGuard information retrieved successfully.", user);

				resultObject.put("wireguard_info", wireGuardInfoArray);
				resultObject.put("status", "success");
				resultObject.put("msg", "Successfully retrieved WireGuard information.");

			} else {
				resultObject.put("status", "fail");
				resultObject.put("msg", "Error retrieving WireGuard information. ");
				logger.info("Error retrieving WireGuard information.");
				FileBasedLogger.info("Audit", "Error retrieving WireGuard information.", user);

			}
		} catch (Exception e) {
			e.printStackTrace();
			resultObject.put("status", "fail");
			resultObject.put("msg", "Error while retrieving WireGuard information : " + e.getMessage());
			logger.error(" Error occurred while retrieving wireguard information : " + e);
			FileBasedLogger.error("Audit", " Error occurred while retrieving wireguard information : " + e, user);

		}

		return resultObject;
	}

	/**
	 * Same line-by-line collection as printOutput, without the debug logging.
	 */
	private JSONArray readWireGuardInfo(Process process) throws IOException {
		JSONArray wireGuardInfoArray = new JSONArray();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				wireGuardInfoArray.put(line);
			}
		}
		return wireGuardInfoArray;
	}

	private void parseAndAddToJsonObject(String line, JSONObject jsonObject) {
		String[] parts = line.split(":");
		if (parts.length == 2) {
			String key = parts[0].trim();
			String value = parts[1].trim();
			try {
				jsonObject.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns every line of the configuration file in order, including blank and comment lines,
	 * with no filtering. On failure the reply has no "data" key.
	 */
	public JSONObject readWG0File(String user) throws JSONException {
		JSONObject resultObject = new JSONObject();
		JSONArray linesBetweenHashes = null;

		try {
			linesBetweenHashes = new JSONArray();
			try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
				String line;
				while ((line = reader.readLine()) != null) {
					linesBetweenHashes.put(line);
				}
				resultObject.put("data", linesBetweenHashes);
				resultObject.put("status", "success");
				resultObject.put("msg", "Successfully read text from wireguard file ");
				logger.info("Successfully read text from wireguard file.");
				FileBasedLogger.info("Audit", "Successfully read text from wireguard file.", user);
			}

		} catch (Exception e) {
			resultObject.put("status", "fail");
			resultObject.put("msg", "Failed to read text from wireguard file. ");
			e.printStackTrace();
			logger.error(" Error occurred while reading wireguard file : " + e.getMessage());
			FileBasedLogger.error("Audit", " Error occurred while reading wireguard file : " + e.getMessage(), user);
		}

		return resultObject;
	}

	/**
	 * Replaces the entire configuration file with the strings in the "data" array, in array order.
	 * If the request has no "data" key, the file is left alone and an empty object with no status
	 * is returned.
	 */
	public JSONObject writeBackUpdatedLinesInWG0Files(JSONObject json, String user) throws JSONException {
		JSONObject resultObject = new JSONObject();
		List<String> modifiedLines = new ArrayList<>();

		try {

			if (json.has("data")) {

				JSONArray dataArray = json.getJSONArray("data");

				for (int i = 0; i < dataArray.length(); i++) {

					String value = dataArray.getString(i);

					modifiedLines.add(value);
				}
				// The file is opened only after every element has been collected, so an element
				// that getString rejects stops the method before the file is touched.
				writeLinesToFile(modifiedLines);

				resultObject.put("status", "success");
				resultObject.put("msg", "Successfully update text in wireguard file. ");
				logger.info("Successfully updated text in wireguard file.");
				FileBasedLogger.info("Audit", "Successfully updated text in wireguard file.", user);
			}

		} catch (Exception e) {
			e.printStackTrace();
			resultObject.put("status", "fail");
			resultObject.put("msg", "Failed to update text in wireguard file. ");
			logger.error("Error occurred while updating wireguard file : " + e);
			FileBasedLogger.error("Audit", "Error occurred while updating wireguard file : " + e, user);
		}

		return resultObject;
	}

	/**
	 * FileWriter truncates the file first. newLine writes the platform line separator after each
	 * line, including the last, so an empty list leaves an empty file.
	 */
	private void writeLinesToFile(List<String> modifiedLines) throws IOException {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(configFile))) {
			for (String line : modifiedLines) {
				writer.write(line);
				writer.newLine();
			}
		}
	}

}
