/*
 * Sorts the host OS into the WIN, LINUX or OTHER codes. It reads the os.name property once at
 * class load and lowercases it before substring checks.
 */
package com.syvonia.wp500.util;

public class Environment {	
	private static String OS = System.getProperty("os.name").toLowerCase();
	
	public static final int WIN   = 1;
	public static final int LINUX = 2;
	public static final int OTHER = 3;
	
	public static int getEnvironment(){
		if (OS.indexOf("win") >= 0) {
			return WIN;
	   }else if ((OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf( "aix" ) >= 0 )) {
			return LINUX;
	   }
		return OTHER;
	}
	
	
	
}
