/*
 * Checks that a factory reset sets both reset flags in the boot environment and that three
 * separate reboot calls all reach the device. Reboot and web server restart counts are taken
 * first, so the final wait compares against them rather than absolute numbers. The flags are
 * removed in a finally block, so they do not stay set after the test even if an assertion fails.
 */
package com.syvonia.wp500.factory_reset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.DeviceTestSupport;
import com.syvonia.wp500.linx_command.FileReaderUtil;
import com.syvonia.wp500.ssl_certificate_manager.ServerXmlModifier;
import com.syvonia.wp500.util.LiveDataOperations;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class FactoryResetAndRebootTest {

	@Test
	void factoryResetSetsTheBootFlagsAndEveryRebootCallReachesTheDevice() throws Exception {
		Path systemctl = DeviceTestSupport.STATE.resolve("systemctl.log");
		// Baseline reboot count. The wait below needs at least three more than this, one per
		// reboot call.
		long reboots = DeviceTestSupport.reboots();
		// Baseline count of Tomcat restart lines already in systemctl.log, so only a new restart
		// satisfies the wait.
		long tomcatRestarts = DeviceTestSupport.lines(systemctl, "restart apache-tomcat.service");
		try {
			assertEquals("success", FactoryReset.getInstance().doFactoryReset("tester").getString("status"));
			List<String> bootEnv = Files.readAllLines(DeviceTestSupport.STATE.resolve("fw_env"));
			// Both flags must appear as whole lines in fw_env. On failure, the file's lines are
			// shown as the message.
			assertTrue(bootEnv.contains("root_reset=yes") && bootEnv.contains("data_reset=yes"), bootEnv.toString());

			assertEquals("success", LiveDataOperations.getInstance().rebootSystem("tester").getString("status"));
			assertEquals("success", ServerXmlModifier.getInstance().rebootSystem().getString("status"));
			assertEquals("success", FileReaderUtil.getInstance().rebootSystem("127.0.0.1", "Settings saved.").getString("status"));
			// Polls until the reboot counter has risen by three and a new Tomcat restart line has
			// appeared. A count that never gets there fails with this description after the 25
			// given to await.
			DeviceTestSupport.await("three reboots and a web server restart", 25, () -> DeviceTestSupport.reboots() >= reboots + 3
					&& DeviceTestSupport.lines(systemctl, "restart apache-tomcat.service") > tomcatRestarts);
		} finally {
			// With only a variable name, fw_setenv deletes that variable from the boot
			// environment.
			DeviceTestSupport.run("fw_setenv", "root_reset");
			DeviceTestSupport.run("fw_setenv", "data_reset");
		}
	}
}
