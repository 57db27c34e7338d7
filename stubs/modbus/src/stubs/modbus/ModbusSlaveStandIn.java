/*
 * Stand-in for the Modbus TCP slave (a field device) that the gateway's Modbus client polls and
 * writes (ModbusClientExecutor, TcpModbusExecuter, ModbusClass): j2mod's own TCP slave on
 * 127.0.0.1 serving one SimpleProcessImage (coils, discrete inputs, input registers, holding
 * registers), registered for every given unit id: the slave ids of the queries, and unit 0,
 * which the list writers send.
 *
 * Compiled with 001_com's test sources. Run beside the gateway (see README, "Stand-ins"):
 *   mvn -B -q -pl 001_com exec:java -Dexec.classpathScope=test \
 *       -Dexec.mainClass=stubs.modbus.ModbusSlaveStandIn -Dexec.args="5020 1 0 hr:0=16256"
 * Arguments: the port, the unit ids (default 1 and 0), then initial values as
 * kind:reference=value, kind one of coil, di, ir, hr, reference 0-based (a query's
 * start_address 1 is reference 0). Tests start it in-process with start(...).
 */
package stubs.modbus;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class ModbusSlaveStandIn {
	/** Points of each kind in the image. */
	public static final int SIZE = 100;

	private final ModbusSlave slave;
	private final SimpleProcessImage image;

	private ModbusSlaveStandIn(ModbusSlave slave, SimpleProcessImage image) {
		this.slave = slave;
		this.image = image;
	}

	/** A process image of SIZE points of each kind, all off or 0. */
	public static SimpleProcessImage newImage() {
		SimpleProcessImage image = new SimpleProcessImage();
		for (int i = 0; i < SIZE; i++) {
			image.addDigitalOut(new SimpleDigitalOut(false));
			image.addDigitalIn(new SimpleDigitalIn(false));
			image.addInputRegister(new SimpleInputRegister(0));
			image.addRegister(new SimpleRegister(0));
		}
		return image;
	}

	/** Listens on 127.0.0.1:port and serves image for each unit id. */
	public static ModbusSlaveStandIn start(int port, SimpleProcessImage image, int... units) throws ModbusException {
		ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
		for (int unit : units) {
			slave.addProcessImage(unit, image);
		}
		slave.open();
		return new ModbusSlaveStandIn(slave, image);
	}

	public SimpleProcessImage getImage() {
		return image;
	}

	/** Closes the listener, as a device that goes away. */
	public void stop() {
		ModbusSlaveFactory.close(slave);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5020;
		List<Integer> units = new ArrayList<>();
		SimpleProcessImage image = newImage();
		for (int i = 1; i < args.length; i++) {
			if (!args[i].contains(":")) {
				units.add(Integer.parseInt(args[i]));
				continue;
			}
			String kind = args[i].substring(0, args[i].indexOf(':'));
			int ref = Integer.parseInt(args[i].substring(args[i].indexOf(':') + 1, args[i].indexOf('=')));
			int value = Integer.decode(args[i].substring(args[i].indexOf('=') + 1));
			switch (kind) {
			case "coil":
				image.getDigitalOut(ref).set(value != 0);
				break;
			case "di":
				image.setDigitalIn(ref, new SimpleDigitalIn(value != 0));
				break;
			case "ir":
				image.setInputRegister(ref, new SimpleInputRegister(value));
				break;
			case "hr":
				image.getRegister(ref).setValue(value);
				break;
			default:
				throw new IllegalArgumentException("unknown kind " + kind + " (coil, di, ir, hr)");
			}
		}
		if (units.isEmpty()) {
			units.add(1);
			units.add(0);
		}
		start(port, image, units.stream().mapToInt(Integer::intValue).toArray());
		System.out.println("Modbus slave stand-in on 127.0.0.1:" + port + " for units " + units);
		Thread.currentThread().join();
	}
}
