/*
 * Fetches a list of variable names over FCGI, splits it into batches of 500 and gives each batch
 * its own Timer that repeatedly sends a read request, while a WebSocketMessageProcessor thread is
 * started beside them. run() retries the list fetch up to five times, then passes the result
 * through the static jsonArrayMap to retrieveAndProcessJSONArray and processJSONArray. Every Timer
 * created is kept in the static startonTimerList so cancelStartonWebSocketTasks can stop all
 * batches later. The list and map are static and shared by all instances. main starts the module
 * on a named thread and cancels its tasks after three minutes.
 */
package com.syvonia.wp500.protocol.startanWebSocket;

import com.syvonia.wp500.App;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.util.ConfigUtils;
import com.syvonia.wp500.webSocket.FcgiCommand;
import com.syvonia.wp500.webSocket.WebSocketMessageProcessor;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorraVo.StartanSubscribeWebExecutor;

public class StartanWebExecutor implements Runnable {

    private static Logger logger = Logger.getLogger(StartanWebExecutor.class);
    private static final FcgiCommand fcgi = FcgiCommand.getInstance();
    /**
     * Holds each Timer started by processJSONArray until cancelStartonWebSocketTasks cancels them
     * and empties the list.
     */
    private static ArrayList<Timer> startonTimerList = new ArrayList<>();

    /**
     * Carries the fetched result array from run() to retrieveAndProcessJSONArray under the single
     * key "resultArray". It is cleared before each put, so only the latest list remains.
     */
    private static final Map<String, JSONArray> jsonArrayMap = new HashMap<>();
    private static final int MAX_RETRIES = 5;
    /**
     * Each failed attempt, the fifth included, is followed by one 5000 ms wait, so five failures
     * mean about 25 s of waiting before giving up.
     */
    private static final long RETRY_INTERVAL = 5000; // 5 seconds

