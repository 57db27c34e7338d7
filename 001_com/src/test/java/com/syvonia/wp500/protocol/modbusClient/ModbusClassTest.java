/*
 * Drives ModbusClass reads, writes, list reads and polling runs against a ModbusSlaveStandIn on a
 * local port, then checks the slave's process image directly. The connection lives in the static
 * TcpModbusExecuter.ModbusConnections map under DEVICE; it is opened before all tests and closed
 * after them, so a test that drops it must reconnect. Addresses given to ModbusClass are
 * one-based: address 10 reaches image index 9. Polling stores its results in the static
 * TcpModbusExecuter.tagHashmap and Service.variableTagMap, and the test removes each key it
 * checks.
 */
package com.syvonia.wp500.protocol.modbusClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.syvonia.wp500.services.Service;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.modbus.ModbusSlaveStandIn;

/** ModbusClass single reads and writes against the slave stand-in. */
class ModbusClassTest {
	private static final int PORT = 15020;
	private static final String DEVICE = "c25.slave";
	private static ModbusSlaveStandIn slave;
	private static SimpleProcessImage image;
	private final ModbusClass modbus = new ModbusClass();

	@BeforeAll
	static void startSlave() throws Exception {
		slave = ModbusSlaveStandIn.start(PORT, ModbusSlaveStandIn.newImage(), 1);
		image = slave.getImage();
		connect();
	}

	/**
	 * Opens a TCP connection to the slave and stores it in ModbusConnections under DEVICE; it is
	 * also called to dial again after a list read drops the connection.
	 */
	private static void connect() {
		new ModbusClientExecutor().setConection("127.0.0.1", DEVICE, String.valueOf(PORT));
		assertTrue(TcpModbusExecuter.ModbusConnections.get(DEVICE).isConnected());
	}

	@AfterAll
	static void stopSlave() {
		if (TcpModbusExecuter.ModbusConnections.containsKey(DEVICE)) {
			TcpModbusExecuter.ModbusConnections.remove(DEVICE).close();
		}
		slave.stop();
	}

	/**
	 * Builds one polling query row with every number given as a string.
	 */
	private static JSONObject query(String name, String function, String type, int start, int count) {
		return new JSONObject().put("device_name", DEVICE).put("queries_name", name).put("slave_id", "1")
				.put("function_code", function).put("data_type", type).put("start_address", String.valueOf(start))
				.put("no_of_register", String.valueOf(count));
	}

	@Test
	void singleReadsAndWritesChangeTheSlavesImage() throws Exception {
		// 0xFFFE at index 9 is read back at address 10 as the signed 16-bit value -2.
		image.getRegister(9).setValue(0xFFFE);
		image.setInputRegister(9, new SimpleInputRegister(7));
		image.getDigitalOut(9).set(true);
		image.setDigitalIn(9, new SimpleDigitalIn(true));
		assertEquals((short) -2, modbus.readIntegerFromHoldingRegister(DEVICE, 1, 10, "true"));
		assertEquals((short) 7, modbus.readIntegerFromInputRegister(DEVICE, 1, 10, "true"));
		assertEquals("1", modbus.readBooleanFromCoilStatus(DEVICE, 1, 10, "true"));
		assertEquals("1", modbus.readBooleanFromInputDiscretes(DEVICE, 1, 10, "true"));

		// Each write returns a count with one per value written, so a float or long that fills two
		// registers still gives 1, while three coils give 3.
		assertEquals(1, modbus.WriteIntegerOnHoldingRegister(DEVICE, 1, 1, 1234, "true"));
		modbus.writeBoolean(DEVICE, 1, 2, true, "true");
		modbus.WriteIntegerListOnHoldingRegister(DEVICE, 1, 3, new int[] { 5, 6 }, "true");
		assertEquals(1, modbus.WriteNonSwapFloatListOnHoldingRegister(DEVICE, 1, 11, new float[] { 1.0f }, "true"));
		assertEquals(1, modbus.WriteSwapFloatListOnHoldingRegister(DEVICE, 1, 13, new float[] { 1.0f }, "true"));
		assertEquals(1, modbus.WriteLongListOnHoldingRegister(DEVICE, 1, 15, new long[] { 0x12345678L }, "true"));
		assertEquals(1, modbus.WriteSwapLongListOnHoldingRegister(DEVICE, 1, 17, new long[] { 0x12345678L }, "true"));
		assertEquals(3, modbus.writeBooleanListOnCoilStatus(DEVICE, 1, 21, new boolean[] { true, false, true }, "true"));

		// Writes are one-based too: address 1 lands at register 0, and the list at 3 fills
		// registers 2 and 3.
		assertEquals(1234, image.getRegister(0).getValue());
		assertTrue(image.getDigitalOut(1).isSet());
		assertEquals(5, image.getRegister(2).getValue());
		assertEquals(6, image.getRegister(3).getValue());
		// 1.0f is 0x3F800000. The non-swap write puts the low word first, so index 10 gets 0x0000
		// and index 11 gets 0x3F80; the swap write puts the high word first. The longs follow the
		// same order with 0x5678 and 0x1234.
		assertEquals(0x0000, image.getRegister(10).getValue());
		assertEquals(0x3F80, image.getRegister(11).getValue());
		assertEquals(0x3F80, image.getRegister(12).getValue());
		assertEquals(0x0000, image.getRegister(13).getValue());
		assertEquals(0x5678, image.getRegister(14).getValue());
		assertEquals(0x1234, image.getRegister(15).getValue());
		assertEquals(0x1234, image.getRegister(16).getValue());
		assertEquals(0x5678, image.getRegister(17).getValue());
		// Coils written from address 21 fill indexes 20 to 22 in list order.
		assertTrue(image.getDigitalOut(20).isSet());
		assertFalse(image.getDigitalOut(21).isSet());
		assertTrue(image.getDigitalOut(22).isSet());
	}

