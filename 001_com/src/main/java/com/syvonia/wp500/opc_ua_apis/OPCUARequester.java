package com.syvonia.wp500.opc_ua_apis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvonia.wp500.opc_entity.NodeData;
import com.syvonia.wp500.opc_entity.NodeValue;
import com.syvonia.wp500.opc_entity.OpcNode;
import com.syvonia.wp500.opc_ua_client.OpcClientExecutorClass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns Browse results into JSON replies carrying "data", "status" and "msg".
 */
public class OPCUARequester {
	
	private static Logger logger = Logger.getLogger(OPCUARequester.class);
	private static OPCUARequester instance = null;
	/**
	 * Browse is a singleton, so every requester shares the same instance.
	 */
	private Browse browse = Browse.getInstance();

	private OPCUARequester() {
	}

	public static OPCUARequester getInstance() {
		if (instance == null) {
			instance = new OPCUARequester();
		}
		return instance;
	}

	/**
	 * Method to get all the nodes from the browsing the opc topic.
	 * 
	 * @param opcNode opc name and node id to browse
	 * @param user requesting user
	 * @return result object with the browsed nodes
	 * @throws JSONException
	 */
	public JSONObject getOPCNodes(OpcNode opcNode, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();

		try {
			// Getting all the nodes name from the opc.
			List<NodeData> nodeDataList = browse.samplebrowseNode(opcNode.getOpcname(), opcNode.getNodeid(), 1);

			ObjectMapper objectMapper = new ObjectMapper();
			ArrayNode jsonArray = objectMapper.createArrayNode();

			// Iterate through the node value objects in the list.
			for (NodeData nodeData : nodeDataList) {
				// A node that fails conversion is logged and skipped; the remaining nodes are
				// still returned.
				try {
					// Converting the java object to the JsonObject using Jackson object mapper.
					ObjectNode jsonObject = objectMapper.convertValue(nodeData, ObjectNode.class);
					jsonArray.add(jsonObject);
				} catch (Exception e) {
					logger.error("Error while getting opc nodes : " + e);
					e.printStackTrace();
				}

			}

			resultObj.put("data", jsonArray);
			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully fetched all OPC Nodes.");
			logger.debug("Successfully fetched all OPC Nodes.");

		} catch (Exception e) {
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetch all OPC Nodes.");
			e.printStackTrace();
			logger.error("Error occurred while getOPCNodes : " + e);
		}
		return resultObj;

	}

	/**
	 * Method to get value of the particular node.
	 * 
	 * @param opcNode opc name and node id to read
	 * @param user requesting user
	 * @return result object with the node value
	 * @throws JSONException
	 */

	public JSONObject getOPCNodeValue(OpcNode opcNode, String user) throws JSONException {

		JSONObject resultObj = null;
		resultObj = new JSONObject();
		try {

			// Get NodeValue object
			NodeValue nodeValue = browse.getValue(opcNode.getOpcname(), opcNode.getNodeid(), 1);

			ObjectMapper objectMapper = new ObjectMapper();

			// Converting the java object to the JsonObject using Jackson object mapper.
			ObjectNode jsonObject = objectMapper.convertValue(nodeValue, ObjectNode.class);

			resultObj.put("data", jsonObject);
			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully fetched  OPC Node value.");
			logger.info("Successfully fetched OPC node value.");
			return resultObj;

		} catch (Exception e) {
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetch OPC Node values.");
			e.printStackTrace();
			logger.error("Error occurred while getOPCNodeValue : " + e);
		}

		return resultObj;
	}


	/**
	 * Method to get opc names from the HashMap.
	 * 
	 * @param user requesting user
	 * @return result object with the opc names
	 * @throws JSONException
	 */
	public JSONObject getOpcClientList(String user) throws JSONException {
		JSONObject resultObj = null;

		try {
			resultObj = new JSONObject();
			// Getting keys from the hashmap named connections present in
			// OpcClientExecutorClass
			Set<String> OpcKeySet = OpcClientExecutorClass.connections.keySet();

			// org.json copies the Set into a JSONArray at put time, so connections added or
			// removed later do not change this reply.
			resultObj.put("data", OpcKeySet);
			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully fetched all OPC Names.");
			logger.info("Fetched all OPC Names successfully.");

		} catch (Exception e) {
			e.printStackTrace();
			resultObj.put("data", new HashSet<String>());
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetch all OPC Names.");
			logger.error("Failed to fetch all OPC names : " + e);
		}

		return resultObj;

	}


}
