/*
 * Sends and checks emailed one-time passwords for a second login step. sendOTPEmail confirms the
 * address against the stored one, loads the SMTP settings and the user's TOTP key, builds a
 * 6-digit code over 300-second steps with generateOTP, and mails it through sendOtpEmail.
 * checkEmailOtp later loads the same key and recomputes the code in validateOTP. If it matches, it
 * issues a session token and stores it in Service.USER_WISE_TOKEN. The code is never stored, so
 * both sides must use the same key, step and length.
 */
package com.syvonia.wp500.smtpSettings;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.passwordSetting.PasswordPolicyDbOperation;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.sql_lite_db.Db_opertions;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;
import com.syvonia.wp500.totpSetting.QRCodeGenerator;
import com.syvonia.wp500.user_token.TokenManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base32;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class SmptSetting2fa {

	
	private static Logger logger = Logger.getLogger(SmptSetting2fa.class);
	/**
	 * Created lazily by the first getInstance call and then shared; the class keeps no other
	 * per-instance state.
	 */
	private static SmptSetting2fa instance = null;
	
	public static SmptSetting2fa getInstance() {
		if (instance == null) {
			instance = new SmptSetting2fa();
		}
		return instance;
	}

	/**
	 * Reads "user" and "to_email_id" from the request and returns a status/msg object. When the
	 * SMTP settings or the TOTP key lookup report a non-success status, that lookup's own object
	 * is returned instead.
	 */
	public JSONObject sendOTPEmail(JSONObject json) throws JSONException  {
		
		JSONObject result2fa = null;
		JSONObject resultObj = new JSONObject();
		String user = null;
		
		try {
			user = json.getString("user");

			String totpUserKey = null;
			long timeStep = 300; // Time step in seconds (5 minutes)
			int otpLength = 6; // Length of the OTP
			String serverOTP = null;
			String to_email = json.getString("to_email_id");

			String userEmail = Db_opertions.getInstance().getEmailByUsername(user);
			if (userEmail == null || !userEmail.equals(to_email)) {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Email address does not match the registered email.");
				logger.info("Email address does not match the registered email.");
				FileBasedLogger.info("Security", "Email address does not match the registered email.", user);
				return resultObj;
			}
			JSONObject smtpData = SmtpDbOperation.getSmtpDataForSmtp();
			result2fa = QRCodeGenerator.getTOTPKeyByUsername(json, user);

			String smptStatus = smtpData.getString("status");
			String result2faStatus = result2fa.getString("status");

			if (smptStatus.equals("success")) {
				if (result2faStatus.equals("success")) {
					totpUserKey = result2fa.getString("totp_key");
					// Must use the same 300-second step and 6-digit length as checkEmailOtp, or a
					// correctly typed code would never validate.
					serverOTP = generateOTP(totpUserKey, timeStep, otpLength, Instant.now().getEpochSecond());
					logger.debug("OTP generated.");
					logger.debug("Recipient Email: " + to_email);

					boolean emailSendStatus = sendOtpEmail(serverOTP, to_email.trim(), smtpData, user);
					if (emailSendStatus == true) {
		                resultObj.put("status", "success");
		                resultObj.put("msg", "OTP successfully sent on email.");
		                logger.info("OTP sent successfully on email.");
		                FileBasedLogger.info("Audit", "OTP sent successfully on email.", user);
		                return resultObj;
		            } else {
		                resultObj.put("status", "fail");
		                resultObj.put("msg", "Failed to send OTP on email.");
		                logger.info("Failed to send OTP on email.");
		                FileBasedLogger.info("Audit", "Failed to send OTP on email.", user);
		                return resultObj;
		            }

				} else {
					logger.debug("result 2fa Status is not success : " + result2fa);
					return result2fa;
				}
			} else {
				logger.debug(" SMTP status is not success : " + smtpData);
				return smtpData;
			}
		
		} catch (Exception e) {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to send OTP on email.");
				logger.error("Exception occurred while sending email: " + e.getMessage());
				FileBasedLogger.error("Audit", "Exception occurred while sending otp email: " + e.getMessage(), user);
				e.printStackTrace();
			}		
			return resultObj;
	

	}

	/**
	 * Returns true only when Transport.send completes. Missing SMTP keys throw JSONException to
	 * the caller rather than returning false.
	 */
	public static boolean sendOtpEmail(String otp, String to, JSONObject smtpData, String user)
			throws JSONException {
		
		String subject = "WP500 RTU 2fa (OTP)";
		String message = "<html>" + "<body>" + "<p>Dear User,</p>"
				+ "<p>You are receiving this email because you requested to log in to your account on WP500 Rtu.</p>"
				+ "<p>Please use the following OTP (One-Time Password) to authenticate your 2fa login:</p>"
				+ "<h2>OTP: " + otp + "</h2>"
				+ "<p>This OTP is valid for 5 minutes. Please do not share this OTP with anyone for security reasons.</p>"
				+ "<p>If you did not request this OTP or are not trying to log in, please disregard this email.</p>"
				+ "<p>Thank you,<br>WP500 Team</p>" + "</body>" + "</html>";

		boolean emailSent = false;

		// Parameters to send email - SMTP
		String from = smtpData.getString("from_email_id");
		// The sender address doubles as the SMTP login name for the authenticator.
		final String userName = from;
		final String password = smtpData.getString("password");
		String smtpType = smtpData.getString("smtp_type");

		Properties props = new Properties();

		// For any smtp_type other than "ssl" or "tls" no properties are set, so the session has no
		// configured host or port.
		if ("ssl".equalsIgnoreCase(smtpType)) {
			// The same ssl_smtp_type value drives both authentication and STARTTLS in SSL mode.
			props.put("mail.smtp.auth", smtpData.getString("ssl_smtp_type"));
			props.put("mail.smtp.starttls.enable", smtpData.getString("ssl_smtp_type"));
			props.put("mail.smtp.host", smtpData.getString("host"));
			props.put("mail.smtp.port", smtpData.getString("ssl_port"));
			props.put("mail.smtp.socketFactory.port", smtpData.getString("ssl_socket_factory_port"));
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		} else if ("tls".equalsIgnoreCase(smtpType)) {
			props.put("mail.smtp.host", smtpData.getString("host"));
			props.put("mail.smtp.port", smtpData.getString("tls_port"));
			props.put("mail.smtp.auth", smtpData.getString("tls_auth"));
			props.put("mail.smtp.starttls.enable", smtpData.getString("tls_enable"));
		}

		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(userName, password);
			}
		});

		try {
			MimeMessage mimeMessage = new MimeMessage(session);
			mimeMessage.setFrom(new InternetAddress(from));
			mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
			mimeMessage.setSubject(subject);
			mimeMessage.setContent(message, "text/html; charset=utf-8");
			Transport.send(mimeMessage);
			emailSent = true;

		} catch (MessagingException e) {

			logger.error("Error while sending otp email : " + e.getMessage());
			FileBasedLogger.error("Audit", "Error while sending otp email : " + e.getMessage(), user);
			emailSent = false;

		}
		return emailSent;
	}
	
	/**
	 * Uses "username" rather than the "user" key read by sendOTPEmail, and takes the submitted
	 * code from "email_otp".
	 */
	public JSONObject checkEmailOtp(JSONObject json) {

		JSONObject result2fa = null;
		JSONObject resultObject = new JSONObject();
		
		String totpUserKey = null;
		long timeStep = 300; // Time step in seconds (5 minutes)
		int otpLength = 6; // Length of the OTP
		String otp = null;
		
		String user = null;

		try {
			user = json.getString("username");
			result2fa = QRCodeGenerator.getTOTPKeyByUsername(json, user);
			// If the key lookup failed and has no "totp_key", the JSONException is caught below
			// and a fail result is returned.
			totpUserKey = result2fa.getString("totp_key");
			otp = json.getString("email_otp");

			boolean isValid = validateOTP(totpUserKey, timeStep, otpLength, otp, user);

			if (isValid) {

				resultObject.put("status", "success");
				resultObject.put("msg", "Email OTP is valid.");
				logger.info("Email OTP is valid.");
				FileBasedLogger.info("Audit", "Email OTP is valid.", user);

				// A failure to build the token or read the timeout is only printed, so the result
				// can still say success without a token or session_timeout.
				try {
					String token = TokenManager.generateToken(user);

					// Replaces any earlier token for this user in the shared map.
					Service.USER_WISE_TOKEN.put(user, token);
					resultObject.put("token", token);
					resultObject.put("token_status", "success");
					resultObject.put("session_timeout",
							PasswordPolicyDbOperation.getInstance().getSessionTimeout(SQLiteConnector.getConnection(), user));

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				resultObject.put("status", "fail");
				resultObject.put("msg", "Email OTP is invalid.");
				resultObject.put("token_status", "fail");
				logger.info("Email OTP is invalid.");
				FileBasedLogger.info("Audit", "Email OTP is Invalid.", user);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			resultObject.put("status", "fail");
			resultObject.put("msg", " Error occurred while checking email otp.");
			logger.error("Error occurred while checking email otp : " + e);
			FileBasedLogger.error("Audit", "Error occurred while checking email otp : " + e, user);
		}
		return resultObject;
	}

	
	/**
	 * Computes an HMAC-SHA1 time-based code from a Base32 key. It returns null if the algorithm is
	 * unavailable or the key is rejected.
	 */
	public static String generateOTP(String secretKey, long timeStep, int otpLength, long currentTime) {

		// Calculate the time counter based on the time step
		long timeCounter = currentTime / timeStep;

		// Generate the TOTP value
		Base32 base32 = new Base32();
		byte[] keyBytes = base32.decode(secretKey);
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "HmacSHA1");

		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(keySpec);

			// Convert the time counter to a byte array
			byte[] timeCounterBytes = new byte[8];
			// Writes the counter big-endian into eight bytes, lowest byte last, consuming eight
			// bits per pass.
			for (int i = 7; i >= 0; i--) {
				timeCounterBytes[i] = (byte) (timeCounter & 0xFF);
				timeCounter >>= 8;
			}

			byte[] hash = mac.doFinal(timeCounterBytes);

			// Generate the OTP value
			int offset = hash[hash.length - 1] & 0xF;
			// Masking the first byte with 0x7F clears the sign bit, so the 31-bit value is never
			// negative before the modulo.
			int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
					| ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);

			// Example: binary 1234567890 with length 6 gives 1234567890 % 1000000 = 567890.
			int otpValue = binary % (int) Math.pow(10, otpLength);

			String otp = Integer.toString(otpValue);
			// Restores leading zeros lost by toString; 4821 becomes "004821" for a 6-digit code.
			while (otp.length() < otpLength) {
				otp = "0" + otp;
			}

			return otp;

		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Accepts a code that matches the current step or the one before it, so an emailed code stays
	 * valid for between one and two full steps.
	 */
	public static boolean validateOTP(String secretKey, long timeStep, int otpLength, String userOTP, String user) {
		try {
			// An OTP sent late in one time step is still accepted in the next one, so it stays
			// valid for at least one full step.
			long currentTime = Instant.now().getEpochSecond();
			String serverOTP = generateOTP(secretKey, timeStep, otpLength, currentTime);
			logger.debug("Validating OTP for user: " + user);
			// If generating the previous-step code yields null, calling equals on it throws. The
			// catch below then turns that into false.
			return serverOTP != null && (serverOTP.equals(userOTP)
					|| generateOTP(secretKey, timeStep, otpLength, currentTime - timeStep).equals(userOTP));
		} catch (Exception e) {
			logger.error("Error occurred during OTP validation : ", e);
			FileBasedLogger.error("Audit", "Error occurred during OTP validation : " + e, user);
			return false;
		}
	}
}
