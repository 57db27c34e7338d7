/*
 * Polls Modbus TCP devices for a list of JSON queries, and also offers single reads and writes of
 * coils, discrete inputs and registers. run() walks the array field and looks up each query's
 * device_name in the shared TcpModbusExecuter.ModbusConnections map. It picks a reader by
 * function_code and data_type, then turns each returned address/value pair into a Tag in
 * Service.variableTagMap, and puts numeric values in TcpModbusExecuter.tagHashmap as well. Every
 * reader and writer borrows a connection that is already open in that map, so a device must be
 * connected and registered there first; the list readers drop it from the map when a transaction
 * throws. When conn_persistane is "false", run() closes the connections of the queried devices
 * once all queries are done. Configured addresses are one-based: each request uses the address
 * minus one, and results report the configured numbering.
 */
package com.syvonia.wp500.protocol.modbusClient;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ReadCoilsRequest;
import com.ghgande.j2mod.modbus.msg.ReadCoilsResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteCoilRequest;
import com.ghgande.j2mod.modbus.msg.WriteCoilResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleCoilsRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleCoilsResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.services.Service;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because this is a TimerTask, run() takes no arguments and reads its queries and connection mode
 * from the two public fields. The no-argument constructor leaves array null, so run() on such an
 * instance throws at its first array.length(), outside any try. The single-value and write methods
 * use neither field, so that instance still serves them.
 */
public class ModbusClass extends TimerTask {
	static final Logger logger = Logger.getLogger(ModbusClass.class.getName());
	/**
	 * Query objects read by run(). Each is expected to carry device_name, function_code,
	 * data_type, queries_name, slave_id, start_address and no_of_register; the numeric ones are
	 * parsed from strings with Integer.parseInt.
	 */
	public JSONArray array;
	/**
	 * Compared case-insensitively with "false" at the end of each run. Any other value, including
	 * the empty default, leaves connections open for the next run.
	 */
	public String conn_persistane = "";

	public ModbusClass() {

	}

	/**
	 * Stores the query array and the connection mode, and logs the whole array. The loop only
	 * reads each query, so array is kept exactly as passed. An entry that throws while being read
	 * is logged and the loop continues with the next one.
	 */
	public ModbusClass(JSONArray arr, String con_persistane) {
		this.conn_persistane = con_persistane;
		this.array = arr;
		logger.info("array ---> " + this.array.toString());
		for (int i = 0; i < arr.length(); i++) {
			try {
				JSONObject query = arr.getJSONObject(i);
				JSONObject json = new JSONObject();
				if (query.has("slave_id"))
					json.put("slave_id", query.getString("slave_id"));
				if (query.has("function_code"))
					json.put("function_code", query.getString("function_code"));
				if (query.has("start address"))
					json.put("start address", query.getString("start_address"));
				if (query.has("device_name"))
					json.put("device_name", query.getString("device_name"));
				if (query.has("data_type"))
					json.put("data_type", query.getString("data_type"));
				if (query.has("no_of_registerister"))
					json.put("no_of_register", query.getString("no_of_register"));
				if (query.has("queries_name"))
					json.put("queries_name", query.getString("queries_name"));

			} catch (Exception e) {
				logger.error("ModbusTimerTask" + e);
			}
		}
	}

