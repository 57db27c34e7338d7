package dorraVo;

import com.syvonia.wp500.App;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.webSocket.FcgiCommand;
import com.syvonia.wp500.webSocket.WebSocketMessageProcessor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the variable list over FCGI, splits it into chunks of 300 names, and opens one
 * subscribing WebSocket client per chunk.
 */
public class StartanSubscribeWebExecutor implements Runnable {

    private static Logger logger = Logger.getLogger(StartanSubscribeWebExecutor.class);
    private static final FcgiCommand fcgi = FcgiCommand.getInstance();
    private static final Map<String, JSONArray> jsonArrayMap = new ConcurrentHashMap<>();
    /**
     * A plain list shared by all instances. processJSONArray appends to it and
     * disconnectAllClients empties it.
     */
    private static final List<ChunkWebSocketClient> activeClients = new ArrayList<>();
    private static final int MAX_RETRIES = 5; // Maximum retry attempts
    private static final long RETRY_INTERVAL = 5000; // Retry interval in milliseconds

    @Override
    public void run() {
        int retryCount = 0; // Tracks the number of retries

        // At most MAX_RETRIES attempts. Every failed attempt sleeps RETRY_INTERVAL, so the worst
        // case is 5 × 5000 ms = 25 s of waiting before giving up.
        while (retryCount < MAX_RETRIES) {
            try {
                JSONObject fcgiGetListResponse = fcgi.executeFCGIgetListCommand();

                if (!fcgiGetListResponse.has("status") || !fcgiGetListResponse.has("result")) {
                    logger.info("Status or result not found in the response, retrying...");
                    retryCount++;
                    TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL);
                    continue;
                }

                // Only the exact status "Success" is accepted. Any other value counts as a failed
                // attempt.
                if ("Success".equals(fcgiGetListResponse.getString("status"))) {
                    // Clear the map and add the result array to it
                    jsonArrayMap.clear(); // Ensure old data is removed
                    JSONArray jsonArray = fcgiGetListResponse.getJSONArray("result");
                    // The map holds only the latest result, under the key "resultArray".
                    jsonArrayMap.put("resultArray", jsonArray); // Replace old data with new data

                    // Process the JSON array
                    retrieveAndProcessJSONArray();
                    // Leaving through break keeps retryCount below MAX_RETRIES, so the final error
                    // is not logged.
                    break; // Exit the loop on success
                } else {
                    logger.debug("Status is Fail, retrying...");
                    retryCount++;
                    TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL);
                }
            } catch (Exception e) {
                logger.error("Error while executing startan webSocket: " + e.getMessage(), e);
                retryCount++;
                try {
                    TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL);
                } catch (InterruptedException ie) {
                    logger.error("Interrupted during sleep: " + ie.getMessage(), ie);
                    // Restores the interrupt flag that sleep cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }

        if (retryCount >= MAX_RETRIES) {
            logger.error("Max retries reached. Unable to get a successful response from FcgiCommand.");
        }
    }

    // Divide the JSONArray into smaller chunks
    private static List<JSONArray> divideJSONArray(JSONArray jsonArray, int chunkSize) {
        List<JSONArray> chunks = new ArrayList<>();

        // Example: 650 names with chunkSize 300 give chunks of 300, 300 and 50. An empty array
        // gives no chunks, so no clients start.
        for (int i = 0; i < jsonArray.length(); i += chunkSize) {
            JSONArray chunk = new JSONArray();
            for (int j = i; j < i + chunkSize && j < jsonArray.length(); j++) {
                chunk.put(jsonArray.get(j));
            }
            chunks.add(chunk);
        }

        return chunks;
    }

    // Build the command JSON object from a chunk of the JSONArray
    private static JSONObject buildCommandObject(JSONArray chunk) throws JSONException {
        JSONObject commandObj = new JSONObject();

        // Set the basic fields
        commandObj.put("cmd", "subscribe2");

        // Set the 'period' in 'param' to 1000
        JSONObject param = new JSONObject();
        // The period value 1000 is sent as-is in the subscribe request.
        param.put("period", 1000);
        commandObj.put("param", param);

        // Build the 'data' array
        JSONArray dataArray = new JSONArray();
        for (int i = 0; i < chunk.length(); i++) {
            String item = chunk.getString(i); // Access each element in the chunk
            JSONObject obj = new JSONObject();
            // Each element is read as a string and prefixed, so "x" becomes "app.x". A
            // JSONException here skips only this chunk.
            obj.put("name", "app." + item);
            dataArray.put(obj);
        }
        commandObj.put("data", dataArray);

        return commandObj;
    }

