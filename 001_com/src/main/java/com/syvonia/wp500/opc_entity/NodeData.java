/*
 * Plain mutable holder for one OPC UA node's identity and description, with no logic of its own;
 * every field starts null and each setter stores its argument exactly as given.
 */
package com.syvonia.wp500.opc_entity;

public class NodeData {
	private String opcname;
	private String nodeid;
	private String browsename;
	private String displayName;
	/**
	 * Kept as a String like the other fields, so any text is accepted here without parsing or
	 * validation.
	 */
	private String type;

	public String getOpcname() {
		return opcname;
	}

	public void setOpcname(String opcname) {
		this.opcname = opcname;
	}

	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public String getBrowsename() {
		return browsename;
	}

	public void setBrowsename(String browsename) {
		this.browsename = browsename;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
