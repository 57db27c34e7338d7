/*
 * Runs one periodic read of a fixed batch of variables: each time its Timer fires, the stored read
 * request is sent as a string through the shared FcgiCommand instance and only the reply's status
 * is checked, with failures logged and not retried.
 */
package com.syvonia.wp500.protocol.startanWebSocket;

import com.syvonia.wp500.webSocket.FcgiCommand;

import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CommandProcessorTask extends TimerTask {

    private static Logger logger = Logger.getLogger(CommandProcessorTask.class);

    private JSONObject commandObj;

    private FcgiCommand fcgi;

    // Constructor to initialize commandObj
    public CommandProcessorTask(JSONObject commandObj) {
        this.commandObj = commandObj;
        // The FcgiCommand instance is fetched once here and reused on every run of this task.
        this.fcgi = FcgiCommand.getInstance();
    }

    @Override
    public void run() {
        try {
            // The request is serialized again on each run; the reply's values are not kept here.
            JSONObject irc_res = fcgi.readMultiplevariableUsingFCGICommand(commandObj.toString());

            if (irc_res != null) {
                if (irc_res.has("status")) {
                    String status = irc_res.getString("status");
                    if (!status.equalsIgnoreCase("success")) {
                        logger.info("Error while reading tag value :" + irc_res.getString("status") + " : " + irc_res.has("result"));
                    }
                } else {
                    logger.debug("status not found");
                }
            } else {
                logger.debug("response is null !!");
            }
        } catch (Exception e) {
            // Catching everything keeps an exception from leaving run(), which would end this
            // task's Timer thread and stop later reads of the batch.
            e.printStackTrace();
            logger.error("Error occurred while processing command: " + e);
        }
    }
}
