/*
 * Starts and stops the background modules as a group. run hands the work to a new thread running
 * ServiceTask, which toggles state: stopService if the service flag is set, startService
 * otherwise. startService launches each module on its own thread or timer, keeps a reference to it
 * in a field, and sets the flag at the end. stopService clears the flag, asks each kept module to
 * cancel its timers or connections, then empties the shared tag map. Each module has its own try
 * block, so one failing module does not keep the others from starting or stopping.
 */
package com.syvonia.wp500.services;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.liveValueTrigger.TriggerCheckExecutor;
import com.syvonia.wp500.opc_ua_client.OpcClientExecutorClass;
import com.syvonia.wp500.protocol.alarm.AlarmExecutor;
import com.syvonia.wp500.protocol.command.CommandExecutor;
import com.syvonia.wp500.protocol.dispensor_trigger.DispensorExecutor;
import com.syvonia.wp500.protocol.jsonbuillder.JSONBuilderExecutor;
import com.syvonia.wp500.protocol.modbusClient.ModbusClientExecutor;
import com.syvonia.wp500.protocol.modbusClient.TcpModbusExecuter;
import com.syvonia.wp500.protocol.mqtt.MqttExecutor;
import com.syvonia.wp500.protocol.opc.ThirdPartyExecutor;
import com.syvonia.wp500.protocol.startan.StartanExecutor;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.protocol.startanWebSocket.StartanWebExecutor;
import com.syvonia.wp500.snort.SnortExecutor;
import com.syvonia.wp500.store_and_forword.StoreAndForwordExecutor;
import com.syvonia.wp500.tag.TagMappingTimer;
import com.syvonia.wp500.util.ConfigClass;
import com.syvonia.wp500.util.OldDataRemoval;

import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import dorraVo.StartanSubscribeWebExecutor;

public class Service implements Runnable {

	private static Logger logger = Logger.getLogger(Service.class);
	private boolean service_flag = false;
	/**
	 * Tag values keyed by name, shared by every thread through this static field. stopService
	 * clears it, so a restart begins with no cached tags.
	 */
	public static ConcurrentHashMap<String, Tag> variableTagMap = new ConcurrentHashMap<>();
	/**
	 * A static map shared by all users of the class; this class itself never reads or writes it.
	 */
	public static HashMap<String, String> USER_WISE_TOKEN = new HashMap<String, String>();
	

	/**
	 * Obtained once when the class loads; startService reads the straton protocol through it.
	 */
	private static ConfigClass configInstance = ConfigClass.getInstance();
	/**
	 * Local WebSocket endpoint on port 11231. It is public and non-final, so other code can
	 * replace it.
	 */
	public static String webSocketUrl = "ws://127.0.0.1:11231/";

	/**
	 * Module handles kept so stopService can cancel them. Each stays null until a start creates
	 * its module, which is why every stop step checks for null first.
	 */
	private MqttExecutor mqttExecutor;
	private StartanExecutor startanExecutor;
	private JSONBuilderExecutor jSONBuilderExecutor;
	private DispensorExecutor dispensorExecutor;
	private AlarmExecutor alarmExecutor;
	private CommandExecutor commandExecutor;
	private StoreAndForwordExecutor storeAndForwordExecutor;
	private OldDataRemoval oldDataRemoval;
	private ThirdPartyExecutor opcExecutor;
	private TagMappingTimer tagTimer;
	private Timer tagTimertask;
	private TriggerCheckExecutor triggerCheckExecutor;
	private SnortExecutor snortExecutor;
	private StartanWebExecutor startanWebExecutor;
	private StartanSubscribeWebExecutor startanSubscribeWebExecutor;
	private TcpModbusExecuter tcpModbusExecuter;
	/**
	 * Static, so the protocol value last read is shared by all Service instances.
	 */
	private static String stratonProtocol;

	public boolean isService_flag() {
		return service_flag;
	}

	public void setService_flag(boolean service_flag) {
		this.service_flag = service_flag;
	}

