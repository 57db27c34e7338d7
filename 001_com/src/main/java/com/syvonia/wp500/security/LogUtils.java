/*
 * Defines a custom log4j level named SECURITY and makes it the root logger's threshold.
 */
package com.syvonia.wp500.security;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogUtils {

	public static void setupCustomLogLevel() {

		Level securityLevel = SecurityLogLevel.SECURITY;

		// With the root set to 20010, events at INFO (20000) and below are dropped, while
		// SECURITY, WARN and higher still pass.
		Logger.getRootLogger().setLevel(securityLevel);
	}

	public static class SecurityLogLevel extends Level {

		private static final long serialVersionUID = 1L;

		public static final Level SECURITY = new SecurityLogLevel(20010, "SECURITY", 7);

		protected SecurityLogLevel(int level, String levelStr, int syslogEquivalent) {
			super(level, levelStr, syslogEquivalent);

		}

		/**
		 * Both toLevel overloads map the name SECURITY (in any case) or the value 20010 to this
		 * level. Any other input goes to the standard log4j lookup with the given default.
		 */
		public static Level toLevel(String sArg, Level defaultLevel) {
			if (SECURITY.toString().equalsIgnoreCase(sArg))
				return SECURITY;
			return Level.toLevel(sArg, defaultLevel);
		}

		public static Level toLevel(int i, Level defaultLevel) {
			if (i == SECURITY.toInt())
				return SECURITY;
			return Level.toLevel(i, defaultLevel);
		}
	}

}
