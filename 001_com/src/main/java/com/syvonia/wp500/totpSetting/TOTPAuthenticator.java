/*
 * Checks six-digit codes that change every 30 seconds against the secret stored for a user. Both
 * entry points fetch the secret through QRCodeGenerator.getTOTPKeyByUsername and compare the
 * submitted code in validateOTP. validateOTP gets the current code from generateOTP.
 * checkTotpAuthenticator also issues a session token and records it in Service.USER_WISE_TOKEN,
 * while testTotpAuthenticator only reports the result.
 */
package com.syvonia.wp500.totpSetting;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.passwordSetting.PasswordPolicyDbOperation;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;
import com.syvonia.wp500.user_token.TokenManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class TOTPAuthenticator {

	private static TOTPAuthenticator instance = null;
	private static Logger logger = Logger.getLogger(TOTPAuthenticator.class);
	
	public static TOTPAuthenticator getInstance() {
		
		if(instance == null) {
			instance = new TOTPAuthenticator();
		}
		return instance;
	}
	
	/**
	 * Logs a user in when the code is correct. If the key lookup fails, result2fa has no totp_key,
	 * so getString throws JSONException and the reply is the generic error rather than OTP is
	 * invalid. Only the current 30-second window is accepted; neighbouring windows are not tried.
	 */
	public JSONObject checkTotpAuthenticator(JSONObject json) {
		JSONObject resultObject = new JSONObject();
		String user = null;
		try {
			user = json.getString("user");
			// Set the desired length of the OTP
			final int OTP_LENGTH = 6; 
			
			// Set the time step in seconds
			final int TIME_STEP = 30; 
			
			//Provide User Key or Username for database operation
			JSONObject result2fa = QRCodeGenerator.getTOTPKeyByUsername(json, user);
			
			String totpUserKey = result2fa.getString("totp_key");
			
			// Provide User OTP
			String otp = json.getString("otp");
		
			// Validate the OTP
			boolean isValid = validateOTP(totpUserKey, TIME_STEP, OTP_LENGTH, otp);
			
			logger.debug(user +" : OTP Validation Result - "+isValid);
			if (isValid) {
				// The token is registered under the user before the reply is built and is also
				// returned as token.
				String token = TokenManager.generateToken(user);	
				Service.USER_WISE_TOKEN.put(user, token);	
				resultObject.put("status", "success");
				// session_timeout comes from the password policy, read over a separate connection
				// taken from SQLiteConnector.
				resultObject.put("session_timeout", PasswordPolicyDbOperation.getInstance().getSessionTimeout(SQLiteConnector.getConnection(), user));
				resultObject.put("msg", "OTP is valid.");
				resultObject.put("token", token);
				resultObject.put("token_status", "success");
				logger.info("OTP validation result for user: "+ user +" -  is Valid.");
				FileBasedLogger.info("Security", "OTP validation result for user: "+ user +" -  is Valid.", user);
	        } else {
	        	resultObject.put("status", "fail");
	        	resultObject.put("msg", "OTP is invalid.");
	        	resultObject.put("token_status", "fail");
	        	logger.info("OTP validation result for user: "+ user +" -  is Invalid.");
	        	FileBasedLogger.info("Security", "OTP validation result for user: "+ user +" -  is InValid.", user);
	        }

		 }catch(JSONException e) {
			 resultObject.put("status", "fail");
			 resultObject.put("msg", "Error occurred while checking otp.");
		 }
		 catch(Exception e){
			 logger.error("Error occurred : ", e);
			 FileBasedLogger.error("Security", "Error while validating 2fa otp :", user);
			 resultObject.put("status", "fail");
			 resultObject.put("msg", "Error occurred while checking otp.");
		 }
		return resultObject;
	}
	
	/**
	 * Runs the same check as checkTotpAuthenticator for the user argument, but issues no token and
	 * stores nothing, so a code can be confirmed without starting a session.
	 */
	public JSONObject testTotpAuthenticator(JSONObject json, String user) {
		JSONObject resultObject = new JSONObject();
		try {
			// Set the desired length of the OTP
			final int OTP_LENGTH = 6; 
			
			// Set the time step in seconds
			final int TIME_STEP = 30; 
			
			//Provide User Key or Username for database operation
			JSONObject result2fa = QRCodeGenerator.getTOTPKeyByUsername(json, user);
			
			String totpUserKey = result2fa.getString("totp_key");
			
			// Provide User OTP
			String otp = json.getString("otp");
			
			// Validate the OTP
			boolean isValid = validateOTP(totpUserKey, TIME_STEP, OTP_LENGTH, otp);
			
			if (isValid) {
				
				resultObject.put("status", "success");
				resultObject.put("msg", "OTP is valid.");
				logger.info("Test OTP is Valid.");
				FileBasedLogger.info("Security", "test OTP validation result for user: "+ user +" -  is Valid.", user);
	        } else {
	        	resultObject.put("status", "fail");
	        	resultObject.put("msg", "Test OTP is invalid.");
	        	resultObject.put("token_status", "fail");
	        	logger.warn("Test OTP is invalid.");
	        	FileBasedLogger.info("Security", "test OTP validation result for user: "+ user +" -  is InValid.", user);
	        }

		 }catch(JSONException e) {
			 resultObject.put("status", "fail");
			 resultObject.put("msg", "Error occurred while checking otp.");
		 }
		 catch(Exception e){
			 logger.error("Error occurred : " +e);
			 FileBasedLogger.error("Security", "Error while validating 2fa otp :", user);
			 resultObject.put("status", "fail");
			 resultObject.put("msg", "Error occurred while checking otp.");
		 }
		return resultObject;
	}
	
	/**
	 * Computes the code as HMAC-SHA1 of the number of timeStep-second periods since the Unix
	 * epoch, keyed with the Base32-decoded secret. Example: at epoch second 1,000,000,005 with a
	 * 30-second step, the counter is 33,333,333.
	 */
	public static String generateOTP(String secretKey, long timeStep, int otpLength) {
        long currentTime = Instant.now().getEpochSecond();
        long timeCounter = currentTime / timeStep;

        org.apache.commons.codec.binary.Base32 base32 = new org.apache.commons.codec.binary.Base32();
        byte[] keyBytes = base32.decode(secretKey);

        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "HmacSHA1");

        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);

            // Writes the counter big-endian into 8 bytes, so its lowest byte ends up in index 7.
            byte[] timeCounterBytes = new byte[8];
            for (int i = 7; i >= 0; i--) {
                timeCounterBytes[i] = (byte) (timeCounter & 0xFF);
                timeCounter >>= 8;
            }

            byte[] hash = mac.doFinal(timeCounterBytes);

            // The low 4 bits of the last hash byte (0 to 15) choose where 4 bytes are read. In the
            // 20-byte SHA-1 result, offset + 3 is at most 18, so it stays in range. Masking the
            // first byte with 0x7F clears the sign bit, so binary is never negative.
            int offset = hash[hash.length - 1] & 0xF;
            int binary =
                    ((hash[offset] & 0x7F) << 24) |
                            ((hash[offset + 1] & 0xFF) << 16) |
                            ((hash[offset + 2] & 0xFF) << 8) |
                            (hash[offset + 3] & 0xFF);

            // For 6 digits the divisor is 1,000,000. For example, binary 1,284,755,224 gives
            // 755,224, and a remainder of 42 is padded to 000042.
            int otpValue = binary % (int) Math.pow(10, otpLength);
            String otp = Integer.toString(otpValue);

            while (otp.length() < otpLength) {
                otp = "0" + otp;
            }

            return otp;

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        // Reached only when HmacSHA1 is unavailable or the key is rejected; validateOTP treats the
        // null as a mismatch.
        return null;
    }
	
	/**
	 * Any exception thrown while computing the code is logged and turned into false, so callers
	 * only ever get a boolean.
	 */
	public static boolean validateOTP(String secretKey, long timeStep, int otpLength, String userOTP) {
		try {
			
			String serverOTP = generateOTP(secretKey, timeStep, otpLength);
			logger.debug("Comparing server OTP with user OTP.");
	        return serverOTP != null && serverOTP.equals(userOTP);
	        
		} catch (Exception e) {
			
			// Handle the exception
        	logger.error("Error occurred during OTP validation : " ,e);
			FileBasedLogger.error("Security", "Error occurred during OTP validation : "+e, "system'");
			return false;
		}
    }
	
}