	/**
	 * Returns at once. The start or stop work runs on a separate named thread, so the caller is
	 * not blocked while the modules start.
	 */
	@Override
	public void run() {

		logger.info("Service Starting !!!");

		Thread startServiceThread = new Thread(new ServiceTask());
		startServiceThread.setName("start service Thread !!");
		startServiceThread.start();

	}

	/**
	 * As an inner class, it reads the flag of the enclosing Service: false leads to a start, true
	 * to a stop. Running the same Service twice therefore starts the modules and then stops them.
	 */
	public class ServiceTask implements Runnable {

		@Override
		public void run() {

			try {

				if (isService_flag()) {

					stopService("system");

				} else if (!isService_flag()) {

					startService("system");
				}

			} catch (Exception e) {

				logger.info("Error while starting service timertask : " + e);

			}

		}
	}

	/**
	 * The user string only tags the file log entries; the same modules start for any caller. The
	 * outer catch is reached only by errors outside the per-module blocks, and in that case the
	 * flag stays false.
	 */
	public void startService(String user) {

		logger.info("All service has been started.");

		try {

			try {
				// At most one straton executor starts: cgi, ws_read or ws_sub, compared
				// case-insensitively. Any other value starts none. If the value is null,
				// equalsIgnoreCase throws, and the catch below logs it before the remaining
				// modules start.
				stratonProtocol = configInstance.readConfigName("straton_protocol");

				if (stratonProtocol.equalsIgnoreCase("cgi")) {

					startanExecutor = new StartanExecutor();
					Thread startonThread = new Thread(startanExecutor);
					startonThread.setName("STARTON Cgi MODULE");
					startonThread.start();

					logger.info("Starton CGI executor module started.");
					FileBasedLogger.info("Application", "Starton CGI executor module started.", user);

				} else if (stratonProtocol.equalsIgnoreCase("ws_read")) {

					startanWebExecutor = new StartanWebExecutor();
					Thread startonThread = new Thread(startanWebExecutor);
					startonThread.setName("STARTON Web MODULE");
					startonThread.start();

					logger.info("Starton WEB executor module started.");
					FileBasedLogger.info("Application", "Starton WEB executor module started.", user);

				} else if (stratonProtocol.equalsIgnoreCase("ws_sub")) {

					startanSubscribeWebExecutor = new StartanSubscribeWebExecutor();
					Thread startonThread = new Thread(startanSubscribeWebExecutor);
					startonThread.setName("STARTON Web Sub MODULE");
					startonThread.start();

					logger.info("Starton WEB sub executor module started.");

				}

			} catch (Exception e) {

				e.printStackTrace();

				FileBasedLogger.error("Application", "Error while starting startan module : " + e, user);
				logger.error("Error while starting startan module : " + e);
			}

			// tag module
			try {

				tagTimer = new TagMappingTimer();
				// A new Timer is built on every start because a Timer cancelled by stopService
				// cannot schedule tasks again.
				tagTimertask = new Timer(
						
						"Tag Mapping Timer");
				// The first mapping run comes 30000 ms after start, then one every 10000 ms at a
				// fixed rate, so a delayed run is followed by catch-up runs.
				tagTimertask.scheduleAtFixedRate(tagTimer, 30000, 10000);

				logger.info("Tag Mapping module started.");
				FileBasedLogger.info("Application", "Tag Mapping module started.", user);

			} catch (Exception e) {

				e.printStackTrace();
				FileBasedLogger.error("Application", "Error while starting tag module : " + e, user);
				logger.error("Error while starting tag module : " + e);
			}

			// MQTT module
			try {

				// The pattern repeats for each module below: build the executor, keep it in its
				// field, run it on its own thread, then write both logs. If a step throws, the
				// error is logged and the next module still starts.
				mqttExecutor = new MqttExecutor();
				Thread mqttThread = new Thread(mqttExecutor);
				mqttThread.setName("MQTT MODULE");
				mqttThread.start();

				logger.info("Mqtt module started.");
				FileBasedLogger.info("Application", "Mqtt module started.", user);

			} catch (Exception e) {

				e.printStackTrace();

				FileBasedLogger.error("Application", "Error while starting mqtt module : " + e, user);
				logger.error("Error while starting mqtt module : " + e);
			}
			// JSON Builder module
			try {

				jSONBuilderExecutor = new JSONBuilderExecutor();
				Thread jsonThread = new Thread(jSONBuilderExecutor);
				jsonThread.setName("JSON BUILDER MODULE");
				jsonThread.start();

				logger.info("Json builder module started.");

				FileBasedLogger.info("Application", "Json builder module started.", user);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error while starting json builder module :" + e);

				FileBasedLogger.error("Application", "Error while starting json builder module :" + e, user);
			}

			// alarm module
			try {

				alarmExecutor = new AlarmExecutor();
				Thread alarmThread = new Thread(alarmExecutor);
				alarmThread.setName("ALARM MODULE");
				alarmThread.start();

				logger.info("Alarm module started.");

				FileBasedLogger.info("Application", "Alarm module started.", user);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error while starting alarm module : " + e);

				FileBasedLogger.error("Application", "Error while starting alarm module : " + e, user);

			}

			// Command Module
			try {

				commandExecutor = new CommandExecutor();
				Thread commandThread = new Thread(commandExecutor);
				commandThread.setName("COMMAND MODULE");
				commandThread.start();

				logger.info("Command module started.");

				FileBasedLogger.info("Application", "Command module started", user);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error while  starting Command module  : " + e);

				FileBasedLogger.error("Application", "Error while  starting Command module  : " + e, user);
			}

			// Dispensor Trigger Module
			try {

				dispensorExecutor = new DispensorExecutor();
				Thread dispThread = new Thread(dispensorExecutor);
				dispThread.setName("DISP TRIGGER MODULE");
				dispThread.start();

				logger.info("Dispensor trigger module started.");

				FileBasedLogger.info("Application", "Dispensor trigger module started.", user);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error while starting dispensor trigger  module :" + e);

				FileBasedLogger.error("Application", "Error while starting dispensor trigger  module :" + e, user);
			}

			// store and forword module
			try {

				storeAndForwordExecutor = new StoreAndForwordExecutor();
				Thread safThread = new Thread(storeAndForwordExecutor);
				safThread.setName("Store and forword Timer ");
				safThread.start();

				logger.info("Store and forword module started.");
				
				FileBasedLogger.info("Application", "Store and forword module started.", user);

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error while starting store and forword module : " + e);
				
				FileBasedLogger.error("Application", "Error while starting store and forword module : " + e, user);
			}

			// old data removal module
			try {

				oldDataRemoval = new OldDataRemoval();

				Thread oldDataRemovalThread = new Thread(oldDataRemoval);
				oldDataRemovalThread.setName("Old data removal");
				oldDataRemovalThread.start();
				
				logger.info("Old data removal module started.");
				
				
				FileBasedLogger.info("Application", "Old data removal module started.", user);

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error while starting timer of old data remove : ");
				
				FileBasedLogger.info("Application", "Error while starting timer of old data remove : " + e.getMessage(), user);
			}

			// Third Party OPC
			try {

				// This thread and the trigger-check and snort threads below are not given names,
				// so they carry default thread names.
				opcExecutor = new ThirdPartyExecutor();
				Thread opcExecutorThread = new Thread(opcExecutor);
				opcExecutorThread.start();

			} catch (Exception e) {
				e.printStackTrace();
				
				FileBasedLogger.error("Application", "Error while starting timer of ThirdPartyOpcuaExecutor : " + e.getMessage(), user);
			}

			// Modbus TCP module
			try {

				// Both Modbus threads share one try block, so a failure starting the first also
				// skips the TCP executor. Only the TCP executor is kept in a field for
				// stopService.
				Thread modbusClientThread = new Thread(new ModbusClientExecutor());
				modbusClientThread.setName("MODBUS CLIENT MODULE");
				modbusClientThread.start();

				tcpModbusExecuter = new TcpModbusExecuter();
				Thread tcpModbusThread = new Thread(tcpModbusExecuter);
				tcpModbusThread.setName("TCP MODBUS MODULE");
				tcpModbusThread.start();

				logger.info("Modbus module started.");
				FileBasedLogger.info("Application", "Modbus module started.", user);

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error while starting modbus module : " + e);
				FileBasedLogger.error("Application", "Error while starting modbus module : " + e, user);
			}

			try {

				triggerCheckExecutor = new TriggerCheckExecutor();
				Thread triggerCheckExecutorThread = new Thread(triggerCheckExecutor);
				triggerCheckExecutorThread.start();

			} catch (Exception e) {
				e.printStackTrace();
				
				FileBasedLogger.error("Application", "Error while starting timer of triggerCheckExecutor : " + e.getMessage(), user);
			}

			try {

				snortExecutor = new SnortExecutor();
				Thread snortThread = new Thread(snortExecutor);
				snortThread.start();

			} catch (Exception e) {
				e.printStackTrace();
				
				FileBasedLogger.error("Application", "Error while starting timer of snortExecutor : " + e.getMessage(), user);
			}

			// Set even when some modules failed inside their own catch blocks, so the flag records
			// that a start ran, not that every module is running.
			setService_flag(true);

		} catch (Exception e) {

			e.printStackTrace();
			logger.error("Error start service : " + e);
			
			FileBasedLogger.error("Application", "Erro whiler start service : "+ e, user);
		}
	}