    @Override
    public void run() {
        int retryCount = 0;

        while (retryCount < MAX_RETRIES) {
            try {
                JSONObject fcgi_res = fcgi.executeFCGIgetListCommand();

                // A reply missing either key counts as a failed attempt, the same as a status
                // other than "Success".
                if (fcgi_res.has("status") && fcgi_res.has("result")) {

                    String status = fcgi_res.getString("status");
                    // The match is case-sensitive, so only exactly "Success" leads to processing.
                    if ("Success".equals(status)) {
                        jsonArrayMap.clear();
                        JSONArray jsonArray = fcgi_res.getJSONArray("result");
                        jsonArrayMap.put("resultArray", jsonArray);
                        retrieveAndProcessJSONArray();

                        // Leaving here skips the retry increment, so retryCount stays below
                        // MAX_RETRIES and the failure log below is not written.
                        break;
                    } else {
                        logger.debug("Status is Fail, retrying...");
                    }
                } else {
                    logger.info("Status or result not found in the response, retrying...");
                }

                // If status is not "Success", increment retry count and wait before retrying
                retryCount++;
                // The failure path waits the full interval before the loop condition is checked
                // again.
                TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL);

            } catch (Exception e) {
                logger.error("Error while executing startan webSocket: " + e.getMessage(), e);

                // Increment retry count and wait before retrying
                retryCount++;
                try {
                    TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL);
                } catch (InterruptedException ie) {
                    // Handle interruption exception
                    logger.error("Interrupted during sleep: " + ie.getMessage(), ie);
                    Thread.currentThread().interrupt(); // Re-interrupt the thread
                }
            }
        }

        // If maximum retries are reached, log the failure
        if (retryCount >= MAX_RETRIES) {
            // retryCount reaches MAX_RETRIES only when no attempt succeeded.
            logger.error("Max retries reached. Unable to get a successful response from FcgiCommand.");
        }
    }

    /**
     * 
     * returns the list of divides JSONArray
     */
    private static List<JSONArray> divideJSONArray(JSONArray jsonArray, int chunkSize) {
        List<JSONArray> chunks = new ArrayList<JSONArray>();
        // i steps by chunkSize and each chunk copies elements i to i+chunkSize-1, cut off at the
        // array end. For example, 1203 items with size 500 give chunks of 500, 500 and 203. An
        // empty array gives an empty list, and chunkSize must be positive for i to advance.
        for (int i = 0; i < jsonArray.length(); i += chunkSize) {
            JSONArray chunk = new JSONArray();
            for (int j = i; j < i + chunkSize && j < jsonArray.length(); j++) {
                chunk.put(jsonArray.get(j));
            }
            chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * 
     * return JSONObject need for the fcgi communication
     * @throws JSONException
     */
    private static JSONObject buildCommandObject(JSONArray chunk) throws JSONException {
        JSONObject commandObj = new JSONObject();
        // Builds {"cmd":"read2","data":[...]} with one {"name":"app."+item} entry per chunk
        // element, in order. For example, chunk ["a","b"] gives data
        // [{"name":"app.a"},{"name":"app.b"}].
        commandObj.put("cmd", "read2");

        JSONArray dataArray = new JSONArray();
        for (int i = 0; i < chunk.length(); i++) {
            String item = chunk.getString(i);
            JSONObject obj = new JSONObject();
            obj.put("name", "app." + item);
            dataArray.put(obj);
        }

        commandObj.put("data", dataArray);
        return commandObj;
    }

    /**
     * this method used cancel previously running timers
     * @param user 
     */
    public void cancelStartonWebSocketTasks(String user) {
        try {
            // Iterate over a copy of the list to avoid concurrent modification issues
            List<Timer> timersCopy = new ArrayList<>(startonTimerList);

            for (Timer t : timersCopy) {
                if (t != null) {
                    // Cancelling stops future runs of that batch's read task; a run already under
                    // way is allowed to finish.
                    t.cancel();
                }
            }

            // Clear the original list to avoid out dated data
            startonTimerList.clear();

            // These two steps run only after all timers are cancelled and the list is cleared. If
            // either throws, the success logs are skipped, but the timers stay cancelled.
            StartanSubscribeWebExecutor.restartService();

            App.simpleServer.getName_space().removeNodes("Starton");

            // Log successful cancellation
            logger.info("All StartonWebSocketTimer canceled successfully.");
            // The cancellation is also recorded in the file log under "Application" with the user
            // passed in.
            FileBasedLogger.info("Application", "All StartonWebSocketTimer canceled successfully.", user);
        } catch (ConcurrentModificationException cme) {
            // Handle concurrent modification exception (if it occurs)
            logger.warn("ConcurrentModificationException occurred while canceling timers. This might be due to simultaneous modification of the list.", cme);
            FileBasedLogger.error("Application", "ConcurrentModificationException occurred while canceling timers. This might be due to simultaneous modification of the list : " + cme, user);
        } catch (Exception e) {
            // Catch other exceptions
            logger.error("Error while canceling StartonWebSocketTime : ", e);
            FileBasedLogger.error("Application", "Error while canceling StartonWebSocketTime : " + e, user);
        }
    }

    /**
     * 
     * this method used to divide the feteched JSONArray process it through the FcgiCommand 
     * and starts the WebSocketMessageProcessor
     */
    public static void processJSONArray(JSONArray jsonArray) {
        try {
            // The map is emptied before new reads are scheduled; nothing in this method fills it
            // again.
            Service.variableTagMap.clear();
            logger.info("Cleared the variableTagMap.");

            logger.info("Added " + jsonArray.length() + " items to variableTagMap.");

            // With 500 per chunk, each read2 request names at most 500 variables.
            int chunkSize = 500;
            List<JSONArray> chunks = divideJSONArray(jsonArray, chunkSize);
            logger.debug("Divided JSON array into " + chunks.size() + " chunks.");

            WebSocketMessageProcessor messageProcessor = new WebSocketMessageProcessor();
            Thread processorThread = new Thread(messageProcessor);
            // The processor thread is started before any read timer, and each call of this method
            // starts a new one.
            processorThread.start();

            // Get the interval (seconds) from ConfigUtils
            Integer startonInterval = ConfigUtils.getStratonInterval();

            // Iterate over each chunk and schedule it to be processed by CommandProcessorTask
            int chunkCount = 0;
            for (JSONArray chunk : chunks) {
                try {
                    JSONObject commandObj = buildCommandObject(chunk);
                    Timer timer = new Timer();
                    try {
                        // Each chunk gets its own Timer thread, first firing after 1 s and then
                        // every startonInterval seconds; for example, an interval of 10 gives a
                        // period of 10000 ms. A non-positive period makes schedule throw
                        // IllegalArgumentException. In that case the new timer is cancelled and
                        // the exception reaches the outer handler, so the remaining chunks are not
                        // scheduled.
                        timer.schedule(new CommandProcessorTask(commandObj), 1000, startonInterval * 1000); // Delay of 1 second
                    } catch (IllegalArgumentException e) {
                        timer.cancel();
                        throw e;
                    }
                    // The 500 ms pause staggers the timers, so consecutive batches start their
                    // reads about half a second apart.
                    Thread.sleep(500);
                    startonTimerList.add(timer);
                    logger.debug("Scheduled task for chunk with size " + chunk.length());
                } catch (JSONException e) {
                    // A chunk whose command cannot be built is skipped without a timer, and the
                    // loop continues with the next chunk.
                    logger.error("Error while building command object or scheduling task: " + e.getMessage(), e);
                }
            }

        } catch (Exception e) {
            logger.error("Error occurred while processing JSON array: " + e.getMessage(), e);
        }
    }

    /**
     * 
     * this method used to get JSONArray using key "resultArray" invoked the processJSONArray(JSONArray) method
     */
    public static void retrieveAndProcessJSONArray() {
        try {
            // Reads the array stored by run(); it is null if nothing has been stored yet.
            JSONArray jsonArray = jsonArrayMap.get("resultArray");
            if (jsonArray != null) {
                // Process the retrieved JSONArray
                processJSONArray(jsonArray);
                logger.debug("JSONArray processed successfully.");
            } else {
                // Handle the case where the JSONArray is not found
                logger.warn("JSONArray with key 'resultArray' not found in HashMap.");
            }
        } catch (Exception e) {
            // Handle any other unexpected exceptions
            logger.error("Error occurred while retrieving and processing JSONArray: " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) {

        StartanWebExecutor startanWebExecutor = new StartanWebExecutor();
        Thread startonThread = new Thread(startanWebExecutor);
        startonThread.setName("STARTON Web MODULE");
        startonThread.start();
        logger.info("Starton WEB executor module started.");

        try {
            // The module runs for 180000 ms, that is three minutes, before every batch is
            // cancelled on behalf of user "system".
            Thread.sleep(180000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        startanWebExecutor.cancelStartonWebSocketTasks("system");
    }
}
