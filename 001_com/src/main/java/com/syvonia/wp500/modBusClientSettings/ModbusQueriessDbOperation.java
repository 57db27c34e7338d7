/*
 * Stores Modbus query definitions in a SQLite table, returns them, and reads cached register
 * values for one query. Requests arrive as JSON at sortQueryDbOperation, which picks insert,
 * update, delete, list or debug by operation_type and tags the reply with that type. Every column
 * except id is written through the inherited encrypt and read back through decrypt, so rows must
 * be written and read through these methods. Each database method takes its own connection from
 * SQLiteConnector and closes it in finally. The debug path uses no database: getRegList picks the
 * addresses, and the values come from TcpModbusExecuter.tagHashmap.
 */
package com.syvonia.wp500.modBusClientSettings;

import com.syvonia.wp500.protocol.modbusClient.ModbusQueries;
import com.syvonia.wp500.protocol.modbusClient.TcpModbusExecuter;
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
 * Single shared instance: callers use getInstance, whose first call runs the constructor and with
 * it the CREATE TABLE attempt.
 */
public class ModbusQueriessDbOperation extends Security {

    private static Logger logger = Logger.getLogger(ModbusQueriessDbOperation.class);

    /**
     * Created lazily by getInstance and null until that first call.
     */
    private static ModbusQueriessDbOperation instance = null;

    // A Modbus register table is addressed with 16 bits, so it holds at most 65536 registers.
    private static final long MODBUS_REGISTER_SPACE = 65536L;

    /**
     * Private so that getInstance is the way in; building the object first tries to create the
     * table.
     */
    private ModbusQueriessDbOperation() {
        createModbusQueriessTable();
    }

    public static ModbusQueriessDbOperation getInstance() {
        if (instance == null) instance = new ModbusQueriessDbOperation();
        return instance;
    }

