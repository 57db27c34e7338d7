/*
 * Runs Linux administration and login actions for JSON requests. It edits the LAN settings file,
 * and creates, deletes and re-passwords OS accounts through adduser, userdel, usermod and passwd.
 * It also adds, lists and deletes iptables INPUT rules, checks logins against the SQLite user
 * store with lockout and token issue, and collects CPU, memory, disk and process figures from the
 * MXBean and from top, free and df. Many public methods take a JSONObject request and return a
 * JSONObject with "status" and "msg", catching most failures themselves. Deleting or
 * re-passwording an account, and creating one under any username but one fixed name, runs the OS
 * command first and writes the database only after exit code 0. Shared state lives outside this
 * class, in the Db_opertions helper, the attempt and policy singletons and the Service token map.
 */
package com.syvonia.wp500.linx_command;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.management.OperatingSystemMXBean;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.passwordSetting.PasswordAttemptsManger;
import com.syvonia.wp500.passwordSetting.PasswordPolicyChecker;
import com.syvonia.wp500.passwordSetting.PasswordPolicyDbOperation;
import com.syvonia.wp500.security.CaptchaSetting;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.sql_lite_db.Db_opertions;
import com.syvonia.wp500.sql_lite_db.FileIntegrityAndSnortDBConnector;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;
import com.syvonia.wp500.user_token.TokenManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance; its fields only hold other singletons, so each call works from its
 * arguments plus the database and the OS.
 */
public class LinuxCommad {

	private static Logger logger = org.apache.log4j.Logger.getLogger(LinuxCommad.class);
	/**
	 * Letter pool used by generatePassword for both the asciiCount and the mixedCount draws.
	 */
	private static final String ASCII_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final String NUMBERS = "0123456789";
	/**
	 * Five-symbol pool; a generated password holds exactly specialCount characters from it.
	 */
	private static final String SPECIAL_CHARACTERS = "@#$&*";

	/**
	 * Created on the first getInstance call and then reused for the rest of the process.
	 */
	private static LinuxCommad instance = null;

	/**
	 * Static because the static generateUniquePassword reads the stored password list through it.
	 */
	private static Db_opertions db = Db_opertions.getInstance();
	private PasswordAttemptsManger passwordAttemptsManger = PasswordAttemptsManger.getInstance();
	private PasswordPolicyDbOperation passwordPolicyDbOperation = PasswordPolicyDbOperation.getInstance();

	private LinuxCommad() {

	}

	/**
	 * Builds the instance on the first call; every later call returns that same object.
	 */
	public static LinuxCommad getInstance() {
		if (instance == null) {
			instance = new LinuxCommad();
		}
		return instance;
	}

