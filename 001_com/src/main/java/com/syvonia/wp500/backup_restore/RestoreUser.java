package com.syvonia.wp500.backup_restore;

import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.FileIntegrityAndSnortDBConnector;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Brings Linux accounts in line with the user table and clears related tables.
 */
public class RestoreUser extends Security {

	private static RestoreUser instance = null;
	private static Logger logger = Logger.getLogger(RestoreUser.class);

	/**
	 * It provides the instance of the RestoreUser class
	 * 
	 * @return instance of class
	 */
	public static RestoreUser getInstance() {
		if (instance == null) {
			instance = new RestoreUser();
		}
		return instance;
	}
	
	
	/**
	 * This method creates a Linux user for each user in the database that
	 * currently doesn't exist in Linux and does not have a superuser role.
	 * Such missing users with a superuser role are deleted from the database.
	 */
	public void createUserIfNotExistsInLinux() {
	    // Keys are decrypted usernames. The map is empty when the database cannot be reached.
	    Map<String, String> usersFromDB = getAllUsersCredentials();
	    
	    for (Map.Entry<String, String> entry : usersFromDB.entrySet()) {
	        String username = entry.getKey();
	        String password = entry.getValue();
	        
	        // An account is created only when id prints nothing. An error running id also counts
	        // as missing, so adduser is then tried.
	        if (!userExistsInLinux(username)) {
	            String userRole = getUserRoleByUsername(username);
	            logger.info("userRole - " + userRole);
	            if (userRole == null) {
	                continue;
	            }
	            // Superuser rows without a Linux account are removed from the table rather than
	            // recreated.
	            if (!userRole.equalsIgnoreCase("superuser")) {
	                createLinuxUser(username, password, userRole);
	            } else if(userRole.equalsIgnoreCase("superuser")) {
	            	deleteUserByUsername(username);
	            }
	        } else {
	            logger.info("User " + username + "  already exists in Linux.");
	        }
	    }
	}

	/**
	 * This method retrieves all user credentials from the SQLite database,
	 * decrypts them, and returns a map of usernames and passwords.
	 * @return map of decrypted usernames to decrypted passwords
	 */
	public Map<String, String> getAllUsersCredentials() {
	    Map<String, String> userCredentials = new HashMap<>();
	    Connection connection = null;
	    Statement statement = null;
	    ResultSet resultSet= null;
	    try {
	    	connection = SQLiteConnector.getConnection();
	        if (connection != null) {
	            String sql = "SELECT username, password FROM user";
	            statement = connection.createStatement();
	            resultSet = statement.executeQuery(sql);
	            while (resultSet.next()) {
	                String username = resultSet.getString("username");
	                String password = resultSet.getString("password");
	                // Both columns hold ciphertext. Two rows that decrypt to the same username
	                // leave only the last password read.
	                userCredentials.put(decrypt(username), decrypt(password));
	            }
	            resultSet.close();
	            statement.close();
	        }
	    } catch (SQLException e) {
	        e.printStackTrace();
	        logger.error("Error occurred while retrieving user credentials : " + e.getMessage());
	    } finally {
	        SQLiteConnector.closeConnection(connection);
	    }
	    return userCredentials;
	}

	/**
	 * This method uses the `id -u` command to verify if the user exists and
	 * returns a boolean value indicating whether the user was found.
	 * @param username the Linux user name to check
	 * @return true if the command printed a user id, false otherwise
	 */
	private boolean userExistsInLinux(String username) {
	    Process process = null;
	    BufferedReader reader = null;
	    try {
	        // id -u prints the numeric user id on stdout only for a known user. The message for an
	        // unknown user goes to stderr, which is not read, so the first stdout line is null.
	        ProcessBuilder pb = new ProcessBuilder("id", "-u", username);
	        pb.redirectInput(ProcessBuilder.Redirect.PIPE);
	        pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
	        pb.redirectError(ProcessBuilder.Redirect.PIPE);
	        process = pb.start();

	        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line = reader.readLine();
	        return line != null && !line.isEmpty();
	    } catch (IOException e) {
	        e.printStackTrace();
	        logger.error("Error occurred while checking user existence in Linux: " + e.getMessage());
	        return false;
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if (process != null) {
	            // destroy ends the id process even if it has not exited, since only its first line
	            // is needed.
	            process.destroy();
	        }
	    }
	}

