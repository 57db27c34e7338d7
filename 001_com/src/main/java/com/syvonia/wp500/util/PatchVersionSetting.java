/*
 * Holds version strings as non-final public statics that any code can read or reassign.
 */
package com.syvonia.wp500.util;

public class PatchVersionSetting {
	public static String PatchVersion="2.8";
	public static String backendVersion="2.1";
	
}
