/*
 * Keeps one project name in an SQLite table that holds at most one row (id 1), and keeps a static
 * in-memory map alongside it. The first getInstance call runs the constructor, which creates the
 * table and seeds a default name when the table is empty. sortQueryDbOperation dispatches JSON
 * requests on "operation_type": "get_project_name" reads row 1, and "update_project_name"
 * validates the new name and writes row 1. Each database method opens its own connection from
 * SQLiteConnector and closes it in a finally block. getProjectName reads only the map and never
 * the table.
 */
package com.syvonia.wp500.projectSetting;

import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectNameSetting {

    private static final Logger logger = Logger.getLogger(ProjectNameSetting.class);
    /**
     * Created on the first getInstance call; creating it runs the table setup.
     */
    private static ProjectNameSetting instance = null;
    /**
     * Shared static map keyed only by "project_name". insertDefaultProjectName and
     * addProjectNameToMap write it, and getProjectName reads it.
     */
    public static HashMap<String,String> projectNameMap = new HashMap<String,String>();

    private static final String DEFAULT_PROJECT_NAME = "WP500";

    public static ProjectNameSetting getInstance() {
        if (instance == null) {
            instance = new ProjectNameSetting();
        }
        return instance;
    }

    private ProjectNameSetting() {
        createProjectNameSettingTable();
    }

    /**
     * Any SQLException is printed and logged rather than rethrown, and the connection is still
     * closed in the finally block.
     */
    public  void createProjectNameSettingTable() {
        Connection connection = SQLiteConnector.getConnection();
        try {
            // The primary key together with CHECK (id = 1) limits the table to a single row, so
            // every read and update in this class addresses id 1.
            String createTableSQL = "CREATE TABLE IF NOT EXISTS project_name_setting (" +
                    "id INTEGER PRIMARY KEY CHECK (id = 1), " +  // Ensure only one record
                    "project_name TEXT)";
            
            PreparedStatement preparedStatement = connection.prepareStatement(createTableSQL);
            preparedStatement.executeUpdate();
            preparedStatement.close();

            // Seeding only when the table is empty keeps an existing stored name from being
            // overwritten at startup.
            if (!isProjectNamePresent(connection)) {
                insertDefaultProjectName(connection);
            }

            logger.info("ProjectSetting table created or already exists, default name set if necessary.");
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Error creating ProjectSetting table : " + e);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
    }

    private boolean isProjectNamePresent(Connection connection) throws SQLException {
        String querySQL = "SELECT COUNT(*) FROM project_name_setting";
        PreparedStatement preparedStatement = connection.prepareStatement(querySQL);
        ResultSet resultSet = preparedStatement.executeQuery();
        // COUNT(*) yields one row; the result is true when that count is at least 1.
        boolean isPresent = resultSet.next() && resultSet.getInt(1) > 0;
        resultSet.close();
        preparedStatement.close();
        return isPresent;
    }

    /**
     * Because a second id 1 row would break the primary key, this is called only after
     * isProjectNamePresent has returned false. The same default is also copied into the map.
     */
    private void insertDefaultProjectName(Connection connection) throws SQLException {
        String insertSQL = "INSERT INTO project_name_setting (id, project_name) VALUES (1, ?)";
        PreparedStatement preparedStatement = connection.prepareStatement(insertSQL);
        preparedStatement.setString(1, DEFAULT_PROJECT_NAME);
        preparedStatement.executeUpdate();
        preparedStatement.close();
        logger.info("Inserted default project name: " + DEFAULT_PROJECT_NAME);
        projectNameMap.put("project_name", DEFAULT_PROJECT_NAME);
    }

    public  String getProjectName() {
    	 // With no map entry this returns "WP500".
    	 return projectNameMap.getOrDefault("project_name", DEFAULT_PROJECT_NAME);
    }

    public  void addProjectNameToMap(String projectName) {
        projectNameMap.put("project_name", projectName);
    }
    /**
     * Returns a JSON object with "status" and "message". optString with a null default gives null
     * when the key is absent, and an empty string is also rejected; for example,
     * {"project_name":""} yields status "error" with "Invalid project name.". Only the table is
     * written here, while the map is set through addProjectNameToMap.
     */
    public JSONObject updateProjectName(JSONObject jsonObject) {
    	JSONObject resultObj = new JSONObject();
        String newProjectName = jsonObject.optString("project_name", null);
        if (newProjectName == null || newProjectName.isEmpty()) {
            logger.error("Invalid project name in JSON object.");
            resultObj.put("status", "error");
            resultObj.put("message", "Invalid project name.");
            return resultObj;
        }

        boolean dbUpdated = updateProjectNameInDatabase(newProjectName);

        if (dbUpdated) {
            resultObj.put("status", "success");
            resultObj.put("message", "Project name successfully updated to: " + newProjectName);
        } else {
            logger.error("Failed to update project name :" + newProjectName);
            resultObj.put("status", "error");
            resultObj.put("message", "Failed to rename project folder.");
        }

        return resultObj;
    }

    /**
     * Returns true only when the UPDATE changes a row. If row 1 does not exist, 0 rows change and
     * the result is false; an SQLException also gives false.
     */
    private boolean updateProjectNameInDatabase(String newProjectName) {
        Connection connection = SQLiteConnector.getConnection();
        boolean result = false;
        try {
            String updateSQL = "UPDATE project_name_setting SET project_name = ? WHERE id = 1";
            PreparedStatement preparedStatement = connection.prepareStatement(updateSQL);
            preparedStatement.setString(1, newProjectName);
            int rowsUpdated = preparedStatement.executeUpdate();
            
            if (rowsUpdated > 0 ) {
               logger.info("Project name successfully updated in the database.");
               result = true; 
              
            } else {
                logger.error("Failed to update project name in the database.");
            }

            preparedStatement.close();
            
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Error updating project name in the database: " + e.getMessage());
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return result;
    }
    
    /**
     * Gives status "success" with "project_name". Otherwise it gives status "error" with a
     * message, for a null or empty stored name, a missing row or an SQLException.
     */
    public JSONObject getProjectNameAsJson() {
    	Connection connection = SQLiteConnector.getConnection();
        JSONObject response = new JSONObject();

        try {
            String querySQL = "SELECT project_name FROM project_name_setting WHERE id = 1";
            PreparedStatement preparedStatement = connection.prepareStatement(querySQL);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                String projectName = resultSet.getString("project_name");
                if (projectName != null && !projectName.isEmpty()) {
                    response.put("status", "success");
                    response.put("project_name", projectName);
                    logger.info("Project name fetched from DB: " + projectName);
                } else {
                    response.put("status", "error");
                    response.put("message", "Project name is empty in the database.");
                    logger.warn("Project name in DB is empty.");
                }
            } else {
                response.put("status", "error");
                response.put("message", "Project name not found.");
                logger.warn("No project name found in DB.");
            }

            resultSet.close();
            preparedStatement.close();
        } catch (SQLException e) {
            response.put("status", "error");
            response.put("message", "Error reading project name from DB: " + e.getMessage());
            logger.error("Error reading project name from DB: " + e);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }

        return response;
    }


    /**
     * If "operation_type" is missing or unknown, an empty JSONObject comes back. JSONObject.put
     * returns the same object, so each branch adds "operation_type" to the result it got.
     */
    public JSONObject sortQueryDbOperation(JSONObject json) throws JSONException {
    	JSONObject ack_res= new JSONObject();
    	if (json.has("operation_type")) {
    		String operation_type=json.getString("operation_type");
    		
    		switch (operation_type) {
			case "get_project_name": {
				ack_res=getProjectNameAsJson();
				ack_res=ack_res.put("operation_type", "get_project_name");
			}
				break;
			case "update_project_name": {
				ack_res =updateProjectName(json);
				ack_res=ack_res.put("operation_type", "update_project_name");
			}
				
				break;
			default:
				break;
			}
    		
    	}
    	
    	
    	return ack_res;
    }
}
