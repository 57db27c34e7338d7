/*
 * Plain mutable holder for one reading of a node: its id, value, data type, status and timestamp,
 * all null until set.
 */
package com.syvonia.wp500.opc_entity;

public class NodeValue {
	private String nodeid;
	/**
	 * Declared as Object, so a value of any type fits, and the getter returns it without
	 * conversion.
	 */
	private Object value;
	private String dataType;
	private String status;
	private String timestamp;

	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
