package com.syvonia.wp500.protocol.startan;

/**
 * One variable value as read from the Straton runtime, Modbus or an OPC UA server.
 */
public class Tag {
	private final String name;
	private final Object value;
	private final int access;
	private final int error;
	private final int extError;

	public Tag(String name, Object value, int access, int error, int extError) {
		this.name = name;
		this.value = value;
		this.access = access;
		this.error = error;
		this.extError = extError;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public int getAccess() {
		return access;
	}

	public int getError() {
		return error;
	}

	public int getExtError() {
		return extError;
	}
}