    // Process the JSONArray and build the command objects, then dispatch tasks
    public static void processJSONArray(JSONArray jsonArray) {
        try {
            // Clear the tag map before starting
            Service.variableTagMap.clear();
            // The map is emptied before the new subscriptions start.
            logger.info("Cleared the variableTagMap.");

            logger.info("Added " + jsonArray.length() + " items to variableTagMap.");

            int chunkSize = 300; // Adjust this to the desired chunk size
            List<JSONArray> chunks = divideJSONArray(jsonArray, chunkSize);

            logger.debug("Divided JSON array into " + chunks.size() + " chunks.");

            // Start the WebSocketMessageProcessor in a separate thread
            WebSocketMessageProcessor messageProcessor = new WebSocketMessageProcessor();
            // Each call starts a separate processor thread.
            Thread processorThread = new Thread(messageProcessor);
            processorThread.start();

            int chunkCount = 0;

            // Process each chunk and dispatch tasks
            for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
                // Clients start 200 ms apart; for example, 4 chunks take about 0.8 s to dispatch.
                try {
                    JSONArray chunk = chunks.get(chunkIndex);
                    JSONObject commandObj = buildCommandObject(chunk);

                    // Prepare the command string
                    String commandStr = commandObj.toString();

                    // Add the chunk to the ChunkWebSocketClient to handle sending the command
                    ChunkWebSocketClient client = new ChunkWebSocketClient(Service.webSocketUrl, commandStr, chunkIndex);
                    // Each client gets its own thread, because run() blocks until that connection
                    // closes.
                    Thread clientThread = new Thread(client);
                    clientThread.setName("WebSocket-Chunk-" + chunkIndex); // Optional: Name the thread for clarity
                    clientThread.start();

                    // Kept so that disconnectAllClients can close this client later.
                    activeClients.add(client);

                    logger.debug("Scheduled WebSocket client for chunk " + chunkIndex + " with size " + chunk.length());

                    // Sleep 0.2 seconds before the next chunk
                    Thread.sleep(200);

                } catch (JSONException e) {
                    logger.error("Error while building command object or scheduling task: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            // An InterruptedException from the 200 ms sleep also ends up here, which stops
            // dispatch of the remaining chunks.
            logger.error("Error occurred while processing JSON array: " + e.getMessage(), e);
        }
    }

    // Method to retrieve the JSONArray and process it
    public static void retrieveAndProcessJSONArray() {
        try {
            // Retrieve the JSONArray from the map using the known key
            JSONArray jsonArray = jsonArrayMap.get("resultArray");

            if (jsonArray != null) {
                processJSONArray(jsonArray);
                logger.debug("JSONArray processed successfully.");
            } else {
                logger.warn("JSONArray with key 'resultArray' not found in HashMap.");
            }
        } catch (Exception e) {
            logger.error("Error occurred while retrieving and processing JSONArray: " + e.getMessage(), e);
        }
    }

    /**
     * The order is: close every client, empty the list, restart the t5ws service, then remove the
     * "Starton" nodes. Each client's failure is caught separately, so the other clients are still
     * closed.
     */
    public void disconnectAllClients() {
        // Disconnect all active clients
        logger.info("Disconnecting all active WebSocket clients...");
        for (ChunkWebSocketClient client : activeClients) {
            try {
                client.disconnect();  // Call the disconnect method
            } catch (Exception e) {
                logger.error("Error while disconnecting client: " + e.getMessage(), e);
            }
        }
        activeClients.clear();  // Optionally clear the list of active clients
        // The result is not checked, so node removal runs whether or not the restart succeeded.
        restartService();
        App.simpleServer.getName_space().removeNodes("Starton");
        logger.info("All WebSocket clients disconnected.");
    }

    public static boolean restartService() {
        String command = "systemctl restart t5ws";

        ProcessBuilder processBuilder = new ProcessBuilder();
        // Runs through bash -c, so bash must be present and the process must be allowed to run
        // systemctl.
        processBuilder.command("bash", "-c", command);

        try {
            Process process = processBuilder.start();
            int exitCode = process.waitFor();

            // Drain the standard output and log the error output
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {

                String line;
                // Standard output is read and discarded.
                while ((line = reader.readLine()) != null) {
                }

                // Log error output if any
                while ((line = errorReader.readLine()) != null) {
                    logger.error(line); // Log any errors
                }
            }

            // Returns true only for exit code 0; any other exit code or an exception returns
            // false.
            if (exitCode == 0) {
                logger.info("Service 't5ws' restarted successfully.");
                return true;  // Return true on success
            } else {
                logger.error("Failed to restart service 't5ws'. Exit code: " + exitCode);
                return false; // Return false on failure
            }
        } catch (Exception e) {
            logger.error("Error restarting service 't5ws': " + e.getMessage(), e);
            return false; // Return false on exception
        }
    }

    /**
     * Starts the executor on a named thread and returns at once, without waiting for it.
     */
    public static void main(String[] args) {
        StartanSubscribeWebExecutor startanWebExecutor = new StartanSubscribeWebExecutor();
        Thread startonThread = new Thread(startanWebExecutor);
        startonThread.setName("STARTON Web MODULE");
        startonThread.start();
        logger.info("Starton WEB executor module started.");
    }
}