	/**
	 * This method creates a new user in the Linux system by executing the 
	 * `adduser` command. It writes the password to the process's input 
	 * stream to simulate entering it during interactive prompts and checks 
	 * the exit code to determine success or failure.
	 * @param username the user name to create
	 * @param password the password to set
	 * @param userRole the role deciding the Linux group
	 */
	private void createLinuxUser(String username, String password, String userRole) {
	    try {
	        ProcessBuilder pb = new ProcessBuilder("adduser", username);
	        pb.redirectInput(ProcessBuilder.Redirect.PIPE);
	        pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
	        pb.redirectError(ProcessBuilder.Redirect.PIPE);
	        Process p = pb.start();
	        
	        // The password is sent twice, for the prompt and its confirmation. The empty lines
	        // that follow answer the next prompts with no input.
	        p.getOutputStream().write((password + "\n").getBytes());
	        p.getOutputStream().write((password + "\n").getBytes());
	        p.getOutputStream().write("\n".getBytes());
	        p.getOutputStream().write("\n".getBytes());
	        p.getOutputStream().write("\n".getBytes());
	        p.getOutputStream().flush();
	        
	        // Group membership and the TOTP reset happen only when adduser exited with 0, so an
	        // existing or failed account is left untouched.
	        int exitCode = p.waitFor();
	        if (exitCode == 0) {
	        	addUserToGroup(username, userRole);
	        	disableTotpForUser(username);
	            
	        } else {
	            logger.error("Failed to create user '" + username + "' in Linux.");
	        }
	    } catch (IOException | InterruptedException e) {
	        e.printStackTrace();
	        logger.error("Error occurred while creating user '" + username + "' in Linux : " + e.getMessage());
	    }
	}
	

	/**
	 * This method updates the local database to disable TOTP for a specific user.
	 * It sets the `totp_authenticator` field to "disable" and `first_login` field to "true"
	 * for the specified user.
	 * @param username The username of the user whose TOTP is to be disabled and first_login modified.
	 */
	public void disableTotpForUser(String username) {
	    Connection connection = SQLiteConnector.getConnection();
	    try {
	        if (connection != null) {
	            // Values in the user table are stored encrypted, so both new values and the
	            // username are passed through encrypt. The WHERE match needs encrypt to give the
	            // same text for a username as when the row was written.
	            String sql = "UPDATE user SET totp_authenticator = ?, first_login = ? WHERE username = ?";
	            PreparedStatement statement = connection.prepareStatement(sql);
	            statement.setString(1, encrypt("disable"));
	            statement.setString(2, encrypt("true"));
	            statement.setString(3, encrypt(username));
	            int rowsUpdated = statement.executeUpdate();
	            statement.close();

	            // Zero rows means no row matched the encrypted username.
	            if (rowsUpdated > 0) {
	                logger.info("Totp_authenticator disabled and first_login modified for user : " + username);
	            } else {
	                logger.info("User '" + username + "' not found or totp_authenticator is already disabled.");
	            }
	        }
	    } catch (SQLException e) {
	        e.printStackTrace();
	        logger.error("Error occurred while disabling Totp_authenticator and modifying first_login for user : " + username);
	    } finally {
	        SQLiteConnector.closeConnection(connection);
	    }
	}



