/*
 * Builds per-user TOTP secrets, stores them, and draws them as QR code images for authenticator
 * apps. The public entry points work in steps. They may first make a new secret with
 * updateUserSecretKey. They read the stored secret back with getTOTPKeyByUsername and wrap it in
 * an otpauth URI. They draw that URI to one shared PNG path and return the PNG as Base64 with the
 * raw secret. Every request writes and reads that same file, so the write-then-read pair runs
 * under a lock on the class; each database helper opens its own SQLiteConnector connection,
 * matches the username through the inherited encrypt, and reports through a JSON status field.
 */
package com.syvonia.wp500.totpSetting;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeGenerator extends Security {

	private static Logger logger = Logger.getLogger(QRCodeGenerator.class);
	/**
	 * Created lazily on the first getInstance call; later calls return the same object.
	 */
	private static QRCodeGenerator instance = null;
	/**
	 * One output file shared by all QR requests; each request overwrites it, which is why
	 * generation and reading are synchronized on the class.
	 */
	static String qrCodeFilePath = "/usr/bin/qr_files/qrcode.png";
	/**
	 * Parent of qrCodeFilePath; File.mkdir creates only this last directory, not any missing
	 * parents.
	 */
	static String qrCodeFolderPath = "/usr/bin/qr_files";
 
	public static QRCodeGenerator getInstance() {
		if (instance == null) {
			instance = new QRCodeGenerator();
	    }
		return instance;
	}
	
	/**
	 * Replaces the secret for json.username and returns a QR for the new one. The new key is saved
	 * first and then read back, so the QR encodes exactly what is stored. If either lookup fails,
	 * its error object is returned unchanged. On success the result holds qr_image and
	 * user_secret_key but no status field. The user argument only attributes log entries.
	 */
	public JSONObject qrCodeGenerator(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
        // Create the folder if it does not exist
        File folder = new File(qrCodeFolderPath);
        // The folder must exist before generateQRCode opens a FileOutputStream inside it;
        // otherwise that write fails with an IOException and no image is produced.
        if (!folder.exists()) {
            folder.mkdir();
        }
        // Returns status error for an unknown user, for TOTP not enabled, or for a database error,
        // so no QR is drawn in those cases.
        JSONObject userResult = updateUserSecretKey(json);
        String userStatus = userResult.getString("status");
        
        if(userStatus.equalsIgnoreCase("success")) {
        	// Looks the key up by json.username, the same name that was just updated, so the key
        	// read is the one just written.
        	JSONObject userSecretKey = getTOTPKeyByUsername(json, json.getString("username"));
        	String userSecretKeyStatus = userSecretKey.getString("status");
        	
        	if(userSecretKeyStatus.equalsIgnoreCase("success")) {
        		String username = json.getString("username");
                
            	String userTotpKey = userSecretKey.getString("totp_key");
                
                // The username becomes both the label prefix and the issuer parameter of the
                // otpauth URI.
                String otpAuthURL = generateOTPAuthURL(username, "WP500@device.example", userTotpKey);
                // Generate the QR code
                String base64Image;
                // Holding the class lock across the write and the read stops a concurrent request
                // from overwriting the shared PNG between them.
                synchronized (QRCodeGenerator.class) {
                generateQRCode(otpAuthURL, qrCodeFilePath, user);
                logger.debug("QR code generated for user:");
                
                // Convert the image to base64
                base64Image = convertImageToBase64(qrCodeFilePath);
                }
                // base64Image is null when the PNG could not be written or read back.
                try {
                	resultObj.put("qr_image", base64Image);
                	resultObj.put("user_secret_key", userTotpKey);
                	
                	logger.info("QR code generation process completed successfully for user: "+ username);
                	FileBasedLogger.info("Security", "QR code generation process completed successfully for user: "+ username, user);
				} catch (JSONException e) {
					e.printStackTrace();
					logger.error(" Error occurred while generating QR code : " + e);
					FileBasedLogger.error("security", " Error occurred while generating QR code : " + e, user);
				}
        		
        	}else {
        		return userSecretKey;
	        } 
        }else {
        	return userResult;
        }
        
      
		return resultObj;
    }
	
	/**
	 * Returns a QR for the secret already stored, without replacing it. The key is looked up by
	 * the user argument, but the otpauth issuer comes from json.username, so the two names can
	 * differ. Success adds qr_status true. A failed lookup returns getTOTPKeyByUsername's object,
	 * which carries qr_status false.
	 */
	public JSONObject getUserQrCode(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
     
			JSONObject userSecretKey = getTOTPKeyByUsername(json, user);
	     	String userSecretKeyStatus = userSecretKey.getString("status");
	     	if(userSecretKeyStatus.equalsIgnoreCase("success")) {
	     		String username = json.getString("username");
		        
		     	String userTotpKey = userSecretKey.getString("totp_key");
	             
	             String otpAuthURL = generateOTPAuthURL(username, "WP500@device.example", userTotpKey);
	             // Generate the QR code
	             String base64Image;
	             synchronized (QRCodeGenerator.class) {
	             generateQRCode(otpAuthURL, qrCodeFilePath, user);
	             logger.debug("QR code Generated.");
	             
	         // Convert the image to base64
	             base64Image = convertImageToBase64(qrCodeFilePath);
	             }
	             
                 try {
					resultObj.put("qr_image", base64Image);
					resultObj.put("user_secret_key", userTotpKey);
					resultObj.put("qr_status", "true");
				} catch (JSONException e) {
                	e.printStackTrace();
					logger.error("Error occurred while generating QR code : "+ e);
					FileBasedLogger.error("Audit", "Error occurred while generating QR code : "+ e, user);
				}
                
                        		
	     	}else {
	     		return userSecretKey;
	     	}
		
		return resultObj;
}
	
	/**
	 * Replaces a user's secret only after verifyTOTPKey confirms that json.totp_key equals the key
	 * stored for json.username. The new key is written for json.username but read back for the
	 * user argument. The QR uses a fixed issuer instead of the username. Unlike qrCodeGenerator,
	 * success here sets status success.
	 */
	public JSONObject updateQrCode(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		// Authenticate user key
		boolean validateUserKey = verifyTOTPKey(json);
		if(validateUserKey) {
			JSONObject userResult = updateUserSecretKey(json);
	        String userStatus = userResult.getString("status");
	        
	        if(userStatus.equalsIgnoreCase("success")) {
	        	JSONObject userSecretKey = getTOTPKeyByUsername(json, user);
	        	String userSecretKeyStatus = userSecretKey.getString("status");
	        	
	        	if(userSecretKeyStatus.equalsIgnoreCase("success")) {
	        		
	        		String userTotpKey = userSecretKey.getString("totp_key");
	                
	                String otpAuthURL = generateOTPAuthURL("WP500", "WP500@device.example", userTotpKey);
	                // Generate the QR code
	                String base64Image;
	                synchronized (QRCodeGenerator.class) {
	                generateQRCode(otpAuthURL, qrCodeFilePath, user);
	                logger.debug("Generated QR code.");
	                
	                // Convert the image to base64
	                base64Image = convertImageToBase64(qrCodeFilePath);
	                }
	                try {
	                	resultObj.put("status", "success");
	                	resultObj.put("qr_image", base64Image);
	                	resultObj.put("user_secret_key", userTotpKey);
	                	
	                	logger.info("Update QR code generation process completed successfully for user: "+ user);
	                	FileBasedLogger.info("Security", "Update QR code generation process completed successfully for user: "+ user, user);
					} catch (JSONException e) {
						e.printStackTrace();
						logger.error(" Error occurred while Generating QR Code : " + e);
						FileBasedLogger.error("Security", " Error occurred while updating QR Code : " + e, user);
					}
	        		
	        	}else {
	        		return userSecretKey;
		        } 
	        }else {
	        	return userResult;
	        }
		}else {
			// verifyTOTPKey returns false for a missing row, TOTP not enabled, a key mismatch or a
			// caught database error, so all of them end here with the same message.
			resultObj.put("status", "error");
			resultObj.put("message", "Invalid user key");
			logger.info("Having invalid user key. ");
		}
		return resultObj;
    }
	
  
	/**
	 * Derives a Base32 secret from a random UUID with its dashes removed. The 32 hex characters
	 * are 32 ASCII bytes. Base32 encodes them as six 5-byte groups (48 characters) plus 2 leftover
	 * bytes (4 characters and 4 '=' padding), 56 in all.
	 */
	public static String generateSecretKey() {
		
		String secret = UUID.randomUUID().toString().replace("-", "");
	      
        // Encode the UUID string using Base32
        String encoding = new org.apache.commons.codec.binary.Base32().encodeAsString(secret.getBytes());

        // Remove padding characters from the encoded string
        String encodingWithoutPadding = encoding.replace("=", "");

        // Truncate the encoded string to a multiple of 8 characters
        int multiplies = encodingWithoutPadding.length() / 8;
        String result = encodingWithoutPadding.substring(0, 8 * multiplies);
	    
		return result;
	}
	
	/**
	 * Builds the otpauth URI that an authenticator app reads from the QR code; values are inserted
	 * as given, with no URL encoding.
	 */
	public static String generateOTPAuthURL(String issuer, String account, String secretKey) {
	     return "otpauth://totp/" + issuer + ":" + account + "?secret=" + secretKey + "&issuer=" + issuer;
	}
	
	/**
	 * Encodes the URI as a 200 by 200 pixel QR code and writes it as PNG to filePath, replacing
	 * any existing file. On an IO or encoding failure the file is deleted and nothing is thrown.
	 * Callers only notice when convertImageToBase64 finds no file and returns null.
	 */
	public static void generateQRCode(String otpAuthURL, String filePath, String user) {
	     try {
	          BitMatrix matrix = new MultiFormatWriter().encode(otpAuthURL, BarcodeFormat.QR_CODE, 200, 200);
	          // try-with-resources closes the stream even when writing the image throws.
	          try (FileOutputStream out = new FileOutputStream(filePath)) {
	          MatrixToImageWriter.writeToStream(matrix, "png", out);
	          }
	     } catch (IOException e) {
	          new File(filePath).delete();
	          e.printStackTrace();
	          logger.error("Error while genrating qr code : "+ e);
	          FileBasedLogger.error("Audit", "Error while genrating qr code : "+ e, user);
	     } catch (WriterException e) {
	          new File(filePath).delete();
	          e.printStackTrace();
	     }
	}
	
	/**
	 * Returns the whole file as standard Base64, or null when it cannot be read, for example after
	 * generateQRCode deleted it.
	 */
	public static String convertImageToBase64(String imagePath) {
	     
		 try {
			 // Read the image file into a byte array
			 File imageFile = new File(imagePath);
			 byte[] imageBytes = Files.readAllBytes(imageFile.toPath());
	
			 // Encode the byte array to Base64
			 return DatatypeConverter.printBase64Binary(imageBytes);
	
		 } catch (IOException e) {
	
			 e.printStackTrace();
			 return null;
		 }
	}
	/**
	 * Makes a new secret and stores it for json.username, but only when that user's
	 * totp_authenticator decrypts to enable. The username column is matched through the inherited
	 * encrypt, while the key is stored exactly as generated. A missing username key in json throws
	 * before the try. Any status other than enable or disable, and any caught SQL or JSON error,
	 * falls through to the generic error at the end.
	 */
	private static JSONObject updateUserSecretKey(JSONObject json) {
		
        Connection connection = null;
        JSONObject resultObj = new JSONObject();
        String username = json.getString("username");
        
        try {
            // Establish a database connection
           
            connection = SQLiteConnector.getConnection();
            
            // The key is generated before the lookup, so it is simply discarded when the user is
            // missing or not enabled.
            String secretKey = generateSecretKey();
            // Create the check query
            String checkQuery = "SELECT * FROM user WHERE username = ?";
           
            // Prepare the statement
            PreparedStatement  checkStatement = connection.prepareStatement(checkQuery);
            checkStatement.setString(1, encrypt(username));
            
            // Execute the query
            ResultSet resultSet = checkStatement.executeQuery();
            if (resultSet.next()) {
                String totpAuthenticatorStatus = decrypt(resultSet.getString("totp_authenticator"));
                if ("enable".equals(totpAuthenticatorStatus)) {
                    String updateQuery = "UPDATE user SET totp_key = ? WHERE username = ?";
                    
                    // Prepare the statement
                    PreparedStatement statement = connection.prepareStatement(updateQuery);
                    statement.setString(1, secretKey);
                    statement.setString(2, encrypt(username));
                    // Execute the update
                    statement.executeUpdate();
                    statement.close();
                    resultObj.put("status", "success");
                    
                } else if ("disable".equals(totpAuthenticatorStatus)) {
                	resultObj.put("status", "error");
                	resultObj.put("message", "TOTP authenticator is disable for user : "+username);
                }
            } else {
            	resultObj.put("status", "error");
            	resultObj.put("message", "Username not found.");
            }
            resultSet.close();
            checkStatement.close();
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            logger.error("Error while updating user key : "+e);
            FileBasedLogger.error("Security", "Error while updating user key : "+e, username);
        } finally {
            // Close the connection
        	SQLiteConnector.closeConnection(connection);
        }
        // Makes sure every return carries a status, covering unmatched authenticator values and
        // caught exceptions.
        if (!resultObj.has("status")) {
        	resultObj.put("status", "error");
        	resultObj.put("message", "Unable to update user key.");
        }
        
        return resultObj;
    }
	
	/**
	 * Reads the stored secret for username. Success returns status success and totp_key. Every
	 * failure returns status fail with msg and qr_status false, and getUserQrCode passes that
	 * object straight to its caller.
	 */
	public static JSONObject getTOTPKeyByUsername(JSONObject json , String username) {
        // Establish a database connection
        Connection connection = null;
        String totpKey = null;
        JSONObject resultObj = new JSONObject();
        
        try {
        	connection = SQLiteConnector.getConnection();
            String checkQuery = "SELECT totp_key, totp_authenticator FROM user WHERE username = ?";
            PreparedStatement  checkStatement = connection.prepareStatement(checkQuery);
            checkStatement.setString(1, encrypt(username));
            ResultSet resultSet = checkStatement.executeQuery();
            if (resultSet.next()) {
                String totpAuthenticatorStatus = decrypt(resultSet.getString("totp_authenticator"));
                if ("enable".equals(totpAuthenticatorStatus)) {
                	// Returned without decrypt, matching how updateUserSecretKey writes the key.
                	totpKey = resultSet.getString("totp_key");
                	resultObj.put("status", "success");
                	resultObj.put("totp_key", totpKey);
                    
                } else if ("disable".equals(totpAuthenticatorStatus)) {
                	resultObj.put("status", "fail");
                	resultObj.put("msg", "TOTP authenticator is disable for user : "+username);
                	resultObj.put("qr_status", "false");
                	logger.debug("Disable the authenticator of TOTP.");
                }
            } else {
            	resultObj.put("status", "fail");
            	resultObj.put("msg", "Username does not exist for user : "+username);
            	resultObj.put("qr_status", "false");
            	logger.debug(username+ " - Does not exist.");
            }
            
            resultSet.close();
            checkStatement.close();
            

        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            logger.error(" Error occurred whilecheck TOTP authenticator.");
            FileBasedLogger.error("Security", "Error occurred whilecheck TOTP authenticator.", username);
        } finally {
            // Close the connection
        	SQLiteConnector.closeConnection(connection);
        }
        // Fallback when the row's status is neither enable nor disable, or when an exception was
        // caught.
        if (!resultObj.has("status")) {
        	resultObj.put("status", "fail");
        	resultObj.put("msg", "Unable to read TOTP key for user : "+username);
        	resultObj.put("qr_status", "false");
        }
        
        return resultObj;
    }
	
	/**
	 * Returns true only when the row exists, TOTP is enabled and json.totp_key equals the stored
	 * secret exactly, including case. A missing totp_key is caught and gives false. A missing
	 * username throws JSONException before the try.
	 */
	public static boolean verifyTOTPKey(JSONObject json) {
        // Establish a database connection
        Connection connection = null;
        boolean isValid = false;
        String username = json.getString("username");
        try {
        	connection = SQLiteConnector.getConnection();
            String inputTOTPKey = json.getString("totp_key");
                
            String checkQuery = "SELECT totp_key, totp_authenticator FROM user WHERE username = ?";
            PreparedStatement  checkStatement = connection.prepareStatement(checkQuery);
            checkStatement.setString(1, encrypt(username));
            ResultSet resultSet = checkStatement.executeQuery();
            if (resultSet.next()) {
                String totpAuthenticatorStatus = decrypt(resultSet.getString("totp_authenticator"));
                if ("enable".equals(totpAuthenticatorStatus)) {
                	String storedTOTPKey = resultSet.getString("totp_key");
                    // Compare the entered TOTP key with the stored one
                    if (storedTOTPKey.equals(inputTOTPKey)) {
                        isValid = true;
                    }
                } 
            }
            resultSet.close();
            checkStatement.close();
            

        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            FileBasedLogger.error("Audit", "Error while verify the otp : "+ e, username);
        } finally {
            // Close the connection
        	SQLiteConnector.closeConnection(connection);
        }
        
        return isValid;
    }
}
