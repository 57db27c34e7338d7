/*
 * Tests the whole polling path. Client and query rows are saved through the
 * ModbusClientsDbOperation and ModbusQueriessDbOperation singletons, TcpModbusExecuter builds
 * timers from them, and each poll reads the slave into the static tag maps under keys of the form
 * device_query_address. Integer and boolean queries give one key per register, while a
 * two-register float or long gives a single key. The slave is then stopped and started again on
 * the same image to show that a dropped connection is dialled again. The finally block removes
 * every row, timer, connection and tag the test made, since all of them are shared stored or
 * static state.
 */
package com.syvonia.wp500.protocol.modbusClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.syvonia.wp500.GatewayTestSupport;
import com.syvonia.wp500.modBusClientSettings.ModbusClientsDbOperation;
import com.syvonia.wp500.modBusClientSettings.ModbusQueriessDbOperation;
import com.syvonia.wp500.services.Service;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.modbus.ModbusSlaveStandIn;

/** The started gateway polls the slave stand-in into the tag maps and the debug view. */
class ModbusPollingTest {
	private static final int PORT = 15021;
	private static final String DEVICE = "plant.g14";

	/**
	 * Builds an insert request for one enabled query row, with every number given as a string.
	 */
	private static JSONObject query(String name, String function, String type, int start, int count) {
		return new JSONObject().put("operation_type", "insert_modbusQuery_data").put("device_name", DEVICE)
				.put("queries_name", name).put("slave_id", "1").put("function_code", function).put("data_type", type)
				.put("start_address", String.valueOf(start)).put("no_of_register", String.valueOf(count))
				.put("status", "enable");
	}

