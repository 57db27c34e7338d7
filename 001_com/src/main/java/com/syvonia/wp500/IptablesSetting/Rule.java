/*
 * Holds one firewall rule as the strings that toArgs turns into iptables options and that toRule
 * parses back. There are no checks: values stay exactly as given, and a field stays null when the
 * stored line lacks its flag.
 */
package com.syvonia.wp500.IptablesSetting;

public class Rule {
	/**
	 * Lookups, duplicate checks and the iptables comment all use this name, compared exactly.
	 */
	private String name;
	private String iface;
	private String protocol;
	private String fromIp;
	private String fromPort;
	private String toIp;
	private String toPort;
	private String action;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIface() {
		return iface;
	}

	public void setIface(String iface) {
		this.iface = iface;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getFromIp() {
		return fromIp;
	}

	public void setFromIp(String fromIp) {
		this.fromIp = fromIp;
	}

	public String getFromPort() {
		return fromPort;
	}

	public void setFromPort(String fromPort) {
		this.fromPort = fromPort;
	}

	public String getToIp() {
		return toIp;
	}

	public void setToIp(String toIp) {
		this.toIp = toIp;
	}

	public String getToPort() {
		return toPort;
	}

	public void setToPort(String toPort) {
		this.toPort = toPort;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