	/**
	 * This retrieves the role associated with the given username from the local database
	 * and returns the decrypted role.
	 * @param username the user name to look up
	 * @return The decrypted role associated with the given username, or null if not found.
	 */
	public String getUserRoleByUsername(String username) {
	    String userRole = null;
	    Connection connection = null;
	    PreparedStatement preparedStatement = null;
	    ResultSet resultSet = null;
	    
	    try {
	        connection = SQLiteConnector.getConnection();
	        if (connection != null) {
	            String sql = "SELECT role FROM user WHERE username = ?";
	            preparedStatement = connection.prepareStatement(sql);
	            preparedStatement.setString(1, encrypt(username));
	            resultSet = preparedStatement.executeQuery();
	            
	            if (resultSet.next()) {
	                userRole = resultSet.getString("role"); // Retrieve the role
	            } 
	        }
	    } catch (SQLException e) {
	        e.printStackTrace();
	        logger.error("Error occurred while retrieving user role : " + e.getMessage());
	    } finally {
	        try {
	            if (resultSet != null) {
	                resultSet.close();
	            }
	            if (preparedStatement != null) {
	                preparedStatement.close();
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	        SQLiteConnector.closeConnection(connection);
	    }
	    // The role is read as ciphertext and decrypted after the connection is closed.
	    return decrypt(userRole);
	}
	
	
	/**
	 * This method assigns the user to a specific Linux group based on their role 
	 * and provides the necessary logging for success or failure.
	 * @param username the Linux user name
	 * @param role the user's role
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void addUserToGroup(String username, String role) throws IOException, InterruptedException {
	    String groupName = null;

	    // admin maps to adm, and operator and viewer map to operator. Any other role, including
	    // superuser, gets no group.
	    if ("admin".equalsIgnoreCase(role)) {
	        groupName = "adm";
	    } else if ("operator".equalsIgnoreCase(role) || "viewer".equalsIgnoreCase(role)) {
	        groupName = "operator";
	    }

	    if (groupName != null) {
	        // -aG appends the group and keeps the user's other supplementary groups.
	        String[] command = {"usermod", "-aG", groupName, username};
	        ProcessBuilder processBuilder = new ProcessBuilder(command);
	        Process process = null;

	        try {
	            process = processBuilder.start();
	            // An InterruptedException here is not caught locally and reaches the catch in
	            // createLinuxUser.
	            int exitCode = process.waitFor();
	            if (exitCode != 0) {
	                logger.error("Failed to add user to the group : " + groupName + " " + username);
	            }
	        } catch (IOException e) {
	            logger.error("Error while executing command to add user to group : " + e.getMessage());
	        } finally {
	            if (process != null) {
	                process.destroy();
	            }
	        }
	    } else {
	        logger.error("Invalid role provided : " + role);
	    }
	}

	
	/**
	 * This method deletes all records from the file_integrity and file_acknowledge 
	 * tables in the database. It uses transactions to ensure that the operation is 
	 * performed atomically.
	 */
	public void deleteAllRecordsFromTables() {
		Connection connection = FileIntegrityAndSnortDBConnector.getConnection();
		try {
			// With auto-commit off, both deletes commit together, and a failure in either rolls
			// back both tables.
			connection.setAutoCommit(false); // Start transaction
			executeUpdate(connection, "DELETE FROM file_integrity");
			executeUpdate(connection, "DELETE FROM file_acknowledge");
			connection.commit(); // Commit the transaction
			logger.info("All records deleted from file_integrity and file_acknowledge tables successfully.");
		} catch (SQLException e) {
			try {
				connection.rollback(); // Rollback the transaction in case of error
				logger.debug("Transaction rolled back due to error: " + e);
			} catch (SQLException rollbackEx) {
				logger.debug("Error while rolling back transaction: " + rollbackEx);
			}
			logger.debug("Error while deleting records from tables: " + e);
		} finally {
			// Ensure the connection is closed in the finally block
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}
	}
	
	/**
     * This method executes an update query using the provided connection and SQL statement.
     * It uses a try-with-resources statement to ensure that the Statement object is closed automatically.
     * @param connection the open database connection
     * @param sql the update statement to run
     * @throws SQLException
     */
    private void executeUpdate(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }
    
    /**
     * This method deletes a user record from the database based on the provided username.
     * It returns true if the user was successfully deleted, and false if no user was found or if an error occurred.
     * @param username The username of the user to be deleted.
     * @return true if the user was deleted successfully, false otherwise.
     */
    public boolean deleteUserByUsername(String username) {
        boolean isDeleted = false;
        Connection connection = null;
        PreparedStatement preparedStatement = null;

        try {
            connection = SQLiteConnector.getConnection();

            if (connection != null) {
                String sql = "DELETE FROM user WHERE username = ?";
                preparedStatement = connection.prepareStatement(sql);
                // The username is encrypted to match the stored ciphertext.
                preparedStatement.setString(1, encrypt(username));
                int rowsAffected = preparedStatement.executeUpdate();

                // false covers both no matching row and a database error.
                if (rowsAffected > 0) {
                    isDeleted = true;
                    logger.info("User with username: " + username + " was successfully deleted.");
                } else {
                    logger.warn("No user found with username: " + username);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Error occurred while deleting user : " + e.getMessage());
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            SQLiteConnector.closeConnection(connection);
        }

        return isDeleted;
    }

}
