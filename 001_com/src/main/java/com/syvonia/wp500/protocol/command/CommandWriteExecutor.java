/*
 * Takes one write request as JSON text, turns it into a variable write for a controller runtime
 * and reports the outcome over MQTT. run() parses writeResp into a tag-name-to-value map. It then
 * picks the CGI command path or the WebSocket "write2" path from the "straton_protocol" config
 * value. Both paths map six fixed keys (Price, Year, Month, Day, Hour, Min) to fixed uppercase
 * "app." names and match every other key against Service.variableTagMap. One unmatched key blocks
 * the whole write and publishes an error. A successful write publishes an ack carrying the raw
 * request to the topic of the first command entry's broker.
 */
package com.syvonia.wp500.protocol.command;

import com.syvonia.wp500.cgi_command.CGI_Command;
import com.syvonia.wp500.commandSettings.Command;
import com.syvonia.wp500.commandSettings.CommandDbOperations;
import com.syvonia.wp500.events.EventsDbOperation;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.mqttSettings.MQTT_opertions;
import com.syvonia.wp500.protocol.mqtt.MqttExecutor;
import com.syvonia.wp500.protocol.startanWebSocket.StartanWebExecutor;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.util.ConfigClass;
import com.syvonia.wp500.webSocket.WebSocketClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a single write request. run() calls writeResp.isEmpty() before anything else, so
 * setWriteResp must be called before the instance is run.
 */
public class CommandWriteExecutor implements Runnable {
    private static Logger logger = Logger.getLogger(CommandWriteExecutor.class);
    private CGI_Command cgi = CGI_Command.getInstance();
    private static ConfigClass configInstance = ConfigClass.getInstance();
    private EventsDbOperation event = EventsDbOperation.getInstance();
    private CommandDbOperations commandDB = CommandDbOperations.getInstance();
    private MQTT_opertions mqtt = MQTT_opertions.getInstance();
    /**
     * Static, so it is shared by every instance. Each run overwrites it from the config before
     * reading it.
     */
    private static String stratonProtocol;

    /**
     * Raw request text: a JSON array of objects, each with "tag_name" and "value". It is also
     * copied verbatim into the "data" field of the ack and into the log lines.
     */
    private String writeResp;

    public String getWriteResp() {
        return writeResp;
    }

    public void setWriteResp(String writeResp) {
        this.writeResp = writeResp;
    }

