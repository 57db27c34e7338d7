/*
 * A background thread that turns one threat record into an HTML alert mail and passes it to the
 * shared SmtpDemo sender. The constructor copies the record's fields as strings. run looks up the
 * device serial number, builds the body with constructEmailMessage, and sends it with a subject
 * that carries that serial number. Each record field placed in the markup first goes through
 * escapeHtml, except priority, which is mapped to a fixed label and colour.
 */
package com.syvonia.wp500.snort;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.linx_command.FileReaderUtil;
import com.syvonia.wp500.smtpSettings.SmtpDemo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ActiveThreats extends Thread{
	
	/**
	 * Taken from the singleton, so every alert thread shares one sender object.
	 */
	private SmtpDemo smptSetting = SmtpDemo.getInstance();
	private static Logger logger = Logger.getLogger(ActiveThreats.class);
	private  String threatId;
	private  String timeStamp;
	private  String priority;
	private  String alertMessage;
	private  String protocolType;
	private  String srcIp;
	private  String srcPort;
	private  String destIp;
	private  String destPort;
	private  String ackAt;
	private  String ackBy;

	public ActiveThreats(String threatId, String timeStamp, String priority, String alertMessage, String protocolType,
						 String srcIp, String srcPort, String destIp, String destPort, String ackAt, String ackBy) {
		this.threatId = threatId;
		this.timeStamp = timeStamp;
		this.priority = priority;
		this.alertMessage = alertMessage;
		this.protocolType = protocolType;
		this.srcIp = srcIp;
		this.srcPort = srcPort;
		this.destIp = destIp;
		this.destPort = destPort;
		this.ackAt = ackAt;
		this.ackBy = ackBy;
	}
		
	@Override
	public void run() {
		try {
			 // The overview for "wp500" must contain TAS_SERIAL_NO. If it is absent, getString
			 // throws, and the catch below logs the error without sending any mail.
			 JSONObject resultObj = FileReaderUtil.getInstance().getOverviewInfo("wp500");

			 String tasSerialNo = resultObj.getString("TAS_SERIAL_NO");

			String message = constructEmailMessage(tasSerialNo);
			// A null or empty body is logged as a failure instead of being sent as a blank mail.
			if(message != null && !message.isEmpty()) {
				smptSetting.sendEmailMessage(message,"Threat Alert TAS Serial No: "+tasSerialNo);
			}else {
				logger.error("Error while sending Threat Alert mail.");
				FileBasedLogger.error("Security", "Error while sending Threat Alert mail.", "system");
			}
		
	     } catch (Exception e) {
	    	logger.error("Error while sending Threat Alert mail : "+e.getMessage());
	    	FileBasedLogger.error("Security", "Error while sending Threat Alert mail : "+e.getMessage(), "system");
	    }
		
	}
	
	
	/**
	 * The Rtu Time line records when this body was built, not the threat's own timestamp. It is
	 * formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone, for example 2024-01-05
	 * 09:03:07.
	 */
	private String constructEmailMessage(String tasSerialNo) {

		StringBuilder emailContent = null;
		try {

			 Date currentTime = new Date();
			 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 
			 String formattedTime = dateFormat.format(currentTime);
			 emailContent = new StringBuilder();
			 
	        emailContent.append("<html><body>");
	        emailContent.append("<h2>Threat Details for TAS Serial No: ").append(escapeHtml(tasSerialNo)).append("</h2>");
	        emailContent.append("<p><strong>Threat ID:</strong> ").append(escapeHtml(threatId)).append("</p>");
	        emailContent.append("<p><strong>Time Stamp:</strong> ").append(escapeHtml(timeStamp)).append("</p>");
	        
	        // "1" gives a red High, "2" an orange Medium and "3" a yellow Low; any other value
	        // shows a blue Unknown. These two values come from fixed strings, so they are inserted
	        // without escaping.
	        String priorityColor = getPriorityColor(priority);
	        
			emailContent.append("<p><strong>Priority:</strong> <span style=\"color:" + priorityColor + ";\">")
	                    .append(getPriorityName(priority))
	                    .append("</span></p>");
			emailContent.append("<p><strong>Alert Message:</strong> ").append(escapeHtml(alertMessage)).append("</p>");
	        emailContent.append("<p><strong>Protocol Type:</strong> ").append(escapeHtml(protocolType)).append("</p>");
	        emailContent.append("<p><strong>Source IP:</strong> ").append(escapeHtml(srcIp)).append("</p>");
	        emailContent.append("<p><strong>Source Port:</strong> ").append(escapeHtml(srcPort)).append("</p>");
	        emailContent.append("<p><strong>Destination IP:</strong> ").append(escapeHtml(destIp)).append("</p>");
	        emailContent.append("<p><strong>Destination Port:</strong> ").append(escapeHtml(destPort)).append("</p>");
	        emailContent.append("<p><strong>Rtu Time: </strong>").append(formattedTime).append("</p>");
	        emailContent.append("</body></html>");
		}catch (Exception e) {
			logger.error("Error occurred while constructing email message: " + e.getMessage());
			FileBasedLogger.error("Security", "Error occurred while constructing email message: " + e.getMessage(), "system"); 
		}
        
        return emailContent.toString();
    }
	
	 /**
	  * Replaces five characters. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	  */
	 private static String escapeHtml(String value) {
		// A null field yields null, which StringBuilder.append writes as the text "null" in the
		// mail.
		if (value == null) {
			return null;
		}
		// The buffer starts at the input length and grows as each escape adds characters.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// Single quotes become the numeric reference &#39;.
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	 private String getPriorityName(String priority) {
        // A switch on a null String throws NullPointerException, which reaches the catch in
        // constructEmailMessage.
        switch (priority) {
            case "1":
                return "High";
            case "2":
                return "Medium";
            case "3":
                return "Low";
            default:
                return "Unknown";
        }
    }
    private String getPriorityColor(String priority) {
        switch (priority) {
            case "1":
                return "red";
            case "2":
                return "orange";
            case "3":
                return "yellow";
            default:
                return "blue";
        }
    }
    
}
