/*
 * Performs a blocking request and reply over a new WebSocket session for each call.
 * sendJsonAndGetResponse connects a fresh endpoint instance using the straton-protocol subprotocol
 * and sends the text. It then waits on a one-count latch that onMessage releases on the first text
 * frame. It returns the first collected message with a data key, or null on timeout, on error, or
 * when no message has data. The session is closed in the finally block if it is still open.
 */
package com.syvonia.wp500.webSocket;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.json.JSONObject;

@ClientEndpoint(subprotocols = { "straton-protocol" })
public class WebSocketClient {
	private static final Logger logger = Logger.getLogger(WebSocketClient.class);

	private CountDownLatch responseLatch;
	// Two minutes, matching the 120 seconds named in the timeout log of waitForResponse.
	private final long timeoutMillis = 2 * 60 * 1000;
	private final List<String> messages = new CopyOnWriteArrayList<>();

	@OnOpen
	public void onOpen(Session session) {
		logger.debug("Connected to the server");
	}

	@OnMessage
	public void onMessage(String message, Session session) {
		// Every text frame is kept, but only the first one matters to the latch; frames arriving
		// before the scan in sendJsonAndGetResponse are still examined.
		messages.add(message);
		responseLatch.countDown();
	}

	@OnMessage
	public void onMessage(ByteBuffer message, Session session) {
		logger.debug("Received ByteBuffer: " + message);
		byte[] bytes = new byte[message.remaining()];
		message.get(bytes);
		logger.debug("Raw bytes: " + Arrays.toString(bytes));
	}

	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		logger.debug("Connection closed: " + closeReason);
	}

	@OnError
	public void onError(Session session, Throwable throwable) {
		logger.error("An error occurred: " + throwable.getMessage(), throwable);
	}

	public boolean waitForResponse() throws InterruptedException {
		boolean responseReceived = responseLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
		if (!responseReceived) {
			logger.debug("Timeout: No response received within 120 seconds.");
		} else {
			logger.debug("Response received within timeout.");
		}
		return responseReceived;
	}

	public List<String> getMessages() {
		// Returns a copy, so callers can iterate while onMessage keeps appending.
		return new ArrayList<>(messages);
	}

	public static String sendJsonAndGetResponse(String uri, String json) {
		WebSocketContainer container = ContainerProvider.getWebSocketContainer();
		WebSocketClient client = new WebSocketClient();
		Session session = null;

		try {
			session = container.connectToServer(client, URI.create(uri));
			logger.debug("WebSocket connection established.");

			// A fresh latch and an empty list are set up before sending, so the wait counts only
			// replies to this send.
			client.responseLatch = new CountDownLatch(1);
			client.messages.clear();

			logger.debug("Sending: " + json);
			session.getAsyncRemote().sendText(json);

			// On timeout the method still scans any messages collected so far.
			boolean responseReceived = client.waitForResponse();
			if (!responseReceived) {
				logger.debug("No response received.");
			}

			logger.debug("Length of received messages: " + client.getMessages().size());

			// The first message carrying a "data" payload is the response
			for (String message : client.getMessages()) {
				// A message that is not a JSON object throws here and ends in the catch, returning
				// null even if a later message had data.
				JSONObject responseJson = new JSONObject(message);
				if (responseJson.has("data")) {
					return message;
				}
			}

		} catch (Exception e) {
			logger.error("Error while sending message to WebSocket: ", e);
			FileBasedLogger.error("Application", "Error while sending message to WebSocket: " + e, "system");
		} finally {
			if (session != null && session.isOpen()) {
				try {
					session.close();
				} catch (IOException e) {
					logger.error("Error while closing WebSocket session: ", e);
					FileBasedLogger.error("Application", "Error while closing WebSocket session: " + e, "system");
				}
			}
		}

		// Reached after an exception or when no collected message contains data.
		return null;
	}

}
