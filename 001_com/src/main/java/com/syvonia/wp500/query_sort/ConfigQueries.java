/*
 * Routes configuration requests for six settings areas to their database-operation singletons,
 * picking the handler from the request's protocol_type and operation_type and gating each call on
 * the caller's role. The constructor fetches all six singletons once, and getInstance creates one
 * shared ConfigQueries on its first call. sortQueryUingProtocol returns whatever the chosen
 * handler returns, or an object filled by setAccessDeniedResponse when the role check fails. Any
 * combination it does not recognise yields an empty JSONObject.
 */
package com.syvonia.wp500.query_sort;

import com.syvonia.wp500.alarmSettings.AlarmDbOperation;
import com.syvonia.wp500.commandSettings.CommandDbOperations;
import com.syvonia.wp500.dispensorSettings.DispensorTriggerDb_Operations;
import com.syvonia.wp500.jsonBuilderSettings.JsonBuilder_operation;
import com.syvonia.wp500.mqttSettings.MQTT_opertions;
import com.syvonia.wp500.smtpSettings.SmtpDbOperation;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigQueries {

    /**
     * Set on the first getInstance call and returned on every later one; the constructor is
     * public, so new ConfigQueries() builds a separate object.
     */
    private static ConfigQueries instance = null;

    /**
     * Each of these six fields holds the handler for one protocol_type and is used by every
     * request of that type.
     */
    private MQTT_opertions mqtt;

    private JsonBuilder_operation jsonbuilder;

    private DispensorTriggerDb_Operations dispensor;

    private AlarmDbOperation alarm;

    private CommandDbOperations command;

    private SmtpDbOperation smtp;

    /**
     * All six handlers are fetched here when the object is built, not on each request.
     */
    public ConfigQueries() {
        mqtt = MQTT_opertions.getInstance();
        jsonbuilder = JsonBuilder_operation.getInstance();
        dispensor = DispensorTriggerDb_Operations.getInstance();
        alarm = AlarmDbOperation.getInstance();
        command = CommandDbOperations.getInstance();
        smtp = SmtpDbOperation.getInstance();
    }

    public static ConfigQueries getInstance() {
        // The object is created on the first call only; later calls return that same object.
        if (instance == null) {
            instance = new ConfigQueries();
        }
        return instance;
    }

    /**
     * Protocol and operation keys match case-sensitively, while roles match case-insensitively,
     * and userRole must be non-null because equalsIgnoreCase is called on it. For example, "mqtt"
     * with "get_query" and role "Operator" passes the read check and returns
     * mqtt.getAllMqttData(json) as the reply.
     */
    public JSONObject sortQueryUingProtocol(JSONObject json, String user, String userRole) throws JSONException {
        JSONObject ack_res = new JSONObject();
        // Without protocol_type nothing is dispatched, and the empty ack_res created above is
        // returned.
        if (json.has("protocol_type")) {
            String protocol_type = json.getString("protocol_type");

            // A protocol_type not listed here, such as "MQTT" in upper case, matches no case and
            // also returns the empty object.
            switch (protocol_type) {

                case "mqtt":
                    // Every protocol case repeats this guard: a missing or unlisted operation_type
                    // leaves ack_res empty, so {"protocol_type":"mqtt"} alone returns {}.
                    if (json.has("operation_type")) {
                        String operation_type = json.getString("operation_type");
                        switch (operation_type) {
                            case "add_query":
                                // Add, update and delete allow only admin or engineer. Any other
                                // role gets a reply with status "fail" and the message instead of
                                // a handler call.
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = mqtt.insertMqttData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                // Each inner break is needed; without it an allowed add would fall
                                // into update_query and run that handler as well.
                                break;

                            case "update_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = mqtt.updateMqttData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;

                            case "delete_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = mqtt.deleteMqttData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;

                            case "get_query":
                                // Reads also admit operator, so admin, operator and engineer may
                                // call get_query.
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("engineer")) {
                                    // The MQTT list call receives only the request and not the
                                    // user, unlike the get_query of the other areas apart from
                                    // smtp.
                                    ack_res = mqtt.getAllMqttData(json);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers and Viewer can perform operation.");
                                }
                                break;

                            case "get_crt_files":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("engineer")) {
                                    // get_crt_files is routed only under mqtt and uses the same
                                    // role rule as get_query.
                                    ack_res = mqtt.getCrtCertificatesFromfolers(json);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers and Viewer can perform operation.");
                                }
                                break;

                        }
                    }
                    // This outer break stops mqtt from falling into json_builder; without it, an
                    // mqtt request would also be matched against the json_builder operations.
                    break;

                // json_builder follows the same role rules as mqtt, and its four query operations
                // pass both the request and the user.
                case "json_builder":
                    if (json.has("operation_type")) {
                        String operation_type = json.getString("operation_type");
                        switch (operation_type) {
                            case "add_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = jsonbuilder.insertJSONBuilderData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;

                            case "update_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = jsonbuilder.updateJsonBuilderData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;
                            case "delete_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = jsonbuilder.deleteJsonBuilderData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;
                            case "get_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = jsonbuilder.getAllJsonBuilderData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers and Viewer can perform operation.");
                                }
                                break;

                            // get_broker_ip is routed only under json_builder and uses the
                            // read-level role rule.
                            case "get_broker_ip":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = jsonbuilder.getBrokerIpDetailsFromMqtt(json);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers and Viewer can perform operation.");
                                }
                                break;

                        }
                    }
                    break;

                // The accepted key is "dispenser", matched exactly, and it is served by the
                // dispensor handler with the same role rules as mqtt.
                case "dispenser":
                    if (json.has("operation_type")) {
                        String operation_type = json.getString("operation_type");
                        switch (operation_type) {
                            case "add_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = dispensor.insertDispenserData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;

                            case "update_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = dispensor.updateDispenserData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;
                            case "delete_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = dispensor.deleteDispenserData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;
                            case "get_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("engineer")) {
                                    // The dispenser list call receives the user as well as the
                                    // request.
                                    ack_res = dispensor.getAllDispenserData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers and Viewer can perform operation.");
                                }
                                break;

                        }
                    }
                    break;

                // Alarm requests reach the alarm handler, but adding uses a narrower role rule
                // than its update and delete.
                case "alarm":
                    if (json.has("operation_type")) {
                        String operation_type = json.getString("operation_type");
                        switch (operation_type) {
                            case "add_query":
                                // Only admin may add an alarm; engineer gets the access-denied
                                // reply here, while update_query and delete_query below still
                                // accept engineer.
                                if (userRole.equalsIgnoreCase("admin")) {
                                    ack_res = alarm.insertAlarmData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;

                            case "update_query":
                                // From here on, alarm operations use the usual rules: engineer may
                                // update and delete, and operator may read.
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = alarm.updateAlarmData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;
                            case "delete_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = alarm.deleteAlarmData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;
                            case "get_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = alarm.getAllAlarmData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers and Viewer can perform operation.");
                                }
                                break;

                        }
                    }
                    break;

                // Command entries follow the common rules, and each of the four calls passes the
                // request and the user.
                case "command":
                    if (json.has("operation_type")) {
                        String operation_type = json.getString("operation_type");
                        switch (operation_type) {
                            case "add_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = command.insertCommandData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;

                            case "update_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = command.updateCommandData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;
                            case "delete_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = command.deleteCommandData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;
                            case "get_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = command.getAllCommandData(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers and Viewer can perform operation.");
                                }
                                break;

                        }
                    }
                    break;

                // smtp uses the common role rules, but its handler calls take fewer arguments than
                // the others.
                case "smtp":
                    if (json.has("operation_type")) {
                        String operation_type = json.getString("operation_type");
                        switch (operation_type) {
                            case "add_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = smtp.insertSmtpSetting(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;

                            case "update_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    ack_res = smtp.updateSmtpSetting(json, user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;
                            case "delete_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("engineer")) {
                                    // Delete hands only the user to deleteSmtpSetting, so nothing
                                    // from the request body beyond the routing keys reaches it.
                                    ack_res = smtp.deleteSmtpSetting(user);
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers can perform operation.");
                                }
                                break;
                            case "get_query":
                                if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("engineer")) {
                                    // Read calls getSmtpSetting with no arguments, so neither the
                                    // request nor the user is passed.
                                    ack_res = smtp.getSmtpSetting();
                                } else {
                                    setAccessDeniedResponse(ack_res, "Access denied. Only Administrators and Engineers and Viewer can perform operation.");
                                }
                                break;

                        }
                    }
                    break;
            }
        }

        // ack_res is the handler's object, the denial object or the empty object from the start,
        // depending on the branch taken.
        return ack_res;
    }

    /**
     * Puts "status" as "fail" and the given text under "msg" into the passed object,
     * overwriting any existing values for those keys.
     */
    private void setAccessDeniedResponse(JSONObject ackRes, String message) throws JSONException {
        // Every caller passes the still-empty ack_res, so a denial reply carries exactly the keys
        // status and msg.
        ackRes.put("status", "fail");
        ackRes.put("msg", message);
    }
}
