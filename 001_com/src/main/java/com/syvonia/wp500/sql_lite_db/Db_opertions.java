package com.syvonia.wp500.sql_lite_db;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.passwordSetting.PasswordPolicyChecker;
import com.syvonia.wp500.security.Security;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Db_opertions extends Security {

	private static Logger logger = Logger.getLogger(Db_opertions.class);
	private static Db_opertions instance = null;
	private static final int SQLITE_BUSY = 5;
    private static final int RETRY_COUNT = 5;
    private static final int RETRY_DELAY = 10000;

	private Db_opertions() {
		createUserTable();
	}
	
	/**
	* Retrieves the singleton instance of the Db_operations class.
	* <p>
	* If an instance of Db_operations does not exist, it creates a new instance 
	* and stores it in the static variable 'instance'. 
	* </p>
	*
	* @return The singleton instance of Db_operations.
	*/
	public static Db_opertions getInstance() {
	    if (instance == null) {
	        instance = new Db_opertions();
	    }
	    return instance;
	}
	/**
	* create user table in database
	*/
	public void createUserTable() {
	    Connection connection = SQLiteConnector.getConnection();
	    try {
	        Statement statement = connection.createStatement();
	        String sql = "CREATE TABLE IF NOT EXISTS user (" +
	                "id INTEGER PRIMARY KEY, " +
	                "username TEXT, " +
	                "password TEXT, " +
	                "first_name TEXT, " +
	                "last_name TEXT, " +
	                "role TEXT, " +
	                "first_login TEXT, " +
	                "totp_authenticator TEXT, " +
	                "totp_key TEXT, " +
	                "email TEXT" +
	                ")";

	        statement.execute(sql);      
	        statement.close();
	        logger.debug("User table created successfully.");
	    } catch (SQLException e) {
	        e.printStackTrace();
	        logger.debug("Error while creating User table: " + e);
			FileBasedLogger.error("Application","Error while creating User table: " + e,"system");
	    }finally {
	    	SQLiteConnector.closeConnection(connection);
		}

	}

	
	/**
	 * Inserts user data into the "user" table in the SQLite database.
	 * 
	 * @param username   The username of the user.
	 * @param password   The password of the user.
	 * @param first_name The first name of the user.
	 * @param last_name  The last name of the user.
	 * @param role       The role of the user.
	 * @param email      The email address of the user.
	 * @param user       The username of the user performing the operation.
	 */
	public void insertUserData(Connection connection,String username, String password, String first_name, String last_name, String role,
			String email, String user) {
		try {
			String sql = "INSERT INTO user (username, password, first_name, last_name, role, first_login, totp_authenticator, totp_key, email) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, encrypt(username)); // username encrypted
			statement.setString(2, encrypt(password)); // password encrypted
			statement.setString(3, encrypt(first_name)); // first name
			statement.setString(4, encrypt(last_name)); // last name
			statement.setString(5, encrypt(role)); // role
			statement.setString(6, encrypt("true")); // first login is set to true, then user need to change the password
			statement.setString(7, encrypt("disable")); // by default totp authenticator is kept as disable.
			statement.setString(8, null);
			statement.setString(9, encrypt(email)); // email is encrypted
			statement.executeUpdate();
			statement.close();

			logger.info("User data inserted successfully for username: " + username);
			FileBasedLogger.info("Audit", "User data inserted successfully for username: " + username, user);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while inserting data for user: " + username, e);
			FileBasedLogger.error("Audit", "Error while inserting data for user: " + username, user);
			throw new IllegalStateException("Error while inserting data for user: " + username, e);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
	}

	 /**
     * Validates user login credentials.
     * 
     * @param username The username of the user.
     * @param password The password of the user.
     * @return true if the provided username and password are valid, false otherwise.
     */
    public boolean validateLogin(Connection connection,String username, String password) {
    	
        try {
            String sql = "SELECT password FROM user WHERE username = ?";
            try(PreparedStatement statement = connection.prepareStatement(sql)) {
            	statement.setString(1, encrypt(username));
            	try(ResultSet resultSet = statement.executeQuery()) {            		
            		if (resultSet.next()) {
                        String encryptedPasswordFromDb = resultSet.getString("password");
                        String decryptedPasswordFromDb = decrypt(encryptedPasswordFromDb);
                        return password.equals(decryptedPasswordFromDb);
                    }
            	}
            }
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Error while validating login : " + e.getMessage());
			FileBasedLogger.info("Audit","Error while validating login : " + e.getMessage(), username);
        }finally {
        	SQLiteConnector.closeConnection(connection);
		}
        return false;
    }
    
    /**
     * Retrieves the first-login status of a user.
     * 
     * This method checks the 'first_login' field in the 'user' table for a specified user.
     * It queries the database connection to get the first login status and decrypts it.
     * 
     * @param connection The database connection to be used.
     * @param username The username of the user.
     * @return true if the stored first_login value is 'false' (first login already completed),
     *         false otherwise.
     */
    public boolean getFirstLoginDetails(Connection connection, String username) {
		try {
			String sql = "SELECT first_login FROM user WHERE username = ?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, encrypt(username));
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				String first_login = decrypt(resultSet.getString("first_login"));
				if (first_login.equalsIgnoreCase("true")) {
					return false;
				} else if (first_login.equalsIgnoreCase("false")) {
					return true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while validating first login parameter : " + e);
			FileBasedLogger.info("Audit","Error while validating first login parameter : " + e.getLocalizedMessage(), username);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return false;
	}
    
    /**
     * Retrieves TOTP (Time-based One-Time Password) details for a user.
     * 
     * @param username The username of the user.
     * @return The TOTP details for the user.
     */
    public String getTotpDetails(String username) {
		Connection connection = SQLiteConnector.getConnection();
		String totpAuthenticator = null;
		try {
			String sql = "SELECT totp_authenticator FROM user WHERE username=?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, encrypt(username));
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				totpAuthenticator = resultSet.getString("totp_authenticator");
			}
			resultSet.close();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while retrieving TOTP details : " + e);
			FileBasedLogger.info("Audit","Error while retrieving 2fa details : " + e.getLocalizedMessage(), username);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return decrypt(totpAuthenticator);
	}

	
    /**
     * Retrieves TOTP details from the database for a given username.
     *
     * @param json A JSONObject containing the username of the user for 
     * which the TOTP details are to be retrieved.
     * @param user The user associated with this operation, used for logging purposes.
     * @return A JSONObject containing the status of the operation and the TOTP details of the user.
     * <p>
     * The returned JSONObject contains:
     * <ul>
     *   <li>status - Indicates if the operation was successful ("success", "error", etc.)</li>
     *   <li>totp_authenticator - The TOTP authenticator details of the user</li>
     * </ul>
     * </p>
     * 
     * <p>
     * This method establishes a connection to the database, retrieves the TOTP details of a user based on 
     * the provided username, and returns the result. In case of any exceptions, it logs the error 
     * and returns the JSONObject as filled so far.
     * </p>
     */
	public JSONObject getTotpDetails(JSONObject json, String user) {
		Connection connection = SQLiteConnector.getConnection();
		JSONObject resultObj = new JSONObject();
		try {
			String sql = "SELECT totp_authenticator FROM user WHERE username=?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, encrypt(json.getString("username")));
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				String totpAuthenticator = resultSet.getString("totp_authenticator");
				resultObj.put("status", "success"); // Set success status
				resultObj.put("totp_authenticator", decrypt(totpAuthenticator));
			} else {
				resultObj.put("status", "error"); // Set error status
				resultObj.put("msg", "User not found with the specified username."); // Set error message
				logger.info("User not found.");
			}
			resultSet.close();
			statement.close();
		} catch (SQLException | JSONException e) {
			e.printStackTrace();
			logger.error("Error occurred while retrieving TOTP details : " + e);
			FileBasedLogger.error("Application","Error occurred while retrieving TOTP details : " + e, user);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * Updates TOTP (Time-based One-Time Password) details for a user.
	 * 
	 * @param json The JSON object containing the username and TOTP authenticator
	 *             status.
	 * @return A JSON object with the status of the update operation.
	 */
	public JSONObject updateTotpDetails(JSONObject json, String user) {
		Connection connection = SQLiteConnector.getConnection();
		JSONObject resultObj = new JSONObject();
		try {
			String sql = "UPDATE user SET totp_authenticator = ? WHERE username = ?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, encrypt(json.getString("totp_authenticator")));
			statement.setString(2, encrypt(json.getString("username")));

			int rowsUpdated = statement.executeUpdate();
			statement.close();

			if (rowsUpdated > 0) {
				logger.info("TOTP details updated successfully.");
				FileBasedLogger.info("Application","TOTP details updated successfully.",user);
				resultObj.put("status", "success");
				resultObj.put("msg", "TOTP details updated successfully.");
			} else {
				logger.info("Failed to update TOTP details.");
				FileBasedLogger.info("Application","Failed to update TOTP details.",user);
				resultObj.put("status", "error");
				resultObj.put("msg", "No user found with the specified username.");
			}
		} catch (SQLException | JSONException e) {
			e.printStackTrace();
			FileBasedLogger.error("Application","Error occurred while updating TOTP details : " + e,user);
			logger.error("Error occurred while updating TOTP details : " + e);
			resultObj.put("status", "error");
			resultObj.put("msg", "Error occurred while updating TOTP details.");
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}
	
	/**
	 * Updates first_login status to 'false' for user.
	 * 
	 * @param connection : SQLite DB connection
	 * @param username   : username of the user
	 * @return updates row 1 if success updates else 0
	 */
	public int updateFirstLogin(Connection connection,String username) {
		int retries = 0;
		while (retries < RETRY_COUNT) {
			try {
				String sql = "UPDATE user SET first_login = ? WHERE username = ?";
				try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
					pstmt.setString(1, encrypt("false"));
					pstmt.setString(2, encrypt(username));
					int rowsUpdated = pstmt.executeUpdate();
					return rowsUpdated; 
				} catch (SQLException e) {
					if (e.getErrorCode() == SQLITE_BUSY) {
						retries++;
						if (retries < RETRY_COUNT) {
							try {
								Thread.sleep(RETRY_DELAY);
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
							}
						} else {
							// Retry limit reached
							e.printStackTrace();
							logger.error("Error occurred while updating first login parameter : " + e);
							FileBasedLogger.error("Application", "Error occurred while updating first login parameter : " + e, "system");
						}
					} else {
						// Other SQL exceptions
						e.printStackTrace();
						logger.error("Error occurred while updating first login parameter : " + e);
						FileBasedLogger.error("Application", "Error occurred while updating first login parameter : " + e, "system");
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileBasedLogger.error("Application", "Error occurred while updating first login parameter : " + e, "system");
				logger.error("Error occurred while updating first login parameter : " + e);
				break;
			}
		}
		return 0;
	}


	 /**
     * Retrieves the role of a user from the 'user' table in the database.
     * 
     * This method executes a SQL query to fetch the user's role based on the provided username.
     * The 'role' value obtained from the database is then decrypted and returned.
     * 
     * @param username The username of the user whose role is to be retrieved.
     * @param connection The database connection to be used for the operation.
     * @return The decrypted role of the user or an empty string if an error occurs or the user is not found.
     */
	public String getUserRole(String username,Connection connection) {
		try {
			String sql = "SELECT role FROM user WHERE username = ?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, encrypt(username));
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				String role = resultSet.getString("role");
				return decrypt(role);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while getting role : " + e);
			FileBasedLogger.error("Audit","Error while getting role : " + e.getMessage(), username);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return "";
	}

	/**
     * Checks if a given username already exists in the database.
     *
     * This method connects to the database and executes a SQL query to count
     * the number of users with the specified username. If a user with the given
     * username exists, the method returns true; otherwise, it returns false.
     */
	public boolean checkIfUsernameExists(String username) {
		
        for(int i = 0; i < RETRY_COUNT; i++){
        	
        	Connection connection = SQLiteConnector.getConnection();
        	
        	try {
        		 String sql = "SELECT COUNT(*) as count FROM user WHERE username = ?";
                 PreparedStatement statement = connection.prepareStatement(sql);
                 statement.setString(1, encrypt(username));

                 ResultSet resultSet = statement.executeQuery();
                 
                 if(resultSet.next()){
                	int count = resultSet.getInt("count"); 
                	return count > 0;
                 }
                 
			} catch (SQLException e) {
				if(e.getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT -1){
					try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
				}else {
					 e.printStackTrace();
		             logger.error("Error while checking user exits :" + e);
		             FileBasedLogger.error("Audit", "Error while checking user exits :" + e, username);
		             break;
				}
			}finally {
				SQLiteConnector.closeConnection(connection);
			}
        }
        return false;
    } 
	
	 /**
     * Checks whether the given user is not a superuser.
     * 
     * This method connects to the database and reads the role of the given username.
     * If that user's role is 'superuser', it returns false; otherwise it returns true.
     * 
     * @param username The username whose role is checked.
     */
	public boolean isSuperUserAvailable(String username) {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		boolean isAvailable = true;

		try {
			connection = SQLiteConnector.getConnection();
			String sql = "SELECT role FROM user WHERE username = ?";
			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, encrypt(username));
			resultSet = preparedStatement.executeQuery();

			if (resultSet.next()) {
				String encryptedRole = resultSet.getString("role");
				String decryptedRole = decrypt(encryptedRole);

				if ("superuser".equalsIgnoreCase(decryptedRole)) {
					isAvailable = false;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while checking");
			FileBasedLogger.info("Audit","Error while checking superuser is exist :" + e.getLocalizedMessage(), username);
		} finally {
			try {
				if (resultSet != null)
					resultSet.close();
				if (preparedStatement != null)
					preparedStatement.close();
				SQLiteConnector.closeConnection(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return isAvailable;
	}

	
	/**
     * Retrieves a list of all passwords from the 'user' table in the database.
     * 
     * This method executes a SQL query to fetch all 'password' fields from the 'user' table.
     * Each retrieved password is decrypted and added to a list, which is returned by the method.
     * 
     * @param connection The database connection to be used for the operation.
     * @return A list of decrypted passwords of all users.
     */
	public List<String> getPasswordList(Connection connection) {
		List<String> existingPasswords = new ArrayList<>();
		try {
			String sql = "SELECT password FROM user";

			PreparedStatement statement = connection.prepareStatement(sql);
			ResultSet resultSet = statement.executeQuery();

			while (resultSet.next()) {
				String password = resultSet.getString("password");
				password = decrypt(password);
				existingPasswords.add(password);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while retrieving existing passwords: " + e);
			FileBasedLogger.error("Application", "Error while retrieving existing passwords: " + e, "system");
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return existingPasswords;
	}
	
	/**
     * Retrieves a list of all users from the 'user' table in the database.
     * 
     * This method executes a SQL query to fetch all users and their respective details
     * (username, first name, last name, role, and email) from the 'user' table.
     * The data is stored in a JSONArray, which is returned within a JSONObject.
     * The JSONObject also includes the status of the operation ('success' or 'fail')
     * and any relevant messages or errors.
     * 
     * @param json A JSONObject containing relevant data (not used in the current implementation).
     * @return A JSONObject containing the status of the operation and the list of all users.
     */

	public JSONObject getAllUsers(JSONObject json) {
		JSONObject resultObj = new JSONObject();
		Connection connection = SQLiteConnector.getConnection();
		try {
			JSONArray userArray = new JSONArray();
			String sql = "SELECT * FROM user";
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sql);
			while (resultSet.next()) {
				try {
					JSONObject obj = new JSONObject();
					int id = resultSet.getInt("id");
					String username = resultSet.getString("username");
					String first_name = resultSet.getString("first_name");
					String last_name = resultSet.getString("last_name");
					String role = resultSet.getString("role");
					String email = resultSet.getString("email");
					obj.put("username", decrypt(username));
					obj.put("first_name", decrypt(first_name));
					obj.put("last_name", decrypt(last_name));
					obj.put("role", decrypt(role));
					obj.put("email", decrypt(email));
					userArray.put(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			resultSet.close();
			statement.close();
			try {
				resultObj.put("status", "success");
				resultObj.put("msg", "Successfully fetched all users.");
				resultObj.put("result", userArray);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error while fetching all users : " + e);
				FileBasedLogger.error("Application", "Error while fetching all users : " + e, "system");
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while fetching all users : " + e);
			FileBasedLogger.error("Application", "Error occurred while fetching all users : " + e, "system");
			try {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Error while fetch all users. ");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * Updates user details in the database.
	 *
	 * @param json The JSON object containing the user details to be updated.
	 * @param user The username performing the update operation.
	 * @return JSONObject containing the status and message indicating the result of the operation.
	 */
	public JSONObject updateUser(JSONObject json,String user) {
		JSONObject resultObj = new JSONObject();
		Connection connection = SQLiteConnector.getConnection();
		try {
			String usernameToUpdate = json.getString("username");
			String newFirstName = json.getString("first_name");
			String newLastName = json.getString("last_name");
			String newRole = json.getString("user_role");
			String newEmail = json.getString("email");

			String sql = "UPDATE user SET first_name = ?, last_name = ?, role = ?, email = ? WHERE username = ?";
			PreparedStatement pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, encrypt(newFirstName));
			pstmt.setString(2, encrypt(newLastName));
			pstmt.setString(3, encrypt(newRole));
			
			pstmt.setString(4, encrypt(newEmail));
			pstmt.setString(5, encrypt(usernameToUpdate));

			int rowsAffected = pstmt.executeUpdate();
			pstmt.close();

			if (rowsAffected > 0) {
				String successMessage = "User '" + usernameToUpdate + "' has been updated successfully.";
				logger.info(successMessage);
				FileBasedLogger.info("Audit", successMessage, user);
				resultObj.put("status", "success");
				resultObj.put("msg", "User '" + usernameToUpdate + "' has been updated successfully.");
			} else {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to update user: " + usernameToUpdate);
				String failMessage = "Failed to update user: " + usernameToUpdate;
				logger.info(failMessage);
				FileBasedLogger.error("Audit", failMessage, user);
			}
		} catch (Exception e) {
			e.printStackTrace();
			String errorMessage = "Error while updating user: " + e.getMessage();
			logger.error(errorMessage);
			FileBasedLogger.error("Audit", errorMessage, user);
			resultObj.put("status", "error");
			resultObj.put("msg", "Error while updating user: " + e.getMessage());
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}
	
	

	/**
	 * Updates password for a user in the database.
	 * 
	 * @param json JSON object containing the username and new password.
	 * @return JSON object with status and message indicating the success or failure
	 *         of the password update operation.
	 */
	public JSONObject updateUserPassword(JSONObject json) {

		JSONObject resultObj = new JSONObject();
		Connection connection = SQLiteConnector.getConnection();
		try {
			String usernameToUpdate = json.getString("username");
			String newPassword = json.getString("password");
			String sql = "UPDATE user SET password = ? WHERE username = ?";
			PreparedStatement preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, encrypt(newPassword));
			preparedStatement.setString(2, encrypt(usernameToUpdate));
			int rowsAffected = preparedStatement.executeUpdate();
			preparedStatement.close();
			
			if(rowsAffected > 0) {
				resultObj.put("status", "success");
				resultObj.put("msg", "Password changed successfully.");
			}else {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to update password.");
			}
		}catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while updating password : "+e);
			FileBasedLogger.error("Application", "Error while updating password : "+e, "system");
			resultObj.put("status", "fail");
			resultObj.put("msg", "Error while updating password.");
		}finally {
			SQLiteConnector.closeConnection(connection);
		}

		return resultObj;
	}
	
	/**
	 * Updates the old password of a user in the SQLite database.
	 * 
	 * This method verifies the old password provided by the user with the one stored
	 * in the database. If they match, the password policy is checked. If the new
	 * password complies with the policy, it changes the system password via passwd
	 * and updates the password in the database.
	 *
	 * @param json : JSON object containing the username, old password, and new
	 *             password.
	 * @param user : The username performing the password update operation.
	 * @return A JSON object indicating the success or failure of the operation,
	 *         along with a message.
	 * @throws JSONException : If there is an error while parsing the JSON data.
	 */
	public JSONObject updateOldPassword(JSONObject json, String user) throws JSONException {

		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		int retries = 0;
		while (retries < RETRY_COUNT) {
			try {
				connection = SQLiteConnector.getConnection();
				if (json.has("username") && json.has("old_password") && json.has("new_password")) {
					String username = json.getString("username");
					String old_password = json.getString("old_password");
					String new_password = json.getString("new_password");
					String userQuery = "SELECT password FROM user WHERE username = ?";
					PreparedStatement userStatement = connection.prepareStatement(userQuery);
					userStatement.setString(1, encrypt(username));
					ResultSet userResultSet = userStatement.executeQuery();
					if (userResultSet.next()) {
						String encryptePasswordFromDB = userResultSet.getString("password");
						String decryptedPassword = decrypt(encryptePasswordFromDB);
						if (decryptedPassword.equals(old_password)) {
							JSONObject passwordPolicyCheck = PasswordPolicyChecker.passwordPolicyCheck(new_password,
									user);
							if (passwordPolicyCheck.has("status")
									&& passwordPolicyCheck.getString("status").equals("success")) {
								if (decryptedPassword.equals(new_password)) {

									resultObj.put("status", "fail");
									resultObj.put("msg",
											"New password is same as old password. Please try with new password.");
									FileBasedLogger.info("Audit",
											"New password is same as old password. Please try with new password.", user);
									return resultObj;
								}
								try {
									ProcessBuilder changePasswordProcessBuilder = new ProcessBuilder("passwd",
											username);
									Process changePasswordProcess = changePasswordProcessBuilder.start();
									changePasswordProcess.getOutputStream().write((new_password + "\n").getBytes());
									changePasswordProcess.getOutputStream().flush();
									changePasswordProcess.getOutputStream().write((new_password + "\n").getBytes());
									changePasswordProcess.getOutputStream().flush();

									int exitCode = changePasswordProcess.waitFor();
									if (exitCode == 0) {
										String updateSql = "UPDATE user SET password = ? WHERE username = ?";
										PreparedStatement updateStatement = connection.prepareStatement(updateSql);
										updateStatement.setString(1, encrypt(new_password));
										updateStatement.setString(2, encrypt(username));
										updateStatement.executeUpdate();
										updateStatement.close();
										int updateFirstLogin = updateFirstLogin(connection, username);
										
										if (updateFirstLogin == 1) {
											logger.info("Password changed successfully for username : " + username);
											FileBasedLogger.info("Audit", "Password changed successfully for username : " + username, user);
											resultObj.put("status", "success");
											resultObj.put("msg", "Password changed successfully.");
											resultObj.put("first_login", "false");

										} else {
											resultObj.put("status", "fail");
											resultObj.put("msg", "Failed to update first_login password.");
											resultObj.put("first_login","true");
											logger.info("Failed to change password for username : " + username);
											FileBasedLogger.error("Audit","Failed to change password for username : " + username, user);
										}

									} else {
										// Handle the case where the password change failed
										logger.info("Error occurred while updating password for the user : " + user + " - " + username);
										FileBasedLogger.info("Audit","Error occurred while updating password for the user : "+ username, user);
										resultObj.put("status", "fail");
										resultObj.put("msg", "Error while changing password.");
									}
								} catch (IOException | InterruptedException e) {
									e.printStackTrace();
									logger.error("Error occurred while changing password : " + e);
									resultObj.put("status", "fail");
									resultObj.put("msg", "Error while changing password : " + e.getMessage());
									FileBasedLogger.error("Audit","Error occurred while changing password : " + e.getMessage(), user);
								}
							} else {
								return passwordPolicyCheck;
							}
						} else {
							resultObj.put("status", "fail");
							resultObj.put("msg", "Old password does not match with existing password.");
							FileBasedLogger.error("Audit", "Old password does not match with existing password.",user);

						}
					} else {
						resultObj.put("status", "fail");
						resultObj.put("msg", "User not found.");
					}
				}
				break;
			} catch (SQLException | JSONException e) {
				if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY) {
					retries++;
					if (retries < RETRY_COUNT) {
						try {
							Thread.sleep(RETRY_DELAY);
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
						}
					} else {
						// Retry limit reached
						e.printStackTrace();
						logger.error("Error occurred while updating password : " + e);
						FileBasedLogger.error("Audit","Error occurred while updating password : " + e.getLocalizedMessage(), user);
						resultObj.put("status", "fail");
						resultObj.put("msg", "Error while updating password : " + e.getMessage());
					}
				} else {
					// Other exceptions
					e.printStackTrace();
					logger.error("Error occurred while updating password : " + e);
					FileBasedLogger.error("Audit","Error occurred while updating password : " + e.getLocalizedMessage(), user);
					resultObj.put("status", "fail");
					resultObj.put("msg", "Error while updating password : " + e.getMessage());

					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		return resultObj;
	}
	
	/**
	 * deletes user from the database.
	 * 
	 * @param connection : SQLite DB connection
	 * @param username   : username of user to be deleted
	 * @param json       : request data (not used)
	 * @return JSON object with status and message of the delete operation
	 */
	public JSONObject deleteUser(Connection connection,String username,JSONObject json) {
		JSONObject resultObj = new JSONObject();
		
		try {
			String sql = "DELETE FROM user WHERE username = ?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, encrypt(username));
			int rowsAffected = statement.executeUpdate();
			statement.close();
			
			if(rowsAffected > 0) {
				logger.info("User deleted successfully : " + username);
				resultObj.put("msg", "User " + username + " has been deleted successfully.");
				resultObj.put("status", "success");
			}else {
				resultObj.put("msg", username + " User not found.  ");
				resultObj.put("status", "fail");
			}
			
		}catch (Exception e) {
			logger.error("Error while deleting user : " + e);
			FileBasedLogger.error("Application", "Error while deleting user : "+e, "system");
			e.printStackTrace();
		}finally {
			SQLiteConnector.closeConnection(connection);
		}

		return resultObj;
	}
	
	/**
	 * Retrieves email for a specific username from WP500 SQLite database.
	 *
	 * @param username : The username of the user whose email is to be fetched.
	 * @return The email of the user as a String, or null if not found.
	 */
	public String getEmailByUsername(String username) {
		Connection connection = SQLiteConnector.getConnection();
        String email = null;
        try {
            String sql = "SELECT email FROM user WHERE username = ?";
            PreparedStatement pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, encrypt(username));
            ResultSet resultSet = pstmt.executeQuery();
            
            if (resultSet.next()) {
                email = decrypt(resultSet.getString("email"));
            }
            resultSet.close();
            pstmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Error while fetching email for username " + username + ": " + e);
            FileBasedLogger.error("Application", "Error while fetching email for username " + username + ": " + e, "system");
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return email;
	}
	
	/**
	 * Retrieves users with TOTP(Time-based One Time Password) authentication enabled.
	 * 
	 * @return username, totp_authenticator status 
	 */
	public JSONObject getUsersWithTOTPEnabled() {
	    Connection connection = null;
	    JSONArray usersArray = new JSONArray();
	    JSONObject resultObj = new JSONObject();

	    try {
	        connection = SQLiteConnector.getConnection();
	        String query = "SELECT username, totp_authenticator FROM user WHERE totp_authenticator = ?";
	        PreparedStatement statement = connection.prepareStatement(query);
	        statement.setString(1, encrypt("enable"));
	        ResultSet resultSet = statement.executeQuery();

	        while (resultSet.next()) {
	            String username = decrypt(resultSet.getString("username"));
	            String totpAuthenticatorStatus = decrypt(resultSet.getString("totp_authenticator"));
	            
	            JSONObject userObj = new JSONObject();
	            userObj.put("username", username);
	            userObj.put("totp_authenticator_status", totpAuthenticatorStatus);
	            usersArray.put(userObj);
	        }

	        if (usersArray.length() > 0) {
	            resultObj.put("status", "success");
	            resultObj.put("data", usersArray);
	        } else {
	            resultObj.put("status", "fail");
	            resultObj.put("msg", "No users with TOTP authenticator enabled.");
	        }

	        resultSet.close();
	        statement.close();

	    } catch (SQLException | JSONException e) {
	    	e.printStackTrace();
	        resultObj.put("status", "error");
	        resultObj.put("msg", "Error occurred while retrieving users with TOTP enabled.");
	        logger.error("Error occurred while retrieving users with TOTP enabled: " + e.getMessage());
	        FileBasedLogger.error("Application","Error occurred while retrieving users with TOTP enabled: " + e.getMessage(),"system");
	    } finally {
	        SQLiteConnector.closeConnection(connection);
	    }
	    return resultObj;
	}
}