	/**
	 * Returns false only if something outside the per-module blocks throws. A failure in one
	 * module's block is printed, and the remaining modules are still stopped.
	 */
	public boolean stopService(String user) {

		logger.info("All service stopting.");

		try {

			// Cleared before any cancel step, so the next ServiceTask run starts the modules again
			// even if a step below fails.
			setService_flag(false);

			try {
				if (startanExecutor != null) {

					startanExecutor.cancelStartonTimers(user);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Each straton variant is stopped only if some start created it. The subscribe
				// variant disconnects its clients instead of cancelling timers.
				if (startanWebExecutor != null) {

					startanWebExecutor.cancelStartonWebSocketTasks(user);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (startanSubscribeWebExecutor != null) {

					startanSubscribeWebExecutor.disconnectAllClients();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (mqttExecutor != null) {
					// MQTT is stopped by cancelling its connection rather than timers.
					mqttExecutor.cancelConnection(user);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (jSONBuilderExecutor != null) {
					jSONBuilderExecutor.cancelAllJSONBuilderTimers(user);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {

				if (dispensorExecutor != null) {

					dispensorExecutor.cancelDispTriggerTimers(user);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {

				if (alarmExecutor != null) {

					alarmExecutor.cancelAlarmTimer(user);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {

				if (commandExecutor != null) {
					commandExecutor.cancelCommandTimers(user);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (storeAndForwordExecutor != null) {

					storeAndForwordExecutor.cancelStoreAndForwordTimers(user);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (oldDataRemoval != null) {

					oldDataRemoval.cancelTimerOfOldRemoval(user);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

			try {

				if (snortExecutor != null) {

					snortExecutor.cancelSnortTimer(user);
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

			try {

				if (opcExecutor != null) {

					// Besides the executor's own timers, the static OPC client connection is also
					// cancelled, with the same user passed along.
					opcExecutor.cancelOPCTimers(user);
					OpcClientExecutorClass.cancelConnection(user);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {

				if (tcpModbusExecuter != null) {

					tcpModbusExecuter.cancelTimers();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {

				if (tagTimertask != null) {

					// Cancelling the Timer discards the scheduled tag mapping task and lets its
					// thread end. This Timer cannot be reused, which is why startService creates a
					// new one.
					tagTimertask.cancel();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {

				if (triggerCheckExecutor != null) {

					// The trigger-check executor is stopped through its own cancelAlarmTimer
					// method, separate from the alarm module step above.
					triggerCheckExecutor.cancelAlarmTimer(user);
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

			try {

				// Emptied last, after the tag mapping timer has been cancelled, so a stop leaves
				// no cached tag values for the next start.
				variableTagMap.clear();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error stop service : " + e);

			return false;
		}
	}

}