    /**
     * Issues a plain CREATE TABLE with no existence check, so on a database that already has the
     * table SQLite throws, the SQLException is printed and logged, and the existing rows stay as
     * they are. Every column but id is TEXT because the stored values are the strings returned by
     * encrypt, even for numeric fields such as slave_id.
     */
    public void createModbusQueriessTable() {
        Connection connection = SQLiteConnector.getConnection();
        try {
            Statement statement = connection.createStatement();
            String sql = "CREATE TABLE `Modbus_Queriess` (" +
                    "`id`    INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "`device_name`    TEXT," +
                    "`queries_name`    TEXT," +
                    "`slave_id`    TEXT," +
                    "`function_code`    TEXT," +
                    "`data_type`    TEXT," +
                    "`start_address`    TEXT," +
                    "`no_of_register`    TEXT," +
                    "`status`    TEXT" +
                    ");";
            statement.execute(sql);
            statement.close();
            System.out.println("Modbus queries table created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Error while creating modbus queries table: " + e);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
    }

    /**
     * Expects all eight keys in json; a missing key makes getString throw before executeUpdate,
     * outside the SQLException catch, so the caller gets that exception instead of a fail reply.
     * Returns status success or fail with a msg; the new id comes from AUTOINCREMENT and is not
     * put in the reply.
     */
    public JSONObject insertModbusQuery(JSONObject json) {
        JSONObject resultObj = new JSONObject();
        Connection connection = SQLiteConnector.getConnection();
        PreparedStatement preparedStatement = null;
        try {
            String sql = "INSERT INTO Modbus_Queriess (device_name, queries_name, slave_id, function_code, data_type, start_address, no_of_register, status) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            preparedStatement = connection.prepareStatement(sql);
            // Each value is encrypted on its own in column order; placeholders 1 to 8 must line up
            // with the column list in the INSERT.
            preparedStatement.setString(1, encrypt(json.getString("device_name")));
            preparedStatement.setString(2, encrypt(json.getString("queries_name")));
            preparedStatement.setString(3, encrypt(json.getString("slave_id")));
            preparedStatement.setString(4, encrypt(json.getString("function_code")));
            preparedStatement.setString(5, encrypt(json.getString("data_type")));
            preparedStatement.setString(6, encrypt(json.getString("start_address")));
            preparedStatement.setString(7, encrypt(json.getString("no_of_register")));
            preparedStatement.setString(8, encrypt(json.getString("status")));

            // Execute the query
            preparedStatement.executeUpdate();
            preparedStatement.close();

            resultObj.put("status", "success");
            resultObj.put("msg", "Modbus query inserted successfully.");

            System.out.println("Modbus query inserted successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
            resultObj.put("status", "fail");
            resultObj.put("msg", "Failed to insert Modbus query. Please try again.");

            logger.error("Error while inserting modbus query: " + e);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return resultObj;
    }

    /**
     * Deletes by the integer id only; zero affected rows means no row had that id and is reported
     * as fail, so deleting the same id twice fails the second time.
     */
    public JSONObject deleteModbusQuery(JSONObject json) {
        JSONObject resultObj = new JSONObject();
        Connection connection = SQLiteConnector.getConnection();
        PreparedStatement preparedStatement = null;
        try {
            String sql = "DELETE FROM Modbus_Queriess WHERE id = ?";
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setInt(1, json.getInt("id"));

            // Execute the query
            int rowsDeleted = preparedStatement.executeUpdate();

            if (rowsDeleted > 0) {
                resultObj.put("status", "success");
                resultObj.put("msg", "Modbus query deleted successfully.");
            } else {
                resultObj.put("status", "fail");
                resultObj.put("msg", "No Modbus query found with the given ID.");
            }

        } catch (SQLException e) {
            e.printStackTrace();
            resultObj.put("status", "fail");
            resultObj.put("msg", "Failed to delete Modbus query. Please try again.");

            logger.error("Error while deleting modbus query: " + e);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return resultObj;
    }

    /**
     * Overwrites all eight columns of the row with the given id, so the caller must send every
     * field, not only the changed ones; a missing key throws as in insertModbusQuery.
     */
    public JSONObject updateModbusQuery(JSONObject json) {
        JSONObject resultObj = new JSONObject();
        Connection connection = SQLiteConnector.getConnection();
        PreparedStatement preparedStatement = null;
        try {
            String sql = "UPDATE Modbus_Queriess SET device_name = ?, queries_name = ?, slave_id = ?, function_code = ?, data_type = ?, start_address = ?, no_of_register = ?, status = ? WHERE id = ?";
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, encrypt(json.getString("device_name")));
            preparedStatement.setString(2, encrypt(json.getString("queries_name")));
            preparedStatement.setString(3, encrypt(json.getString("slave_id")));
            preparedStatement.setString(4, encrypt(json.getString("function_code")));
            preparedStatement.setString(5, encrypt(json.getString("data_type")));
            preparedStatement.setString(6, encrypt(json.getString("start_address")));
            preparedStatement.setString(7, encrypt(json.getString("no_of_register")));
            preparedStatement.setString(8, encrypt(json.getString("status")));
            // The id is the ninth placeholder because the WHERE clause comes after the eight SET
            // values.
            preparedStatement.setInt(9, json.getInt("id"));

            // Execute the query
            int rowsUpdated = preparedStatement.executeUpdate();

            // Zero rows means the id did not exist; UPDATE adds no row in that case.
            if (rowsUpdated > 0) {
                resultObj.put("status", "success");
                resultObj.put("msg", "Modbus query updated successfully.");
            } else {
                resultObj.put("status", "fail");
                resultObj.put("msg", "No Modbus query found with the given ID.");
            }

        } catch (SQLException e) {
            e.printStackTrace();
            resultObj.put("status", "fail");
            resultObj.put("msg", "Failed to update Modbus query. Please try again.");

            logger.error("Error while updating modbus query: " + e);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return resultObj;
    }

    /**
     * Builds typed ModbusQueries objects: after decrypting, slave_id is parsed as int and
     * start_address and no_of_register as long, so a stored value that is not a number makes the
     * parse throw NumberFormatException, which the SQLException catch does not handle. On an
     * SQLException the rows read so far are returned.
     */
    public ArrayList<ModbusQueries> getAllModbusQueries() {
        ArrayList<ModbusQueries> queriesList = new ArrayList<>();
        Connection connection = SQLiteConnector.getConnection();
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.createStatement();
            String sql = "SELECT * FROM Modbus_Queriess";
            resultSet = statement.executeQuery(sql);
            while (resultSet.next()) {
                ModbusQueries query = new ModbusQueries();
                query.setId(resultSet.getInt("id"));
                query.setDevice_name(decrypt(resultSet.getString("device_name")));
                query.setQueries_name(decrypt(resultSet.getString("queries_name")));
                query.setSlave_id(Integer.parseInt(decrypt(resultSet.getString("slave_id"))));
                query.setFunction_code(decrypt(resultSet.getString("function_code")));
                query.setData_type(decrypt(resultSet.getString("data_type")));
                query.setStart_address(Long.parseLong(decrypt(resultSet.getString("start_address"))));
                query.setNo_of_register(Long.parseLong(decrypt(resultSet.getString("no_of_register"))));
                query.setStatus(decrypt(resultSet.getString("status")));
                queriesList.add(query);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return queriesList;
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return queriesList;
    }

    /**
     * Runs the same query as getAllModbusQueries but keeps every decrypted value as a string and
     * returns a bare array with no status; on an SQLException it returns the rows gathered so far,
     * possibly none.
     */
    public JSONArray getAllModbusQueriesAsJsonArray() {
        JSONArray jsonArray = new JSONArray();
        Connection connection = SQLiteConnector.getConnection();
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.createStatement();
            String sql = "SELECT * FROM Modbus_Queriess";
            resultSet = statement.executeQuery(sql);
            while (resultSet.next()) {
                JSONObject queryJson = new JSONObject();
                queryJson.put("id", resultSet.getInt("id"));
                queryJson.put("device_name", decrypt(resultSet.getString("device_name")));
                queryJson.put("queries_name", decrypt(resultSet.getString("queries_name")));
                queryJson.put("slave_id", decrypt(resultSet.getString("slave_id")));
                queryJson.put("function_code", decrypt(resultSet.getString("function_code")));
                queryJson.put("data_type", decrypt(resultSet.getString("data_type")));
                queryJson.put("start_address", decrypt(resultSet.getString("start_address")));
                queryJson.put("no_of_register", decrypt(resultSet.getString("no_of_register")));
                queryJson.put("status", decrypt(resultSet.getString("status")));
                jsonArray.put(queryJson);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return jsonArray;
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return jsonArray;
    }

    /**
     * Wraps the list in a reply with resultArray, status and msg for sortQueryDbOperation. On an
     * SQLException the status is "error", not "fail" as in the write methods, the msg carries the
     * driver's text, and resultArray is absent.
     */
    public JSONObject getAllModbusQueriesAsJsonObj() {
        JSONArray jsonArray = new JSONArray();
        JSONObject resultObj = new JSONObject();
        Connection connection = SQLiteConnector.getConnection();
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            statement = connection.createStatement();
            String sql = "SELECT * FROM Modbus_Queriess";
            resultSet = statement.executeQuery(sql);

            while (resultSet.next()) {
                JSONObject queryJson = new JSONObject();
                queryJson.put("id", resultSet.getInt("id"));
                queryJson.put("device_name", decrypt(resultSet.getString("device_name")));
                queryJson.put("queries_name", decrypt(resultSet.getString("queries_name")));
                queryJson.put("slave_id", decrypt(resultSet.getString("slave_id")));
                queryJson.put("function_code", decrypt(resultSet.getString("function_code")));
                queryJson.put("data_type", decrypt(resultSet.getString("data_type")));
                queryJson.put("start_address", decrypt(resultSet.getString("start_address")));
                queryJson.put("no_of_register", decrypt(resultSet.getString("no_of_register")));
                queryJson.put("status", decrypt(resultSet.getString("status")));
                jsonArray.put(queryJson);
            }

            // The result set and statement are closed here only on the success path; the
            // connection is closed in finally on both paths.
            resultSet.close();
            statement.close();
            resultObj.put("resultArray", jsonArray);
            resultObj.put("status", "success");
            resultObj.put("msg", "Retrieved all Modbus queries successfully.");

        } catch (SQLException e) {
            e.printStackTrace();
            resultObj.put("status", "error");
            resultObj.put("msg", "Failed to retrieve Modbus queries: " + e.getMessage());
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        System.out.println("result : " + resultObj);
        return resultObj;
    }

    /**
     * Reads cached values for one query's registers without touching the database or the device.
     * An address with no entry in tagHashmap reports 0.0, so a zero can mean a real reading of
     * zero or no reading at all. Example: device D1, query Q1, start 100, count 4, swap_float
     * gives addresses 100 and 102, looked up as D1_Q1_100 and D1_Q1_102.
     */
    public JSONObject modbusDebugQuery(JSONObject json) {
        JSONObject resultObj = new JSONObject();
        try {
            String deviceName = json.getString("device_name");
            String queriesName = json.getString("queries_name");
            String startAddress = json.getString("start_address"); // get start address from json
            String noOfRegister = json.getString("no_of_register"); // get no_of_register from json
            String dataType = json.getString("data_type"); // get data_type from json

            // Device and query name joined by an underscore form the prefix; the address is
            // appended for each register below.
            String key = deviceName + "_" + queriesName;

            JSONArray dataArray = new JSONArray();
            long registerCount = Long.parseLong(noOfRegister);
            // Rejects counts above the register space before the list is built, which bounds the
            // address list and the map lookups; a zero or negative count passes and yields an
            // empty register_values array.
            if (registerCount > MODBUS_REGISTER_SPACE) {
                throw new IllegalArgumentException(" no_of_register must not exceed " + MODBUS_REGISTER_SPACE + ".");
            }
            ArrayList<Long> regList = getRegList(Long.parseLong(startAddress), registerCount, dataType);

            for (Long reg : regList) {
                JSONObject registerValues = new JSONObject();
                // getOrDefault gives 0.0 instead of null for addresses that have no stored value.
                double value = TcpModbusExecuter.tagHashmap.getOrDefault(key + "_" + reg, 0.0);
                registerValues.put("address", reg.longValue());
                registerValues.put("value", value);
                dataArray.put(registerValues);
            }

            resultObj.put("register_values", dataArray);
            resultObj.put("status", "success");
            resultObj.put("msg", "Successfully fetched address and value list.");
        } catch (Exception e) {
            resultObj.put("status", "fail");
            resultObj.put("msg", "Error while fetching modbus address list." + e.getMessage());
        }
        System.out.println("resultObj-->" + resultObj);
        return resultObj;
    }

    /**
     * Returns the address at which each value starts. Float and long types span two registers, so
     * their loops advance i twice per pass; integer and boolean take one register each. Example:
     * start 40, count 5, non_swap_long gives i = 0, 2, 4 and addresses 40, 42, 44, so an odd count
     * still lists a start address for its last register. A dataType the switch does not name
     * matches no case and returns an empty list.
     */
    public ArrayList<Long> getRegList(long startReg, long noOfReg, String dataType) {
        ArrayList<Long> longList = new ArrayList<>();

        switch (dataType) {
            case "swap_float":
                // i++, i++ steps by two, while the bound stays the register count, not the value
                // count.
                for (long i = 0; i < noOfReg; i++, i++) {
                    longList.add(startReg + i);
                }
                break;
            case "non_swap_float":
                for (long i = 0; i < noOfReg; i++, i++) {
                    longList.add(startReg + i);
                }
                break;
            case "swap_long":
                for (long i = 0; i < noOfReg; i++, i++) {
                    longList.add(startReg + i);
                }
                break;
            case "non_swap_long":
                for (long i = 0; i < noOfReg; i++, i++) {
                    longList.add(startReg + i);
                }
                break;
            case "integer":
                for (long i = 0; i < noOfReg; i++) {
                    longList.add(startReg + i);
                }
                break;
            case "boolean":
                for (long i = 0; i < noOfReg; i++) {
                    longList.add(startReg + i);
                }
                break;
        }

        return longList;
    }

    /**
     * Dispatches on operation_type and adds that same type to the reply so the caller can match it
     * to its request. A missing or unknown operation_type returns an empty JSONObject with no
     * status or msg.
     */
    public JSONObject sortQueryDbOperation(JSONObject json) throws JSONException {
        JSONObject ack_res = new JSONObject();
        if (json.has("operation_type")) {
            String operation_type = json.getString("operation_type");
            switch (operation_type) {
                case "insert_modbusQuery_data":
                    ack_res = insertModbusQuery(json);
                    ack_res.put("operation_type", "insert_modbusQuery_data");
                    break;
                case "update_modbusQuery_data":
                    ack_res = updateModbusQuery(json);
                    ack_res.put("operation_type", "update_modbusQuery_data");
                    break;
                case "delete_modbusQuery_data":
                    ack_res = deleteModbusQuery(json);
                    ack_res.put("operation_type", "delete_modbusQuery_data");
                    break;
                case "get_modbusQuery_data":
                    ack_res = getAllModbusQueriesAsJsonObj();
                    // put returns the same JSONObject, so this assignment keeps ack_res pointing
                    // at the reply from getAllModbusQueriesAsJsonObj.
                    ack_res = ack_res.put("operation_type", "get_modbusQuery_data");
                    break;

                case "get_modbusDebugQuery_data":
                    ack_res = modbusDebugQuery(json);
                    ack_res = ack_res.put("operation_type", "get_modbusDebugQuery_data");
                    break;
            }
        }
        return ack_res;
    }

}
