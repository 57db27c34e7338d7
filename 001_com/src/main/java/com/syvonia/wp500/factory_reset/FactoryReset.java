/*
 * Performs a factory reset by running two shell commands that set boot environment flags, then a
 * reboot on a separate thread. It returns a JSON object with "status" and "msg" and writes audit
 * entries through FileBasedLogger. One shared instance is created lazily by getInstance.
 */
package com.syvonia.wp500.factory_reset;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class FactoryReset {

    private static Logger logger = Logger.getLogger(FactoryReset.class);
    private static FactoryReset instanceFactoryReset = null;

    private static final String command1 = "fw_setenv root_reset yes";
    private static final String command2 = "fw_setenv data_reset yes";
    private static final String command3 = "reboot";

    private FactoryReset() {

    }

    public static FactoryReset getInstance() {
        if (instanceFactoryReset == null) {
            instanceFactoryReset = new FactoryReset();
        }
        return instanceFactoryReset;
    }

    public JSONObject doFactoryReset(String user) {

        JSONObject resultObject = new JSONObject();
        try {
            // The && stops early, so the data flag is set only after the root flag command has
            // exited with 0.
            if (executeCommand(command1, user) && executeCommand(command2, user)) {
                resultObject.put("status", "success");
                resultObject.put("msg", "Factory reset completed successfully. The system will now reboot. Please wait.");
                logger.info("Factory reset completed successfully.");
                FileBasedLogger.info("Audit", "Factory reset completed successfully.", user);

                // The reboot runs on its own thread so this method can return the success response
                // before the system goes down; its exit result is not checked.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            executeCommand(command3, user);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("Error occurred while rebooting system : " + e);
                            FileBasedLogger.error("Audit", "Error occurred while rebooting system : " + e, user);
                        }
                    }
                }).start();

            } else {
                resultObject.put("status", "fail");
                resultObject.put("msg", "Factory reset failed. An error occurred during the process.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error occurred while doing factory reset :" + e);
            FileBasedLogger.error("Audit", "Error occurred while doing factory reset :" + e, user);
        }
        return resultObject;
    }

    /**
     * Runs the command through "bash -c" with error output merged into standard output, and waits
     * for it to finish. Returns true only for exit code 0, and false, after logging, if starting
     * or waiting throws.
     */
    private boolean executeCommand(String command, String user) {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", "-c", command);
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error occurred while executing factory reset command : " + e);
            FileBasedLogger.error("Audit", "Error occurred while executing factory reset command : " + e, user);
        }
        return false;
    }


}
