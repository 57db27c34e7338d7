/*
 * Sends HTML mail over SMTP using settings fetched as a JSON object, and reports a test send as a
 * status/msg JSON result. sendEmailMessage builds a javax.mail Session from those settings and
 * calls sendEmail once per To address, pausing one second between them, with the same cc and bcc
 * lists on each message. getInstance hands out one shared object. Success is signalled through the
 * static emailFlag and a per-thread flag rather than by exceptions, so sentTestEmail must reset
 * the thread flag before sending and read it afterwards.
 */
package com.syvonia.wp500.smtpSettings;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SmtpDemo {
	
	private static Logger logger = Logger.getLogger(SmtpDemo.class);
	/**
	 * Created lazily by getInstance; stays null until the first call.
	 */
	private static SmtpDemo instance = null;
	/**
	 * Set by a successful send. sentTestEmail judges its own mail by sentInThisThread instead.
	 */
	public static boolean emailFlag = false;
	/**
	 * sendEmail sets this to TRUE after a successful Transport.send; sentTestEmail seeds it with
	 * FALSE, reads it and removes it so the value does not linger on the thread.
	 */
	private static final ThreadLocal<Boolean> sentInThisThread = new ThreadLocal<Boolean>();
	
	public static SmtpDemo getInstance() {
		if(instance == null) {
			instance = new SmtpDemo();
		}
		return instance;
	}
	
	/**
	 * The result depends on whether sendEmail succeeded on this thread (sentInThisThread), not on
	 * an exception. sendEmailMessage and sendEmail log their own failures instead of throwing them.
	 */
	public JSONObject sentTestEmail() {
		
		JSONObject resultObj = new JSONObject();
		String testMessage = "Hello, this is a test message for the email sender.";
        String testSubject = "Test Email";
        
        try {
		    // Both flags are cleared first so that only a send made during this call can mark it
		    // successful.
		    emailFlag = false;
		    sentInThisThread.set(Boolean.FALSE);
		    sendEmailMessage(testMessage,testSubject);
		    // A null or FALSE value counts as not sent; with several To addresses, one successful
		    // send is enough for a success result, since sendEmail never sets the flag back to
		    // FALSE.
		    boolean sent = Boolean.TRUE.equals(sentInThisThread.get());
		    sentInThisThread.remove();
		    
		    if(sent) {
		    	resultObj.put("status", "success");
		    	resultObj.put("msg","Email send successfuly.");
		    }else {
		    	resultObj.put("status", "fail");
		    	resultObj.put("msg","Error while sending email.");
		    }
		} catch (MessagingException e) {
			resultObj.put("status", "fail");
	    	resultObj.put("msg","Error while sending email.");
			logger.error("Error while sending test mail : "+e.getMessage()); 
			FileBasedLogger.error("Application", "Error while sending test mail : "+e.getMessage(), "system");
			e.printStackTrace();
		} 
		return resultObj;
	}
	
	/**
	 * Nothing is sent unless the settings' status equals success, ignoring case. Errors are logged
	 * and not rethrown, so callers learn of success only through the flags set in sendEmail.
	 */
	public void sendEmailMessage(String message, String subject) throws MessagingException {
	    try {
	    	
	    	String cc = "";
			String bcc  = "";
			String to_email_id = "";
			
			String[] ccEmails = null;
			String[] to_emails = null;
			String[] bccEmails = null;

	        // Fetch SMTP connection properties
	        JSONObject smtpData = SmtpDbOperation.getSmtpDataForSmtp();
			String smtpStatus = smtpData.getString("status");
						
			if(smtpStatus.equalsIgnoreCase("success")) {
	        
		        String from = smtpData.getString("from_email_id");
				// The sender address doubles as the login name given to the Authenticator.
				String userName = from;
				final String password = smtpData.getString("password");
				String smtpType = smtpData.getString("smtp_type");
				
				if(smtpData.has("to_email_id")) {
					to_email_id = smtpData.getString("to_email_id");
					// A value such as "a@x, b@y" splits into "a@x" and " b@y"; the send loop trims
					// each entry before use.
					to_emails = to_email_id.split(",");
				}
				
				if(smtpData.has("cc")) {
					cc = smtpData.getString("cc");
					// An empty cc string leaves ccEmails null, which sendEmail treats as having no
					// CC recipients.
					if(! cc.isEmpty()) {
						ccEmails = cc.split(",");
					}
				}
				
				if(smtpData.has("bcc")) {
					bcc = smtpData.getString("bcc");
					if(! bcc.isEmpty()) {
						bccEmails = bcc.split(",");
					}	
				}
				
				Properties props = new Properties();
				
				// For ssl, the single ssl_smtp_type value feeds both mail.smtp.auth and
				// mail.smtp.starttls.enable, and the connection goes through JavaMail's
				// SSLSocketFactory on its own port setting. For tls, auth and STARTTLS come from
				// separate fields. Any other smtp_type leaves props without host or port.
				if("ssl".equalsIgnoreCase(smtpType)) {
					props.put("mail.smtp.auth", smtpData.getString("ssl_smtp_type"));
					props.put("mail.smtp.starttls.enable", smtpData.getString("ssl_smtp_type"));
					props.put("mail.smtp.host", smtpData.getString("host"));
					props.put("mail.smtp.port", smtpData.getString("ssl_port"));
					props.put("mail.smtp.socketFactory.port",smtpData.getString("ssl_socket_factory_port"));
					props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");	
				}else
				if("tls".equalsIgnoreCase(smtpType)) {
					props.put("mail.smtp.host", smtpData.getString("host"));
					props.put("mail.smtp.port", smtpData.getString("tls_port"));
					props.put("mail.smtp.auth",smtpData.getString("tls_auth"));
					props.put("mail.smtp.starttls.enable", smtpData.getString("tls_enable"));
				}
				
		        // The Authenticator returns the same sender and password whenever the Session asks
		        // for credentials.
		        Session session = Session.getInstance(props,new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
		                return new PasswordAuthentication(userName,password);
					}
		  		});
	
		        for (String to  : to_emails) {
		        	sendEmail(session, message, subject,to.trim(),ccEmails, bccEmails, from);
		        	// Waits one second after each recipient. An interrupt ends the loop through
		        	// the InterruptedException handler, which restores the thread's interrupt
		        	// flag.
		        	Thread.sleep(1000);
		        }
			}
		}catch (InterruptedException e) {
	    	logger.error("Error while sending mail "+e);
	    	FileBasedLogger.error("Application", "Error while sending mail "+e, "system");
            Thread.currentThread().interrupt();
        } catch (Exception e) {
        	FileBasedLogger.error("Application", "Error while sending mail : " + e.getMessage(), "system");
        	logger.error("Error while sending mail : " + e.getMessage());
        }
	}
	
	/**       
	    * Utility method to send simple SMTP messages.              
	    */
    private static void sendEmail(Session session, String message, String subject, String to, String[] cc, String[] bcc,String from) {
	    try {
			MimeMessage m = new MimeMessage(session);
			
			m.setFrom(new InternetAddress(from));
			
			// Each cc and bcc entry is trimmed before parsing. A malformed address throws
			// AddressException, a MessagingException, so the catch below skips this one message
			// while the caller's loop goes on to the next To address.
			if (cc != null && cc.length > 0) {
		
				InternetAddress[] ccRecipients = new InternetAddress[cc.length];
		
				for (int i = 0; i < cc.length; i++) {
					System.out.println("email_cc-->" + cc[i]);
					ccRecipients[i] = new InternetAddress(cc[i].trim());
				}
		
				m.addRecipients(Message.RecipientType.CC, ccRecipients);
			}
		
			if (bcc != null && bcc.length > 0) {
		
				InternetAddress[] bccRecipients = new InternetAddress[bcc.length];
		
				for (int i = 0; i < bcc.length; i++) {
					System.out.println("email_bcc-->" + bcc[i]);
					bccRecipients[i] = new InternetAddress(bcc[i].trim());
				}
		
				m.addRecipients(Message.RecipientType.BCC, bccRecipients);
			}
	
			m.addRecipient(Message.RecipientType.TO,new InternetAddress(to));
			m.setSubject(subject);
			// The text/html type means the body is rendered as markup, which is the form
			// ActiveThreats builds.
			m.setContent(message, "text/html");
			Transport.send(m);
			// The flags are set only after Transport.send returns, so a failed send leaves them
			// unchanged.
			emailFlag = true;
			sentInThisThread.set(Boolean.TRUE);
			logger.debug("Sent email to : "+to);
	    } catch (MessagingException e) {
	    	logger.error("Error while sending mail : " + e.getMessage());
	    	FileBasedLogger.error("Application", "Error while sending mail : " + e.getMessage(), "system");
	    	e.printStackTrace();
	    }
    }
}
