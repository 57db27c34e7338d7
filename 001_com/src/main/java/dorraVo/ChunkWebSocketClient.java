/*
 * Opens a WebSocket connection with the "straton-protocol" subprotocol, sends one text command as
 * soon as it opens, and passes accepted replies to WebSocketMessageProcessor. run() connects and
 * then blocks on a latch of its own; onOpen files that latch under the new session, and onClose
 * counts it down so the run can clean up and return. An error that is an Exception starts a fresh
 * run of the same instance on a new thread. The session field holds the most recently opened
 * connection, and sendCommand and disconnect act only on it.
 */
package dorraVo;

import com.syvonia.wp500.webSocket.WebSocketMessageProcessor;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

@ClientEndpoint(subprotocols = { "straton-protocol" })
public class ChunkWebSocketClient implements Runnable {
    private static final Logger logger = Logger.getLogger(ChunkWebSocketClient.class);
    private final String uri;
    private final String commandObj;
    private final int chunkIndex;
    private Session session;
    // The latch of the run now connecting; onOpen files it under the connection it opens.
    private CountDownLatch latch;
    // Maps each open session to the latch of the run that opened it, so a close releases only that
    // run; a concurrent map because container callbacks and reconnect threads reach it from
    // different threads.
    private final Map<Session, CountDownLatch> latches = new ConcurrentHashMap<>();

    // The command text is resent on every connection this instance opens; chunkIndex only labels
    // log lines.
    public ChunkWebSocketClient(String uri, String commandObj, int chunkIndex) {
        this.uri = uri;
        this.commandObj = commandObj;
        this.chunkIndex = chunkIndex;
    }

    @Override
    public void run() {
        // reconnect() runs this same instance again on a new thread, so each run keeps its own
        // latch and session: an earlier connection's close cannot end a later run.
        CountDownLatch latch = this.latch = new CountDownLatch(1);
        Session session = null;
        try {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            // URI.create throws IllegalArgumentException on a malformed string, which the catch
            // below logs, and then the finally block still runs.
            session = container.connectToServer(this, URI.create(uri));
            // This blocks the thread until its connection's onClose counts the latch down.
            latch.await();
        } catch (Exception e) {
            logger.error("Error in WebSocket client for chunk " + chunkIndex + ": " + e.getMessage(), e);
        } finally {
            // Passes this run's local session and latch rather than the fields, so cleanup closes
            // only this run's connection; a second countDown after onClose has no effect.
            cleanupResources(session, latch);
        }
    }

    @OnOpen
    public void onOpen(Session session) {
        this.session = session;
        // Depends on run having assigned this.latch before connectToServer, so the latch filed
        // here belongs to the run that is opening this connection.
        latches.put(session, latch);
        // sendCommand reads the session field just set, so the command goes out on this
        // connection; an open failure is only logged.
        sendCommand();
    }

    @OnMessage
    public void onMessage(String message) {
        try {
            // Returning early keeps null and empty text away from the JSON parser.
            if (message == null || message.isEmpty()) {
                logger.warn("Received empty or null message for chunk " + chunkIndex);
                return;
            }

            // Skip messages containing "rtstatus2"
            if (message.contains("rtstatus2")) {
                return;
            }

            // Parse the message as JSON
            JSONObject response = new JSONObject(message);

            // Check for success conditions
            if ((response.has("error") && response.getInt("error") == 200) ||
                    (response.has("ok") && "ok".equals(response.getString("ok")))) {
                // Add valid message to the processor
                WebSocketMessageProcessor.addMessage(message);
            } else {
                // Log invalid response
                logger.error("Invalid response for chunk " + chunkIndex + ": " + response);
            }
        } catch (JSONException e) {
            // Handle malformed JSON
            logger.error("Error parsing message for chunk " + chunkIndex + ": " + e.getMessage(), e);
        } catch (Exception e) {
            // Handle unexpected errors
            logger.error("Unexpected error processing message for chunk " + chunkIndex + ": " + e.getMessage(), e);
        }
    }


    @OnClose
    public void onClose(Session session, CloseReason reason) {
        logger.info("WebSocket connection closed for chunk " + chunkIndex + ": " + reason);
        // Counting down the latch of the run that opened this connection lets that run return.
        latches.remove(session).countDown();
    }

    @OnError
    public void onError(Throwable throwable) {
        logger.error("Error in WebSocket for chunk " + chunkIndex + ": " + throwable.getMessage(), throwable);
        // An Error such as OutOfMemoryError is only logged; an IOException, being an Exception,
        // starts a new connection.
        if (throwable instanceof Exception) {
            reconnect();
        }
    }

    private void sendCommand() {
        try {
            if (session != null && session.isOpen()) {
                session.getAsyncRemote().sendText(commandObj);
                logger.info("Command sent for chunk " + chunkIndex);
            } else {
                logger.warn("Cannot send command. Session is not open for chunk " + chunkIndex);
            }
        } catch (Exception e) {
            logger.error("Error sending command for chunk " + chunkIndex + ": " + e.getMessage(), e);
        }
    }

    public void disconnect() {
        try {
            if (session != null && session.isOpen()) {
                // Closing makes the container call onClose for this session, which releases the
                // latch of the run blocked on it.
                session.close();
                logger.info("WebSocket connection for chunk " + chunkIndex + " disconnected successfully.");
            } else {
                logger.info("WebSocket connection for chunk " + chunkIndex + " is already closed.");
            }
        } catch (Exception e) {
            logger.error("Error disconnecting WebSocket for chunk " + chunkIndex + ": " + e.getMessage(), e);
        }
    }

    private void reconnect() {
        logger.info("Attempting to reconnect WebSocket for chunk " + chunkIndex);
        // The new thread reruns this same instance, so it reconnects to the same URI and sends the
        // same command when it opens.
        new Thread(this).start();
    }

    private void cleanupResources(Session session, CountDownLatch latch) {
        try {
            // The session is null when connecting failed, so only the latch is released.
            if (session != null && session.isOpen()) {
                session.close();
            }
            latch.countDown();
        } catch (Exception e) {
            logger.error("Error during cleanup for chunk " + chunkIndex + ": " + e.getMessage(), e);
        }
    }
}
