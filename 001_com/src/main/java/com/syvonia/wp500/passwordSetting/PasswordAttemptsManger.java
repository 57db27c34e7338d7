/*
 * Tracks failed logins per user in a SQLite login_attempts table and locks an account for a
 * policy-set number of minutes. The singleton creates the table on first use and reads its limits
 * from PasswordPolicyDbOperation. A failed login goes through incrementFailedAttempts, which
 * either bumps the count or, once the count has reached the allowed number, stores a lock_time in
 * the future. isUserLocked and unlockUserIfNeeded compare that timestamp with the current time.
 * incrementFailedAttempts, resetFailedAttempts and unlockUserIfNeeded close the connection they
 * are given, so callers cannot reuse it afterwards.
 */
package com.syvonia.wp500.passwordSetting;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class PasswordAttemptsManger {

	private static Logger logger = Logger.getLogger(PasswordAttemptsManger.class);
	
	private static PasswordAttemptsManger instance = null;
	
private PasswordPolicyDbOperation passwordPolicyDbOperation;
	
	private PasswordAttemptsManger() {
		this.passwordPolicyDbOperation = PasswordPolicyDbOperation.getInstance();
		// Creating the table here means every later query runs against an existing table.
		createLoginAttemptsTable();
	}

	public static PasswordAttemptsManger getInstance() {
		if (instance == null) {
			instance = new PasswordAttemptsManger();
		}
		return instance;
	}

	
	public void createLoginAttemptsTable() {
		Connection connection = SQLiteConnector.getConnection();
		try  {
			Statement statement = connection.createStatement();
			// The username primary key allows at most one row per user, which the ON CONFLICT
			// upserts below rely on. A null lock_time means the user is not locked.
			String sql = "CREATE TABLE IF NOT EXISTS login_attempts (username TEXT PRIMARY KEY, failed_attempts INTEGER DEFAULT 0, lock_time TIMESTAMP)";
			statement.execute(sql);
			statement.close();
			logger.debug("Login attempts table created successfully.");
		} catch (SQLException e) {
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while creating login attempts table : " + e, "system");
			logger.debug("Error while creating login attempts table : "+e);
		}finally {
			// Closes the connection even when the CREATE statement fails.
			SQLiteConnector.closeConnection(connection);

		}
	}

	/**
	 * Example with 3 allowed attempts and no stored row: getFailedAttempts returns 1, so 2 is
	 * written; the next failure writes 3; the one after that finds 3 >= 3 and locks. Locking does
	 * not change the count, so every further failure locks again and pushes lock_time forward from
	 * the current time.
	 */
	public void incrementFailedAttempts(Connection connection, String username) {
		
		try {
			// Both reads use the caller's connection, which is closed in the finally block once
			// this method is done.
			int allowedAttempts = passwordPolicyDbOperation.getAllowedPasswordAttempts(connection);
			int failedAttempts = getFailedAttempts(connection, username);

			if (failedAttempts >= allowedAttempts) {
				logger.info("User has exceeded allowed password attempts. Locking the account : " + username);
				FileBasedLogger.info("Audit", "User has exceeded allowed password attempts. Locking the account : " + username, username);
				lockUser(connection, username);
			} else {
				updateFailedAttempts(connection, username, failedAttempts + 1);
				logger.info("Incremented failed login attempts for user: " + (failedAttempts + 1) + "  Current attempts: " + allowedAttempts);
				FileBasedLogger.info("Audit", "Incremented failed login attempts for user: " + (failedAttempts + 1) + "  Current attempts: " + allowedAttempts, username);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while incrementing failed attempts", e);
			// SQL errors are logged, not rethrown, so the caller cannot tell whether the count
			// changed.
			FileBasedLogger.info("Audit", "Error while incrementing failed attempts" + e.getLocalizedMessage(), username);
		}finally {
			SQLiteConnector.closeConnection(connection);
		}
	}

	/**
	 * Counts as locked only while lock_time lies in the future. No row or a null lock_time gives
	 * false. SQL errors are rethrown as RuntimeException. This method does not close the
	 * connection.
	 */
	public boolean isUserLocked(Connection connection, String username) {
		try  {
			Timestamp lockTime = getLockTime(connection, username);
			return lockTime != null && lockTime.after(new Timestamp(System.currentTimeMillis()));
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("Error while checking if user is locked or not.", e);
		}
	}

	public void resetFailedAttempts(Connection connection, String username) {
		try {
			// A user with no row gets none created here; only an existing row is reset.
			if (isUsernamePresent(connection, username)) {
				updateFailedAttemptsAndUnlockUser(connection, username);
			} else {
				logger.debug("Username not found: " + username);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while resetting failed attempts", e);
			FileBasedLogger.error("Audit", "Error while resetting failed attempts : " + e.getLocalizedMessage(), username);
		}finally {
			SQLiteConnector.closeConnection(connection);
		}
	}

	/**
	 * Returns false both when no row exists and when the query fails.
	 */
	private boolean isUsernamePresent(Connection connection, String username) {
		String sql = "SELECT 1 FROM login_attempts WHERE username = ?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, username);
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while checking if username is present", e);
			FileBasedLogger.error("Application", "Error while checking if username is present : " + e, "system");
			return false;
		}
	}

	private void updateFailedAttemptsAndUnlockUser(Connection connection, String username) {
		// Reached from resetFailedAttempts only when a row exists, so the conflict branch applies:
		// the count becomes 1 and the lock is cleared. A newly inserted row would start at 0.
		String sql = "INSERT INTO login_attempts (username, failed_attempts, lock_time) VALUES (?, 0, NULL) ON CONFLICT(username) DO UPDATE SET failed_attempts = 1, lock_time = NULL";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, username);
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while updating failed attempts and unlocking user", e);
			FileBasedLogger.error("Audit","Error while updating failed attempts and unlocking user"+e,"system");
		}
	}

	private int getFailedAttempts(Connection connection, String username) throws SQLException {
		String sql = "SELECT failed_attempts FROM login_attempts WHERE username = ?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, username);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					return resultSet.getInt("failed_attempts");
				}
				// A user with no row is treated as having 1 failed attempt.
				return 1;
			}
		}
	}

	private void updateFailedAttempts(Connection connection, String username, int failedAttempts) throws SQLException {
		// The count is bound twice, once for the insert values and once for the update branch.
		String sql = "INSERT INTO login_attempts (username, failed_attempts) VALUES (?, ?) ON CONFLICT(username) DO UPDATE SET failed_attempts = ?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, username);
			statement.setInt(2, failedAttempts);
			statement.setInt(3, failedAttempts);
			statement.executeUpdate();
		}
	}

	/**
	 * Returns null both for a missing row and for a row whose lock_time is null.
	 */
	private Timestamp getLockTime(Connection connection, String username) throws SQLException {
	
		String sql = "SELECT lock_time FROM login_attempts WHERE username = ?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, username);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					return resultSet.getTimestamp("lock_time");
				}
				return null;
			}
		}
	}

	private void lockUser1(Connection connection, String username) throws SQLException {
		String passwordBlockedTimeStr = passwordPolicyDbOperation.getPasswordBlockedTime(connection);
		long passwordBlockedTimeMillis = 0;
		try {
			passwordBlockedTimeMillis = Long.parseLong(passwordBlockedTimeStr) * 60 * 1000;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			logger.error("Error occurred while parsing password blocked time: " + e);
		}

		if (passwordBlockedTimeMillis > 0) {
			Timestamp lockTime = new Timestamp(System.currentTimeMillis() + passwordBlockedTimeMillis);
			String sql = "UPDATE login_attempts SET lock_time = ? WHERE username = ?";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setTimestamp(1, lockTime);
				statement.setString(2, username);
				statement.executeUpdate();
			}
		}
	}

	
	/**
	 * The policy value is in minutes. For example, "15" gives 15 * 60 * 1000 = 900000 ms, so
	 * lock_time is set to now + 900000. A non-numeric value, including null, leaves 0, and a value
	 * of 0 or less skips locking.
	 */
	private void lockUser(Connection connection, String username) {
		String passwordBlockedTimeStr = null;
		long passwordBlockedTimeMillis = 0;
		try {
			passwordBlockedTimeStr = passwordPolicyDbOperation.getPasswordBlockedTime(connection);
			passwordBlockedTimeMillis = Long.parseLong(passwordBlockedTimeStr) * 60 * 1000;
		} catch (NumberFormatException e) {
			logger.debug("Invalid format for password blocked time: " + passwordBlockedTimeStr + e.getLocalizedMessage());
		}

		if (passwordBlockedTimeMillis > 0) {
			Timestamp lockTime = new Timestamp(System.currentTimeMillis() + passwordBlockedTimeMillis);
			// UPDATE changes only an existing row. For a user with no row, such as when the
			// allowed count is 1 or less, nothing is stored.
			String sql = "UPDATE login_attempts SET lock_time = ? WHERE username = ?";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setTimestamp(1, lockTime);
				statement.setString(2, username);
				statement.executeUpdate();
				logger.info("User has been locked until :" + lockTime);
				FileBasedLogger.info("Audit", "User has been locked until :" + lockTime, username);
			} catch (SQLException e) {
				// The SQL error is logged and not rethrown, so a failed lock is invisible to
				// incrementFailedAttempts.
				FileBasedLogger.error("Audit", "Error while locking user : " + e.getLocalizedMessage(), username);
				logger.debug("Error updating lock time for user :" + username + e.getMessage());
			}
		} else {
			logger.debug("Password blocked time is not set or invalid :");
		}
	}

	/**
	 * Clears the lock and sets the count to 1, not 0. Unlike the other public methods, this one
	 * throws SQL errors and leaves the connection open.
	 */
	public void unlockUser(Connection connection, String username) throws SQLException {
		String sql = "UPDATE login_attempts SET lock_time = NULL, failed_attempts = 1 WHERE username = ?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, username);
			statement.executeUpdate();
		}
	}

	// Returns the remaining lock time in milliseconds, 0 when not locked, -1 on a database error.
	public long unlockUserIfNeeded(Connection connection, String username) {

		// 300000 ms (5 minutes) caps the value returned. For example, a lock ending 12 minutes
		// from now gives 720000, and 300000 is returned.
		long lockDuration = 300000; 
		long bufferTime = 10000;
		try (PreparedStatement statement = connection
				.prepareStatement("SELECT lock_time FROM login_attempts WHERE username = ?")) {
			statement.setString(1, username);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					Timestamp lockTime = resultSet.getTimestamp("lock_time");
					long currentTime = System.currentTimeMillis();
					// A null lock_time maps to 0, which the next check turns into a "not locked"
					// result.
					long lockTimeMillis = (lockTime == null) ? 0 : lockTime.getTime();
					long remainingTime = lockTimeMillis - currentTime;

					if (lockTimeMillis == 0) {
						return 0;
					}

					if (remainingTime <= 0) {
						// An expired lock is cleared on the same connection before the finally
						// block closes it.
						unlockUser(connection, username);
						logger.info("User unlock successfully.");
						FileBasedLogger.info("Audit", "User unlock successfully.", username);
						return 0; 
					}
					remainingTime = Math.min(remainingTime, lockDuration);
					return remainingTime;
				}
			}
		} catch (SQLException e) {
			logger.error("Error while checking locked user : " + e.getMessage());
			FileBasedLogger.error("Audit", "Error while checking locked user : " + e.getMessage(), username);
			return -1; 
		}finally {
			// The connection is closed on every path, including the error return of -1.
			SQLiteConnector.closeConnection(connection);
		}
		// Reached when the user has no row, which counts as not locked.
		return 0;
	}
}