    public void run() {
        // An empty string is only logged. No MQTT message is sent for it.
        if (!writeResp.isEmpty()) {
            try {
                // Example: [{"tag_name":"Price","value":"12.5"},{"tag_name":"speed","value":"3"}]
                // becomes the map {Price=12.5, speed=3}. A missing field or malformed text throws
                // and is caught below.
                JSONArray writeResponseArray = new JSONArray(writeResp.toString());
                HashMap<String, String> storeWriteTag = new HashMap<String, String>();
                for (int i = 0; i < writeResponseArray.length(); i++) {
                    JSONObject jsonObject = writeResponseArray.getJSONObject(i);
                    // A repeated tag_name overwrites the earlier entry, so the last value wins.
                    // Iterating the map later does not keep the request order.
                    storeWriteTag.put(jsonObject.getString("tag_name"), jsonObject.getString("value"));
                }
                // The protocol is read from config on every request, so a config change applies to
                // the next write. A value other than the four listed matches no branch, and the
                // request is dropped without any log.
                stratonProtocol = configInstance.readConfigName("straton_protocol");
                if (stratonProtocol.equalsIgnoreCase("cgi")) {
                    processEachWriteRequestCgi(storeWriteTag);
                } else if (stratonProtocol.equalsIgnoreCase("ws") || stratonProtocol.equalsIgnoreCase("ws_read")
                        || stratonProtocol.equalsIgnoreCase("ws_sub")) {
                    processEachWriteRequestFcgi(storeWriteTag);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Error while Processing write request : " + e);
                FileBasedLogger.error("Application", "Error while Processing write request : " + e,"system");
            }
        } else {
            FileBasedLogger.info("Application", "Empty write request","system");
            logger.info("Empty write request.");
        }
    }

    /**
     * CGI path. It builds one command line of the form
     * QUERY_STRING="t5wcmd=write&app.NAME=value..." t5cgi and hands it to
     * cgi.writeOnVariableUsingCommand. Example: {Price=12.5, speed=3}, with "PRICE" and "SPEED" in
     * the tag map, yields QUERY_STRING="t5wcmd=write&app.PRICE=12.5&app.SPEED=3" t5cgi. The
     * caller's map is modified: each fixed key that was present is removed from it.
     */
    public void processEachWriteRequestCgi(HashMap<String, String> storeWriteTag) {
        try {
            // Check if there are entries in the HashMap
            if (storeWriteTag.size() > 0) {
                // The opening double quote is left open here and closed after the last parameter,
                // so the whole parameter list stays one quoted argument.
                String QUERY_STRING = "QUERY_STRING=\"t5wcmd=write";

                // Flag to track whether all keys are present
                boolean allKeysPresent = true;
                // Append each tag_name to QUERY_STRING in the format &app.<tag_name>=<value>
                // Check if "Price" is present
                if (storeWriteTag.containsKey("Price")) {
                    // Either casing in the tag map is accepted, but the parameter name written is
                    // always the uppercase one.
                    if (Service.variableTagMap.containsKey("Price") || Service.variableTagMap.containsKey("PRICE")) {
                        QUERY_STRING += "&app.PRICE=" + encodeQueryValue(storeWriteTag.get("Price"));
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Price");
                    }
                    // The key is removed whether or not it matched. Removing it stops the generic
                    // loop below from appending it again or reporting it a second time.
                    storeWriteTag.remove("Price");
                }

                // Check if "Year" is present
                if (storeWriteTag.containsKey("Year")) {
                    if (Service.variableTagMap.containsKey("Year") || Service.variableTagMap.containsKey("YEAR")) {
                        QUERY_STRING += "&app.YEAR=" + encodeQueryValue(storeWriteTag.get("Year"));
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Year");
                    }
                    storeWriteTag.remove("Year");
                }

                // Check if "Month" is present
                if (storeWriteTag.containsKey("Month")) {
                    if (Service.variableTagMap.containsKey("Month") || Service.variableTagMap.containsKey("MONTH")) {
                        QUERY_STRING += "&app.MONTH=" + encodeQueryValue(storeWriteTag.get("Month"));
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Month");
                    }
                    storeWriteTag.remove("Month");
                }

                // Check if "Day" is present
                if (storeWriteTag.containsKey("Day")) {
                    if (Service.variableTagMap.containsKey("Day") || Service.variableTagMap.containsKey("DAY")) {
                        QUERY_STRING += "&app.DAY=" + encodeQueryValue(storeWriteTag.get("Day"));
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Day");
                    }
                    storeWriteTag.remove("Day");
                }

                // Check if "Hour" is present
                if (storeWriteTag.containsKey("Hour")) {
                    if (Service.variableTagMap.containsKey("Hour") || Service.variableTagMap.containsKey("HOUR")) {
                        QUERY_STRING += "&app.HOUR=" + encodeQueryValue(storeWriteTag.get("Hour"));
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Hour");
                    }
                    storeWriteTag.remove("Hour");
                }

                // Check if "Min" is present
                if (storeWriteTag.containsKey("Min")) {
                    // "Min" is written as app.MINUTES. The check accepts only "Min" or "MINUTES"
                    // in the tag map, so an entry named "MIN" alone does not match here.
                    if (Service.variableTagMap.containsKey("Min") || Service.variableTagMap.containsKey("MINUTES")) {
                        QUERY_STRING += "&app.MINUTES=" + encodeQueryValue(storeWriteTag.get("Min"));
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Min");
                    }
                    storeWriteTag.remove("Min");
                }

                // Append remaining key-value pairs to QUERY_STRING
                for (Map.Entry<String, String> entry : storeWriteTag.entrySet()) {
                    String key = entry.getKey();
                    if (Service.variableTagMap.containsKey(key)) {
                        QUERY_STRING += "&app." + key + "=" + encodeQueryValue(entry.getValue());
                    } else if (Service.variableTagMap.containsKey(key.toUpperCase())) {
                        QUERY_STRING += "&app." + key.toUpperCase() + "=" + encodeQueryValue(entry.getValue());
                    } else if (Service.variableTagMap.containsKey(key.toLowerCase())) {
                        QUERY_STRING += "&app." + key.toLowerCase() + "=" + encodeQueryValue(entry.getValue());
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage(key);
                    }
                }

                // Close the QUERY_STRING
                QUERY_STRING += "\" t5cgi";

                // Log the updated QUERY_STRING
                logger.debug("Updated QUERY_STRING: " + QUERY_STRING);
                // The full string, including the encoded values, goes to the file log as well as
                // the debug log.
                FileBasedLogger.info("Application", "Updated QUERY_STRING: " + QUERY_STRING,"system");

                // Proceed only if all keys are present
                if (allKeysPresent) {
                    // The boolean returned by the CGI helper alone decides whether an ack is
                    // published.
                    boolean result = cgi.writeOnVariableUsingCommand(QUERY_STRING);
                    logger.debug("result-->" + result);

                    // Process the result
                    if (result) {
                        logger.info("Write successfully for request: " + writeResp);
                        FileBasedLogger.info("Application", "Write successfully for request: " + writeResp,"system");
                        JSONObject ackResponse = new JSONObject();
                        ackResponse.put("ack", "Yes");
                        ackResponse.put("data", writeResp);
                        logger.info("Acknowledge message: " + ackResponse.toString());
                        FileBasedLogger.info("Application", "Acknowledge message: " + ackResponse.toString(),"system");

                        // Publish the acknowledgement to the broker of the first command entry
                        ArrayList<Command> allCommandData = commandDB.getAllCommandData();
                        if (!allCommandData.isEmpty()) {
                            Command command = allCommandData.get(0);
                            String broker_ip = command.getBroker_ip();
                            String publishTopicName = mqtt.getPublishTopicName(broker_ip);
                            if (!publishTopicName.equals("")) {
                                // The MQTT client is looked up by broker IP in
                                // MqttExecutor.serverlistMap. publish() sends only if that client
                                // is connected and logs any error instead of throwing.
                                publish(MqttExecutor.serverlistMap.get(broker_ip), publishTopicName,
                                    ackResponse.toString());
                                logger.info("Acknowledge msg published Successfully to topic: " + publishTopicName
                                        + " msg: " + ackResponse.toString());
                                FileBasedLogger.info("Application", "Acknowledge msg published Successfully to topic: " + publishTopicName
                                        + " msg: " + ackResponse.toString(),"system");
                            }
                        }
                    } else {
                        // A failed CGI write is only logged. No failure message is published to
                        // MQTT.
                        FileBasedLogger.info("Application", "Failed to write Command request: " + writeResp.toString(),"system");
                        logger.info("Failed to write Command request: " + writeResp.toString());
                    }
                } else {
                    FileBasedLogger.info("Application", "Not all keys are present, check logs for missing keys.","system");
                    logger.info("Not all keys are present, check logs for missing keys.");
                }
            } else {
                FileBasedLogger.info("Application", "Empty write tag list.","system");
                logger.info("Empty write tag list.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileBasedLogger.error("Application", "Error while processing Each write request: " + e,"system");
            logger.error("Error while processing Each write request: " + e);
        }
    }

    // Helper method to encode a value for the CGI query string
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Helper method to publish missing key message
    private void publishMissingKeyMessage(String key) {
        logger.error("Key not found in write string : " + key);
        FileBasedLogger.warn("Application", "Key not found in write string : " + key,"system");
        JSONObject errorMessage = new JSONObject();
        errorMessage.put("error", "Key not found");
        errorMessage.put("missing_key", key);

        // Publish the error to the broker of the first command entry
        ArrayList<Command> allCommandData = commandDB.getAllCommandData();
        if (!allCommandData.isEmpty()) {
            Command command = allCommandData.get(0);
            String broker_ip = command.getBroker_ip();
            String publishTopicName = mqtt.getPublishTopicName(broker_ip);
            if (!publishTopicName.equals("")) {
                publish(MqttExecutor.serverlistMap.get(broker_ip), publishTopicName,
                        errorMessage.toString());
                logger.info("Error msg published Successfully to topic: " + publishTopicName
                        + " msg: " + errorMessage.toString());
                FileBasedLogger.info("Application", "Error msg published Successfully to topic: " + publishTopicName
                        + " msg: " + errorMessage.toString(),"system");
            }
        }
    }

    /**
     * Sends the text as one MQTT message and never throws. Any failure is printed and logged, so
     * the write flow carries on whether or not the message went out.
     */
    private void publish(MqttClient client, String topic, String content) {
        MqttMessage message = new MqttMessage();
        // getBytes() with no argument uses the platform default charset.
        message.setPayload(content.getBytes());
        // QoS 2 asks the broker for exactly-once delivery.
        message.setQos(2);
        try {
            // A disconnected client is skipped silently: there is no send, no retry and no log
            // line.
            if (client.isConnected()) {
                client.publish(topic, message);
            }
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
            logger.error("Error publish function of command : " + e);
            FileBasedLogger.error("Application", "Error publish function of command : " + e,"system");
        } catch (MqttException e) {
            e.printStackTrace();
            logger.error("Error publish function of command  : " + e);
            FileBasedLogger.error("Application", "Error publish function of command : " + e,"system");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error publish function of command  : " + e);
            FileBasedLogger.error("Application", "Error publish function of command : " + e,"system");
        }
    }

    /**
     * WebSocket path. It applies the same key rules as the CGI path but builds
     * {"cmd":"write2","data":[{"name":"app.PRICE","value":"12.5"},...]} and sends it to
     * Service.webSocketUrl. Values go in as JSON strings without URL encoding, because JSON
     * escaping keeps them intact. The caller's map is modified in the same way. The finally block
     * runs StartanWebExecutor.retrieveAndProcessJSONArray after every outcome.
     */
    public void processEachWriteRequestFcgi(HashMap<String, String> storeWriteTag) {
        try {
            // Check if there are entries in the HashMap
            if (storeWriteTag.size() > 0) {
                JSONObject json = new JSONObject();
                json.put("cmd", "write2");

                // Create the data array
                JSONArray dataArray = new JSONArray();

                // Flag to track whether all keys are present
                boolean allKeysPresent = true;

                // Check if "Price" is present
                if (storeWriteTag.containsKey("Price")) {
                    if (Service.variableTagMap.containsKey("Price") || Service.variableTagMap.containsKey("PRICE")) {
                        JSONObject dataObject = new JSONObject();
                        // The variable name is fixed as app.PRICE, whatever casing matched in the
                        // tag map.
                        dataObject.put("name", "app.PRICE");
                        dataObject.put("value", storeWriteTag.get("Price"));
                        dataArray.put(dataObject);
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Price");
                    }
                    storeWriteTag.remove("Price");
                }

                // Check if "Year" is present
                if (storeWriteTag.containsKey("Year")) {
                    if (Service.variableTagMap.containsKey("Year") || Service.variableTagMap.containsKey("YEAR")) {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("name", "app.YEAR");
                        dataObject.put("value", storeWriteTag.get("Year"));
                        dataArray.put(dataObject);
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Year");
                    }
                    storeWriteTag.remove("Year");
                }

                // Check if "Month" is present
                if (storeWriteTag.containsKey("Month")) {
                    if (Service.variableTagMap.containsKey("Month") || Service.variableTagMap.containsKey("MONTH")) {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("name", "app.MONTH");
                        dataObject.put("value", storeWriteTag.get("Month"));
                        dataArray.put(dataObject);
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Month");
                    }
                    storeWriteTag.remove("Month");
                }

                // Check if "Day" is present
                if (storeWriteTag.containsKey("Day")) {
                    if (Service.variableTagMap.containsKey("Day") || Service.variableTagMap.containsKey("DAY")) {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("name", "app.DAY");
                        dataObject.put("value", storeWriteTag.get("Day"));
                        dataArray.put(dataObject);
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Day");
                    }
                    storeWriteTag.remove("Day");
                }

                // Check if "Hour" is present
                if (storeWriteTag.containsKey("Hour")) {
                    if (Service.variableTagMap.containsKey("Hour") || Service.variableTagMap.containsKey("HOUR")) {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("name", "app.HOUR");
                        dataObject.put("value", storeWriteTag.get("Hour"));
                        dataArray.put(dataObject);
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Hour");
                    }
                    storeWriteTag.remove("Hour");
                }

                // Check if "Min" is present
                if (storeWriteTag.containsKey("Min")) {
                    // As on the CGI path, "Min" becomes app.MINUTES, and only "Min" or "MINUTES"
                    // in the tag map count as a match.
                    if (Service.variableTagMap.containsKey("Min") || Service.variableTagMap.containsKey("MINUTES")) {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("name", "app.MINUTES");
                        dataObject.put("value", storeWriteTag.get("Min"));
                        dataArray.put(dataObject);
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage("Min");
                    }
                    storeWriteTag.remove("Min");
                }

                // Append remaining key-value pairs to the data array
                for (Map.Entry<String, String> entry : storeWriteTag.entrySet()) {
                    String key = entry.getKey();
                    if (Service.variableTagMap.containsKey(key)) {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("name", "app." + key);
                        dataObject.put("value", entry.getValue());
                        dataArray.put(dataObject);
                    } else if (Service.variableTagMap.containsKey(key.toUpperCase())) {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("name", "app." + key.toUpperCase());
                        dataObject.put("value", entry.getValue());
                        dataArray.put(dataObject);
                    } else if (Service.variableTagMap.containsKey(key.toLowerCase())) {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("name", "app." + key.toLowerCase());
                        dataObject.put("value", entry.getValue());
                        dataArray.put(dataObject);
                    } else {
                        allKeysPresent = false;
                        publishMissingKeyMessage(key);
                    }
                }

                // Add the data array to the main JSON object
                json.put("data", dataArray);

                // Convert the JSON object to a string and log it
                String jsonString = json.toString();
                // The request body goes only to the debug log here, not to the file log.
                logger.debug("Updated JSON string: " + jsonString);

                // Proceed only if all keys are present
                if (allKeysPresent) {
                    // A null response is treated as a failed write.
                    String response = WebSocketClient.sendJsonAndGetResponse(Service.webSocketUrl, jsonString);
                    if (response != null) {
                        // A reply that is not JSON throws, is caught below, and no ack is sent.
                        JSONObject responseJson = new JSONObject(response);
                        // Only an "error" value of 200 counts as success. Any other code skips the
                        // acknowledgement and logs the failed write. A missing "error" field throws
                        // and is caught below.
                        if (responseJson.getInt("error") == 200) {
                            logger.info("Write successfully for request: " + writeResp);
                            FileBasedLogger.info("Application", "Write successfully for request: " + writeResp, "system");
                            JSONObject ackResponse = new JSONObject();
                            ackResponse.put("ack", "Yes");
                            ackResponse.put("data", writeResp);
                            // On this path the ack text is logged only through log4j.
                            logger.info("Acknowledge message: " + ackResponse.toString());

                            // Publish the acknowledgement to the broker of the first command entry
                            ArrayList<Command> allCommandData = commandDB.getAllCommandData();
                            if (!allCommandData.isEmpty()) {
                                Command command = allCommandData.get(0);
                                String broker_ip = command.getBroker_ip();
                                String publishTopicName = mqtt.getPublishTopicName(broker_ip);
                                if (!publishTopicName.equals("")) {
                                    publish(MqttExecutor.serverlistMap.get(broker_ip), publishTopicName,
                                            ackResponse.toString());
                                    logger.info("Acknowledge msg published Successfully to topic: " + publishTopicName
                                            + " msg: " + ackResponse.toString());
                                    FileBasedLogger.info("Application", "Acknowledge msg published Successfully to topic: " + publishTopicName
                                            + " msg: " + ackResponse.toString(), "system");
                                }
                            }
                        } else {
                            logger.info("Failed to write Command request: " + writeResp.toString() + " response: " + response);
                            FileBasedLogger.info("Application", "Failed to write Command request: " + writeResp.toString() + " response: " + response, "system");
                        }
                    } else {
                        logger.info("Failed to write Command request: " + writeResp.toString());
                        FileBasedLogger.info("Application", "Failed to write Command request: " + writeResp.toString(),"system");
                    }
                } else {
                    logger.info("Not all keys are present, check logs for missing keys.");
                    FileBasedLogger.info("Application", "Not all keys are present, check logs for missing keys.","system");
                }
            } else {
                logger.info("Empty write tag list.");
                FileBasedLogger.info("Application", "Empty write tag list.","system");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error while processing Each write request: " + e);
            FileBasedLogger.error("Application", "Error while processing Each write request: " + e,"system");
        } finally{
            // Runs after success, failure, missing keys, an empty map or an exception alike, so it
            // follows every WebSocket-path write attempt.
            StartanWebExecutor.retrieveAndProcessJSONArray();
        }
    }
}