	/**
	 * Loads the whole INI file into a Properties map, overwrites the two LAN keys from the request
	 * and writes every key back. Both keys must be present: getString throws JSONException, which
	 * is not caught here and reaches the caller, while IOException is only printed.
	 */
	public void changeIPAddressOfLAN(JSONObject json) {
		String configFilePath = "/etc/wp500cfg/config.ini"; // LAN IP address configuration file

		try {
			// Load existing properties
			Properties properties = new Properties();
			// The input stream is closed before the output stream is opened, because opening a
			// FileOutputStream truncates the file and the keys must already be in memory.
			FileInputStream inputStream = new FileInputStream(configFilePath);
			properties.load(inputStream);
			inputStream.close();

			// Modify the properties (update IP addresses)
			properties.setProperty("lan0_dhcp", json.getString("lan0_dhcp"));
			properties.setProperty("lan0_ipaddr", json.getString("lan0_ipaddr"));

			// Save the modified properties back to the file(file/.ini)
			FileOutputStream outputStream = new FileOutputStream(configFilePath);
			// store rewrites the file in Properties format, so comments and key order from the old
			// file are not kept and a header comment plus a date line are added.
			properties.store(outputStream, "Updated IP addresses");
			outputStream.close();

			logger.info("IP address updated successfully.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a fixed directory listing, reads its standard output to the end, discards it and waits
	 * for exit. Nothing is returned, and errors are only logged.
	 */
	public void executeCommand() {
		try {

			// Runtime.exec with one string splits it on whitespace into program and arguments; no
			// shell is involved.
			String command = "ls -al /";
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
			}

			// Wait for the process to complete
			process.waitFor();

			// Close the exe process
			process.destroy();

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while executing command : " + e);
		}
	}

	/**
	 * Creates an application account. A superuser gets a generated password; any other role must
	 * send one that passes the policy check. A username already in the database is refused.
	 * Otherwise adduser runs with the password fed on stdin; only on exit 0 is the database row
	 * inserted and the role group added. The reply is always resultObj, or the policy checker's
	 * own object when the password fails.
	 */
	public JSONObject addUser(JSONObject json, String user) {

		JSONObject resultObj = new JSONObject();
		try {
			String username = json.getString("username");
			String password = null;
			String first_name = json.getString("first_name");
			String last_name = json.getString("last_name");
			String role = json.getString("user_role");
			// Email falls back to an empty string when the key is missing or its value is empty,
			// so the insert never gets a missing email.
			String email = ""; // In case email is null or not present
			if (json.has("email") && !json.getString("email").isEmpty()) {
				email = json.getString("email");
			}

			// For superuser any "password" in the request is ignored; the generated one is used
			// for both the OS and the database.
			if (role.equalsIgnoreCase("superuser")) {
				// Generate a unique password and ensure it is not reusing any password

				password = generateUniquePassword(SQLiteConnector.getConnection(), user);
			} else {
				password = json.getString("password");
				// The policy checker returns a JSON object; a "fail" result is passed back
				// unchanged so the caller sees the checker's own message.
				JSONObject passwordPolicyCheck = PasswordPolicyChecker.passwordPolicyCheck(password, user);
				if (passwordPolicyCheck.has("status") && passwordPolicyCheck.getString("status").equals("fail")) {
					return passwordPolicyCheck; // Password does not meet policy requirements
				}
			}

			if (password == null) {
				resultObj.put("msg", "\"Error while creating user in application :");
				resultObj.put("status", "success");
				logger.info("Error while storing password in application :" + password);
				return resultObj;
			}

			try {
				// The duplicate check looks only at the database table, not at /etc/passwd.
				boolean checkIfUsernameExists = db.checkIfUsernameExists(username);
				if (checkIfUsernameExists) {
					resultObj.put("status", "fail");
					resultObj.put("msg", "Sorry, the username '" + username
							+ "' is already taken. Please choose a different username.");
					FileBasedLogger.info("Audit", "Username already exists: " + username, user);
					logger.info("Already exits with username " + username);
					return resultObj;
				}

				// This one fixed username gets a database row and group membership but no adduser
				// call. The success keys are put before insertUserData, so if the insert throws,
				// the inner catch overwrites them with "fail".
				if (username.equals("wp500")) {

					logger.info(username + " has been successfully created Account.");
					FileBasedLogger.info("Audit",
							username + " has been successfully created account with role: " + role + ".", user);
					resultObj.put("status", "success");
					resultObj.put("msg", "Account created successfully for user : " + username);
					db.insertUserData(SQLiteConnector.getConnection(), username, password, first_name, last_name, role,
							email, user);

					try {
						// Only these four roles lead to a usermod call; any other role string is
						// stored without a group.
						if ("admin".equalsIgnoreCase(role) || "operator".equalsIgnoreCase(role)
								|| "viewer".equalsIgnoreCase(role) || "superuser".equalsIgnoreCase(role)) {
							addUserToGroup(username, role, user);
						}
					} catch (Exception e) {
						logger.error("Error while adding username into group : " + e);
					}

					return resultObj;

				}
				// Create system process with the adduser command
				ProcessBuilder pb = null;
				// A superuser account is created with the sudo group and /bin/sh as its shell;
				// every other role gets a plain adduser with its defaults.
				if (role.equalsIgnoreCase("superuser")) {
					pb = new ProcessBuilder("adduser", "-G", "sudo", "-s", "/bin/sh", username);
				} else {
					pb = new ProcessBuilder("adduser", username);
				}
				pb.redirectInput(ProcessBuilder.Redirect.PIPE);
				pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
				pb.redirectError(ProcessBuilder.Redirect.PIPE);

				Process p = pb.start();

				// The password is written twice, as entry and confirmation, then three empty lines
				// answer any further prompts with empty input.
				p.getOutputStream().write((password + "\n").getBytes());
				p.getOutputStream().write((password + "\n").getBytes());
				p.getOutputStream().write("\n".getBytes());
				p.getOutputStream().write("\n".getBytes());
				p.getOutputStream().write("\n".getBytes());
				// Flush pushes the buffered bytes to the child before waitFor blocks; without it
				// adduser could wait for input that never arrives.
				p.getOutputStream().flush();

				// Wait for the process to complete
				int exitCode = p.waitFor();

				// A non-zero exit leaves no database row, so the OS and the table do not disagree
				// about this user.
				if (exitCode != 0) {
					// If the process exits with a non-zero code, handle the error
					logger.info(" Error while creating account for " + user + " - " + username + ".");
					resultObj.put("status", "fail");
					resultObj.put("msg", "Failed to create an account for user : " + username);
				} else {
					// The row is written only after the OS account exists; if this insert throws,
					// the inner catch reports "fail" although the OS account remains.
					db.insertUserData(SQLiteConnector.getConnection(), username, password, first_name, last_name, role,
							email, user);
					logger.info(" - " + username + " - User created successfully. ");
					FileBasedLogger.info("Audit", username + " - User created successfully with role: " + role + ".",
							user);
					// Add the user to the group of its role
					try {
						if ("admin".equalsIgnoreCase(role) || "operator".equalsIgnoreCase(role)
								|| "viewer".equalsIgnoreCase(role) || "superuser".equalsIgnoreCase(role)) {
							addUserToGroup(username, role, user);
						}

						// For superuser the success message carries the generated password, the
						// only place this method hands it back.
						if (!role.equalsIgnoreCase("SUPERUSER")) {
							resultObj.put("status", "success");
							resultObj.put("msg", "Account created successfully for user : " + username);
						} else {
							resultObj.put("status", "success");
							resultObj.put("msg", "Account created successfully for superuser " + username
									+ ". Your password is: " + password + " Please keep it safe.");
						}
					} catch (Exception e) {
						e.printStackTrace();
						FileBasedLogger.error("Audit", "Error while adding username into group : " + e, user);
						logger.error("Error while adding username into group : " + e);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				FileBasedLogger.error("Audit", "Error while creating user in application : " + e, user);
				logger.error("Error while creating user in application : " + e);
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to create an account for user : " + username);
			}

		} catch (Exception e) {
			e.printStackTrace();
			FileBasedLogger.error("Audit", "Error while creating user in application: " + e.getMessage(), user);
			logger.error("Error while creating user in application : " + e);
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to create an account.");
		}
		return resultObj;
	}

	// Helper method to add user to the appropriate group
	private void addUserToGroup(String username, String role, String user) {

		try {
			String groupName;
			if ("admin".equalsIgnoreCase(role)) {
				groupName = "adm";
			} else if ("operator".equalsIgnoreCase(role) || "viewer".equalsIgnoreCase(role)) {
				groupName = "operator";
			} else if ("superuser".equalsIgnoreCase(role)) {
				groupName = "sudo";
			} else {
				groupName = null;
			}
			if (groupName != null) {
				// With -a, -G appends the group instead of replacing the user's existing
				// supplementary groups.
				String[] command = { "usermod", "-aG", groupName, username };
				ProcessBuilder processBuilder = new ProcessBuilder(command);
				Process process = processBuilder.start();
				int exitCode = process.waitFor();
				if (exitCode == 0) {
					logger.info(username + " User added to the group : " + groupName);
					FileBasedLogger.info("Audit", "User added to the group : " + groupName, user);
				} else {
					logger.info("Failed to add user to the group.");
					FileBasedLogger.error("Audit", "Failed to add user to the group.", user);
				}
			}
		} catch (Exception e) {
			FileBasedLogger.error("Audit", "Error while add user to the group :", user);
		}
	}

	// generate password with the certain pattern
	public static String generatePassword(int asciiCount, int mixedCount, int numberCount, int specialCount) {
		StringBuilder password = new StringBuilder();
		SecureRandom random = new SecureRandom();

		try {
			for (int i = 0; i < asciiCount; i++) {
				int randomIndex = random.nextInt(ASCII_CHARACTERS.length());
				password.append(ASCII_CHARACTERS.charAt(randomIndex));
			}
			for (int i = 0; i < mixedCount; i++) {
				int randomIndex = random.nextInt(ASCII_CHARACTERS.length());
				password.append(ASCII_CHARACTERS.charAt(randomIndex));
			}
			for (int i = 0; i < numberCount; i++) {
				int randomIndex = random.nextInt(NUMBERS.length());
				password.append(NUMBERS.charAt(randomIndex));
			}
			for (int i = 0; i < specialCount; i++) {
				int randomIndex = random.nextInt(SPECIAL_CHARACTERS.length());
				password.append(SPECIAL_CHARACTERS.charAt(randomIndex));
			}

			// Shuffle the characters to ensure randomness
			List<Character> charList = new ArrayList<>();
			for (char ch : password.toString().toCharArray()) {
				charList.add(ch);
			}
			// Collections.shuffle without a Random argument uses its own default source, not the
			// SecureRandom above; only the character picks come from SecureRandom.
			Collections.shuffle(charList);

			// Build the shuffled password
			StringBuilder shuffledPassword = new StringBuilder();
			for (char ch : charList) {
				shuffledPassword.append(ch);
			}

			return shuffledPassword.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure callers get an empty string, not null.
			return "";
		}
	}

	// Generate a unique password
	public static String generateUniquePassword(Connection connection, String user) {
		Set<String> existingPasswords = new HashSet<>(db.getPasswordList(connection));

		String password = generatePassword(4, 2, 2, 2); // Adjust the counts as needed
		try {
			while (existingPasswords.contains(password)) {
				password = generatePassword(4, 2, 2, 2); // Adjust the counts as needed
			}
		} catch (Exception e) {
			FileBasedLogger.error("Audit", "Error while generating unique password.", user);
			logger.error("Error while generating unique password: " + e.getMessage());
		}
		return password;
	}

	/**
	 * Runs id with no arguments, which reports the identity of this service's own process, and
	 * returns the last line it prints. It returns an empty string on an IO error and does not wait
	 * for the process to exit.
	 */
	public String getUserDetailsoFlinux() {

		try {
			try {

				// Execute the command using ProcessBuilder
				Process process = new ProcessBuilder("id").start();

				// Read the output of the command
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				String output = "";
				while ((line = reader.readLine()) != null) {
					logger.debug("Application detail response : " + line);
					output = line;
				}

				// Close the reader
				reader.close();

				return output;

			} catch (IOException e) {
				// Handle IO exceptions (e.g., command not found, permission issue)
				e.printStackTrace();
				logger.error("Error occurred while get user details from Application : " + e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Runs userdel -r, which removes the account together with its home directory. On exit 0 the
	 * reply is whatever db.deleteUser returns, and file-integrity rows for the user's .bashrc and
	 * .profile are removed. On a non-zero exit the database is left untouched and the reply is
	 * fail.
	 */
	public JSONObject deleteUserFromLinux(JSONObject json, String user) {
		JSONObject resultObj = new JSONObject();
		try {
			String username = json.getString("username");

			// create a process
			Process process = new ProcessBuilder("userdel", "-r", username).start();

			// wait until process execute properly
			int exitCode = process.waitFor();

			if (exitCode == 0) {
				logger.info(username + " User has been deleted successfully.");
				FileBasedLogger.info("Audit", username + " - User has been deleted successfully.", user);
				// resultObj is replaced by the database helper's object, so the status here comes
				// from the database step, not from userdel.
				resultObj = db.deleteUser(SQLiteConnector.getConnection(), username, json);
				String buildDeletePath1 = "/media/rfs/rw/upperdir/home/" + username + "/.bashrc";
				String buildDeletePath2 = "/media/rfs/rw/upperdir/home/" + username + "/.profile";

				// delete user path related entry from the database
				deleteFileEntriesFromDB(buildDeletePath1);
				deleteFileEntriesFromDB(buildDeletePath2);
			} else {
				logger.error(" Failed to delete " + user + " of username " + username + ".");
				FileBasedLogger.error("Audit", "Failed to delete user: " + username + ".", user);
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to delete user : " + username + ".");
			}

		} catch (IOException | InterruptedException e) {
			// Handle IO exceptions (e.g., command not found, permission issue)

			logger.error("Error while delete user from system : " + e);
			FileBasedLogger.error("Audit", "Error while deleting user from system: " + e.getMessage(), user);
			e.printStackTrace();
			try {
				resultObj.put("status", "fail");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				resultObj.put("status", "fail");
			} catch (JSONException e1) {
				logger.error("Error while delete user from system : " + e);
				e1.printStackTrace();
			}

		}
		return resultObj;
	}

	// Method to delete a file entry from SQLite db
	private void deleteFileEntriesFromDB(String partialFilename) {
		Connection connection = null;

		try {

			connection = FileIntegrityAndSnortDBConnector.getConnection();
			String sql = "DELETE FROM file_integrity WHERE filename LIKE ?";

			try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
				pstmt.setString(1, "%" + partialFilename + "%");
				pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error deleting file entries from database: " + e.getMessage());
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
	}

	/**
	 * usermod -d only rewrites the home field of the account; without -m the existing files stay
	 * where they are. The result is only logged and the caller gets nothing back.
	 */
	public void replaceUserHomeDirectoryInLinuxSystem(String username, String newHomeDir, String user) {
        try {
            // Modify the user's home directory
            Process process = new ProcessBuilder("usermod", "-d", newHomeDir, username).start();

            // Wait for the process to complete
            int exitCode = process.waitFor();

            if (exitCode == 0) {
                logger.info(user + " - " + username + "'s home directory has been changed to : " + newHomeDir);
            } else {
                logger.error("Failed to modify user " + username + "'s home directory. Exit code: " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Error while modifying user home directory : " + e);
            e.printStackTrace();
        }
    }

	/**
	 * Needs both "username" and "password"; without them the request is returned unchanged. After
	 * the policy check, passwd gets the new password twice on stdin. On exit 0 the reply is
	 * db.updateUserPassword's result. Otherwise status and msg are written into the request object
	 * itself, which is returned, password field included.
	 */
	public JSONObject updateUserPasswordOfLinux1(JSONObject json, String user) {
		try {
			if (json.has("username") && json.has("password")) {
				String username = json.getString("username");
				String newPassword = json.getString("password");
				JSONObject passwordPolicyCheck = PasswordPolicyChecker.passwordPolicyCheck(newPassword, user);
				if (passwordPolicyCheck.has("status") && passwordPolicyCheck.getString("status").equals("fail")) {
					return passwordPolicyCheck; // Password does not meet policy requirements
				}
				try {
					ProcessBuilder changePasswordProcessBuilder = new ProcessBuilder("passwd", username);
					Process changePasswordProcess = changePasswordProcessBuilder.start();

					// passwd reads a new password and its confirmation; each line is flushed so
					// the child sees it before the next prompt.
					changePasswordProcess.getOutputStream().write((newPassword + "\n").getBytes());
					changePasswordProcess.getOutputStream().flush();

					changePasswordProcess.getOutputStream().write((newPassword + "\n").getBytes());
					changePasswordProcess.getOutputStream().flush();

					int exitCode = changePasswordProcess.waitFor();

					if (exitCode != 0) {
						// Password change failed
						json.put("status", "fail");
						json.put("msg", "Error while changing password for user : " + username);
						logger.info("Error while changing password of application user : " + user);
						FileBasedLogger.info("Audit", "Error while changing password of application user : " + user,
								user);
					} else {
						// Password change was successful
						logger.info("User password changed successfully.");
						FileBasedLogger.info("Audit", "Password changed successfully for user: " + username, user);

						// Update the password in the database
						return db.updateUserPassword(json);
					}

				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
					json.put("status", "fail");
					json.put("msg", "Error while changing password for user : " + username);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			FileBasedLogger.error("Audit", "Error while updating password for system : " + e.getLocalizedMessage(),
					user);
			logger.error("Error while updating password for system : " + e);
		}

		return json;
	}

	/**
	 * Collects the first colon-separated field of every /etc/passwd line, system accounts
	 * included, into a HashSet, so order is lost and duplicates collapse. Status follows the exit
	 * code, but the names are added under "result" either way, and all keys go into the request
	 * object that is returned.
	 */
	public JSONObject getAllNonSystemUserFromLinux(JSONObject json) {

		Set<String> nonSystemUsers = new HashSet<>();

		try {
			ProcessBuilder processBuilder = new ProcessBuilder("awk", "-F:", "{print $1}", "/etc/passwd");
			Process process = processBuilder.start();

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = reader.readLine()) != null) {
				nonSystemUsers.add(line);
			}

			int exitCode = process.waitFor();

			if (exitCode != 0) {
				try {
					json.put("status", "fail");
					json.put("msg", "Error while executing command. ");
				} catch (JSONException e) {
					e.printStackTrace();
					logger.error("Error while execution of command : " + e);
				}
			} else {
				try {
					json.put("status", "success");
					json.put("msg", "successfully fetched all users.");
					logger.info("Successfully fetched all users.");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			for (String user : nonSystemUsers) {
				logger.info("Non system user : " + user);
			}

			// JSONObject.put with a Collection stores the set as a JSON array.
			json.put("result", nonSystemUsers);

		} catch (IOException | InterruptedException | JSONException e) {
			e.printStackTrace();
			try {
				json.put("status", "fail");
				json.put("msg", "Error while executing command. ");
				logger.info("Error while executing command.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return json;
	}

	/**
	 * Checks the OS account, not the database table. A request without "username" comes back
	 * unchanged.
	 */
	public JSONObject checkUserExistsForLogin(JSONObject json) {

		try {
			if (json.has("username")) {
				boolean userExists = checkUserExists(json.getString("username"));
				if (userExists) {
					json.put("status", "success");
					json.put("msg", json.getString("username") + " User exists .");
					logger.info(" User exists with username " + json.getString("username") + ".");
				} else {
					json.put("status", "fail");
					json.put("msg", json.getString("username") + " User does not exist.");
					logger.info("User does not exist.");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * id -u exits 0 only when the account exists, so the exit code is the answer. Output is read
	 * to the end before waitFor so the child cannot stall on a full pipe. IO and interrupt errors
	 * give false.
	 */
	public boolean checkUserExists(String username) {
		try {
			Process process = new ProcessBuilder("id", "-u", username).start();

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder output = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line);
			}

			int exitValue = process.waitFor();
			return (exitValue == 0);

		} catch (IOException | InterruptedException e) {
			// Handle exceptions
			e.printStackTrace();
		}

		return false;
	}

	// Firewall settings through iptables

	public JSONObject addFirewallSettings(JSONObject json, String user) throws JSONException {

		JSONObject resultObj = new JSONObject();

		try {

			if (json.has("port_num") && json.has("protocol") && json.has("ip_address")) {
				String command = "";
				String[] commandArgs;
				// getInt throws for a non-numeric port; the catch below turns that into fail.
				int port_num = json.getInt("port_num");
				String protocol = json.getString("protocol");
				String ipAddress = json.getString("ip_address").trim();

				if (ipAddress.equals("")) {
					command = "iptables -A INPUT -p " + protocol + " --dport " + port_num + " -j ACCEPT";
					commandArgs = new String[] { "iptables", "-A", "INPUT", "-p", protocol, "--dport",
							String.valueOf(port_num), "-j", "ACCEPT" };
				} else {
					command = "iptables -A INPUT -p " + protocol + " -s " + ipAddress + " --dport " + port_num
							+ " -j ACCEPT";
					commandArgs = new String[] { "iptables", "-A", "INPUT", "-p", protocol, "-s", ipAddress,
							"--dport", String.valueOf(port_num), "-j", "ACCEPT" };
				}

				logger.info(user + " - added firewall command - " + command);

				// Pass each value as a single argument so input cannot add extra options
				Process process = new ProcessBuilder(commandArgs).start();
				int exitCode = process.waitFor();
				if (exitCode == 0) {
					logger.info("Ip tables command executed successfully for user : " + user);
					resultObj.put("status", "success");
					resultObj.put("msg", "iptables command executed successfully.");
				} else {
					logger.error("Ip tables command execution failed for user : " + user);
					resultObj.put("status", "fail");
					resultObj.put("msg", "iptables command execution failed. ");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" Error occurred while adding firewall settings : " + e);
			resultObj.put("status", "fail");
			resultObj.put("msg", "iptables command failed. ");
		}
		return resultObj;
	}

	/**
	 * Deletes the INPUT rule at the given position, the same numbers getListOfFirewallSettigs
	 * shows. Later rules move up, so after deleting rule 2 the old rule 3 becomes 2. Without
	 * "chain_num" the reply is an empty object.
	 */
	public JSONObject deleteOneFirewallSettings(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		try {

			if (json.has("chain_num")) {

				// getInt means only an integer reaches the command string below.
				int num = json.getInt("chain_num");

				Process process = Runtime.getRuntime().exec("iptables -D INPUT " + num);

				int exitCode = process.waitFor();
				if (exitCode == 0) {
					resultObj.put("status", "success");
					resultObj.put("msg", "iptables command executed successfully.");
					logger.info(" Ip tables command executed successfully for user : " + user);
				} else {
					resultObj.put("status", "fail");
					resultObj.put("msg", "iptables command failed.");
					logger.error(" Ip tables command failed for user : " + user);
				}

			}

		} catch (Exception e) {
			logger.error(" Error occurred while deleting firewall settings : " + e);
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "iptables command failed. ");
		}
		return resultObj;
	}

	// Convert the iptables output to json
	public JSONObject getListOfFirewallSettingsOfIPTables() throws JSONException {
		JSONObject resultObj = new JSONObject();
		try {
			String iptablesOutput = executeCommand("iptables", "-L");

			// Parse the iptables output and convert it to JSON using Gson
			JsonObject jsonObject = parseIptablesOutput(iptablesOutput);

			// Convert JsonObject to a JSON string
			Gson gson = new Gson();
			String json = gson.toJson(jsonObject);

			resultObj.put("status", "success");
			resultObj.put("msg", "successfully fetched list of ip Tables.");
			resultObj.put("result", json);
			logger.info(" List of ip-Tables fetched Successfully. ");

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			logger.error(" Error occurred while fetching ip-Tables list : " + e);
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetched list of ip Tables.");
		}

		return resultObj;
	}

	// Execute a command and capture its output
	public static String executeCommand(String... command) throws IOException, InterruptedException {

		ProcessBuilder processBuilder = new ProcessBuilder(command);
		Process process = processBuilder.start();

		InputStream inputStream = process.getInputStream();

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder output = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			output.append(line).append("\n");
		}

		process.waitFor();

		return output.toString();
	}

	// Parse the iptables output and convert it to JsonObject using Gson
	public static JsonObject parseIptablesOutput(String output) {
		JsonObject jsonObject = new JsonObject();
		JsonArray rulesArray = new JsonArray();

		String[] lines = output.split("\n");

		for (String line : lines) {
			JsonObject ruleObject = new JsonObject();

			// Split the input line into columns based on whitespace
			String[] columns = line.split("\\s+");

			// Extract the values
			if (columns.length >= 5 && !columns[0].equals("target")) {
				ruleObject.addProperty("target", columns[0]);
				ruleObject.addProperty("protocol", columns[1]);
				ruleObject.addProperty("opt", columns[2]);
				ruleObject.addProperty("source", columns[3]);
				ruleObject.addProperty("destination", columns[4]);
				// Every column from the sixth on is joined back with single spaces. Example:
				// "ACCEPT tcp -- anywhere anywhere tcp dpt:ssh" gives extra "tcp dpt:ssh".
				ruleObject.addProperty("extra", String.join(" ", Arrays.copyOfRange(columns, 5, columns.length)));

				// Add the current rule object to the rules array
				rulesArray.add(ruleObject);
			}
		}

		// Add the rules array to the main JsonObject
		jsonObject.add("rules", rulesArray);

		return jsonObject;
	}

	// get list of firewall settings

	public JSONObject getListOfFirewallSettigs(JSONObject json) {
		JSONObject resultObj = new JSONObject();

		try {
			int i = 0;

			ProcessBuilder processBuilder = new ProcessBuilder("iptables", "-L", "INPUT", "-n", "--line-numbers");
			Process process = processBuilder.start();

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder output = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (i != 0) {
					output.append(line).append("\n");
				}
				i++;
			}

			// Convert the output to JSON
			String jsonOutput = convertOutputToJson(output.toString());

			resultObj.put("status", "success");
			resultObj.put("msg", "successfully fetched list of ip Tables.");
			resultObj.put("result", jsonOutput);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while fetching list of ip tables : " + e);
			try {
				resultObj.put("status", "fail");
				resultObj.put("msg", "failed to fetch list of ip Tables.");
			} catch (JSONException e1) {

				e1.printStackTrace();
			}
		}
		return resultObj;
	}

	private static String convertOutputToJson(String output) {
		// Split the output into lines
		String[] lines = output.split("\\r?\\n");

		// Create a JSON array to store the rules
		StringBuilder jsonOutput = new StringBuilder("[");

		// Skip the first line (column headers)
		for (int i = 1; i < lines.length; i++) {
			// Split each line into columns
			String[] parts = lines[i].split("\\s+");
			String port = "";
			for (String part : parts) {
				// The last dpt: token wins; a rule without one, such as an ICMP rule, gets an
				// empty port.
				if (part.startsWith("dpt:")) {
					port = part.replace("dpt:", "");
				}
			}

			// Create a JSON object for each rule
			jsonOutput.append("{")
					.append("\"lineNumber\": \"").append(parts[0]).append("\", ")
					.append("\"target\": \"").append(parts[1]).append("\", ")
					.append("\"protocol\": \"").append(parts[2]).append("\", ")
					.append("\"port\": \"").append(port).append("\", ").append("\"source\": \"")
					.append(parts[4]).append("\", ").append("\"destination\": \"").append(parts[5]).append("\"},");
		}

		// Remove the trailing comma and close the JSON array
		if (jsonOutput.length() > 1) {
			jsonOutput.setLength(jsonOutput.length() - 1);
		}
		jsonOutput.append("]");

		return jsonOutput.toString();
	}

	/**
	 * Login order: captcha only when the key is sent, then both credentials, then
	 * isSuperUserAvailable, database existence, lockout and password check. A token is issued only
	 * when TOTP is "disable" and the first-login flag allows it; otherwise token_status is fail. A
	 * request without both credentials gets an empty object.
	 */
	public JSONObject doLogin(JSONObject json) {

		JSONObject resultObj = new JSONObject();

		try {
			if (json.has("captcha")) {
				boolean resultCaptcha = CaptchaSetting.getInstance().verifyCaptcha(json);

				if (!resultCaptcha) {
					resultObj.put("status", "fail");
					resultObj.put("msg", "Invalid captcha.");
					FileBasedLogger.warn("Audit", "Invalid captcha.", json.getString("username"));
					return resultObj;
				}
			}

			if (json.has("username") && json.has("password")) {
				String username = json.getString("username");
				String password = json.getString("password");

				boolean statusFirstLogin = false;
				boolean checkIfUsernameExists = db.checkIfUsernameExists(username);

				// When this check is false the reply is "Access denied" before existence, lockout
				// or attempt counters are touched.
				boolean checkIfSuperUser = db.isSuperUserAvailable(username);
				if (checkIfSuperUser) {
					if (checkIfUsernameExists) {
						// Check if the user is locked out
						long remainingTime = passwordAttemptsManger
								.unlockUserIfNeeded(SQLiteConnector.getConnection(), username);
						// Only a positive remaining time counts as locked; zero or negative goes
						// on to the password check.
						boolean isUserLocked = remainingTime > 0;

						if (!isUserLocked) {
							// on successful login the failed attempts are reset
							boolean validateLogin = db.validateLogin(SQLiteConnector.getConnection(), username,
									password);
							if (validateLogin) {
								// Reset failed attempts on successful login
								passwordAttemptsManger.resetFailedAttempts(SQLiteConnector.getConnection(), username);

								// Get first login details
								boolean firstLoginDetails = db.getFirstLoginDetails(SQLiteConnector.getConnection(),
										username);
								// A true result from getFirstLoginDetails is sent as first_login
								// "false" and sets statusFirstLogin, which the token step below
								// needs.
								if (firstLoginDetails) {
									resultObj.put("first_login", "false");
									statusFirstLogin = true;
								} else {
									resultObj.put("first_login", "true");
								}

								// Get TOTP authenticator details
								String totpAuthenticator = db.getTotpDetails(username);
								resultObj.put("totp_authenticator", totpAuthenticator);

								resultObj.put("status", "success");
								resultObj.put("msg", "valid user");
								// Get the user role
								String userRole = db.getUserRole(username, SQLiteConnector.getConnection());
								if (!userRole.equals("")) {
									resultObj.put("role", userRole);
								} else {
									resultObj.put("role", "Not found");
								}

								// Token generation and session timeout
								if ("disable".equalsIgnoreCase(totpAuthenticator) && statusFirstLogin) {
									try {
										resultObj.put("session_timeout", passwordPolicyDbOperation
												.getSessionTimeout(SQLiteConnector.getConnection(), username));
										String token = TokenManager.generateToken(username);
										// doLogout later compares the caller's token against the
										// value stored here for this username.
										Service.USER_WISE_TOKEN.put(username, token);

										resultObj.put("token", token);
										resultObj.put("token_status", "success");
										logger.info("User has logged in.");
										FileBasedLogger.info("Audit", username + " - User logged in successfully.",
												username);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									resultObj.put("token_status", "fail");
								}

							} else {

								// Increment failed attempts
								passwordAttemptsManger.incrementFailedAttempts(SQLiteConnector.getConnection(),
										username);

								resultObj.put("status", "fail");
								resultObj.put("msg", "Invalid user name or password : " + username);
								FileBasedLogger.warn("Audit",
										"Failed login attempt. Invalid username or password for user: " + username,
										username);
							}

						} else if (remainingTime >= 0) {
							// Convert milliseconds to minutes and seconds
							long minutes = remainingTime / (60 * 1000);
							long seconds = (remainingTime / 1000) % 60;
							String remainingTimeFormat;

							// Construct the remaining time format dynamically
							if (minutes > 0) {
								remainingTimeFormat = String.format("%d minute(s) and %d second(s)", minutes, seconds);
							} else {
								remainingTimeFormat = String.format("%d second(s)", seconds);
							}

							resultObj.put("status", "fail");
							resultObj.put("msg",
									"Your account is currently locked. Please wait for " + remainingTimeFormat
											+ " before trying again.");
							FileBasedLogger.warn("Audit", username + " - Account locked, login attempt blocked.",
									username);

						} else {
							// Handle potential errors
							resultObj.put("status", "fail");
							resultObj.put("msg", "Error while checking locked user.");
						}

					} else {
						// User not found
						resultObj.put("status", "fail");
						resultObj.put("msg", "User not available : " + username);
						FileBasedLogger.warn("Audit", "Login attempt failed. User does not exist: " + username,
								username);
					}
				} else {
					resultObj.put("status", "fail");
					resultObj.put("msg", "Access denied");
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while validating user : " + e);
			FileBasedLogger.error("Audit", "Error while validating user : " + e.getLocalizedMessage(),
					json.getString("username"));

		}

		return resultObj;
	}

	/**
	 * Logs out only when the stored token for the name in "user" (not "username") equals the sent
	 * token; the entry is then removed, so a second logout with that token fails.
	 */
	public JSONObject doLogout(JSONObject json) {
		JSONObject resultObj = new JSONObject();

		try {
			String username = json.getString("user");
			String token = json.getString("token");

			if (Service.USER_WISE_TOKEN.containsKey(username) && Service.USER_WISE_TOKEN.get(username).equals(token)) {
				Service.USER_WISE_TOKEN.remove(username);
				resultObj.put("status", "success");
				resultObj.put("msg", " Logout successfully.");
				logger.info("User has logged out.");
				FileBasedLogger.info("Audit", "User has logged out.", username);
			} else {
				resultObj.put("status", "fail");
				resultObj.put("msg", username + " User not found.");
				FileBasedLogger.info("Audit", "User not found.", username);
			}

		} catch (Exception e) {
			resultObj.put("status", "fail");
			resultObj.put("msg", "An error occurred during logout.");
			logger.error("Error while logout : " + e);
			FileBasedLogger.error("Audit", "User not found.", "system");
		}

		return resultObj;
	}

	/**
	 * Writes the answer into the request object and returns it. Both outcomes set status "success"
	 * and differ only in msg, so callers must read msg. Without both keys the request comes back
	 * unchanged.
	 */
	public JSONObject isValidUser(JSONObject json, String user) {
		try {
			if (json.has("username") && json.has("password")) {
				String username = json.getString("username");
				String password = json.getString("password");

				// The credential is checked against the stored login; nothing is changed.
				if (!db.validateLogin(SQLiteConnector.getConnection(), username, password)) {
					json.put("status", "success");
					json.put("msg", "Invalid user.");
					logger.info(user + " - " + username + " Is invalid user. ");
				} else {
					json.put("status", "success");
					json.put("msg", "valid user. ");
					logger.info(user + " - " + username + "Is valid user.");
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			logger.error("Error while validating user : " + e);

			try {
				json.put("status", "fail");
				json.put("msg", "Something wrong. Please check again." + e);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
		return json;
	}

	// get system information

	public JSONObject getSystemInfo() throws JSONException {
		OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		JSONObject resultObj = new JSONObject();
		try {
			// CPU Information
			JSONObject resultCpuInfo = addCpuInformation(osBean);
			resultObj.put("cpu_information", resultCpuInfo);

			// Memory Information
			JSONObject resultMemoryInfo = addMemoryInformation(osBean);
			resultObj.put("memory_information", resultMemoryInfo);

			// RAM Information
			JSONObject resultRamInfo = addRamInformation();
			resultObj.put("ram_information", resultRamInfo);

			// Disk Information
			JSONObject resultDiskInfo = addDiskInformation();
			resultObj.put("disk_information", resultDiskInfo);

			// Task and User Information
			JSONObject resultTaskAndUserInfo = addTaskAndUserInformation();
			resultObj.put("task_user_information", resultTaskAndUserInfo);

			// CPU Running Operations
			JSONObject resultCpuOperationsInfo = addCpuRunningOperations();
			resultObj.put("cpu_running_task_information", resultCpuOperationsInfo);

			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully retrieved system information.");

		} catch (JSONException e) {
			e.printStackTrace();
			logger.error("Error while retrieving system information : " + e.getMessage());
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to retrieve system information.");
		}

		return resultObj;
	}

	/**
	 * Prefers the figure from getCpuUsage and falls back to the MXBean load average when it is
	 * empty. Example: getCpuUsage "4.1" gives SystemLoadAverage "4.1"; an empty result with load
	 * average 0.42 gives "0.42%".
	 */
	private JSONObject addCpuInformation(OperatingSystemMXBean osBean) throws JSONException {

		JSONObject cpuInfo = new JSONObject();
		try {

			String cpuUsage = getCpuUsage();
			if (cpuUsage.isEmpty()) {
				cpuInfo.put("SystemLoadAverage", osBean.getSystemLoadAverage() + "%");
			}

			cpuInfo.put("Architecture", osBean.getArch());
			cpuInfo.put("Name", osBean.getName());
			cpuInfo.put("Version", osBean.getVersion());
			cpuInfo.put("AvailableProcessors", osBean.getAvailableProcessors());
			// use method for get cpu load in percentage
			if (!cpuUsage.isEmpty()) {
				cpuInfo.put("SystemLoadAverage", cpuUsage);
			}

			cpuInfo.put("status", "success");
			cpuInfo.put("msg", " successfully get cpu information.");
		} catch (JSONException e) {
			e.printStackTrace();
			cpuInfo.put("status", "fail");
			cpuInfo.put("msg", " Error while getting cpu information.");
			logger.debug(" Error while execute CPU Information : " + e);

		}
		return cpuInfo;
	}

	/**
	 * Every byte count goes through formatSize; the "Available" keys report the MXBean's free
	 * sizes.
	 */
	private JSONObject addMemoryInformation(OperatingSystemMXBean osBean) throws JSONException {
		JSONObject memoryInfo = new JSONObject();

		try {
			memoryInfo.put("TotalPhysicalMemory", formatSize(osBean.getTotalPhysicalMemorySize()));
			memoryInfo.put("AvailablePhysicalMemory", formatSize(osBean.getFreePhysicalMemorySize()));
			memoryInfo.put("TotalSwapSpaceSize", formatSize(osBean.getTotalSwapSpaceSize()));
			memoryInfo.put("AvailableSwapSpaceSize", formatSize(osBean.getFreeSwapSpaceSize()));
			memoryInfo.put("CommittedVirtualMemorySize", formatSize(osBean.getCommittedVirtualMemorySize()));
			memoryInfo.put("status", "success");
			memoryInfo.put("msg", "successfully get memory information.");

		} catch (JSONException e) {
			memoryInfo.put("status", "fail");
			memoryInfo.put("msg", " Error while getting memory information.");
			e.printStackTrace();
			logger.debug(" Error while execute memory Information : " + e);
		}

		return memoryInfo;
	}

	/**
	 * Reads free -m and fills the six keys from the "Mem:" row in column order, in MB. Example:
	 * "Mem: 7861 2034 3120 145 2706 5401" gives TotalMemory 7861 and AvailableMemory 5401. A blank
	 * line or a short Mem row throws, and the whole section becomes fail.
	 */
	private JSONObject addRamInformation() throws JSONException {
		JSONObject ramInfo = new JSONObject();

		try {
			Process process = Runtime.getRuntime().exec("free -m");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			long bufferedRAM = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				StringTokenizer tokenizer = new StringTokenizer(line);
				// The header line's first token is "total", so it matches neither branch and is
				// skipped.
				String token = tokenizer.nextToken();
				if (token.equalsIgnoreCase("Mem:")) {
					long totalMemory = Long.parseLong(tokenizer.nextToken());
					long usedMemory = Long.parseLong(tokenizer.nextToken());
					long freeMemory = Long.parseLong(tokenizer.nextToken());
					long sharedMemory = Long.parseLong(tokenizer.nextToken());
					long bufferCache = Long.parseLong(tokenizer.nextToken());
					long availableMemory = Long.parseLong(tokenizer.nextToken());

					ramInfo.put("TotalMemory", totalMemory);
					ramInfo.put("UsedMemory", usedMemory);
					ramInfo.put("FreeMemory", freeMemory);
					ramInfo.put("SharedMemory", sharedMemory);
					ramInfo.put("BufferCache", bufferCache);
					ramInfo.put("AvailableMemory", availableMemory);

				} else if (token.equalsIgnoreCase("Buffer:")) {
					bufferedRAM = Long.parseLong(tokenizer.nextToken());
				}
			}

			ramInfo.put("status", "success");
			ramInfo.put("msg", " Successfully get RAM information.");
		} catch (Exception e) {
			ramInfo.put("status", "fail");
			ramInfo.put("msg", " Error while getting RAM information.");
			e.printStackTrace();
			logger.debug(" Error while execute RAM Information : " + e);
		}

		return ramInfo;
	}

	/**
	 * Captures df -h in full, waits for exit, then parses it; any exception, including a short
	 * line in the parser, makes the section fail.
	 */
	private JSONObject addDiskInformation() throws JSONException {
		JSONObject diskResult = new JSONObject();
		try {
			Process process = Runtime.getRuntime().exec("df -h");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder diskInfoBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				diskInfoBuilder.append(line).append("\n");
			}

			reader.close();
			process.waitFor();

			JSONArray diskArray = parseDiskInfo(diskInfoBuilder.toString());
			diskResult.put("diskInfo", diskArray);
			diskResult.put("status", "success");
			diskResult.put("msg", " successfully get Disk information.");

		} catch (Exception e) {
			e.printStackTrace();
			diskResult.put("status", "fail");
			diskResult.put("msg", " Error while getting Disk information.");
			logger.debug(" Error while executing df -h command : " + e);
		}

		return diskResult;

	}

	/**
	 * top -b -n 1 prints one batch snapshot. Every line containing "Tasks:" is kept, and the last
	 * line containing "user," or "users," becomes usersInfo. The regex then takes the count from
	 * it: "up 3 days, 2 users, load average: ..." gives 2, and no match leaves 0.
	 */
	private JSONObject addTaskAndUserInformation() throws JSONException {
		JSONObject taskAndUserInfo = new JSONObject();

		try {
			Process process = Runtime.getRuntime().exec("top -b -n 1");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			List<String> taskDetails = new ArrayList<>();
			String usersInfo = "";

			while ((line = reader.readLine()) != null) {

				if (line.contains("Tasks:")) {
					taskDetails.add(line);
				}

				// Check for both singular and plural cases
				if (line.contains("user,") || line.contains("users,")) {
					usersInfo = line;
				}
			}

			// One or more digits, whitespace, then "user" with an optional "s".
			String regex = "(\\d+)\\s+user(?:s)?";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(usersInfo);

			int numberOfUsers = 0;

			if (matcher.find()) {
				numberOfUsers = Integer.parseInt(matcher.group(1));
			}

			JSONArray tasksArray = new JSONArray(taskDetails);
			taskAndUserInfo.put("taskDetails", tasksArray);
			taskAndUserInfo.put("numberOfUsers", numberOfUsers);
			taskAndUserInfo.put("usersInfo", usersInfo);

			taskAndUserInfo.put("status", "success");
			taskAndUserInfo.put("msg", "Successfully retrieved task and user information.");

			reader.close();

		} catch (Exception e) {
			e.printStackTrace();
			taskAndUserInfo.put("status", "fail");
			taskAndUserInfo.put("msg", "Error while retrieving task and user information.");
			logger.debug("Error while executing top command: " + e);
		}

		return taskAndUserInfo;
	}

	/**
	 * Passes the full top snapshot to parseCpuInfo; only IO, interrupt and JSON errors are caught
	 * here.
	 */
	private JSONObject addCpuRunningOperations() throws JSONException {
		JSONObject cpuOperations = new JSONObject();

		try {
			ProcessBuilder processBuilder = new ProcessBuilder("top", "-b", "-n", "1");
			Process process = processBuilder.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder cpuInfoBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				cpuInfoBuilder.append(line).append("\n");
			}

			reader.close();
			process.waitFor();

			JSONArray cpuArray = parseCpuInfo(cpuInfoBuilder.toString());
			cpuOperations.put("cpuRunningOperations", cpuArray);
			cpuOperations.put("status", "success");
			cpuOperations.put("msg", "successfully get CPU's performance information.");

		} catch (IOException | InterruptedException | JSONException e) {
			e.printStackTrace();
			cpuOperations.put("status", "fail");
			cpuOperations.put("msg", "Error while getting CPU's performance information.");
			logger.debug(" Error while execute top command operation's : " + e);
		}

		return cpuOperations;
	}

	/**
	 * Counts only non-empty trimmed lines from 0 and takes those numbered 7 through 16, so at most
	 * ten rows. A row with fewer than 12 tokens is logged and skipped. COMMAND keeps just the
	 * twelfth token, so anything after it is dropped.
	 */
	private JSONArray parseCpuInfo(String cpuInfo) {
		JSONArray cpuArray = new JSONArray();

		String[] lines = cpuInfo.split("\n");
		int count = 0;
		for (String line : lines) {
			// Trimming removes the leading spaces of right-aligned PIDs, which would otherwise
			// split into an empty first token and shift every column.
			line = line.trim();
			if (!line.isEmpty()) {
				// Only non-empty lines are counted; rows 7 to 16 are process entries
				if (count >= 7 && count < 17) {

					String[] tokens = line.split("\\s+"); // regular expression matching any number of whitespace characters
					if (tokens.length >= 12) {
						JSONObject cpuObject = new JSONObject();
						try {
							cpuObject.put("PID", tokens[0]);
							cpuObject.put("USER", tokens[1]);
							cpuObject.put("PR", tokens[2]);
							cpuObject.put("NI", tokens[3]);
							cpuObject.put("VIRT", tokens[4]);
							cpuObject.put("RES", tokens[5]);
							cpuObject.put("SHR", tokens[6]);
							cpuObject.put("S", tokens[7]);
							cpuObject.put("%CPU", tokens[8]);
							cpuObject.put("%MEM", tokens[9]);
							cpuObject.put("TIME+", tokens[10]);
							cpuObject.put("COMMAND", tokens[11]);

							cpuArray.put(cpuObject);
						} catch (JSONException e) {
							e.printStackTrace();
							logger.debug("Error while parsing CPU information : " + e.getMessage());
						}

					} else {
						logger.debug("Not enough tokens in line: " + line);
					}

				}
				count++;
			}
		}

		return cpuArray;
	}

	/**
	 * Skips the header and maps the first six tokens of each line to the df columns. A line with
	 * fewer tokens throws ArrayIndexOutOfBoundsException, which this method does not catch, and a
	 * mount path containing spaces keeps only its first word.
	 */
	private JSONArray parseDiskInfo(String diskInfo) {
		JSONArray diskArray = new JSONArray();

		String[] lines = diskInfo.split("\n");

		// Ignore the first line
		for (int i = 1; i < lines.length; i++) {
			String[] tokens = lines[i].split("\\s+");
			JSONObject diskObject = new JSONObject();
			try {
				diskObject.put("Filesystem", tokens[0]);
				diskObject.put("Size", tokens[1]);
				diskObject.put("Used", tokens[2]);
				diskObject.put("Available", tokens[3]);
				diskObject.put("Use%", tokens[4]);
				diskObject.put("MountedOn", tokens[5]);
			} catch (JSONException e) {
				e.printStackTrace();
				logger.debug("Error while parse disk info :" + e.getLocalizedMessage());
			}
			diskArray.put(diskObject);
		}

		return diskArray;
	}

	/**
	 * Divides by 1048576 and keeps two decimals: 8589934592 bytes gives "8192.00 MB" and 1572864
	 * gives "1.50 MB". String.format uses the default locale, so the decimal mark can differ.
	 */
	private static String formatSize(long bytes) {
		double megabytes = (bytes / (1024.0 * 1024.0));
		return String.format("%.2f MB", megabytes);
	}

	/**
	 * The pipeline runs under bash -c because ProcessBuilder does not interpret pipes. awk adds
	 * the second and fourth fields of the "Cpu(s)" line: "%Cpu(s):  3.1 us,  1.0 sy, ..." gives
	 * 4.1. The bash exit status is awk's, so a missing line gives an empty string with exit 0.
	 */
	public static String getCpuUsage() {
		String command = "top -b -n1 | grep \"Cpu(s)\" | awk '{print $2 + $4}'";
		StringBuilder output = new StringBuilder();
		StringBuilder errorOutput = new StringBuilder();

		ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", "-c", command);
		// With the streams merged, getErrorStream returns an empty stream, so errorOutput stays
		// empty and any error text ends up in output.
		processBuilder.redirectErrorStream(true); // Redirect error stream to the output stream

		try {
			Process process = processBuilder.start();

			// Read the standard output
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					output.append(line).append("\n");
				}
			}

			// Read the error output
			try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
				String errorLine;
				while ((errorLine = errorReader.readLine()) != null) {
					errorOutput.append(errorLine).append("\n");
				}
			}

			// Wait for the process to complete
			process.waitFor();

			// Check the exit code
			int exitCode = process.exitValue();
			// A non-zero exit returns an empty string, which makes addCpuInformation fall back to
			// the MXBean load average.
			if (exitCode != 0) {
				return "";
			}

		} catch (IOException e) {
			logger.error("Error while getting cpu load :" + e.getLocalizedMessage());
			e.printStackTrace();
			return "";
		} catch (InterruptedException e) {
			logger.error("Error while getting cpu load :" + e.getLocalizedMessage());
			e.printStackTrace();
			// Restoring the flag lets code further up the stack still see that the thread was
			// interrupted.
			Thread.currentThread().interrupt(); // Restore the interrupted status
			return "";
		}

		// Trimming drops the trailing newline, so the caller receives just the number, e.g. "4.1".
		return output.toString().trim();
	}
}
