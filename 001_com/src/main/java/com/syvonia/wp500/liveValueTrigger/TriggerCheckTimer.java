package com.syvonia.wp500.liveValueTrigger;

import com.syvonia.wp500.linx_command.FileReaderUtil;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.smtpSettings.SmtpDemo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Compares the named tag's current integer value with compare_tag_value and sends at most one
 * alert per match until the tag value changes.
 */
public class TriggerCheckTimer extends TimerTask {

	private static Logger logger = Logger.getLogger(TriggerCheckTimer.class);
	SmtpDemo smtp = SmtpDemo.getInstance();
	private JSONObject dataObj;

	private String currentTagName = ""; // Track the tag name to detect changes
    /**
     * -1 means no reading yet, so a first reading of -1 does not re-arm the alert.
     */
    private int previousValue = -1; // Initial value not matched
    private boolean emailSent = false; // Track if email has been sent

	public void setDataObj(JSONObject dataObj) 
	{
		this.dataObj = dataObj;
		 // Switching to a different tag name (case-insensitive) re-arms the alert.
		 String tagName = dataObj.optString("tag_name");
		// If the tag name has changed, reset the email flag
		if (!tagName.equalsIgnoreCase(currentTagName)) {
			currentTagName = tagName;
			emailSent = false;   // Reset email flag for new tag
		}
	}

	@Override
	public void run() 
	{
		try 
		{
			if (this.dataObj != null)
			{
				String tagName = this.dataObj.optString("tag_name"); // Get the tag name
				String dataValue = this.dataObj.getString("compare_tag_value");
				// A non-numeric compare value throws here; the outer catch logs it and this tick
				// is skipped.
				int value = Integer.parseInt(dataValue);
				String mailStatus = this.dataObj.getString("mail");
	
				// Find the corresponding Tag object by its name
				Tag tag = Service.variableTagMap.get(tagName);
	
				if (tag != null) 
				{
					String currentValueString = tag.getValue().toString();
	
					// Parse the value as integer
					try 
					{
						int currentValue = Integer.parseInt(currentValueString);
	
						// Reset the email flag if the current value has changed
						if (previousValue != currentValue) {
							previousValue = currentValue; // Update previous value
							emailSent = false;  // Reset email flag if value has changed
						}
	
						// Check if the current value matches the target value
						if (currentValue == value && !emailSent) {
							// Example with target 5 and readings 0, 5, 5, 0, 5: alerts fire on the
							// second and fifth readings only. emailSent is set even when mail is
							// disabled.
							logger.info("Value of tag " + tagName + " has matched from " + currentValue + " to " + value);
	
							// Send email only if mail status is enabled
							if (mailStatus.equalsIgnoreCase("enable")) {
								JSONObject resultObj = FileReaderUtil.getInstance().getOverviewInfo("wp500");
								String tasSerialNo = resultObj.getString("TAS_SERIAL_NO");
	
								// Create the HTML email message
								String message = constructEmailMessage(this.dataObj.optString("tag_msg"),tasSerialNo);
								// Send the email using a new thread
								try {
									// Sending on a separate thread keeps a slow mail server from
									// delaying the next check; mail errors are only printed.
									new Thread(() -> {
										try {
											smtp.sendEmailMessage(message, "Tampering-Alert TAS Serial No: " + tasSerialNo);
										} catch (MessagingException e) {
											e.printStackTrace();
										}
									}).start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
	
							// Mark this match as handled until the value changes
							emailSent = true;
						}
					} 
					catch (NumberFormatException e) {
						logger.error("Error: The value of the tag " + tagName + " is not a valid number.");
					}
				} 
				else 
				{
					// If tag not found by name, log the issue
					logger.info("Tag not found with name: " + tagName);
				}
			}
		}
		catch (Exception e)
		{
            e.printStackTrace();
            logger.error("Error while checking trigger value from tag: " + e.getMessage());
        }
	}


	private String constructEmailMessage(String msg, String tasSerialNo) {
		// Get the current time
		Date currentTime = new Date();
		// Uses the JVM default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedTime = dateFormat.format(currentTime);

		// HTML email content
        StringBuilder emailContent = new StringBuilder();
        // msg and the serial number are inserted into the HTML unchanged.
        emailContent.append("<html><body>")
					.append("<h2>Tampering Details for TAS Serial No: ").append(tasSerialNo).append("</h2>")
        			.append("<p><strong>Message: </strong>").append(msg).append("</p>")
        			.append("<p><strong>Rtu Time: </strong>").append(formattedTime).append("</p>")				
        			.append("</body></html>");

        return emailContent.toString();
	}


}
