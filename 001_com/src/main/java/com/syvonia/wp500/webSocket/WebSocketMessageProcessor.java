/*
 * Turns queued WebSocket replies into Tag objects and publishes them. Callers on any thread feed
 * the queue through the static addMessage, and the queue is shared by every instance. run hands
 * each message to the executor until interrupted, then shuts the executor down. Each processed
 * message updates Service.variableTagMap and then passes the whole map to the name space of
 * App.simpleServer.
 */
package com.syvonia.wp500.webSocket;

import com.syvonia.wp500.App;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.services.Service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single thread runs run(), handing each queued reply to a single-thread executor that writes tags into
 * Service.variableTagMap.
 */
public class WebSocketMessageProcessor implements Runnable {
	/**
	 * Unbounded, so offer always succeeds and producers never block; messages accumulate while no
	 * run thread is consuming.
	 */
	private static final BlockingQueue<String> messageQueue = new LinkedBlockingQueue<String>();

	private static final Logger logger = Logger.getLogger(WebSocketMessageProcessor.class);
	private final ExecutorService liveExecutor = Executors.newSingleThreadExecutor();

	public static void addMessage(String message) {
		if (message != null) {
			messageQueue.offer(message);
		} else {
			logger.warn("Attempted to add null message to the queue.");
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				String message = messageQueue.take();
				// Tasks run one at a time, so updates to one tag are applied in arrival
				// order.
				liveExecutor.execute(() -> processMessage(message));
			}
		} catch (InterruptedException e) {
			logger.error("Message processing thread interrupted", e);
			// Restoring the interrupt flag keeps the cause visible to the thread's owner; shutdown
			// in the finally still lets already submitted tasks finish.
			Thread.currentThread().interrupt();
		} finally {
			shutdownExecutor();
		}
	}

	private void processMessage(String message) {
		try {
			// Replies containing rtstatus2 anywhere in their text are dropped before parsing.
			if (message == null || message.contains("rtstatus2")) {
				return;
			}

			JSONObject response = new JSONObject(message);

			if (isValidResponse(response)) {
				JSONArray dataArray = response.getJSONArray("data");
				processTags(dataArray);
				// The full map is passed each time, not just the tags from this message.
				App.simpleServer.getName_space().addStartonDataOnOpcUaServer(Service.variableTagMap);
			} else {
				logger.error("Invalid response format: Missing 'error' or 'ok' field.");
			}
		} catch (JSONException e) {
			logger.error("Error processing message: " + message, e);
		}
	}

	private boolean isValidResponse(JSONObject response) {
		// A missing error key is tolerated here: either an error of 200 or an ok field equal to ok
		// passes.
		return (response.has("error") && response.getInt("error") == 200)
				|| (response.has("ok") && "ok".equals(response.getString("ok")));
	}

	private void processTags(JSONArray dataArray) {
		try {
			for (int i = 0; i < dataArray.length(); i++) {
				// The per-element try means one malformed entry is logged and skipped while the
				// rest of the array is still stored.
				try {
					JSONObject jsonObject = dataArray.getJSONObject(i);
					if (isValidTag(jsonObject)) {
						String name = jsonObject.getString("name");
						String value = jsonObject.getString("value");
						int access = jsonObject.getInt("access");
						int error = jsonObject.getInt("error");
						int extError = jsonObject.getInt("extError");

						Tag tag = new Tag(name, value, access, error, extError);
						// The key is the second dot-separated part of the name: app.speed is
						// stored under speed, a.b.c under b, and a name with no dot throws here
						// and is skipped by the catch below.
						Service.variableTagMap.put(name.split("\\.")[1], tag);
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Error while creating JSON object array : " + e);
				}
			}
		} catch (Exception e) {
			logger.error("Error parsing JSON object in data array: " + e.getMessage(), e);
		}
	}

	private boolean isValidTag(JSONObject jsonObject) {
		// All five keys must be present; an entry missing any of them is skipped without a log.
		return jsonObject.has("name") && jsonObject.has("value") && jsonObject.has("access") && jsonObject.has("error")
				&& jsonObject.has("extError");
	}

	private void shutdownExecutor() {
		liveExecutor.shutdown();
		logger.info("Executor service shut down.");
	}
}
