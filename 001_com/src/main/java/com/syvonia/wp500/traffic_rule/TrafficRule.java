/*
 * Declares a marker interface with no methods for implementers to provide.
 */
package com.syvonia.wp500.traffic_rule;

public interface TrafficRule {
	
}
