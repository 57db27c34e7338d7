/*
 * Builds an encrypted backup. Fixed files and the contents of fixed folders are zipped to
 * zipFilePath, and the zip is framed with its path into one byte array. That array is encrypted
 * with AES-GCM under a Base64 key read from BackupKeyDbOperation. getBackupFile sets the order:
 * zip, fetch the key, delete the old output, encrypt, then check that the output exists. Because
 * the helpers log errors instead of throwing, that existence check is how an encryption failure is
 * detected. The result returns the key together with status and msg.
 */
package com.syvonia.wp500.backup_restore;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Backup {
	private static Logger logger = Logger.getLogger(Backup.class);

	private static Backup instance = null;
	/**
	 * Each existing regular file becomes a zip entry named by its last path component, for example
	 * /usr/bin/wp_500DbFile.db becomes wp_500DbFile.db; missing or non-regular paths are skipped
	 * with a console message.
	 */
	private static String[] sourcePaths = { "/etc/wp500cfg/t5cod/t5.cod",
			"/opt/apache-tomcat-9.0.85/conf/keystore.jks", "/opt/apache-tomcat-9.0.85/conf/certificate.crt",
			"/usr/bin/wp_500DbFile.db" };
	private static String[] sourceFolders = { "/usr/bin/crt_files" };

	private static String zipFilePath = "/data/wp500_backup/backup.zip";

	/**
	 * Marker text written by combineFiles after each file's contents; NAME_SEPARATOR likewise ends
	 * each file's path.
	 */
	private static final String DELIMITER = "FILE_SEPARATOR";
	private static final String NAME_SEPARATOR = "NAME_SEPARATOR";
	/**
	 * Bytes of random nonce per encryption; they are written at the start of the output file.
	 */
	private static final int GCM_NONCE_LENGTH = 12;
	/**
	 * Tag length in bytes; multiplied by 8 it gives the 128 bits that GCMParameterSpec expects.
	 */
	private static final int GCM_TAG_LENGTH = 16;

	public static Backup getInstance() {
		if (instance == null) {
			instance = new Backup();
		}
		return instance;
	}

	public JSONObject getBackupFile(String user) throws JSONException {
		JSONObject resultObject = new JSONObject();
		try {
			createBackupZip(zipFilePath, sourcePaths, sourceFolders);

			// createBackupZip and encryptFiles catch and log their own errors. Failures from getKey,
			// a missing encrypted file and the JSON puts reach this catch.
			String base64Key = BackupKeyDbOperation.getInstance().getKey();
			String[] inputFiles = { zipFilePath };
			String outputFile = "/data/wp500_backup/encryptedfile.enc";

			// Deleting the previous output first makes the existence check below reflect only this
			// run; otherwise a file left from an earlier run would count as success.
			Files.deleteIfExists(Paths.get(outputFile));
			encryptFiles(base64Key, inputFiles, outputFile);
			if (!Files.exists(Paths.get(outputFile))) {
				throw new IOException("Encrypted backup file was not created");
			}

			logger.debug("Files successfully encrypted to " + outputFile);

			resultObject.put("status", "success");
			resultObject.put("msg", "Backup retrieval  successfully.");
			// The Base64 key is returned to the caller along with the status, because it is the
			// key the encrypted file was written with.
			resultObject.put("backup_key", base64Key);
			logger.info("Successfully get backup from system.");
			FileBasedLogger.info("Audit", "Successfully get backup from system.", user);

		} catch (Exception e) {
			resultObject.put("status", "fail");
			resultObject.put("msg", "Error occurred while retrieval  backup from system.");
			logger.error(" Error occurred while taking backup : " + e);
			FileBasedLogger.error("Audit", "Error occurred while taking backup : " + e, user);
		}
		return resultObject;
	}

	/**
	 * Produces a 256-bit AES key as Base64; 32 bytes encode to 44 characters. Returns null if key
	 * generation fails.
	 */
	public static String generateKey() {
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(256); // Key size is 256 bits
			SecretKey secretKey = keyGen.generateKey();
			return java.util.Base64.getEncoder().encodeToString(secretKey.getEncoded());
		} catch (Exception e) {
			return null;
		}
	}

	public static void createBackupZip(String zipFilePath, String[] sourcePaths, String[] sourceFolders) {

		Path destinationPath = Paths.get(zipFilePath);
		// Ensure the directory for the backup file exists
		try {
			// If this setup fails, the error is logged and writing still goes ahead, so a missing
			// directory shows up again as an IOException when the stream opens.
			Files.deleteIfExists(destinationPath);
			Files.createDirectories(destinationPath.getParent());
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("Error while setting up backup directory : " + e.getMessage());
			FileBasedLogger.error("Application", "Error while setting up backup directory : " + e.getMessage(),
					"system");
		}

		// Closing the ZipOutputStream at the end of try-with-resources writes the archive's
		// central directory, so the zip is complete only after this block.
		try (FileOutputStream fileOutputStream = new FileOutputStream(zipFilePath);
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
				ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream)) {

			for (String sourcePath : sourcePaths) {
				Path source = Paths.get(sourcePath);

				if (Files.exists(source)) {
					if (Files.isRegularFile(source)) {
						// Add file to the zip archive
						addToZip(zipOutputStream, source, source.getFileName().toString());
					} else {
						System.out.println("Not a file: " + sourcePath);
					}
				} else {
					System.out.println("Source path not found: " + sourcePath);
				}
			}

			for (String sourceFolder : sourceFolders) {
				Path folderPath = Paths.get(sourceFolder);
				// An entry in sourceFolders that is not a directory is skipped without a message.
				if (Files.isDirectory(folderPath)) {
					// Add folder and its contents to the zip archive
					zipDirectory(folderPath.toFile(), folderPath.getFileName().toString(), zipOutputStream);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			logger.error("Error while creating backup : " + e.getMessage());
			FileBasedLogger.error("Application", "Error while creating backup : " + e.getMessage(), "system");
		}

	}

	private static void zipDirectory(File folder, String parentFolder, ZipOutputStream zos)
			throws FileNotFoundException, IOException {
		// Subdirectories add their name to the entry prefix, for example crt_files/sub/x, and
		// empty directories produce no entries. An IOException here reaches the catch in
		// createBackupZip, which stops writing the remaining entries.
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				// Recursively add the directory contents
				zipDirectory(file, parentFolder + "/" + file.getName(), zos);
			} else {
				ZipEntry zipEntry = new ZipEntry(parentFolder + "/" + file.getName());
				zos.putNextEntry(zipEntry);
				try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
					long bytesRead = 0;
					byte[] bytesIn = new byte[4096];
					int read = 0;

					// Copies the file into the current entry in chunks of up to 4096 bytes.
					while ((read = bis.read(bytesIn)) != -1) {
						zos.write(bytesIn, 0, read);
						bytesRead += read;
					}
				}
				zos.closeEntry();
			}
		}
	}

	/**
	 * Errors are logged and swallowed for each file, so the files after a failed one are still
	 * added.
	 */
	public static void addToZip(ZipOutputStream zipOutputStream, Path sourcePath, String entryName) {
		try {
			zipOutputStream.putNextEntry(new ZipEntry(entryName));

			Files.copy(sourcePath, zipOutputStream);

			zipOutputStream.closeEntry();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("Error adding file to backup : " + e.getMessage());
			FileBasedLogger.error("Application", "Error adding file to backup : " + e.getMessage(), "system");
		}
	}

	public static void encryptFiles(String key, String[] inputFiles, String outputFile) {
		try {
			byte[] decodedKey = Base64.getDecoder().decode(key);
			// The decoded key length picks the AES variant (16, 24 or 32 bytes); a key of any
			// other length makes cipher.init throw, which the catch below logs.
			SecretKey secretKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

			byte[] nonce = new byte[GCM_NONCE_LENGTH];
			SecureRandom random = new SecureRandom();
			random.nextBytes(nonce);

			GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, nonce);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec);

			byte[] combinedBytes = combineFiles(inputFiles);
			byte[] encryptedBytes = cipher.doFinal(combinedBytes);

			// The output file is opened only after doFinal succeeds, so any earlier failure leaves
			// no file. Layout: the 12-byte nonce, then the ciphertext with the 16-byte tag
			// appended; a 1000-byte input gives 12 + 1000 + 16 = 1028 bytes.
			try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
				outputStream.write(nonce);
				outputStream.write(encryptedBytes);
			}

		} catch (Exception e) {
			FileBasedLogger.error("Application", "Error while encrypt file : " + e.getMessage(), "system");
			logger.error("Error while encrypt file : " + e.getMessage());
		}
	}

	/**
	 * For each input it appends the path, NAME_SEPARATOR, the file's bytes and FILE_SEPARATOR. For
	 * the single zip this gives "/data/wp500_backup/backup.zipNAME_SEPARATOR", the zip bytes, then
	 * "FILE_SEPARATOR". Returns null if any file cannot be read.
	 */
	private static byte[] combineFiles(String[] inputFiles) {

		try {
			List<Byte> combinedList = new ArrayList<>();
			for (String file : inputFiles) {
				byte[] fileBytes = Files.readAllBytes(Paths.get(file));

				// getBytes with no argument encodes the path and markers in the platform's default
				// charset.
				byte[] fileNameBytes = (file + NAME_SEPARATOR).getBytes();
				for (byte b : fileNameBytes) {
					combinedList.add(b);
				}

				for (byte b : fileBytes) {
					combinedList.add(b);
				}

				byte[] delimiterBytes = DELIMITER.getBytes();
				for (byte b : delimiterBytes) {
					combinedList.add(b);
				}
			}

			// Unboxes the list into a plain array of the same length, which is what Cipher.doFinal
			// takes.
			byte[] combinedBytes = new byte[combinedList.size()];
			for (int i = 0; i < combinedList.size(); i++) {
				combinedBytes[i] = combinedList.get(i);
			}
			return combinedBytes;
		} catch (Exception e) {
			logger.info("Error while combine files :" + e.getMessage());
			FileBasedLogger.error("Application", "Error while combine files :" + e.getMessage(), "system");
		}
		return null;
	}
}
