package com.syvonia.wp500;

/**
 * Starts the gateway once per test JVM, the way its main does.
 */
public final class GatewayTestSupport {

	private GatewayTestSupport() {
	}

	public static synchronized void start() throws Exception {
		if (App.simpleServer == null) {
			App.main(new String[0]);
		}
	}
}