	/**
	 * Handles every query in array order, then runs a separate pass that closes connections when
	 * conn_persistane is "false". Each query has its own try, so a missing key, a bad number, a
	 * null result or a read with no data is logged by the outer catch and the loop moves on to the
	 * next query. A query whose device has no entry in ModbusConnections is skipped with an error
	 * log.
	 */
	@Override
	public void run() {
		JSONArray data = new JSONArray();
		String key_name = "";
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject query = array.getJSONObject(i);
				if (TcpModbusExecuter.ModbusConnections.containsKey(query.getString("device_name"))) {
					JSONObject outputJsonObj = new JSONObject();
					// Most branches set status to fail and leave out data when the reader returns
					// an empty array. An unknown function_code, or a data_type that matches no
					// branch, also leaves no data entry. In all of these cases the
					// getJSONArray("data") call below throws, so the query publishes no tags.
					switch (query.getString("function_code")) {
					case "read_coil_status":
						// The coil reader returns one {address, value} entry per coil, with value
						// 0 or 1, keyed by the one-based coil address.
						data = this.readBooleanListFromCoilStatus(query.getString("device_name"), query, conn_persistane);
						if (data.length() == 0) {
							outputJsonObj.put("status", "fail");
							System.out.println(query.getString("device_name") + " of read_coil_status query failed..");
						} else {
							outputJsonObj.put("status", "success");
							outputJsonObj.put("queries_name", query.get("queries_name"));
							outputJsonObj.put("data", data);
						}
						break;
					case "read_input_status":
						data = this.readBooleanListFromInputDiscretes(query.getString("device_name"), query,
								conn_persistane);
						if (data.length() == 0) {
							outputJsonObj.put("status", "fail");
							logger.info(query.getString("device_name") + " of read_input_status query failed..");
						} else {
							outputJsonObj.put("status", "success");
							outputJsonObj.put("queries_name", query.get("queries_name"));
							outputJsonObj.put("data", data);
						}
						break;
					case "read_holding_registers":
						// The float and integer types are matched exactly, but the long and string
						// types are matched ignoring case. So "Swap_Long" selects a branch while
						// "Swap_Float" matches none.
						if (query.getString("data_type").equals("non_swap_float")) {
							// This reader returns null rather than an empty array when the device
							// is missing or disconnected, or when no_of_register, start_address or
							// slave_id cannot be parsed. In those cases data.length() throws a
							// NullPointerException, which the outer catch logs.
							data = this.readFloatNonSwapListFromHoldingRegisters(query.getString("device_name"), query,
									conn_persistane);
							if (data.length() == 0) {
								outputJsonObj.put("status", "fail");
								logger.info(query.getString("device_name")
										+ " of read_holding_registers non_swap_float query failed..");
							} else {
								outputJsonObj.put("status", "success");
								outputJsonObj.put("queries_name", query.get("queries_name"));
								outputJsonObj.put("data", data);
							}
						} else if (query.getString("data_type").equals("swap_float")) {
							data = this.readFloatSwapListFromHoldingRegisters(query.getString("device_name"), query,
									conn_persistane);
							if (data.length() == 0) {
								outputJsonObj.put("status", "fail");
								logger.info(query.getString("device_name")
										+ " of read_holding_registers swap_float query failed..");
							} else {
								outputJsonObj.put("status", "success");
								outputJsonObj.put("queries_name", query.get("queries_name"));
								outputJsonObj.put("data", data);
							}
						} else if (query.getString("data_type").equals("integer")) {
							data = this.readIntegerListFromHoldingRegisters(query.getString("device_name"), query,
									conn_persistane);
							if (data.length() == 0) {
								outputJsonObj.put("status", "fail");
								logger.info(query.getString("device_name")
										+ " of read_holding_registers integer query failed..");
							} else {
								outputJsonObj.put("status", "success");
								outputJsonObj.put("queries_name", query.get("queries_name"));
								outputJsonObj.put("data", data);
							}
						} else if (query.getString("data_type").equalsIgnoreCase("non_swap_long")) {
							data = this.readLongListFromHoldingRegisters(query.getString("device_name"), query,
									conn_persistane);
							if (data.length() == 0) {
								outputJsonObj.put("status", "fail");
								logger.info(query.getString("device_name")
										+ " of read_holding_registers non_swap_long query failed..");
							} else {
								outputJsonObj.put("status", "success");
								outputJsonObj.put("queries_name", query.get("queries_name"));
								outputJsonObj.put("data", data);
							}
						} else if (query.getString("data_type").equalsIgnoreCase("swap_long")) {
							data = this.readSwapLongListFromHoldingRegisters(query.getString("device_name"), query,
									conn_persistane);
							if (data.length() == 0) {
								outputJsonObj.put("status", "fail");
								logger.info(query.getString("device_name")
										+ " of read_holding_registers swap_long query failed..");
							} else {
								outputJsonObj.put("status", "success");
								outputJsonObj.put("queries_name", query.get("queries_name"));
								outputJsonObj.put("data", data);
							}
						} else if (query.getString("data_type").equalsIgnoreCase("string")) {
							// The string reader returns one entry even when the read fails. This
							// branch therefore reports success, with whatever text was gathered,
							// possibly an empty string.
							data = this.readStringFromHoldingRegisters(query.getString("device_name"), query,
									conn_persistane);
							if (data.length() == 0) {
								outputJsonObj.put("status", "fail");
								logger.info(query.getString("device_name")
										+ " of read_holding_registers string query failed..");
							} else {
								outputJsonObj.put("status", "success");
								outputJsonObj.put("queries_name", query.get("queries_name"));
								outputJsonObj.put("data", data);
							}
						}
						break;

					// Input registers offer the same numeric decodings as holding registers, but
					// there is no string type for them.
					case "read_input_registers":
						if (query.getString("data_type").equals("non_swap_float")) {
							data = this.readFloatNonSwapListFromInputRegisters(query.getString("device_name"), query,
									conn_persistane);
							if (data.length() == 0) {
								outputJsonObj.put("status", "fail");
								logger.info(query.getString("device_name")
										+ " of read_input_registers non_swap_float query failed..");
							} else {
								outputJsonObj.put("status", "success");
								outputJsonObj.put("queries_name", query.get("queries_name"));
							}
							// Here data is stored whether or not the read succeeded. An empty
							// result therefore reaches the tag loop below and produces no tags,
							// instead of throwing at getJSONArray.
							outputJsonObj.put("data", data);
						} else if (query.getString("data_type").equals("swap_float")) {
							data = this.readFloatSwapListFromInputRegisters(query.getString("device_name"), query,
									conn_persistane);
							if (data.length() == 0) {
								outputJsonObj.put("status", "fail");
								logger.info(query.getString("device_name")
										+ " of read_input_registers swap_float query failed..");
							} else {
								outputJsonObj.put("status", "success");
								outputJsonObj.put("queries_name", query.get("queries_name"));
								outputJsonObj.put("data", data);
							}
						} else if (query.getString("data_type").equals("integer")) {
							data = this.readIntegerListFromInputRegisters(query.getString("device_name"), query,
									conn_persistane);
							if (data.length() == 0) {
								outputJsonObj.put("status", "fail");
								logger.info(query.getString("device_name")
										+ " of read_input_registers integer query failed..");
							} else {
								outputJsonObj.put("status", "success");
								outputJsonObj.put("queries_name", query.get("queries_name"));
								outputJsonObj.put("data", data);
							}
						} else if (query.getString("data_type").equalsIgnoreCase("non_swap_long")) {
							data = this.readLongListFromInputRegisters(query.getString("device_name"), query,
									conn_persistane);
							if (data.length() == 0) {
								outputJsonObj.put("status", "fail");
								logger.info(query.getString("device_name")
										+ " of read_input_registers non_swap_long query failed..");
							} else {
								outputJsonObj.put("status", "success");
								outputJsonObj.put("queries_name", query.get("queries_name"));
								outputJsonObj.put("data", data);
							}
						} else if (query.getString("data_type").equalsIgnoreCase("swap_long")) {
							data = this.readSwapLongListFromInputRegisters(query.getString("device_name"), query,
									conn_persistane);
							if (data.length() == 0) {
								outputJsonObj.put("status", "fail");
								logger.info(query.getString("device_name")
										+ " of read_input_registers swap_long query failed..");
							} else {
								outputJsonObj.put("status", "success");
								outputJsonObj.put("queries_name", query.get("queries_name"));
								outputJsonObj.put("data", data);
							}
						}

						break;

					// No data is stored for an unrecognised function_code, so after the pause the
					// query ends in the outer catch.
					default:
						logger.warn("no any fun. code");
					}
					// Pauses 100 ms after each dispatched query, so requests within one run are at
					// least that far apart. An InterruptedException goes to the outer catch and
					// skips publishing for this query.
					Thread.sleep(100);
					// Throws JSONException when the branch above stored no data; nothing for this
					// query reaches the tag maps then.
					JSONArray arry = outputJsonObj.getJSONArray("data");
					JSONObject result = null;
					// Every entry has an address string and a value. A failure partway through,
					// for example in the key split below, stops the remaining entries of this
					// query, while entries already published stay in the maps.
					for (int j = 0; j < arry.length(); j++) {
						result = arry.getJSONObject(j);
						String key = query.getString("device_name");
						// The key is built from device_name, queries_name and the register
						// address: device "dev.a", query "q1" and address "40001" give
						// "dev.a_q1_40001".
						key_name = key + "_" + outputJsonObj.getString("queries_name") + "_" + result.get("address");
						// A string query's text that is no number is stored as text in the tag map only.
						Object value = result.get("value");
						// The numeric readers produce floats, longs, shorts and 0/1 values, and
						// all of these convert here. Only string reads can therefore keep a text
						// value.
						double number = result.optDouble("value");
						if (!Double.isNaN(number)) {
							value = number;
							// tagHashmap is keyed by the full key_name and only ever receives
							// doubles.
							TcpModbusExecuter.tagHashmap.put(key_name, number);
						}

						// updating into HashMap
						Tag tag = new Tag(key_name, value, 0, 200, 0);
						// variableTagMap is keyed by the text between the first and second dot of
						// key_name: "dev.a_q1_40001" gives "a_q1_40001". With no dot in the key,
						// index 1 does not exist, so the outer catch logs the exception and this
						// query's remaining entries are skipped.
						Service.variableTagMap.put(key_name.split("\\.")[1], tag);
					}
					for (String s : TcpModbusExecuter.tagHashmap.keySet()) {
						try {
							Double d = TcpModbusExecuter.tagHashmap.get(s);
						} catch (Exception e) {
							logger.error(e);
						}
					}

				} else {
					logger.error("Hashmap does not conatain key");
					// The read methods drop a device from ModbusConnections when its transaction
					// throws. A later query for that device then lands here and is skipped, and
					// the loop goes on with the queries after it.
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("ModbusTimerTask:" + e);
			}
		}