	/**
	 * Checks the condition every 200 ms and fails the test once 45 seconds have passed.
	 */
	private static void await(BooleanSupplier condition, String what) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 45000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
			Thread.sleep(200);
		}
	}

	@Test
	void gatewayPollsEveryQueryTypeAndRedialsTheSlave() throws Exception {
		SimpleProcessImage image = ModbusSlaveStandIn.newImage();
		// Query addresses are one-based. The coil query at 1 with count 2 reads indexes 0 and 1,
		// giving coil_1 = 1.0 and coil_2 = 0.0; the discrete inputs at 1 give di_1 = 0.0 and di_2
		// = 1.0.
		image.getDigitalOut(0).set(true);
		image.setDigitalIn(1, new SimpleDigitalIn(true));
		image.getRegister(11).setValue(0x3FC0); // 1.5f, low word first at 10
		image.getRegister(12).setValue(0x4020); // 2.5f, high word first at 12
		image.getRegister(20).setValue(0xFFFD); // -3
		image.getRegister(21).setValue(42);
		// With the low word first, 0x0001 + 0x0002 × 65536 = 131073; the pair at 32 and 33 puts
		// the high word first to give the same value.
		image.getRegister(30).setValue(0x0001); // 131073, low word first at 30
		image.getRegister(31).setValue(0x0002);
		image.getRegister(32).setValue(0x0002); // 131073, high word first at 32
		image.getRegister(33).setValue(0x0001);
		// The character 5 is read as text and parsed, so str_41 becomes 5.0.
		image.getRegister(40).setValue('5');
		image.setInputRegister(1, new SimpleInputRegister(0xC010)); // -2.25f, low word first at 0
		ModbusSlaveStandIn slave = ModbusSlaveStandIn.start(PORT, image, 1, 0);

		ModbusClientsDbOperation clients = ModbusClientsDbOperation.getInstance();
		ModbusQueriessDbOperation queries = ModbusQueriessDbOperation.getInstance();
		clients.sortQueryDbOperation(new JSONObject().put("operation_type", "insert_modbusClient_data")
				.put("device_name", DEVICE).put("hostIp", "127.0.0.1").put("portNo", String.valueOf(PORT))
				.put("status", "enable"));
		JSONObject[] rows = { query("coil", "read_coil_status", "boolean", 1, 2),
				query("di", "read_input_status", "boolean", 1, 2),
				query("nsf", "read_holding_registers", "non_swap_float", 11, 2),
				query("sf", "read_holding_registers", "swap_float", 13, 2),
				query("int", "read_holding_registers", "integer", 21, 2),
				query("nsl", "read_holding_registers", "non_swap_long", 31, 2),
				query("sl", "read_holding_registers", "swap_long", 33, 2),
				query("str", "read_holding_registers", "string", 41, 1),
				query("ir", "read_input_registers", "non_swap_float", 1, 2) };
		for (JSONObject row : rows) {
			queries.sortQueryDbOperation(row);
		}
		// This is the live static map, so later polls show up in it as they land.
		Map<String, Double> polled = TcpModbusExecuter.tagHashmap;
		try {
			GatewayTestSupport.start();
			// what a restart of the service does: the client list is reloaded and the query
			// timers are built anew from the saved rows
			ModbusClientExecutor.flag = true;
			TcpModbusExecuter executer = new TcpModbusExecuter();
			executer.cancelTimers();
			executer.run();

			// Waits until both the input-register query and the string query have stored a value.
			await(() -> polled.containsKey(DEVICE + "_ir_1") && polled.containsKey(DEVICE + "_str_41"), "first poll");
			assertEquals(1.0, polled.get(DEVICE + "_coil_1"));
			assertEquals(0.0, polled.get(DEVICE + "_coil_2"));
			assertEquals(0.0, polled.get(DEVICE + "_di_1"));
			assertEquals(1.0, polled.get(DEVICE + "_di_2"));
			// Index 10 is zero and index 11 is 0x3FC0, so low word first gives 0x3FC00000, which
			// is 1.5f; at 12 and 13 high word first gives 0x40200000, which is 2.5f.
			assertEquals(1.5, polled.get(DEVICE + "_nsf_11"));
			assertEquals(2.5, polled.get(DEVICE + "_sf_13"));
			assertEquals(-3.0, polled.get(DEVICE + "_int_21"));
			assertEquals(42.0, polled.get(DEVICE + "_int_22"));
			assertEquals(131073.0, polled.get(DEVICE + "_nsl_31"));
			assertEquals(131073.0, polled.get(DEVICE + "_sl_33"));
			assertEquals(5.0, polled.get(DEVICE + "_str_41"));
			assertEquals(-2.25, polled.get(DEVICE + "_ir_1"));
			// variableTagMap keys drop the device name up to and including its dot, so plant.g14
			// becomes g14.
			assertEquals(1.5, ((Number) Service.variableTagMap.get("g14_nsf_11").getValue()).doubleValue());

			// The debug request returns each address with its signed 16-bit value, -3 for 0xFFFD.
			JSONObject debug = queries.sortQueryDbOperation(new JSONObject()
					.put("operation_type", "get_modbusDebugQuery_data").put("device_name", DEVICE)
					.put("queries_name", "int").put("start_address", "21").put("no_of_register", "2")
					.put("data_type", "integer"));
			assertEquals("[{\"address\":21,\"value\":-3},{\"address\":22,\"value\":42}]",
					debug.getJSONArray("register_values").toString());

			// the slave goes away: the failed read drops the connection; when it is back the
			// client executor dials it again and polling goes on
			slave.stop();
			await(() -> !TcpModbusExecuter.ModbusConnections.containsKey(DEVICE), "connection dropped");
			// Changed while the slave is down, so the value 99 can only arrive through a new
			// connection.
			image.getRegister(21).setValue(99);
			slave = ModbusSlaveStandIn.start(PORT, image, 1, 0);
			await(() -> polled.get(DEVICE + "_int_22") == 99.0, "poll after redial");
		} finally {
			// Timers are cancelled first so no poll runs while the rows and the connection are
			// removed.
			new TcpModbusExecuter().cancelTimers();
			clients.sortQueryDbOperation(new JSONObject().put("operation_type", "delete_modbusClient_data")
					.put("device_name", DEVICE));
			JSONArray all = queries.getAllModbusQueriesAsJsonArray();
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("device_name").equals(DEVICE)) {
					queries.deleteModbusQuery(all.getJSONObject(i));
				}
			}
			// Set again after the client row is deleted, so the next reload of the client list no
			// longer finds this device.
			ModbusClientExecutor.flag = true;
			if (TcpModbusExecuter.ModbusConnections.containsKey(DEVICE)) {
				TcpModbusExecuter.ModbusConnections.remove(DEVICE).close();
			}
			// Removes only this device's keys and leaves every other entry in the shared maps.
			polled.keySet().removeIf(key -> key.startsWith(DEVICE + "_"));
			Service.variableTagMap.keySet().removeIf(key -> key.startsWith("g14_"));
			slave.stop();
		}
	}
}
