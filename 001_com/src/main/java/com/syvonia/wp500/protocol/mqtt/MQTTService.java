/*
 * Connects to one MQTT broker with the Paho client and acts as that client's callback. setMqttData
 * copies the broker settings and must run before doConnection. doConnection builds a plain TCP or
 * SSL client, registers the connected client in MqttExecutor.serverlistMap under the broker IP,
 * subscribes to the configured topic and signals the result through the LED script. Incoming JSON
 * arrays are handed to a CommandWriteExecutor on a new thread. Outgoing payloads go through
 * publish, and any that fail to send, or that a delivery token reports incomplete, are written to
 * the store-and-forward table with the broker IP and topic.
 */
package com.syvonia.wp500.protocol.mqtt;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.led_script.LEDShellScript;
import com.syvonia.wp500.mqttSettings.MQTT;
import com.syvonia.wp500.protocol.command.CommandWriteExecutor;
import com.syvonia.wp500.store_and_forword.StoreAndForwordDbOperations;
import com.syvonia.wp500.store_and_forword.StoreAndForwordExecutor;
import com.syvonia.wp500.store_and_forword.StoreForword;
import com.syvonia.wp500.util.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MQTTService implements MqttCallback {

	private static Logger logger = Logger.getLogger(MQTTService.class);

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private StoreAndForwordDbOperations saf = StoreAndForwordDbOperations.getInstance();

	private LEDShellScript led = LEDShellScript.getInstance();
	private MQTT mqttData;

	/**
	 * Null until doConnection creates it; publish relies on it, and a null client there ends in
	 * the catch-all path that stores the payload.
	 */
	public MqttClient client;
	private String ipAdddress;
	private String port;
	private String userName;
	private String Password;
	private String topicList;
	private String type;
	private String publish_topic;
	private String clientId;
	private String file_name;
	private String time_format;

	public MQTT getMqttData() {
		return mqttData;
	}

	public void setMqttData(MQTT data) {
		this.mqttData = data;
		this.ipAdddress = mqttData.getBroker_ip_address();
		this.port = String.valueOf(mqttData.getPort_number());
		this.userName = mqttData.getUsername();
		this.Password = mqttData.getPassword();
		this.type = mqttData.getFile_type();
		// Trimmed because the whole string is passed to subscribe as one topic filter; a null
		// subscribe topic throws here.
		this.topicList = mqttData.getSubscribe_topic().trim();
		this.publish_topic = mqttData.getPublish_topic();
		// An empty configured id is replaced by the user name plus the current time in
		// milliseconds, e.g. user "dev" gives "dev" followed by the millisecond clock value.
		if (mqttData.getClient_id().equals("") || mqttData.getClient_id().isEmpty()) {
			this.clientId = this.userName + System.currentTimeMillis();
		} else {
			this.clientId = mqttData.getClient_id();
		}
		this.file_name = mqttData.getFile_name();
		this.time_format = mqttData.getTime_format();
	}

	@Override
	public void connectionLost(Throwable cause) {
		// Acts only while this broker IP is registered, so a loss after the entry was already
		// removed changes neither the flags nor the LED.
		if (MqttExecutor.serverlistMap.containsKey(ipAdddress)) {
			MqttExecutor.serverlistMap.remove(ipAdddress);
			StoreAndForwordDbOperations.storeForwardDataFlag = false;

			if (cause != null) {
				logger.error("Connection lost due to: " + cause.toString());

				logger.error("Cause message: " + cause.getMessage());

				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				cause.printStackTrace(pw);
				logger.error("Stack trace: " + sw.toString());

				FileBasedLogger.error("Application", "Connection lost due to: " + cause.getMessage(), "system");
			} else {

				logger.warn("Connection lost, but no cause was provided.");

				FileBasedLogger.warn("Application", "Connection lost with no cause provided.", "system");
			}

			led.runMqttShellScript("-1", "0");
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		try {
			String payload = new String(message.getPayload());
			// nextValue decides the shape: "[...]" gives a JSONArray and starts a command thread,
			// "{...}" gives a JSONObject and is dropped, and bare text or a number matches neither
			// branch and is also dropped. An empty payload throws and reaches the file log.
			Object json = new JSONTokener(payload).nextValue();
			if (json instanceof JSONObject) {
				return;
			} else if (json instanceof JSONArray) {
				logger.info("MSG Received From topic :  " + topic + "  msg : " + payload);
				CommandWriteExecutor cmd = new CommandWriteExecutor();
				cmd.setWriteResp(payload);
				// Running the write on its own thread lets the callback return at once, so Paho's
				// callback thread is not held up by the command.
				new Thread(cmd).start();
			}
		} catch (Exception e) {

			FileBasedLogger.error("Application", "Error while processing message from topic: " + topic + ". Message: "
					+ message + ". Error: " + e.getMessage(), "system");
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		try {
			// Only undelivered tokens are stored; with a null token the call below throws a
			// NullPointerException that the catch prints, so nothing is stored.
			if (token == null || !token.isComplete()) {
				String messageDataFromToken = getMessageDataFromToken(token);
				if (messageDataFromToken != null) {
					// Stored under the base publish topic, without any suffix that publish may
					// have added.
					insertRecordIntoDB(messageDataFromToken, publish_topic);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// for insert msg into the Database when it was not delivered
	private void insertRecordIntoDB(String msg, String topic) {
		StoreForword s = new StoreForword();
		s.setDate_time(Util.checkISToUTC(time_format));
		s.setData_string(msg);
		s.setBroker_ip_address(ipAdddress);
		s.setPublish_topic(topic);
		saf.addStoreForwordData(s);
		logger.info("Msg not Published so inserting into db : " + s);
	}

	private static String getMessageDataFromToken(IMqttDeliveryToken token) {
		try {
			// Returns null when the token has no message or the lookup throws MqttException, and
			// the caller then stores nothing.
			MqttMessage message = token.getMessage();
			if (message == null)
				return null;
			return new String(message.getPayload());
		} catch (MqttException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void doConnection() {

		// Only "TCP" and "SSL", in any letter case, are handled; any other type creates no client
		// and leaves the LED unchanged.
		if (type.equalsIgnoreCase("TCP")) {

			MemoryPersistence persistence = new MemoryPersistence();
			try {

				if (clientId.equals("") || clientId.isEmpty()) {
					client = new MqttClient("tcp://" + ipAdddress + ":" + Integer.parseInt(port),
							MqttClient.generateClientId(), persistence);
				} else {

					client = new MqttClient("tcp://" + ipAdddress + ":" + Integer.parseInt(port), clientId,
							persistence);
				}

			} catch (MqttException e1) {
				e1.printStackTrace();
				logger.error("Failed to create MQTT client for TCP connection. IP: " + ipAdddress + ", Port: " + port
						+ ". Error: " + e1.getMessage());

				FileBasedLogger.error("Application", "Failed to create MQTT client for TCP connection. IP: "
						+ ipAdddress + ", Port: " + port + ". Error: " + e1.getMessage(), "system");

				led.runMqttShellScript("-1", "0");
				return;
			}
			MqttConnectOptions connectOptions = new MqttConnectOptions();
			// A persistent session asks the broker to keep subscriptions and queued QoS 1 and 2
			// messages for this client id across reconnects.
			connectOptions.setCleanSession(false);
			connectOptions.setMaxInflight(3000);
			connectOptions.setUserName(userName);
			connectOptions.setPassword(Password.toCharArray());
			// Paho takes both values in seconds: it gives up connecting after 15 s, and it pings
			// the broker when 20 s pass without traffic.
			connectOptions.setConnectionTimeout(15);
			connectOptions.setKeepAliveInterval(20);

			client.setCallback(this);
			try {
				client.connectWithResult(connectOptions);
				boolean status = client.isConnected();
				if (status) {
					try {
						logger.info(String.format("Connection Status : %s", status));
						MqttExecutor.serverlistMap.put(ipAdddress, client);
						StoreAndForwordExecutor.storeForwardPublishedFlag = false;
						// subscribe without a QoS uses Paho's default of 1, whereas the SSL path
						// below asks for 2.
						client.subscribe(topicList);
						led.runMqttShellScript("1", "0");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (MqttExecutor.serverlistMap.size() > 0 && MqttExecutor.serverlistMap.containsKey(ipAdddress)) {
						MqttExecutor.serverlistMap.remove(ipAdddress);
						logger.info("MqttServerCall removeMQTTClient : " + ipAdddress);
					}
					led.runMqttShellScript("-1", "0");
				}
			} catch (MqttException e) {
				e.printStackTrace();
				logger.error("Error while connecting MQTT client for TCP. IP: " + ipAdddress + ", Port: " + port
						+ ". Error: " + e.getMessage());

				FileBasedLogger.error("Application", "Error while connecting MQTT client for TCP. IP: " + ipAdddress
						+ ", Port: " + port + ". Error: " + e.getMessage(), "system");

				led.runMqttShellScript("-1", "0");

			}

		} else if (type.equalsIgnoreCase("SSl")) {
			try {
				String filePath = null;
				// Certificate path example: "broker" becomes /usr/bin/crt_files/broker.crt,
				// "ca.pem" or "ca.crt" is used as is under that folder, and an empty name falls
				// back to ca.crt relative to the working directory. A name that merely contains
				// crt or pem anywhere also skips the suffix.
				if (!file_name.isEmpty()) {

					if (file_name.contains("crt")) {
						filePath = "/usr/bin/crt_files/" + file_name;
					} else if (file_name.contains("pem")) {
						filePath = "/usr/bin/crt_files/" + file_name;
					} else {
						filePath = "/usr/bin/crt_files/" + file_name + ".crt";
					}
				} else {
					filePath = "ca.crt";
				}
				logger.debug("FilePath : " + filePath);
				if (filePath != null) {
					logger.info("SSL connection Establishing.");
					// File persistence under the JVM temp directory keeps in-flight QoS 1 and 2
					// messages across restarts, unlike the in-memory store of the TCP path.
					String tmpDir = System.getProperty("java.io.tmpdir");

					MqttConnectOptions options = new MqttConnectOptions();
					options.setCleanSession(false);
					options.setMaxInflight(3000); // Set to a higher value if needed
					options.setConnectionTimeout(15);
					options.setKeepAliveInterval(20);
					// Credentials are set only when non-empty, so a broker can be reached without
					// a login; the TCP path sets both unconditionally.
					if (!this.userName.equalsIgnoreCase("")) {
						options.setUserName(userName);
					}
					if (!this.Password.equalsIgnoreCase("")) {
						options.setPassword(this.Password.toCharArray());
					}

					if (clientId.equals("") || clientId.isEmpty()) {
						client = new MqttClient("ssl://" + ipAdddress + ":" + port, MqttClient.generateClientId(),
								new MqttDefaultFilePersistence(tmpDir));
					} else {
						client = new MqttClient("ssl://" + ipAdddress + ":" + port, clientId,
								new MqttDefaultFilePersistence(tmpDir));
					}

					// Trust comes from the single CA certificate read from filePath, and no key
					// managers are given, so no client certificate is presented. If readKeyStore
					// returns null, TrustManagerFactory.init falls back to the JVM's default trust
					// store.
					SSLContext sslContext = SSLContext.getInstance("SSL");
					TrustManagerFactory trustManagerFactory = TrustManagerFactory
							.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					KeyStore keyStore = readKeyStore(filePath.trim());
					trustManagerFactory.init(keyStore);

					sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
					options.setSocketFactory(sslContext.getSocketFactory());

					client.setCallback(this);
					client.connect(options);
					if (client.isConnected()) {
						try {
							MqttExecutor.serverlistMap.put(ipAdddress, client);
							StoreAndForwordExecutor.storeForwardPublishedFlag = false;
							logger.info(String.format(
									"SSL connection established. Subscribed to topics: %s on server: %s", topicList,
									ipAdddress));
							client.subscribe(topicList, 2);
							led.runMqttShellScript("1", "0");

						} catch (Exception e) {
							e.printStackTrace();
							logger.error("Error while connecting mqtt : " + e);

							FileBasedLogger.error("Application",
									"Error during SSL connection setup for IP: " + ipAdddress + ". Error: "
											+ e.getMessage(),
									"system");

						}
					} else {
						if (MqttExecutor.serverlistMap.size() > 0 && MqttExecutor.serverlistMap.containsKey(ipAdddress)) {
							MqttExecutor.serverlistMap.remove(ipAdddress);
							logger.info("MqttServerCall removeMQTTClient " + ipAdddress);
						}
						logger.warn("SSL connection failed for IP " + ipAdddress);

						FileBasedLogger.warn("Application", "SSL connection failed for IP " + ipAdddress, "system");
						led.runMqttShellScript("-1", "0");
					}
				}
			} catch (Exception e) {
				// Any failure in building the client, reading the certificate or connecting lands
				// here and sets the LED to the failed state.
				e.printStackTrace();
				led.runMqttShellScript("-1", "0");
				logger.error("Error during SSL connection setup for IP: " + ipAdddress + ". Error: " + e.getMessage());

				FileBasedLogger.error("Application",
						"Error during SSL connection setup for IP: " + ipAdddress + ". Error: " + e.getMessage(),
						"system");

			}
		}

	}

	/**
	 * Sent with QoS 2 and the default charset. Errors are printed, not rethrown, so the caller
	 * gets no failure signal; the payload is stored for store-and-forward.
	 */
	public void publish(String topicSuffix, String content) {
		MqttMessage message = new MqttMessage();
		message.setPayload(content.getBytes());
		message.setQos(2);
		// The suffix is appended without a separator, e.g. publish topic "site/data/" and suffix
		// "pump1" give "site/data/pump1".
		String topic = publish_topic + topicSuffix;
		try {
			if (client.isConnected()) {
				logger.info("Connection Status :" + client.isConnected());
			}
			client.publish(topic, message);
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
			insertRecordIntoDB(content, topic);
		} catch (MqttException e) {
			e.printStackTrace();
			insertRecordIntoDB(content, topic);
		} catch (Exception e) {
			e.printStackTrace();
			insertRecordIntoDB(content, topic);
		}
	}

	public KeyStore readKeyStore(String filepath) {
		// Reads the first X.509 certificate from the file, PEM or DER, into a fresh, empty
		// in-memory keystore under the alias caCert; try-with-resources closes the stream in every
		// case.
		try (InputStream is = new FileInputStream(filepath)) {

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			X509Certificate caCert = (X509Certificate) cf.generateCertificate(is);

			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null);
			ks.setCertificateEntry("caCert", caCert);

			return ks;
		} catch (Exception e) {
			logger.error("Unexpected error while reading KeyStore from file: " + filepath, e);
			FileBasedLogger.info("Application", "Unexpected error while reading KeyStore from file: " + filepath
					+ " Error : " + e.getMessage(), "system");

		}
		// Returns null on any failure, including a missing file or a file that holds no
		// certificate; the SSL path then passes null to the trust manager factory.
		return null;
	}

}
