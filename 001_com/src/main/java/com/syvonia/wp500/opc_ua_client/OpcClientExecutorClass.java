/*
 * Keeps a static registry of ClientClass connections keyed by name, shared by every caller.
 * createAdvaitConnection builds the client for the local server and registers it under "wp500"
 * only if setClient succeeds. cancelConnection disconnects every other entry and leaves only the
 * "wp500" entry in the map.
 */
package com.syvonia.wp500.opc_ua_client;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class OpcClientExecutorClass {
	
	private static Logger logger = Logger.getLogger(OpcClientExecutorClass.class);
	
	public static volatile HashMap<String, ClientClass> connections = new HashMap<>();
	
	
public static void createAdvaitConnection() {
		
		
        	// With "security" as the policy string, getSecurityPolicy selects None. The non-empty
        	// name and password give a username identity.
        	ClientClass client = new ClientClass("opc.tcp://localhost:12686", "WP500", "<password>","security", "WP500");
            try {
            	if(client.setClient()) {
                connections.put("wp500", client);
                logger.info("wp500 client connected successfully to OPC UA server.");
                FileBasedLogger.info("Application", "wp500 client connected successfully to OPC UA server.", "system");

            	}
            	
            } catch (Exception e) {      
                 logger.error("Error while establishing connection to WP500 OPC UA server: ", e);
                 FileBasedLogger.error("Appliaction", "Error while establishing connection to WP500 OPC UA server: " + e, "system");
            }
            // The size is logged whether or not the client was added.
            logger.debug("Current number of connections: {" + connections.size()+" }");
	}
	
	/**
	 * Acts only when more than one entry exists. If "wp500" is absent, get returns null and the
	 * put below stores null under that key. An exception thrown by a disconnect stops the loop
	 * before clear runs. user is used only for the file log.
	 */
	public static void cancelConnection(String user) {
	    try {
	        if (connections.size() > 1) {
	            ClientClass client = connections.get("wp500");
	            connections.forEach((name, opcClient) -> {
	                if (!name.equals("wp500")) { 
	                    opcClient.getClient().disconnect();
	                }
	            });
	            connections.clear();
	            connections.put("wp500", client);
	        }
	    } catch (Exception e) {
	        logger.error("Error while client connection : " + e);
	        FileBasedLogger.error("Application","Error while client connection : " + e,user);

	    }
	}




}
