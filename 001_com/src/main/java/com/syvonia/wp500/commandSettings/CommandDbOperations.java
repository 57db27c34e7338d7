/*
 * Creates, writes, reads and deletes the command settings in the SQLite table command. Each method
 * takes its own connection from SQLiteConnector and closes it in finally. Insert and update share
 * one writer that binds the same parameters. The JSON-returning calls answer with status and msg,
 * and the list reader turns the stored row into Command objects.
 */
package com.syvonia.wp500.commandSettings;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the single command configuration row in SQLite, like AlarmDbOperation does for the
 * alarm. Every column except id is encrypted.
 */
public class CommandDbOperations extends Security {

	private static Logger logger = Logger.getLogger(CommandDbOperations.class);

	private static CommandDbOperations instance = null;

	/**
	 * Each new object, including the first one made by getInstance, ensures the table exists. A
	 * failure here is only logged.
	 */
	public CommandDbOperations() {
		createCommandTable();
	}

	public static CommandDbOperations getInstance() {
		if (instance == null) {
			instance = new CommandDbOperations();
		}
		return instance;
	}

	public void createCommandTable() {
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();
			Statement statement = connection.createStatement();
			// CHECK (id = 1) allows at most one row, so the configuration is a single record. The
			// interval column is spelled intrval, and the JSON key matches that spelling.
			statement.execute("CREATE TABLE IF NOT EXISTS command (id INTEGER PRIMARY KEY CHECK (id = 1), unit_id TEXT, asset_id TEXT, broker_type TEXT, broker_ip TEXT, intrval TEXT, command_tag TEXT, command_status TEXT)");
			statement.close();
		} catch (SQLException e) {
			logger.error("Error while creating command table : " + e);
			FileBasedLogger.error("Application", "Error while creating command table : " + e, "system");
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
	}

	public JSONObject insertCommandData(JSONObject json, String user) throws JSONException {
		return saveCommandData(json, user,
				"INSERT INTO command (unit_id, asset_id, broker_type, broker_ip, intrval, command_tag, command_status, id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				"Command configuration settings have been saved successfully.",
				"Failed to save command configuration settings.");
	}

	public JSONObject updateCommandData(JSONObject json, String user) throws JSONException {
		return saveCommandData(json, user,
				"UPDATE command SET unit_id = ?, asset_id = ?, broker_type = ?, broker_ip = ?, intrval = ?, command_tag = ?, command_status = ? WHERE id = ?",
				"Command configuration settings updated successfully.",
				"Failed to update command configuration settings.");
	}

	/**
	 * Both SQL strings must list their placeholders in the same order: seven values, then id as
	 * parameter 8. A missing JSON key makes getString throw JSONException, which is not caught
	 * here and reaches the caller, but the connection is still closed.
	 */
	private JSONObject saveCommandData(JSONObject json, String user, String sql, String successMsg, String failMsg)
			throws JSONException {
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, encrypt(json.getString("unit_id")));
			statement.setString(2, encrypt(json.getString("asset_id")));
			statement.setString(3, encrypt(json.getString("broker_type")));
			statement.setString(4, encrypt(json.getString("broker_ip")));
			statement.setString(5, encrypt(json.getString("intrval")));
			// The tag array is stored as its JSON text; the readers parse it back.
			statement.setString(6, encrypt(json.getJSONArray("command_tag").toString()));
			statement.setString(7, encrypt(json.getString("command_status")));
			// Inserting an id other than 1, or a second row, raises SQLException and returns fail.
			statement.setString(8, json.getString("id"));
			// An update of an id with no row changes nothing and is reported as failed.
			boolean saved = statement.executeUpdate() > 0;
			statement.close();
			resultObj.put("status", saved ? "success" : "fail");
			resultObj.put("msg", saved ? successMsg : failMsg);
			// The outcome goes to the Audit log under the given user.
			FileBasedLogger.info("Audit", saved ? successMsg : failMsg, user);
		} catch (SQLException e) {
			resultObj.put("status", "fail");
			resultObj.put("msg", failMsg);
			logger.error(failMsg + " " + e);
			FileBasedLogger.error("Audit", failMsg + " " + e, user);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * When no row matches, the reply is fail with "Failed to find", and nothing is written to the
	 * audit log.
	 */
	public JSONObject deleteCommandData(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();
			PreparedStatement statement = connection.prepareStatement("DELETE FROM command WHERE id = ?");
			statement.setString(1, json.getString("id"));
			int rowsAffected = statement.executeUpdate();
			statement.close();
			if (rowsAffected > 0) {
				resultObj.put("status", "success");
				resultObj.put("msg", "Command configuration settings deleted successfully.");
				FileBasedLogger.info("Audit", "Command configuration settings deleted successfully.", user);
			} else {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to find command configuration settings.");
			}
		} catch (SQLException e) {
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to delete command configuration settings.");
			logger.error("Error occurred while deleting command configuration settings : " + e);
			FileBasedLogger.error("Audit", "Error occurred while deleting command configuration settings : " + e, user);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * Because there is at most one row, result holds that row's fields or an empty object.
	 * command_tag is returned as text rather than an array, and intrval as an int.
	 */
	public JSONObject getAllCommandData(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();
			PreparedStatement statement = connection.prepareStatement("SELECT * FROM command");
			ResultSet resultSet = statement.executeQuery();
			JSONObject commandData = new JSONObject();
			while (resultSet.next()) {
				commandData.put("id", resultSet.getString("id"));
				commandData.put("unit_id", decrypt(resultSet.getString("unit_id")));
				commandData.put("asset_id", decrypt(resultSet.getString("asset_id")));
				commandData.put("broker_type", decrypt(resultSet.getString("broker_type")));
				commandData.put("broker_ip", decrypt(resultSet.getString("broker_ip")));
				// A stored interval that is not an integer throws NumberFormatException, which is
				// caught below as a general failure.
				commandData.put("intrval", Integer.parseInt(decrypt(resultSet.getString("intrval"))));
				commandData.put("command_tag", decrypt(resultSet.getString("command_tag")));
				commandData.put("command_status", decrypt(resultSet.getString("command_status")));
			}
			resultSet.close();
			statement.close();
			resultObj.put("result", commandData);
			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully retrieved all command configuration settings.");
		} catch (Exception e) {
			resultObj.put("status", "fail");
			resultObj.put("msg", "Error occurred while retrieving command configuration settings.");
			logger.error("Error occurred while fetching command configuration settings : " + e);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * On any error the failure is logged and the commands built so far are returned, so the list
	 * is empty when the single row fails.
	 */
	public ArrayList<Command> getAllCommandData() {
		ArrayList<Command> commandData = new ArrayList<>();
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();
			PreparedStatement statement = connection.prepareStatement("SELECT * FROM command");
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				Command command = new Command();
				command.setUnit_id(decrypt(resultSet.getString("unit_id")));
				command.setAsset_id(decrypt(resultSet.getString("asset_id")));
				command.setBroker_type(decrypt(resultSet.getString("broker_type")));
				command.setBroker_ip(decrypt(resultSet.getString("broker_ip")));
				command.setInterval(Integer.parseInt(decrypt(resultSet.getString("intrval"))));
				command.setCommand_tag(new JSONArray(decrypt(resultSet.getString("command_tag"))));
				command.setCommand_status(decrypt(resultSet.getString("command_status")));
				commandData.add(command);
			}
			resultSet.close();
			statement.close();
		} catch (Exception e) {
			logger.error("Error while fetching command configuration settings : " + e);
			FileBasedLogger.error("Application", "Error while fetching command configuration settings : " + e, "system");
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return commandData;
	}
}
