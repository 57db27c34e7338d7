/*
 * A periodic task that collects parsed Snort threats and stores each one through SnortSettings. On
 * each run it asks ThreatParser.executeTailCommandAndGetSnortResult for a list of Threats. For
 * each entry it copies every field, converts the two port numbers to strings, and passes them with
 * the classification to insertOrUpdateData. An exception on one record skips the rest of that
 * batch, and the next scheduled run starts over.
 */
package com.syvonia.wp500.snort;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.led_script.LEDShellScript;
import com.syvonia.wp500.snort.snortDBOperation.SnortSettings;
import com.syvonia.wp500.snort.snortDBOperation.Threats;

import java.util.ArrayList;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class SnortTimer extends TimerTask {
	
    private static Logger logger = Logger.getLogger(SnortTimer.class);
	private SnortSettings  snortSettings = SnortSettings.getInstance();
	private LEDShellScript led = LEDShellScript.getInstance();

    @Override
    public void run() {
    	logger.debug("Timer excuting for snort.");
    	ArrayList<Threats> threatList =  ThreatParser.getInstance().executeTailCommandAndGetSnortResult();
    	if(! threatList.isEmpty()) {
    		
    	try {
    		    // The try encloses the whole loop, so exceptions from a record are logged here
    		    // instead of reaching the Timer, and later runs still happen.
    		    for(int i=0 ; i < threatList.size() ; i++ ){
    		    	Threats threats = threatList.get(i);
    		    	String threat_id = threats.getThreat_id();
    		    	String timeStamp = threats.getTimeStamp();
    		    	String alertMessage = threats.getAlertMessage();
    		    	String priority = threats.getPriority();
    		    	String protocolType  = threats.getProtocolType();
    		    	String srcIp = threats.getSrcIp();
    		    	int srcPort = threats.getSrcPort();
    		    	String destIp = threats.getDestIp();
    		    	int destPort = threats.getDestPort();
    		    	String ack_at = threats.getAck_at();
    		       	String ack_by  = threats.getAck_by();
    		    	String classification = threats.getClassification();

    		       // Ports are stored as decimal strings; for example, 443 becomes "443".
    		       snortSettings.insertOrUpdateData(threat_id, timeStamp, priority, alertMessage, protocolType, srcIp, String.valueOf(srcPort), destIp, String.valueOf(destPort), ack_at, ack_by, classification);
    		    }
    		} catch (Exception e) {
    			e.printStackTrace();
    			FileBasedLogger.error("Security", "Error while getting snort threat : "+e.getLocalizedMessage(),"system");
    		}
	 }
   }
}