	@Test
	void timerTaskConnectsToTheClientsHost() throws Exception {
		// Port 0 takes a free port; the backlog of one holds the connection that run makes until
		// accept takes it.
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ModbusClient data = new ModbusClient();
			data.setHostIp("127.0.0.1");
			data.setPortNo(String.valueOf(host.getLocalPort()));
			ModbusClientTimerExecutor task = new ModbusClientTimerExecutor();
			task.setModbusClientData(data);
			task.run();
			// accept waits at most two seconds, so the test fails rather than hangs if run never
			// dialled.
			host.setSoTimeout(2000);
			host.accept().close();
		}
	}

	@Test
	void failedReadsAndWritesAndTheTagKeyRule() {
		// no connection under that name: nothing is sent
		assertNull(modbus.readIntegerFromHoldingRegister("absent", 1, 1, "true"));
		assertNull(modbus.readBooleanFromCoilStatus("absent", 1, 1, "true"));
		assertEquals(0, modbus.WriteIntegerOnHoldingRegister("absent", 1, 1, 1, "true"));
		assertEquals(0, modbus.writeBooleanListOnCoilStatus("absent", 1, 1, new boolean[] { true }, "true"));
		assertNull(modbus.readFloatNonSwapListFromHoldingRegisters("absent",
				query("f", "read_holding_registers", "non_swap_float", 1, 2), "true"));

		// an address the slave refuses: a single read gives null and keeps the connection,
		// a list read drops it so that ModbusClientExecutor redials
		assertNull(modbus.readIntegerFromHoldingRegister(DEVICE, 1, ModbusSlaveStandIn.SIZE + 5, "true"));
		// The single read failed but the connection is still registered.
		assertTrue(TcpModbusExecuter.ModbusConnections.containsKey(DEVICE));
		assertEquals(0, modbus.readIntegerListFromHoldingRegisters(DEVICE,
				query("i", "read_holding_registers", "integer", ModbusSlaveStandIn.SIZE + 5, 1), "true").length());
		assertFalse(TcpModbusExecuter.ModbusConnections.containsKey(DEVICE));
		// Brings back the connection that the list read dropped, for the rest of this test.
		connect();

		// a polling run: keys are device_queries_address; the tag map takes the part after the
		// dot, so a query of a device without a dot reaches only tagHashmap; an unknown function
		// code or data type stores nothing
		image.getRegister(49).setValue(42);
		JSONObject plain = query("int", "read_holding_registers", "integer", 50, 1).put("device_name", "c25plain");
		// Registers c25plain on the same connection object, so its query reaches the same slave
		// under a name with no dot.
		TcpModbusExecuter.ModbusConnections.put("c25plain", TcpModbusExecuter.ModbusConnections.get(DEVICE));
		// The constructor takes the query rows, and run makes one polling pass over them before it
		// returns, so the maps can be checked straight after.
		new ModbusClass(new JSONArray().put(query("int", "read_holding_registers", "integer", 50, 1))
				.put(query("bad", "read_file_record", "integer", 50, 1))
				.put(query("odd", "read_input_registers", "string", 50, 1)).put(plain), "true").run();
		// Removes the alias so that only DEVICE still refers to the shared connection.
		TcpModbusExecuter.ModbusConnections.remove("c25plain");
		// Index 49 is address 50. The key is device, query name and address joined by underscores,
		// and values are stored as doubles, so 42 reads back as 42.0.
		assertEquals(42.0, TcpModbusExecuter.tagHashmap.remove("c25.slave_int_50"));
		assertEquals(42.0, ((Number) Service.variableTagMap.remove("slave_int_50").getValue()).doubleValue());
		assertFalse(TcpModbusExecuter.tagHashmap.containsKey("c25.slave_bad_50"));
		assertFalse(TcpModbusExecuter.tagHashmap.containsKey("c25.slave_odd_50"));
		assertEquals(42.0, TcpModbusExecuter.tagHashmap.remove("c25plain_int_50"));
		assertFalse(Service.variableTagMap.containsKey("c25plain_int_50"));

		// a string query reads all of its registers
		image.getRegister(59).setValue('4');
		image.getRegister(60).setValue('2');
		// Each register holds one character code: address 60 with count 2 reads indexes 59 and 60,
		// the characters 4 and 2, which join to 42 and parse as 42.0.
		new ModbusClass(new JSONArray().put(query("s", "read_holding_registers", "string", 60, 2)), "true").run();
		// Cleared so that the next run's value is the one checked.
		Service.variableTagMap.remove("slave_s_60");
		assertEquals(42.0, TcpModbusExecuter.tagHashmap.remove("c25.slave_s_60"));
		// and text that is no number reaches the tag map as text
		image.getRegister(59).setValue('O');
		image.getRegister(60).setValue('K');
		new ModbusClass(new JSONArray().put(query("s", "read_holding_registers", "string", 60, 2)), "true").run();
		// The text OK cannot be parsed, so it is kept as a string.
		assertEquals("OK", Service.variableTagMap.remove("slave_s_60").getValue());
	}
}
