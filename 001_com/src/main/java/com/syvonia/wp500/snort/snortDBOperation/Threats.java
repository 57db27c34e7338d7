/*
 * Plain mutable record of one detected alert. It holds when the alert happened, its message,
 * classification and priority, the protocol, the source and destination addresses and ports, and
 * who acknowledged it and when.
 */
package com.syvonia.wp500.snort.snortDBOperation;

public class Threats {
	private String threat_id;
	private String timeStamp;
	private String alertMessage;
	private String classification;
	/**
	 * Priority is text, so comparing or sorting by it compares strings rather than numbers; for
	 * example, "10" sorts before "2".
	 */
	private String priority;
	private String protocolType;
	private String srcIp;
	/**
	 * The ports are ints and default to 0 until set, whereas the String fields default to null.
	 */
	private int srcPort;
	private String destIp;
	private int destPort;
	/**
	 * ack_by and ack_at are both null on a new object, and nothing here ties them together, so one
	 * can be set without the other.
	 */
	private String ack_by;
	private String ack_at;

	public String getThreat_id() {
		return threat_id;
	}

	public void setThreat_id(String threat_id) {
		this.threat_id = threat_id;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getAlertMessage() {
		return alertMessage;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	public String getSrcIp() {
		return srcIp;
	}

	public void setSrcIp(String srcIp) {
		this.srcIp = srcIp;
	}

	public int getSrcPort() {
		return srcPort;
	}

	public void setSrcPort(int srcPort) {
		this.srcPort = srcPort;
	}

	public String getDestIp() {
		return destIp;
	}

	public void setDestIp(String destIp) {
		this.destIp = destIp;
	}

	public int getDestPort() {
		return destPort;
	}

	public void setDestPort(int destPort) {
		this.destPort = destPort;
	}

	public String getAck_by() {
		return ack_by;
	}

	public void setAck_by(String ack_by) {
		this.ack_by = ack_by;
	}

	public String getAck_at() {
		return ack_at;
	}

	public void setAck_at(String ack_at) {
		this.ack_at = ack_at;
	}
}
