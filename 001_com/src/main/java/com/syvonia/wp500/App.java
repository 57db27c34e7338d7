package com.syvonia.wp500;

import com.syvonia.wp500.fileHashSettings.FileIntegrityScheduler;
import com.syvonia.wp500.opc_ua_client.OpcClientExecutorClass;
import com.syvonia.wp500.opc_ua_server.WP500OpcUaServer;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.snort.snortDBOperation.SnortSettings;

import org.apache.log4j.Logger;

/**
 * Starts the gateway: its OPC UA server, all protocol modules, the local OPC UA client, the
 * file-integrity check and the snort tables.
 */
public class App {
	private static Logger logger = Logger.getLogger(App.class);
	public static WP500OpcUaServer simpleServer;

	public static void main(String[] args) throws Exception {
		simpleServer = new WP500OpcUaServer();
		simpleServer.startup().get();
		logger.info("OPC UA server started on port " + WP500OpcUaServer.PORT);

		SnortSettings.getInstance().createTableSnort();
		new Service().run();
		OpcClientExecutorClass.createAdvaitConnection();
		new FileIntegrityScheduler().startFileIntegrityTask();
	}
}
