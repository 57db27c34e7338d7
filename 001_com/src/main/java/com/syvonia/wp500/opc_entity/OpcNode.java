/*
 * Plain mutable pair of an opcname and a node id, both null until their setters run.
 */
package com.syvonia.wp500.opc_entity;

public class OpcNode {
	private String opcname;
	private String nodeid;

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
}
