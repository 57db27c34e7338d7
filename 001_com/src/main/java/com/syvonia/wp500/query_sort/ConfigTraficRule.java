/*
 * Routes firewall requests to the iptables and general-settings singletons and turns their results
 * into JSON replies. Rule requests go through sortQueryUingTraficRule by their "operation_type"
 * key with no role check. General-setting requests go through
 * sortQueryUingTraficRuleByGenralSetting, which checks the caller's role before each call and, on
 * refusal, fills the reply with a denial message. Listing rules reads a user's current rule set
 * and copies each Rule's fields into a JSON array. Interface names are mapped to numeric indexes
 * before inserts and updates reach the general-settings layer.
 */
package com.syvonia.wp500.query_sort;

import com.syvonia.wp500.IptablesSetting.GenralSettingsOperation;
import com.syvonia.wp500.IptablesSetting.IptablesManager;
import com.syvonia.wp500.IptablesSetting.Rule;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigTraficRule {
    /**
     * Singleton pattern instance
     */
    private static ConfigTraficRule instance = null;

    /**
     * log4j logger object
     */
    private Logger logger;

    /**
     * Iptables manger object used for Iptables operation
     */
    private IptablesManager iptableManger;

    /**
     * General Settings Op object for firewal general setting
     * operation
     */
    private GenralSettingsOperation gen;

    /**
     * Get the instance of this class
     *
     * @return
     */
    public static ConfigTraficRule getInstance() {
        if (instance == null) {
            instance = new ConfigTraficRule();
        }
        return instance;
    }

    /**
     * Constructor
     */
    public ConfigTraficRule() {
        // Both collaborators come from their own getInstance methods rather than being built here.
        this.logger = Logger.getLogger(ConfigTraficRule.class);
        this.iptableManger = IptablesManager.getInstance();
        this.gen = GenralSettingsOperation.getInstance();
    }

    /**
     * to get all the firewall related settings configuration present in the
     * Iptables file
     *
     * @return
     * @throws JSONException
     */
    public JSONObject getALLDataOFFirewallSettings(String user) throws JSONException {
        JSONObject result = new JSONObject();
        try {

            JSONArray ipRuleArray = new JSONArray();
            ArrayList<Rule> fetchRules = this.iptableManger.fetchRules(user);
            // Each Rule becomes one object with eight keys. If building one fails, the error is
            // logged with that rule and the rule is skipped, so the array still holds the others.
            if (!fetchRules.isEmpty()) {
                fetchRules.forEach((e1) -> {
                    try {
                        JSONObject jsonRule = new JSONObject();

                        jsonRule.put("name", e1.getName());
                        jsonRule.put("iface", e1.getIface());
                        jsonRule.put("protocol", e1.getProtocol());
                        jsonRule.put("fromIp", e1.getFromIp());
                        jsonRule.put("fromPort", e1.getFromPort());
                        jsonRule.put("toIp", e1.getToIp());
                        jsonRule.put("toPort", e1.getToPort());
                        jsonRule.put("action", e1.getAction());

                        ipRuleArray.put(jsonRule);

                    } catch (Exception e) {
                        this.logger.error("Failed To fetch firewall settings."+e1);
                        e.printStackTrace();
                    }
                });

            }
            // An empty rule list also reaches this point and gives an empty ip_tables array with
            // status success.
            result.put("ip_tables", ipRuleArray);
            result.put("status", "success");
            result.put("msg", "Firewall settings fetched successfully !");

        } catch (Exception e) {
            // Any exception outside the per-rule handler discards the partial array and reports
            // status "Fail" instead. This includes an exception from fetchRules, or a
            // NullPointerException if it returns null.
            e.printStackTrace();
            result.put("status", "Fail");
            result.put("msg", "Failed to fetch Firewall settings ");
            this.logger.error("Failed To fetch firewall settings.");
        }
        return result;

    }

    /**
     * to perform firewall rule operations
     *
     *
     * @param json
     * @return
     * @throws JSONException
     */
    public JSONObject sortQueryUingTraficRule(JSONObject json,String user) throws JSONException {
        // Stays an empty object when operation_type is missing or matches none of the four cases,
        // so callers get {} rather than an error.
        JSONObject ack_res = new JSONObject();

        if (json.has("operation_type")) {
            String operation_type = json.getString("operation_type");

            switch (operation_type) {

                case "add_ip":
                    ack_res = this.iptableManger.insertRuleFromJson(json,user);
                    break;
                case "update_ip":
                    ack_res = this.iptableManger.upsertRuleFromJson(json,user);
                    break;
                case "delete_ip":

                    ack_res = this.iptableManger.deleteRuleByName(json.getString("name"),user);
                    break;
               
                case "apply_command":
                    // The reply comes from applyButtonAction; saveIptablesRules runs afterwards,
                    // and its result is not part of the reply.
                    ack_res = this.iptableManger.applyButtonAction(user);
                    //to applied on local
                    this.iptableManger.saveIptablesRules(user);
                    break;
            }

        }

        return ack_res;
    }

    /**
     * to perform operation for general setting for firewal
     *  @param user value
     * @param userRole
     * @param json
     * @return
     * @throws JSONException
     */
    public JSONObject sortQueryUingTraficRuleByGenralSetting(JSONObject json, String user,String userRole) throws JSONException {
         // Created before the switch because the denial helpers write into this same object
         // instead of returning a new one.
         JSONObject ack_res = new JSONObject();

        if (json.has("operation_type")) {
            String operation_type = json.getString("operation_type");

            switch (operation_type) {
               
                case "get":
                     // isAdminOrOperator also accepts engineer, so admin, operator and engineer
                     // can all read settings.
                     if (isAdminOrOperator(userRole)) {
                        ack_res = gen.getGeneralSettingByInterface(json.getString("interface"));
                    } else {
                        accessDeniedResponse(ack_res);
                    }
                    break;
                case "add":
                   // Changing settings needs admin or engineer; anyone else gets the denial
                   // message that leaves out operators.
                   if (isAdmin(userRole) || userRole.equalsIgnoreCase("engineer")) {
                        ack_res = insertOrUpdateGeneralSetting(json, "insert");
                    } else {
                        accessDeniedResponse1(ack_res);
                    }
                    break;
                case "update":
                          if (isAdmin(userRole)||userRole.equalsIgnoreCase("engineer")) {
                        ack_res = insertOrUpdateGeneralSetting(json, "update");
                    } else {
                        accessDeniedResponse1(ack_res);
                    }
                    break;
                case "delete":
                    if (isAdmin(userRole) || userRole.equalsIgnoreCase("engineer")) {
                        // Deletion ignores any interface in the request and always targets the
                        // fixed "wp500" key.
                        ack_res = gen.deleteGeneralSetting("wp500");
                    } else {
                        accessDeniedResponse1(ack_res);
                    }
                    break;

                case "apply":
                    // The explicit engineer test repeats a role that isAdminOrOperator already
                    // accepts, so apply is open to the same three roles as get.
                    if (isAdminOrOperator(userRole) || userRole.equalsIgnoreCase("engineer")) {
                        ack_res = this.iptableManger.executeGenralSettingCommand(user);
                    } else {
                        accessDeniedResponse1(ack_res);
                    }
                    break;
            }

        }

        return ack_res;
    }

    // Helper method to check if user is Admin or Operator
    private boolean isAdminOrOperator(String userRole) {
        // Accepts admin, operator and engineer, compared case-insensitively; a null role throws
        // NullPointerException.
        return userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("engineer");
    }

    private boolean isAdmin(String userRole) {
        return userRole.equalsIgnoreCase("admin");
    }

    // Helper method to build access denied response
    private void accessDeniedResponse(JSONObject ack_res) throws JSONException {
        ack_res.put("status", "fail");
        ack_res.put("msg", "Access denied. Only Administrators and Engineer and Operators can perform this operation.");
    }

    private void accessDeniedResponse1(JSONObject ack_res) throws JSONException {
        ack_res.put("status", "fail");
        ack_res.put("msg", "Access denied. Only Administrators and Engineer can perform this operation.");
    }

    // Helper method to insert or update general setting based on interface
    private JSONObject insertOrUpdateGeneralSetting(JSONObject json, String operationType) throws JSONException {
        // A request without an interface key throws JSONException out to the caller.
        String interfaceValue = json.getString("interface");
         int index = getIndexForInterface(interfaceValue);
         
        // Only the three known LAN names give a positive index. For example, "lan1" maps to 2 and
        // goes to insertGeneralSetting(json, 2, "wp500"). "eth0" maps to -1 and falls through to
        // the failure reply below, as does any operationType other than insert or update.
        if (index > 0) {
            if ("insert".equals(operationType)) {
                return gen.insertGeneralSetting(json, index, "wp500");
            } else if ("update".equals(operationType)) {
                return gen.updateGeneralSetting(json, index, "wp500");
            }
        }
        JSONObject response = new JSONObject();
        response.put("status", "fail");
        response.put("msg", "Invalid interface specified.");
        return response;
    }

    // Helper method to get index based on interface
    private int getIndexForInterface(String interfaceValue) {
        // Indexes start at 1, so a result that is not above zero means the name is unknown; a null
        // name throws NullPointerException from the string switch.
        switch (interfaceValue) {
            case "lan0":
                return 1;
            case "lan1":
                return 2;
            case "lan2":
                return 3;
            default:
                return -1;
        }
    }
    
    
}