		// Closing is deferred until every query has run. Several queries for the same device
		// therefore share one connection within a run.
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject query = array.getJSONObject(i);
				if (conn_persistane.equalsIgnoreCase("false")) {
					if (TcpModbusExecuter.ModbusConnections.containsKey(query.getString("device_name"))) {
						// Only a connection that still reports connected is closed and removed. An
						// entry whose connection is already disconnected stays in
						// ModbusConnections.
						if (TcpModbusExecuter.ModbusConnections.get(query.getString("device_name")).isConnected()) {
							logger.error("connection closed " + query.getString("device_name"));
							TcpModbusExecuter.ModbusConnections.get(query.getString("device_name")).close();
							TcpModbusExecuter.ModbusConnections.remove(query.getString("device_name"));
						}
					}
				}
			} catch (Exception e) {
				logger.error("while close  onnections.", e);
			}
		}
	}

	/**
	 * Decodes pairs of holding registers as 32-bit floats, with the first register of each pair as
	 * the low word. This is the layout that WriteNonSwapFloatListOnHoldingRegister writes.
	 */
	public JSONArray readFloatNonSwapListFromHoldingRegisters(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadMultipleRegistersRequest hr_req = null;
		ReadMultipleRegistersResponse hr_res = null;
		// Stays null unless the device is found connected and the query's numbers parse, and in
		// that case the method returns null.
		JSONArray address_value_obj = null;

		try {
			// no_of_register counts 16-bit registers, so reading N floats needs 2N registers.
			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {

						// A configured start_address of 1 becomes protocol reference 0. The
						// one-based value is kept in start_addr for the reported addresses.
						hr_req = new ReadMultipleRegistersRequest(start_addr - 1, count);
						hr_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(hr_req);
						address_value_obj = new JSONArray();
						try {
							if (con.isConnected()) {
								trans.execute();
								hr_res = (ReadMultipleRegistersResponse) trans.getResponse();
							}
						} catch (Exception e) {
							hr_res = null;
							// Any failure of the transaction closes this device's connection and
							// discards it from the shared map, and run() then skips the next query
							// for that device.
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection loss:readFloatNonSwapListFromHoldingRegisters:: " + e);
						}
						if (hr_res != null) {
							// Steps two registers at a time while a full pair remains, so an odd
							// trailing register is ignored. Reported addresses advance by two:
							// start 1 with four registers gives entries at 1 and 3.
							for (int index = 0; (index + 1) < hr_res.getWordCount(); index += 2) {
								try {
									int lsb = hr_res.getRegisterValue(index);
									int msb = hr_res.getRegisterValue(index + 1);
									// getRegisterValue returns each register as an unsigned 16-bit
									// value, so shifting the high word and OR-ing in the low word
									// forms the exact bit pattern. For example, registers [0x0000,
									// 0x3F80] give 0x3F800000, which is 1.0f.
									float value = Float.intBitsToFloat(msb << 16 | lsb);

									// In this reader NaN and infinities are reported as 0. A pair
									// whose decoding throws is also reported as 0, so every
									// complete pair gets an entry.
									if (Float.isFinite(value))
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", value));
									else
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", 0));
								} catch (Exception e) {
									address_value_obj.put(new JSONObject()
											.put("address", String.valueOf((start_addr + index))).put("value", 0));
									logger.error(e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("readFloatNonSwapListFromHoldingRegisters>>" + query.getString("device_name") + " " + e);
					} finally {
						hr_req = null;
						hr_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this ip_address:>>" + device_name);
				}
			}

		} catch (Exception e) {
			logger.error(device_name + " query of readFloatNonSwapListFromHoldingRegisters>>" + e);
		}

		return address_value_obj;
	}

	/**
	 * Decodes register pairs as 32-bit integers, first register as the low word, matching
	 * WriteLongListOnHoldingRegister. It returns an empty array when the device is missing or
	 * disconnected or the read fails.
	 */
	public JSONArray readLongListFromHoldingRegisters(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadMultipleRegistersRequest hr_req = null;
		ReadMultipleRegistersResponse hr_res = null;
		JSONArray address_value_obj = new JSONArray();
		try {
			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {

						hr_req = new ReadMultipleRegistersRequest(start_addr - 1, count);
						hr_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(hr_req);

						try {
							if (con.isConnected()) {
								trans.execute();
								hr_res = (ReadMultipleRegistersResponse) trans.getResponse();
							}
						} catch (Exception e) {
							hr_res = null;
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection loss:readLongListFromHoldingRegisters:: " + e);
						}

						if (hr_res != null) {
							for (int index = 0; (index + 1) < hr_res.getWordCount(); index += 2) {
								try {
									int lsb = hr_res.getRegisterValue(index);
									int msb = hr_res.getRegisterValue(index + 1);
									// The shift and OR are done in int before the result is
									// widened to long, so the value is a signed 32-bit number.
									// [0x0001, 0x0002] gives 0x00020001 = 131073, and [0xFFFF,
									// 0xFFFF] gives -1, not 4294967295.
									long value = msb << 16 | lsb;
									address_value_obj.put(new JSONObject()
											.put("address", String.valueOf((start_addr + index))).put("value", value));
								} catch (Exception e) {
									logger.error("readLongListFromHoldingRegisters>>", e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("readLongListFromHoldingRegisters>>" + query.getString("device_name") + " " + e);
					} finally {
						hr_req = null;
						hr_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this device_name:>>" + device_name);
				}
			}
		} catch (Exception e) {

			logger.error("readLongListFromHoldingRegisters>>" + e);

		}
		return address_value_obj;
	}

	/**
	 * Same decoding as readLongListFromHoldingRegisters, except that the first register of each
	 * pair is the high word, matching WriteSwapLongListOnHoldingRegister.
	 */
	public JSONArray readSwapLongListFromHoldingRegisters(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadMultipleRegistersRequest hr_req = null;
		ReadMultipleRegistersResponse hr_res = null;
		JSONArray address_value_obj = new JSONArray();

		try {
			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {

						hr_req = new ReadMultipleRegistersRequest(start_addr - 1, count);
						hr_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(hr_req);

						try {
							if (con.isConnected()) {
								trans.execute();
								hr_res = (ReadMultipleRegistersResponse) trans.getResponse();
							}
						} catch (Exception e) {
							hr_res = null;
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection loss:readLongListFromHoldingRegisters:: " + e);
						}

						if (hr_res != null) {
							for (int index = 0; (index + 1) < hr_res.getWordCount(); index += 2) {
								try {
									int lsb = hr_res.getRegisterValue(index);
									int msb = hr_res.getRegisterValue(index + 1);
									// [0x0002, 0x0001] gives 0x00020001 = 131073. As in the
									// non-swap reader, the int arithmetic makes the result a
									// signed 32-bit value.
									long value = lsb << 16 | msb;
									address_value_obj.put(new JSONObject()
											.put("address", String.valueOf((start_addr + index))).put("value", value));
								} catch (Exception e) {
									logger.error("readLongListFromHoldingRegisters>>", e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("readLongListFromHoldingRegisters>>" + query.getString("device_name") + " " + e);
					} finally {
						hr_req = null;
						hr_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this device_name:>>" + device_name);
				}
			}
		} catch (Exception e) {

			logger.error("readLongListFromHoldingRegisters>>" + e);

		}
		return address_value_obj;
	}

	/**
	 * Decodes register pairs as floats with the first register as the high word, the layout that
	 * WriteSwapFloatListOnHoldingRegister produces. The result array always exists, so failures
	 * come back as an empty array.
	 */
	public JSONArray readFloatSwapListFromHoldingRegisters(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadMultipleRegistersRequest hr_req = null;
		ReadMultipleRegistersResponse hr_res = null;
		JSONArray address_value_obj = new JSONArray();
		try {

			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {

						hr_req = new ReadMultipleRegistersRequest(start_addr - 1, count);
						hr_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(hr_req);

						try {
							if (con.isConnected()) {
								trans.execute();
								hr_res = (ReadMultipleRegistersResponse) trans.getResponse();
							}
						} catch (Exception e) {
							hr_res = null;
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection loss:readFloatSwapListFromHoldingRegisters:: " + e);
						}

						if (hr_res != null) {
							for (int index = 0; (index + 1) < hr_res.getWordCount(); index += 2) {
								try {

									int lsb = hr_res.getRegisterValue(index);
									int msb = hr_res.getRegisterValue(index + 1);
									// [0x3F80, 0x0000] gives 0x3F800000 = 1.0f.
									float value = Float.intBitsToFloat(lsb << 16 | msb);

									// Both branches put the raw value, and org.json rejects NaN
									// and infinite numbers. Such a pair therefore throws in put,
									// the inner catch logs it, and that address gets no entry.
									if (Float.isFinite(value))
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", value));
									else
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", value));
								} catch (Exception e) {
									logger.error("readFloatSwapListFromHoldingRegisters>>", e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("readFloatSwapListFromHoldingRegisters>>>>>", e);
					} finally {
						hr_req = null;
						hr_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this ip_address:>>" + device_name);
				}

			}

		} catch (Exception e) {
			logger.error("ModbusClass", e);
		}

		return address_value_obj;
	}

	/**
	 * Reads no_of_register holding registers and reports each one as a signed 16-bit integer at
	 * consecutive addresses.
	 */
	public JSONArray readIntegerListFromHoldingRegisters(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadMultipleRegistersRequest hr_req = null;
		ReadMultipleRegistersResponse hr_res = null;
		JSONArray address_value_obj = new JSONArray();

		try {
			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {

						hr_req = new ReadMultipleRegistersRequest(start_addr - 1, count);
						hr_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(hr_req);

						try {
							if (con.isConnected()) {
								trans.execute();
								hr_res = (ReadMultipleRegistersResponse) trans.getResponse();
							}
						} catch (Exception e) {
							hr_res = null;
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection loss:readIntegerListFromHoldingRegisters:: " + e);
						}

						if (hr_res != null) {
							// The loop is bounded by the requested count, not by the returned word
							// count. An index past the returned registers throws inside the
							// per-register try, is logged, and produces no entry.
							for (int index = 0; index < count; index++) {
								try {
									// The cast to short below reads the unsigned register as two's
									// complement: 0xFFFF gives -1 and 40000 gives -25536.
									int value = hr_res.getRegisterValue(index);
									if (Float.isFinite(value))
										address_value_obj
												.put(new JSONObject().put("address", String.valueOf((start_addr + index)))
														.put("value", (short) value));
								} catch (Exception e) {
									logger.error(e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("ModbusClass", e);
					} finally {
						hr_req = null;
						hr_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this device_name:>>" + device_name);
				}

			}

		} catch (Exception e) {
			logger.error("ModbusClass", e);
		}

		return address_value_obj;
	}

	/**
	 * Reads one holding register at a one-based address and returns it as a signed short. It
	 * returns null when the device has no connected entry or the read fails. Unlike the list
	 * readers, a failed transaction here is only logged, and the connection stays in
	 * ModbusConnections.
	 */
	public Short readIntegerFromHoldingRegister(String device_name, int slave_id, int reg_address, String con_per) {
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadMultipleRegistersRequest hr_req = null;
		ReadMultipleRegistersResponse hr_res = null;

		try {

			try {

				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					hr_req = new ReadMultipleRegistersRequest(reg_address - 1, 1);
					hr_req.setUnitID(slave_id);
					trans = new ModbusTCPTransaction(con);
					trans.setRequest(hr_req);

					if (con != null && con.isConnected()) {
						try {
							trans.execute();
							hr_res = (ReadMultipleRegistersResponse) trans.getResponse();
						} catch (NullPointerException | ModbusException e) {
							hr_res = null;
							logger.error("readIntegerFromHoldingRegister>>", e);
						}
					}
				}

				// A null response means either no connected device or a failed transaction.
				// Callers must therefore check for null before unboxing the result.
				if (hr_res != null) {
					Short s = (short) hr_res.getRegisterValue(0);
					return s;
				} else
					return null;
			} catch (final Exception e) {
				logger.error("readIntegerFromHoldingRegister>>", e);
				return null;
			} finally {
				hr_req = null;
				hr_res = null;
			}

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses the same low-word-first float decoding as the holding-register version, but reads input
	 * registers. Here non-finite values are passed to put, which org.json rejects, so such pairs
	 * are logged and get no entry.
	 */
	public JSONArray readFloatNonSwapListFromInputRegisters(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadInputRegistersRequest hr_req = null;
		ReadInputRegistersResponse hr_res = null;
		JSONArray address_value_obj = new JSONArray();
		try {
			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {

						hr_req = new ReadInputRegistersRequest(start_addr - 1, count);
						hr_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(hr_req);

						try {
							if (con.isConnected()) {
								trans.execute();
								hr_res = (ReadInputRegistersResponse) trans.getResponse();
							}
						} catch (Exception e) {
							hr_res = null;
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection loss:readFloatNonSwapListFromInputRegisters:: " + e);
						}

						if (hr_res != null) {
							for (int index = 0; (index + 1) < hr_res.getWordCount(); index += 2) {
								try {
									int lsb = hr_res.getRegisterValue(index);
									int msb = hr_res.getRegisterValue(index + 1);
									// [0x0000, 0x3F80] gives 0x3F800000 = 1.0f.
									float value = Float.intBitsToFloat(msb << 16 | lsb);

									if (Float.isFinite(value))
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", value));
									else
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", value));
								} catch (Exception e) {

									logger.error(e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("readFloatNonSwapListFromInputRegisters>>", e);
					} finally {
						hr_req = null;
						hr_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this ip_address:>>" + device_name);
				}
			}
		} catch (Exception e) {
			logger.error("ModbusClass", e);
		}

		return address_value_obj;
	}

	/**
	 * Input-register counterpart of readLongListFromHoldingRegisters, with the same
	 * low-word-first, signed 32-bit decoding and the same addresses stepping by two.
	 */
	public JSONArray readLongListFromInputRegisters(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadInputRegistersRequest hr_req = null;
		ReadInputRegistersResponse hr_res = null;
		JSONArray address_value_obj = new JSONArray();

		try {
			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {
						hr_req = new ReadInputRegistersRequest(start_addr - 1, count);
						hr_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(hr_req);

						try {
							if (con.isConnected()) {
								trans.execute();
								hr_res = (ReadInputRegistersResponse) trans.getResponse();
							}
						} catch (Exception e) {
							hr_res = null;
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection loss:readLongListFromInputRegisters:: " + e);
						}

						if (hr_res != null) {
							for (int index = 0; (index + 1) < hr_res.getWordCount(); index += 2) {
								try {
									int lsb = hr_res.getRegisterValue(index);
									int msb = hr_res.getRegisterValue(index + 1);
									// [0x0001, 0x0002] gives 131073; a high word of 0x8000 or more
									// gives a negative number.
									long value = msb << 16 | lsb;
									if (Float.isFinite(value))
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", value));
									else
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", value));
								} catch (Exception e) {
									logger.error(e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("ModbusClass", e);
					} finally {
						hr_req = null;
						hr_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this ip_address:>>" + device_name);
				}
			}
		} catch (Exception e) {
			logger.error("ModbusClass", e);
		}

		return address_value_obj;
	}

	/**
	 * Input-register counterpart of readSwapLongListFromHoldingRegisters: the first register of
	 * each pair is the high word, and the result is signed 32-bit.
	 */
	public JSONArray readSwapLongListFromInputRegisters(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadInputRegistersRequest hr_req = null;
		ReadInputRegistersResponse hr_res = null;
		JSONArray address_value_obj = new JSONArray();

		try {
			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {

						hr_req = new ReadInputRegistersRequest(start_addr - 1, count);
						hr_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(hr_req);

						try {
							if (con.isConnected()) {
								trans.execute();
								hr_res = (ReadInputRegistersResponse) trans.getResponse();
							}
						} catch (Exception e) {
							hr_res = null;
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection loss:readSwapLongListFromInputRegisters:: " + e);
						}

						if (hr_res != null) {
							for (int index = 0; (index + 1) < hr_res.getWordCount(); index += 2) {
								try {
									int lsb = hr_res.getRegisterValue(index);
									int msb = hr_res.getRegisterValue(index + 1);
									// [0x0002, 0x0001] gives 0x00020001 = 131073.
									long value = lsb << 16 | msb;
									if (Float.isFinite(value))
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", value));
									else
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", value));
								} catch (Exception e) {
									logger.error(e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("ModbusClass", e);
					} finally {
						hr_req = null;
						hr_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this device_name:>>" + device_name);
				}
			}
		} catch (Exception e) {
			logger.error("ModbusClass", e);
		}

		return address_value_obj;
	}

	/**
	 * Input-register counterpart of readFloatSwapListFromHoldingRegisters, with the first register
	 * as the high word. A non-finite pair is rejected by put and gets no entry.
	 */
	public JSONArray readFloatSwapListFromInputRegisters(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadInputRegistersRequest hr_req = null;
		ReadInputRegistersResponse hr_res = null;
		JSONArray address_value_obj = new JSONArray();
		try {

			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {

						hr_req = new ReadInputRegistersRequest(start_addr - 1, count);
						hr_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(hr_req);

						try {
							if (con.isConnected()) {
								trans.execute();
								hr_res = (ReadInputRegistersResponse) trans.getResponse();
							}
						} catch (Exception e) {
							hr_res = null;
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection loss:readFloatSwapListFromInputRegisters:: " + e);
						}
						if (hr_res != null) {
							for (int index = 0; (index + 1) < hr_res.getWordCount(); index += 2) {
								try {

									int lsb = hr_res.getRegisterValue(index);
									int msb = hr_res.getRegisterValue(index + 1);
									// [0x3F80, 0x0000] gives 1.0f.
									float value = Float.intBitsToFloat(lsb << 16 | msb);
									if (Float.isFinite(value))
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", value));
									else
										address_value_obj.put(new JSONObject()
												.put("address", String.valueOf((start_addr + index))).put("value", value));
								} catch (Exception e) {

									logger.error(e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("ModbusClass", e);
					} finally {
						hr_req = null;
						hr_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this device_name:>>" + device_name);
				}
			}

		} catch (Exception e) {
			logger.error("ModbusClass", e);
		}

		return address_value_obj;
	}

	/**
	 * Reads input registers as signed 16-bit integers, one entry per register at consecutive
	 * addresses.
	 */
	public JSONArray readIntegerListFromInputRegisters(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadInputRegistersRequest hr_req = null;
		ReadInputRegistersResponse hr_res = null;
		JSONArray address_value_obj = new JSONArray();

		try {
			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {

						hr_req = new ReadInputRegistersRequest(start_addr - 1, count);
						hr_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(hr_req);

						try {
							if (con.isConnected()) {
								trans.execute();
								hr_res = (ReadInputRegistersResponse) trans.getResponse();
							}
						} catch (Exception e) {
							hr_res = null;
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection loss:readIntegerListFromInputRegisters:: " + e);
						}
						if (hr_res != null) {
							// Unlike the holding-register version, this loop runs over the
							// returned word count, so it never indexes past the response.
							for (int index = 0; index < hr_res.getWordCount(); index++) {
								try {
									// Cast to short below, so 0xFFFF is reported as -1.
									int value = hr_res.getRegisterValue(index);
									if (Float.isFinite(value))
										address_value_obj
												.put(new JSONObject().put("address", String.valueOf((start_addr + index)))
														.put("value", (short) value));
									else
										address_value_obj
												.put(new JSONObject().put("address", String.valueOf((start_addr + index)))
														.put("value", (short) value));
								} catch (Exception e) {
									logger.error(e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("ModbusClass", e);
					} finally {
						hr_req = null;
						hr_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this device_name:>>" + device_name);
				}

			}

		} catch (Exception e) {
			logger.error("ModbusClass", e);
		}
		return address_value_obj;
	}

	/**
	 * Reads one input register as a signed short, or returns null. As in
	 * readIntegerFromHoldingRegister, a failed transaction leaves the connection in the shared
	 * map.
	 */
	public Short readIntegerFromInputRegister(String device_name, int slave_id, int reg_address, String con_per) {
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadInputRegistersRequest hr_req = null;
		ReadInputRegistersResponse hr_res = null;
		try {

			try {

				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {

					hr_req = new ReadInputRegistersRequest(reg_address - 1, 1);
					hr_req.setUnitID(slave_id);
					trans = new ModbusTCPTransaction(con);
					trans.setRequest(hr_req);

					if (con != null && con.isConnected()) {
						try {
							trans.execute();
							hr_res = (ReadInputRegistersResponse) trans.getResponse();
						} catch (NullPointerException | ModbusException e) {
							hr_res = null;
							logger.error(device_name + " readIntegerFromInputRegister>>", e);
							e.printStackTrace();
						}
					}
				}

				if (hr_res != null) {
					Short s = (short) (hr_res.getRegisterValue(0));
					return s;
				} else
					return null;
			} catch (final Exception e) {
				logger.error(device_name + " readIntegerFromInputRegister>>>", e);
				return null;
			} finally {
				hr_req = null;
				hr_res = null;
			}

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads no_of_register coils and reports each as 0 or 1 at start_address + index.
	 */
	public JSONArray readBooleanListFromCoilStatus(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadCoilsRequest cs_req = null;
		ReadCoilsResponse cs_res = null;
		JSONArray address_value_obj = new JSONArray();
		try {
			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {

						// For coils, no_of_register is a count of single bits, not of 16-bit
						// words.
						cs_req = new ReadCoilsRequest(start_addr - 1, count);
						cs_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(cs_req);
						try {
							if (con.isConnected()) {
								trans.execute();
								cs_res = (ReadCoilsResponse) trans.getResponse();
							}
						} catch (Exception e) {
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							cs_res = null;
							logger.error(device_name + ": modbus connection loss:readBooleanListFromCoilStatus:: " + e);
						}
						if (cs_res != null) {
							// Each index from 0 to count - 1 is looked up. A lookup that throws is
							// logged and gets no entry.
							for (int index = 0; index < count; index++) {
								try {
									if (cs_res.getCoilStatus(index) == false)
										address_value_obj.put(
												new JSONObject().put("address", String.valueOf((start_addr + index)))
														.put("value", 0));
									if (cs_res.getCoilStatus(index) == true)
										address_value_obj.put(
												new JSONObject().put("address", String.valueOf((start_addr + index)))
														.put("value", 1));
								} catch (Exception e) {
									logger.error(query.getString("device_name") + ">>readBooleanListFromCoilStatus>>", e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("readBooleanListFromCoilStatus:" + query.getString("device_name") + e);
					} finally {
						cs_req = null;
						cs_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this device_name:>>" + device_name);
				}
			}

		} catch (Exception e) {

			logger.error("readBooleanListFromCoilStatus>> " + e);

		}

		return address_value_obj;
	}

	/**
	 * Reads one coil and returns "1" or "0" as text. It returns null when the device is missing or
	 * disconnected or the read fails, and the connection is left in the map.
	 */
	public String readBooleanFromCoilStatus(String device_name, int slave_id, int reg_address, String con_per) {
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadCoilsRequest cs_req = null;
		ReadCoilsResponse cs_res = null;

		try {

			try {

				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					cs_req = new ReadCoilsRequest(reg_address - 1, 1);

					cs_req.setUnitID(slave_id);
					trans = new ModbusTCPTransaction(con);
					trans.setRequest(cs_req);

					if (con != null && con.isConnected()) {
						try {
							trans.execute();
							cs_res = (ReadCoilsResponse) trans.getResponse();
						} catch (NullPointerException | ModbusException e) {
							cs_res = null;
							logger.error(device_name + ">>readBooleanFromCoilStatus>>", e);
						}
					}
				}

				// The final return null after the try is reached only if the coil status is
				// neither false nor true, which a boolean cannot be.
				if (cs_res == null)
					return null;
				if (cs_res.getCoilStatus(0) == false)
					return "0";
				if (cs_res.getCoilStatus(0) == true)
					return "1";

			} catch (final Exception e) {
				logger.error(device_name + "<<readBooleanFromCoilStatus>>", e);
				return null;
			} finally {
				cs_req = null;
				cs_res = null;
			}

		} catch (Exception e) {
			logger.error("ModbusClass", e);
			return null;
		}
		return null;
	}

	/**
	 * Same as readBooleanListFromCoilStatus, but reads discrete inputs, reporting each as 0 or 1
	 * at start_address + index.
	 */
	public JSONArray readBooleanListFromInputDiscretes(String device_name, JSONObject query, String con_per) {
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadInputDiscretesRequest cs_req = null;
		ReadInputDiscretesResponse cs_res = null;
		JSONArray address_value_obj = new JSONArray();

		try {
			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);

				if (con != null && con.isConnected()) {
					try {

						cs_req = new ReadInputDiscretesRequest(start_addr - 1, count);
						cs_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(cs_req);
						try {
							if (con.isConnected()) {
								trans.execute();
								cs_res = (ReadInputDiscretesResponse) trans.getResponse();
							}
						} catch (Exception e) {
							cs_res = null;
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection loss:readBooleanListFromInputDiscretes:: " + e);
						}
						if (cs_res != null) {
							// The loop is bounded by the requested count. A lookup that throws is
							// logged and gets no entry.
							for (int index = 0; index < count; index++) {
								try {
									if (cs_res.getDiscreteStatus(index) == false)
										address_value_obj.put(
												new JSONObject().put("address", String.valueOf((start_addr + index)))
														.put("value", 0));
									if (cs_res.getDiscreteStatus(index) == true)
										address_value_obj.put(
												new JSONObject().put("address", String.valueOf((start_addr + index)))
														.put("value", 1));
								} catch (Exception e) {
									logger.error(e);
								}
							}
						}
					} catch (Exception e) {
						logger.error("ModbusClass", e);
					} finally {
						cs_req = null;
						cs_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this ip_address:>>" + device_name);
				}
			}

		} catch (Exception e) {
			logger.error("ModbusClass", e);
		}

		return address_value_obj;
	}

	/**
	 * Reads one discrete input as "1" or "0", or returns null on a missing connection or a failed
	 * read, without touching the shared map.
	 */
	public String readBooleanFromInputDiscretes(String device_name, int slave_id, int reg_address, String con_per) {
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadInputDiscretesRequest cs_req = null;
		ReadInputDiscretesResponse cs_res = null;
		try {

			try {

				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					cs_req = new ReadInputDiscretesRequest(reg_address - 1, 1);
					cs_req.setUnitID(slave_id);
					trans = new ModbusTCPTransaction(con);
					trans.setRequest(cs_req);

					if (con != null && con.isConnected()) {
						try {
							trans.execute();
							cs_res = (ReadInputDiscretesResponse) trans.getResponse();
						} catch (NullPointerException | ModbusException e) {
							cs_res = null;
							logger.error(device_name + ">>readBooleanFromInputDiscretes>>", e);
						}
					}
				}

				if (cs_res == null)
					return null;
				if (cs_res.getDiscreteStatus(0) == false)
					return "0";
				if (cs_res.getDiscreteStatus(0) == true)
					return "1";

			} catch (final Exception e) {
				logger.error(device_name + "<<readBooleanFromInputDiscretes>>", e);
				return null;
			} finally {
				cs_req = null;
				cs_res = null;
			}

		} catch (Exception e) {
			logger.error("ModbusClass", e);
			return null;
		}
		return null;
	}

	/**
	 * Writes one holding register. It returns 1 when the transaction completed without exception,
	 * and 0 when the device is missing or disconnected or the write threw. The device's response
	 * is never examined.
	 */
	public int WriteIntegerOnHoldingRegister(String device_name, int slave_id, int register_adress, int value,
			String con_per) {
		int x = 0;
		try {
			ModbusTCPTransaction trans = null;
			TCPMasterConnection con = null;
			WriteSingleRegisterRequest wsr_req = new WriteSingleRegisterRequest();
			WriteSingleRegisterResponse wsr_res = null;
			SimpleRegister Reg = new SimpleRegister(1);

			try {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					wsr_req.setUnitID(slave_id);
					// The one-based register_adress becomes the zero-based protocol reference, so
					// address 1 writes reference 0.
					wsr_req.setReference(register_adress - 1);
					Reg.setValue(value);
					wsr_req.setRegister(Reg);
					trans = new ModbusTCPTransaction(con);
					trans.setRequest(wsr_req);

					if (con != null && con.isConnected()) {
						try {
							trans.execute();
							// Set as soon as execute returns. An exception of any type leaves it
							// 0, since the outer catches only log.
							x = 1;
						} catch (NullPointerException | ModbusException e) {
							wsr_res = null;
							logger.error(device_name + "<<WriteIntegerOnHoldingRegister>>", e);
						}

					}
				}
			} catch (final Exception e) {
				logger.error(device_name + ">>WriteIntegerOnHoldingRegister>>", e);
			} finally {
				Reg = null;
				wsr_req = null;
				wsr_res = null;
			}

		} catch (Exception e) {
			logger.error("ModbusClass", e);
		}
		return x;
	}

	/**
	 * Writes one coil at a one-based address. Nothing is returned, so callers cannot tell success
	 * from failure; failures are only logged.
	 */
	public void writeBoolean(String device_name, int slave_id, int register_adress, boolean bool, String con_per) {

		try {
			ModbusTCPTransaction trans = null;
			TCPMasterConnection con = null;
			WriteCoilRequest cw_req = null;
			WriteCoilResponse cw_res = null;
			try {
				logger.info("Weite");
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					cw_req = new WriteCoilRequest(register_adress - 1, bool);
					cw_req.setUnitID(slave_id);

					trans = new ModbusTCPTransaction(con);
					trans.setRequest(cw_req);

					if (con != null && con.isConnected()) {
						try {
							trans.execute();

						} catch (NullPointerException | ModbusException e) {
							cw_res = null;
							logger.error(device_name + "<<writeBoolean>>", e);
						}

					}
				}
			} catch (Exception e) {
				logger.error(device_name + "<<writeBoolean>>", e);
				e.printStackTrace();

			} finally {
				cw_req = null;
				cw_res = null;
			}

		} catch (Exception e) {
			logger.error("writeBoolean>>", e);
		}
	}

	/**
	 * Writes one holding register per int, starting at register_adress. No status is returned, and
	 * failures are only logged.
	 */
	public void WriteIntegerListOnHoldingRegister(String device_name, int slave_id, int register_adress, int[] value,
			String con_per) {
		System.out.println("WriteIntegerListOnHoldingRegister");
		ModbusTCPTransaction trans = null;
		Register[] Reg = null;
		TCPMasterConnection con = null;

		WriteMultipleRegistersRequest wsr_req = null;
		WriteMultipleRegistersResponse wsr_res = null;

		try {
			// An empty array leaves Reg null, so the loop below throws, the outer catch logs it,
			// and nothing is sent.
			if (value.length != 0) {
				Reg = new SimpleRegister[value.length];
			}

			for (int i = 0; i < Reg.length; i++) {
				Reg[i] = new SimpleRegister(value[i]);
			}

			try {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					// Register i lands at protocol reference register_adress - 1 + i.
					wsr_req = new WriteMultipleRegistersRequest(register_adress - 1, Reg);
					wsr_req.setUnitID(slave_id);
					trans = new ModbusTCPTransaction(con);
					trans.setRequest(wsr_req);

					try {
						trans.execute();

					} catch (NullPointerException | ModbusException e) {
						wsr_res = null;
						logger.error("WriteIntegerListOnHoldingRegister>>", e);
					}

				}
			} catch (final Exception e) {
				logger.error("WriteIntegerListOnHoldingRegister>>", e);
			} finally {

				Reg = null;

				wsr_req = null;
				wsr_res = null;
			}
		} catch (Exception e) {

			logger.error("WriteIntegerListOnHoldingRegister>>", e);
		}
	}

	/**
	 * Writes each float into two consecutive registers in the layout that
	 * readFloatNonSwapListFromHoldingRegisters decodes. It returns 1 if the transaction completed,
	 * otherwise 0. An empty array leaves Reg null, so the loop throws and the result is 0.
	 */
	public int WriteNonSwapFloatListOnHoldingRegister(String device_name, int slave_id, int register_address, float[] value,
			String con_per) {
		int x = 0;
		try {
			ModbusTCPTransaction trans = null;
			Register[] Reg = null;
			TCPMasterConnection con = null;
			WriteMultipleRegistersRequest wsr_req = null;
			WriteMultipleRegistersResponse wsr_res = null;
			try {
				if (value.length != 0) {
					// Two registers per float, so three floats occupy six consecutive registers.
					Reg = new SimpleRegister[value.length * 2];
				}
				for (int i = 0, j = 0; i < value.length; i++, j += 2) {
					if ((j + 1) < Reg.length) {
						// low word first, then high word
						byte[] bt = ByteBuffer.allocate(4).putFloat(value[i]).array();
						// ByteBuffer is big-endian and SimpleRegister takes the high byte first.
						// For 1.0f, bt is 3F 80 00 00, so Reg[j] becomes 0x0000 and Reg[j+1]
						// becomes 0x3F80.
						Reg[j + 1] = new SimpleRegister(bt[0], bt[1]);
						Reg[j] = new SimpleRegister(bt[2], bt[3]);
					}
				}

				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					// The float at index k starts at configured address register_address + 2k.
					wsr_req = new WriteMultipleRegistersRequest(register_address - 1, Reg);
					wsr_req.setUnitID(slave_id);
					trans = new ModbusTCPTransaction(con);
					trans.setRequest(wsr_req);

					try {
						trans.execute();
						x = 1;
					} catch (NullPointerException | ModbusException e) {
						wsr_res = null;
						logger.error("WriteNonSwapFloatListOnHoldingRegister>>", e);
					}

				}

			} catch (Exception e) {
				logger.error("WriteNonSwapFloatListOnHoldingRegister>>", e);
				e.printStackTrace();

			} finally {

				Reg = null;

				wsr_req = null;
				wsr_res = null;
			}
		} catch (Exception e) {

			logger.error("WriteNonSwapFloatListOnHoldingRegister>>", e);
		}
		return x;
	}

	/**
	 * Writes the low 32 bits of each long into two registers, low word first, matching
	 * readLongListFromHoldingRegisters. The upper four bytes are never sent, so 0x100000001 is
	 * written as 1. It returns 1 if the transaction completed, otherwise 0.
	 */
	public int WriteLongListOnHoldingRegister(String device_name, int slave_id, int register_address, long[] value, String con_per) {
		int x = 0;
		try {
			ModbusTCPTransaction trans = null;
			Register[] Reg = null;
			TCPMasterConnection con = null;
			WriteMultipleRegistersRequest wsr_req = null;
			WriteMultipleRegistersResponse wsr_res = null;
			try {
				if (value.length != 0) {
					Reg = new SimpleRegister[value.length * 2];
				}
				for (int i = 0, j = 0; i < value.length; i++, j += 2) {
					if ((j + 1) < Reg.length) {
						// Big-endian, so bt[4] to bt[7] hold the low 32 bits and bt[0] to bt[3]
						// are dropped.
						byte[] bt = ByteBuffer.allocate(8).putLong(value[i]).array();
						// For 131073 (0x00020001), bt[4..7] are 00 02 00 01, so Reg[j] = 0x0001
						// and Reg[j+1] = 0x0002.
						Reg[j + 1] = new SimpleRegister(bt[4], bt[5]);
						Reg[j] = new SimpleRegister(bt[6], bt[7]);
					}
				}

				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					wsr_req = new WriteMultipleRegistersRequest(register_address - 1, Reg);
					wsr_req.setUnitID(slave_id);
					trans = new ModbusTCPTransaction(con);
					trans.setRequest(wsr_req);

					try {
						trans.execute();
						x = 1;
					} catch (NullPointerException | ModbusException e) {
						wsr_res = null;
						logger.error("WriteLongListOnHoldingRegister>>", e);
					}

				}

			} catch (Exception e) {
				logger.error("WriteLongListOnHoldingRegister>>", e);
				e.printStackTrace();

			} finally {

				Reg = null;

				wsr_req = null;
				wsr_res = null;
			}
		} catch (Exception e) {

			logger.error("WriteLongListOnHoldingRegister>>", e);
		}
		return x;
	}

	/**
	 * Writes the low 32 bits of each long as two registers, high word first, matching
	 * readSwapLongListFromHoldingRegisters. It returns 1 if the transaction completed, otherwise
	 * 0.
	 */
	public int WriteSwapLongListOnHoldingRegister(String device_name, int slave_id, int register_address, long[] value,
			String con_per) {
		int x = 0;
		try {

			ModbusTCPTransaction trans = null;
			Register[] Reg = null;
			TCPMasterConnection con = null;
			WriteMultipleRegistersRequest wsr_req = null;
			WriteMultipleRegistersResponse wsr_res = null;

			try {
				if (value.length != 0) {
					Reg = new SimpleRegister[value.length * 2];
				}
				for (int i = 0, j = 0; i < value.length; i++, j += 2) {
					if ((j + 1) < Reg.length) {

						byte[] bt = ByteBuffer.allocate(8).putLong(value[i]).array();
						// For 131073, Reg[j] = 0x0002 and Reg[j+1] = 0x0001, which the swap reader
						// turns back into 131073.
						Reg[j + 1] = new SimpleRegister(bt[6], bt[7]);
						Reg[j] = new SimpleRegister(bt[4], bt[5]);
					}
				}

				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					wsr_req = new WriteMultipleRegistersRequest(register_address - 1, Reg);
					wsr_req.setUnitID(slave_id);
					trans = new ModbusTCPTransaction(con);
					trans.setRequest(wsr_req);

					try {
						trans.execute();
						// The response is fetched but not checked. The result is 1 as soon as
						// execute returns.
						wsr_res = (WriteMultipleRegistersResponse) trans.getResponse();
						x = 1;
					} catch (NullPointerException | ModbusException e) {
						wsr_res = null;
						logger.error("WriteLongListOnHoldingRegister>>", e);
					}

				}

			} catch (final Exception e) {
				logger.error("WriteLongListOnHoldingRegister>>", e);
			} finally {

				Reg = null;

				wsr_req = null;
				wsr_res = null;
			}
		} catch (Exception e) {

			logger.error("WriteLongListOnHoldingRegister>>", e);
		}
		return x;
	}

	/**
	 * Writes each float as two registers, high word first, the layout that
	 * readFloatSwapListFromHoldingRegisters decodes. It returns 1 if the transaction completed,
	 * otherwise 0.
	 */
	public int WriteSwapFloatListOnHoldingRegister(String device_name, int slave_id, int register_adress, float[] value,
			String con_per) {
		int x = 0;
		try {
			ModbusTCPTransaction trans = null;
			Register[] Reg = null;
			TCPMasterConnection con = null;

			WriteMultipleRegistersRequest wsr_req = null;
			WriteMultipleRegistersResponse wsr_res = null;

			try {
				if (value.length != 0) {
					Reg = new SimpleRegister[value.length * 2];
				}
				for (int i = 0, j = 0; i < value.length; i++, j += 2) {
					if ((j + 1) < Reg.length) {
						byte[] bt = ByteBuffer.allocate(4).putFloat(value[i]).array();
						// For 1.0f (bytes 3F 80 00 00), Reg[j] = 0x3F80 and Reg[j+1] = 0x0000.
						Reg[j] = new SimpleRegister(bt[0], bt[1]);
						Reg[j + 1] = new SimpleRegister(bt[2], bt[3]);

					}
				}
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					
					wsr_req = new WriteMultipleRegistersRequest(register_adress - 1, Reg);
					wsr_req.setUnitID(slave_id);
					trans = new ModbusTCPTransaction(con);
					trans.setRequest(wsr_req);

					try {
						trans.execute();
						x = 1;
					} catch (NullPointerException | ModbusException e) {
						wsr_res = null;
						logger.error("WriteSwapFloatListOnHoldingRegister>>", e);
					}

				}

			} catch (final Exception e) {
				logger.error("WriteSwapFloatListOnHoldingRegister>>", e);
			} finally {

				Reg = null;

				wsr_req = null;
				wsr_res = null;
			}
		} catch (Exception e) {

			logger.error("WriteSwapFloatListOnHoldingRegister>>", e);
		}
		return x;
	}

	/**
	 * Writes consecutive coils starting at a one-based address. After a completed write it returns
	 * the bit count reported in the device's response, or 1 if no response object came back. It
	 * returns 0 when the write throws or the device is missing or disconnected.
	 */
	public int writeBooleanListOnCoilStatus(String device_name, int slave_id, int register_adress, boolean[] bools, String con_per) {
		int x = 0;
		try {
			ModbusTCPTransaction trans = null;
			TCPMasterConnection con = null;
			WriteMultipleCoilsRequest cw_req = null;
			WriteMultipleCoilsResponse cw_res = null;
			BitVector bit_vector = null;
			try {
				if (bools.length != 0) {
					// Bit i goes to coil register_adress - 1 + i.
					bit_vector = new BitVector(bools.length);
				}
				for (int i = 0; i < bools.length; i++) {
					bit_vector.setBit(i, bools[i]);
				}

				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					cw_req = new WriteMultipleCoilsRequest(register_adress - 1, bit_vector);
					cw_req.setUnitID(slave_id);
					trans = new ModbusTCPTransaction(con);
					trans.setRequest(cw_req);

					try {
						trans.execute();
						cw_res = (WriteMultipleCoilsResponse) trans.getResponse();
						x = 1;
					} catch (NullPointerException | ModbusException e) {
						cw_res = null;
						logger.error("writeBooleanListOnCoilStatus>>", e);
					}
					// The return value is computed before the finally block clears cw_res, so the
					// count from the response is what the caller sees.
					if (cw_res != null)
						return cw_res.getBitCount();
					else
						return x;
				}

			} catch (Exception e) {
				logger.error("writeBooleanListOnCoilStatus>>", e);
				e.printStackTrace();
			} finally {

				cw_req = null;
				cw_res = null;

			}
		} catch (Exception e) {

			logger.error("writeBooleanListOnCoilStatus>>", e);

		}
		return x;
	}

	// for read_holding_Registers string method

	public JSONArray readStringFromHoldingRegisters(String device_name, JSONObject query, String con_per) {
		// Reads the registers from start_address as text. The result is a one-entry array keyed by
		// the configured start_address string.
		int count = 0;
		ModbusTCPTransaction trans = null;
		TCPMasterConnection con = null;
		ReadMultipleRegistersRequest hr_req = null;
		ReadMultipleRegistersResponse hr_res = null;
		JSONArray address_value_obj = new JSONArray();
		// The text gathered so far is reported even if the read fails, so a failure shows up as an
		// empty or partial value rather than as no entry.
		StringBuffer opStr = new StringBuffer();

		try {
			List<String> strList = new ArrayList<String>();
			count = Integer.parseInt(query.getString("no_of_register"));
			int start_addr = Integer.parseInt(query.getString("start_address"));

			if (TcpModbusExecuter.ModbusConnections.containsKey(device_name)) {
				con = TcpModbusExecuter.ModbusConnections.get(device_name);
				if (con != null && con.isConnected()) {
					try {
						// no_of_register registers are requested, and the text is built from every word returned.
						hr_req = new ReadMultipleRegistersRequest(start_addr - 1, count);
						hr_req.setUnitID(Integer.parseInt(query.getString("slave_id")));
						trans = new ModbusTCPTransaction(con);
						trans.setRequest(hr_req);

						try {
							// This execute is not guarded by isConnected. Only a ModbusException
							// closes the connection and removes it from the map; any other
							// exception goes to the catch below and leaves the connection in
							// place.
							trans.execute();
							hr_res = (ReadMultipleRegistersResponse) trans.getResponse();
						} catch (ModbusException e) {
							hr_res = null;
							con.close();
							TcpModbusExecuter.ModbusConnections.remove(device_name);
							logger.error(device_name + ": modbus connection readStringFromHoldingRegisters:: " + e);
						}

						if (hr_res != null) {

							// Each register holds one character code in its full 16-bit value, not
							// two packed bytes.
							for (int index = 0; index < hr_res.getWordCount(); index++) {
								try {
									int value = hr_res.getRegisterValue(index);

									if (Float.isFinite(value)) {
										// Codes for A–Z, 0–9, space, '.', a–z and carriage return
										// are kept as characters, and any other value is appended
										// as its decimal digits. So [72, 105, 0] becomes "Hi0" and
										// [65, 300] becomes "A300".
										if ((value >= 65 && value <= 90)
												|| (value >= 48 && value <= 57 || value == 32 || value == 46)) {
											opStr.append((char) value);

										} else if ((value >= 97 && value <= 122)) {

											opStr.append((char) value);

										} else if (value == 13) {
											opStr.append((char) value);
										} else {
											opStr.append(value);
										}
									}
								} catch (Exception e) {
									logger.error("readStringFromHoldingRegisters>>", e);
								}
							}

						}
					} catch (final Exception e) {
						logger.error("readStringFromHoldingRegisters>>", e);

					} finally {
						hr_req = null;
						hr_res = null;
					}
				} else {
					logger.warn("please check Modbus connection this device_name:>>" + device_name);
				}
			}

		} catch (Exception e) {
			logger.error("readStringFromHoldingRegisters>>", e);
		}

		// Runs even after failures, so the result normally holds exactly one entry, keyed by the
		// raw start_address string. Only a query without start_address leaves the array empty.
		try {
			address_value_obj.put(new JSONObject().put("address", query.getString("start_address"))
					.put("value", opStr.toString()));
		} catch (JSONException e) {
			logger.error("readStringFromHoldingRegisters>>", e);
		}

		return address_value_obj;
	}

}
