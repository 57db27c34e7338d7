package com.syvonia.wp500.backup_restore;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.linx_command.FileReaderUtil;
import com.syvonia.wp500.sql_lite_db.SQLiteRestoreBackupConnector;
import com.syvonia.wp500.ssl_certificate_manager.ServerXmlModifier;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Restore {
	private static Restore instance = null;
	private RestoreUser restoreUser = RestoreUser.getInstance();
	private static Logger logger = Logger.getLogger(Restore.class);
	private static String fileNames[] = { "t5.cod", "keystore.jks", "certificate.crt", "wp_500DbFile.db" }; // Name of the file to be copied
	private static String sourceDirectory = "/data/wp500_backup/backup/crt_files"; // Source folder path
	private static String destinationDirectory = "/usr/bin/crt_files/";// Destination folder path
	private static String destinationFolderPath = "/data/wp500_backup/backup";
	private static String zipFilePath = "/data/wp500_backup/backup.zip";
	private static final String DELIMITER = "FILE_SEPARATOR";
	private static final String NAME_SEPARATOR = "NAME_SEPARATOR";
	private static final int GCM_NONCE_LENGTH = 12;
	private static final int GCM_TAG_LENGTH = 16;
	public static final String CONFIG_PATH = "/etc/wp500cfg/config.ini";

	/**
	 * It ensures that only one instance of the class can be created.
	 * 
	 * 
	 * @return The method returns the single instance of the `Restore` class.
	 */

	public static Restore getInstance() {
		if (instance == null) {
			instance = new Restore();
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	public JSONObject restoreBackupFile(String user, JSONObject json) throws JSONException {
		JSONObject resultObject = new JSONObject();

		Path zipPath = Paths.get(zipFilePath);
		Path destinationPath = Paths.get(destinationFolderPath);

		try {
			String key = null;
			if (json.has("backup_key")) {
				key = json.getString("backup_key");
				logger.info("backup_key received.");
			} else {
				resultObject.put("status", "success");
				resultObject.put("msg", "Backup key is not found.");
				return resultObject;
			}

			String inputFile = "/data/wp500_backup/encryptedfile.enc";
			String outputDir = "/data/wp500_backup/backup";
			boolean isValidTestKey = isKeyValid(key, inputFile);

			// First Stage to validate the key provided while decrypting any the encrypted
			// file.
			if (!isValidTestKey) {

				resultObject.put("status", "success");
				resultObject.put("msg", "Backup key is not valid.");
				logger.info("Invalid decryption key for file: " + inputFile);
				FileBasedLogger.info("Audit", "Invalid decryption key for file: " + inputFile, user);
				return resultObject;
			}

			logger.info("Backup Key is valid for decrypting file : " + inputFile);
			FileBasedLogger.info("Audit", "Backup Key is valid", user);

			try {
				decryptFiles(key, inputFile, outputDir);
				logger.debug("Files successfully decrypted to directory " + outputDir);

				// Check if the backup ZIP file exists
				if (!Files.exists(zipPath)) {
					resultObject.put("status", "fail");
					resultObject.put("msg", "Backup ZIP file could not be located.");
					logger.info("Backup ZIP file not found at : " + zipFilePath);
					FileBasedLogger.info("Audit", "Backup ZIP file not found at : " + zipFilePath, user);
					return resultObject;
				}

				// If the file exists, proceed with unzipping the backup
				unZipBackupFolder(zipFilePath, destinationFolderPath);
				logger.debug("Backup unzipped successfully.");

				Thread.sleep(500);
				String[] filesToCheck = { "keystore.jks", "certificate.crt", "wp_500DbFile.db" };

				if (!Files.exists(destinationPath)) {
					resultObject.put("status", "success");
					resultObject.put("msg", "Backup ZIP file could not be located.");
					logger.info("Backup ZIP file could not be located.");
					FileBasedLogger.info("Audit", "Backup ZIP file could not be located.", user);
					return resultObject;
				}

				boolean allFilesExist = checkAllFilesExist(destinationFolderPath, filesToCheck);

				// 2. Validate Folders After Unzipping
				if (allFilesExist) {
					resultObject.put("status", "success");
					resultObject.put("msg", "All required backup files are present.");
					logger.info("All required backup files are present in the directory.");
					FileBasedLogger.info("Audit", "All required backup files are present in the directory.", user);

					// Copy the files to their respective destination directories
					copyAllFileToDestination();
					logger.info("Files copied successfully.");
					FileBasedLogger.info("Audit", "Files copied successfully.", user);

					Thread.sleep(2000);

					// Restore the user if it does not exist in linux
					restoreUser.createUserIfNotExistsInLinux();
					logger.info("User restored successfully.");
					FileBasedLogger.info("Audit", "User restored successfully.", user);

					boolean resultIpBind = setLan0IpToIpBind();

					if (resultIpBind) {

						writeConfigFileDataUsingDB();
						logger.info("Config File restored successfully.");
						FileBasedLogger.info("Audit", "Config File restored successfully.", user);

						resultObject.put("status", "success");
						resultObject.put("msg", "Backup has been successfully restored." );
						logger.info("Backup has been successfully restored.");
						FileBasedLogger.info("Audit", "Backup has been successfully restored.", user);

						return rebootSystem(getLan0IpAddr(),
								"Backup has been successfully restored. System is rebooting. Please wait...", user);

					} else {
						FileBasedLogger.error("Audit", "Error while restoring lan configuration.", user);
						logger.info("Error while restoring lan configuration.");

						resultObject.put("status", "success");
						resultObject.put("msg", "Backup has been successfully restored.");
						FileBasedLogger.info("Audit", "Backup has been successfully restored.", user);
						logger.info("Backup has been successfully restored.");
					}
				} else {
					resultObject.put("status", "success");
					resultObject.put("msg", "Not all required backup files are present.");
					FileBasedLogger.info("Audit", "Some required backup files are missing in the directory.", user);
					logger.info("Some required backup files are missing in the directory.");
				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error occurred while decrypting backup file: " + e.getMessage());
				FileBasedLogger.error("Audit", "Error occurred while decrypting backup file: " + e.getMessage(), user);
				resultObject.put("status", "fail");
				resultObject.put("msg", "Error occurred while restoring the backup process.");
				return resultObject;
			}

		} catch (Exception e) {
			resultObject.put("status", "fail");
			resultObject.put("msg", "Error occurred while restoring the backup process.");
			logger.error("Error occurred during backup restoration process: " + e.getMessage());
			FileBasedLogger.error("Audit", "Error occurred during backup restoration process: " + e.getMessage(), user);
		}

		return resultObject;
	}

	/**
	 * The function `restoreBackupFile1` checks that the backup file can be
	 * decrypted with the provided key and that it contains the required files.
	 * 
	 * @param user The "user" parameter represents the user who is performing the
	 *             operation. It is used for logging purposes.
	 * @param key  The "key" parameter is the Base64 encoded AES key used for
	 *             decrypting the backup file.
	 * @return A JSONObject containing the status of the backup validation and a
	 *         message providing information about the outcome.
	 * @throws JSONException
	 */
	public JSONObject restoreBackupFile1(String user, String key) throws JSONException {

		JSONObject resultObject = new JSONObject();
		Path zipPath = Paths.get(zipFilePath);
		Path destinationPath = Paths.get(destinationFolderPath);

		try {
			if (!isValidAESKey(key)) {
				logger.info("Invalid AES key format.");
			}

			String inputFile = "/data/wp500_backup/encryptedfile.enc";
			String outputDir = "/data/wp500_backup/backup";
			boolean isValidTestKey = isKeyValid(key, inputFile);

			// Fist Stage for validate Key which is provided while decrypting any the
			// encrypted file.
			if (!isValidTestKey) {
				resultObject.put("status", "success");
				resultObject.put("msg", " provided Key is not valid for decrypting File : " + inputFile);
				logger.info("Key is not valid for decrypting " + inputFile);
				return resultObject;
			}
			logger.info("Key is valid for decrypting " + inputFile);
			try {
				decryptFiles(key, inputFile, outputDir);
				logger.info("Files successfully decrypted to directory " + outputDir);
				if (Files.exists(zipPath)) {
					unZipBackupFolder(zipFilePath, destinationFolderPath);
					logger.info("Backup unzipped successfully.");
					// 3. Stage for check all files exist or not after unzipping the backup file
					// into the backup folder.
					Thread.sleep(500);
					String[] filesToCheck = { "keystore.jks", "certificate.crt", "wp_500DbFile.db" };
					if (Files.exists(destinationPath)) {
						boolean allFilesExist = checkAllFilesExist(destinationFolderPath, filesToCheck);

						if (allFilesExist) {
							resultObject.put("status", "success");
							resultObject.put("msg", "Backup File is valid.");
							logger.info("All files exist in directory: " + allFilesExist);
							return resultObject;
						}
						resultObject.put("status", "success");
						resultObject.put("msg", "Backup File is not exist.");
						return resultObject;
					}
					resultObject.put("status", "success");
					resultObject.put("msg", "Backup ZIP file could not be located.");
					return resultObject;
				} else {
					resultObject.put("status", "fail");
					resultObject.put("msg", "Backup ZIP file could not be located.");
					logger.info(user + " - Backup ZIP file not found at : " + zipFilePath);
				}
			} catch (Exception e) {

				e.printStackTrace();
				logger.error("Error while decrypt backup file : " + e.getLocalizedMessage());
				resultObject.put("status", "fail");
				resultObject.put("msg", "Error occurred while validating the backup file.");

			}
		} catch (Exception e) {
			// Handle any unexpected exceptions during the backup restoration process.
			resultObject.put("status", "fail");
			resultObject.put("msg", "Unexpected error occurred during the restoration of the backup. ");
			logger.error(user + " - Error during backup restoration", e);

		}

		logger.info("resultObj----->" + resultObject);
		return resultObject;
	}

	/**
	 * The function checks if all specified files exist in a given directory.
	 * 
	 * @param directoryPath The `directoryPath` parameter is a `String` that
	 *                      represents the path to the directory where the files are
	 *                      being checked for existence.
	 * @param filesToCheck  The `filesToCheck` parameter in the `checkAllFilesExist`
	 *                      function is an array of `String` values representing the
	 *                      file names that need to be checked for existence in the
	 *                      specified directory.
	 * @return The method is checking if all specified files exist within a given
	 *         directory path, and it returns a boolean value indicating whether all
	 *         files exist or not.
	 */
	private static boolean checkAllFilesExist(String directoryPath, String[] filesToCheck) {
		for (String fileName : filesToCheck) {
			String filePath = directoryPath + "/" + fileName;
			if (fileName.equals("crt_files")) {
				if (!directoryExists(filePath)) {
					return false;
				}
			} else if (!fileExists(filePath)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The function checks if a given directory path exists and is a directory.
	 * 
	 * @param directoryPath The directoryPath is a String parameter representing the
	 *                      path of the directory that needs to be checked for
	 *                      existence.
	 * @return The method `directoryExists` is returning a boolean value indicating
	 *         whether the specified directory exists and is actually a directory.
	 */
	private static boolean directoryExists(String directoryPath) {
		Path path = Paths.get(directoryPath);
		return Files.exists(path) && Files.isDirectory(path);
	}

	/**
	 * The function `fileExists` checks if a file exists at the given file path.
	 * 
	 * @param filePath The `filePath` parameter is a `String` that represents the
	 *                 path of the file you want to check for existence.
	 * @return The method is returning a boolean value indicating whether the file
	 *         specified by the file path exists and is a regular file.
	 */
	private static boolean fileExists(String filePath) {
		Path path = Paths.get(filePath);
		return Files.exists(path) && Files.isRegularFile(path);
	}

	/**
	 * The function `copyAllFileToDestination` copies specified files to designated
	 * directories.
	 */
	public static void copyAllFileToDestination() {

		Map<String, String> fileToDirectoryMap = new HashMap<>();
		fileToDirectoryMap.put("t5.cod", "/etc/wp500cfg/t5cod/");
		fileToDirectoryMap.put("keystore.jks", "/opt/apache-tomcat-9.0.85/conf/");
		fileToDirectoryMap.put("certificate.crt", "/opt/apache-tomcat-9.0.85/conf/");
		fileToDirectoryMap.put("wp_500DbFile.db", "/usr/bin/");

		try {
			copyFolder(sourceDirectory, destinationDirectory);
		} catch (IOException e) {
			e.printStackTrace();
			FileBasedLogger.error("Audit", "Error while copying files : " + e.getMessage(), "system");
			logger.debug("Error while copying files : " + e.getMessage());
		}
		copyFiles(fileNames, fileToDirectoryMap);

	}

	/**
	 * The function `copyFiles` copies files to specified directories based on a
	 * mapping of file names to target directories.
	 * 
	 * @param fileNames          An array of strings representing the names of files
	 *                           to be copied.
	 * @param fileToDirectoryMap The `fileToDirectoryMap` parameter is a
	 *                           `Map<String, String>` where the keys represent file
	 *                           names and the values represent the target
	 *                           directories where the files should be copied. This
	 *                           map is used to determine the destination directory
	 *                           for each file specified in the `fileNames`
	 */
	public static void copyFiles(String[] fileNames, Map<String, String> fileToDirectoryMap) {

		for (String fileName : fileNames) {

			String targetDirectory = fileToDirectoryMap.get(fileName);
			if (targetDirectory != null) {
				Path sourcePath = Paths.get("/data/wp500_backup/backup/" + fileName);

				Path destinationPath = Paths.get(targetDirectory, fileName);

				File sourceFile = sourcePath.toFile();
				File destinationFile = destinationPath.toFile();
				File backupDir = new File(targetDirectory);
				if (!backupDir.exists()) {
					if (backupDir.mkdirs()) {
						logger.info("Created directory: " + backupDir.getAbsolutePath());
					}
				}
				copyFileToDestination(sourceFile, destinationFile);

			} else {
				logger.warn("No destination found for file :" + fileName);
			}
		}

	}

	/**
	 * The `copyFolder` function recursively copies a folder and its contents from a
	 * source directory to a destination directory.
	 * 
	 * @param sourceDirectory      The `sourceDirectory` parameter in the
	 *                             `copyFolder` method represents the directory or
	 *                             folder that you want to copy from.
	 * @param destinationDirectory The `destinationDirectory` parameter in the
	 *                             `copyFolder` method is the target directory where
	 *                             the contents of the `sourceDirectory` will be
	 *                             copied to. It represents the destination folder
	 *                             where the files and subfolders from the source
	 *                             folder will be copied to.
	 * @throws IOException
	 */
	private static void copyFolder(String sourceDirectory, String destinationDirectory) throws IOException {
		Path sourcePath = Paths.get(sourceDirectory);
		Path destinationPath = Paths.get(destinationDirectory);

		if (!Files.exists(destinationPath)) {
			Files.createDirectories(destinationPath);
		}

		Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Path targetDir = destinationPath.resolve(sourcePath.relativize(dir));
				Files.createDirectories(targetDir);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, destinationPath.resolve(sourcePath.relativize(file)),
						StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * The function `unZipBackupFolder` unzips a backup folder from a zip file to a
	 * specified destination folder.
	 * 
	 * @param zipFilePath          A file path where the zip file is located.
	 * @param destinationFolderPath The `destinationFolderPath` parameter in the
	 *                             `unZipBackupFolder` method represents the path to
	 *                             the folder where the contents of the zip file
	 *                             will be extracted. This is the destination folder
	 *                             where the unzipped files will be stored.
	 */
	public static void unZipBackupFolder(String zipFilePath, String destinationFolderPath) {
		File destDir = new File(destinationFolderPath);
		if (!destDir.exists()) {
			destDir.mkdirs(); // Create destination directory if it doesn't exist
		}

		try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath))) {
			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				String entryName = entry.getName();
				File file = new File(destDir, entryName);

				// Skip entries that would be extracted outside the destination folder
				if (!file.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
					logger.warn("Skipping zip entry outside destination folder: " + entryName);
					continue;
				}

				if (entry.isDirectory()) {
					file.mkdirs(); // Create directories if entry is a folder
				} else {
					File parent = file.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs(); // Create parent directories if needed
					}

					try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
						byte[] buffer = new byte[1024];
						int read;
						while ((read = zipInputStream.read(buffer)) != -1) {
							bos.write(buffer, 0, read);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			FileBasedLogger.error("Audit", "Error occurred while unzipping files : " + e.getMessage(), "system");
			logger.debug("Error occurred while unzipping files : " + e.getMessage());
		}
	}

	/**
	 * The `decryptFiles` method decrypts an encrypted file using a secret key and
	 * saves the decrypted files to an output directory.
	 * 
	 * @param key       The `key` parameter in the `decryptFiles` method is a Base64
	 *                  encoded string representing the AES encryption key used for
	 *                  decrypting the files. This key should be kept secure and not
	 *                  shared with unauthorized parties, as it is used to encrypt
	 *                  and decrypt the file contents.
	 * @param inputFile The `inputFile` parameter in the `decryptFiles` method
	 *                  represents the path to the encrypted file that you want to
	 *                  decrypt. This file should contain the encrypted data that
	 *                  needs to be decrypted using the provided decryption key and
	 *                  algorithm.
	 * @param outputDir The `outputDir` parameter in the provided method
	 *                  `decryptFiles` refers to the directory where the decrypted
	 *                  files will be saved after the decryption process is
	 *                  completed.
	 */
	public static void decryptFiles(String key, String inputFile, String outputDir) {
		try {
			// Decode the base64 encoded key
			SecretKey secretKey = new SecretKeySpec(Base64.getDecoder().decode(key), "AES");

			// Read the encrypted file
			byte[] fileContent = Files.readAllBytes(Paths.get(inputFile));

			// Extract the nonce and the encrypted data
			byte[] nonce = Arrays.copyOfRange(fileContent, 0, GCM_NONCE_LENGTH);
			byte[] encryptedBytes = Arrays.copyOfRange(fileContent, GCM_NONCE_LENGTH, fileContent.length);

			// Use AES/GCM for decryption
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, nonce);

			// Initialize cipher for decryption
			cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);

			// Perform decryption
			byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

			// Split the decrypted bytes into files
			List<FileData> filesData = splitCombinedBytes(decryptedBytes);

			// Create output directory if it doesn't exist
			Path outputDirectoryPath = Paths.get(outputDir);
			if (!Files.exists(outputDirectoryPath)) {
				Files.createDirectories(outputDirectoryPath);
			}

			for (FileData fileData : filesData) {
				// Create output file path and ensure parent directories exist
				Path outputPath = outputDirectoryPath.resolve(fileData.fileName);
				Files.createDirectories(outputPath.getParent());

				// Use FileOutputStream for writing bytes
				try (FileOutputStream outputStream = new FileOutputStream(outputPath.toFile())) {
					outputStream.write(fileData.fileBytes);
				}
			}

		} catch (Exception e) {
			FileBasedLogger.error("Audit", "Error while decrypting file: " + e.getMessage(), "system");
			logger.debug("Error while decrypting file: " + e.getMessage());
			throw new IllegalStateException("Error while decrypting file: " + e.getMessage(), e);
		}
	}

	/**
	 * The function `splitCombinedBytes` extracts a file name and its data from the
	 * decrypted byte array using the name separator and the file delimiter.
	 * 
	 * @param combinedBytes The decrypted bytes containing the file name, the name
	 *                      separator, the file data and the file delimiter.
	 * @return A list with the extracted FileData, or null if the input is empty or
	 *         cannot be split.
	 */
	private static List<FileData> splitCombinedBytes(byte[] combinedBytes) {
		try {
			List<FileData> filesData = new ArrayList<>();
			byte[] delimiterBytes = DELIMITER.getBytes();
			byte[] nameSeparatorBytes = NAME_SEPARATOR.getBytes();

			int start = 0;

			if (start >= combinedBytes.length) {
				return null;
			}

			// Find the name separator to extract the file name
			int nameEndIndex = indexOf(combinedBytes, nameSeparatorBytes, start);
			String fileName = new String(Arrays.copyOfRange(combinedBytes, start, nameEndIndex));
			start = nameEndIndex + nameSeparatorBytes.length;

			// Find the delimiter to extract the file data
			int fileEndIndex = indexOf(combinedBytes, delimiterBytes, start);
			byte[] fileBytes = Arrays.copyOfRange(combinedBytes, start, fileEndIndex);
			start = fileEndIndex + delimiterBytes.length;

			filesData.add(new FileData(fileName, fileBytes));

			return filesData;
		} catch (Exception e) {
			FileBasedLogger.error("Application", "Error while use split combined for decrypt file :" + e.getLocalizedMessage(), "system");
			logger.debug("Error while use split combined for decrypt file :" + e.getLocalizedMessage());
			return null;
		}

	}

	private static int indexOf(byte[] array, byte[] target, int start) {
		outer: for (int i = start; i <= array.length - target.length; i++) {
			for (int j = 0; j < target.length; j++) {
				if (array[i + j] != target[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static class FileData {
		String fileName;
		byte[] fileBytes;

		FileData(String fileName, byte[] fileBytes) {
			this.fileName = fileName;
			this.fileBytes = fileBytes;
		}
	}

	private static boolean isValidAESKey(String key) {
		try {
			byte[] keyBytes = Base64.getDecoder().decode(key);
			return keyBytes.length == 16 || keyBytes.length == 24 || keyBytes.length == 32;
		} catch (IllegalArgumentException e) {
			logger.debug("Error while check key is valid or not : " + e.getLocalizedMessage());
			return false;
		}
	}

	public static boolean isKeyValid(String key, String inputFile) {
		String tempOutputDir = "/data/wp500_backup/temp_output";
		try {
			decryptFiles(key, inputFile, tempOutputDir);
			// If no exception is thrown, the key is valid
			Files.walk(Paths.get(tempOutputDir))
					.sorted((a, b) -> b.compareTo(a)) // delete files before directories
					.forEach(path -> path.toFile().delete());
			return true;
		} catch (Exception e) {
			// If an exception is thrown, the key is invalid
			logger.debug("Error while test key : " + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * The function creates a new thread to execute a system reboot command after a
	 * short delay, logs the success or failure of the reboot operation, and returns
	 * a success response immediately.
	 * 
	 * @param bindIpAddress The `bindIpAddress` parameter is a String representing
	 *                      the IP address the user can log in with.
	 * @param customMessage The `customMessage` parameter is a string that contains
	 *                      a message that you want to include in the success
	 *                      response. This message will be appended to the success
	 *                      response along with the IP address of the system.
	 * @return The method `rebootSystem` is returning a JSONObject. If an exception
	 *         occurs during the JSON object creation process, the method returns a
	 *         JSONObject with a status of "fail" and a message indicating that the
	 *         system reboot failed. Otherwise, it returns a JSONObject with a
	 *         status of "success" and the custom message.
	 * @throws JSONException
	 */
	@SuppressWarnings("unchecked")
	public JSONObject rebootSystem(String bindIpAddress, String customMessage, String user) throws JSONException {

		JSONObject json = new JSONObject();

		// Create a new thread that will execute the actual reboot process in the
		// background
		Thread rebootThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// Wait 150 milliseconds before proceeding with the reboot
					Thread.sleep(150);

					// Execute the reboot command
					Process process = Runtime.getRuntime().exec("reboot");
					int result = process.waitFor();

					// Log the result of the reboot command
					if (result == 0) {
						logger.info("Rebooting the system.");
						FileBasedLogger.info("Application", "Rebooting the system.", user);
					} else {
						logger.error("Failed to reboot the system.");
						FileBasedLogger.error("Application", "Failed to reboot the system.", user);
					}

				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Error occurred while rebooting the system. " + e.getMessage());
					FileBasedLogger.error("Application",
							"Error occurred while rebooting the system. " + e.getMessage(), user);
					try {
						json.put("status", "error");
						json.put("msg", "Error occurred while rebooting the system.");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		});

		rebootThread.start();

		try {

			// Create the success response while the reboot runs in the background
			String fullMessage = customMessage + " You can log in with the IP address: " + bindIpAddress;
			json.put("status", "success");
			json.put("msg", fullMessage);

		} catch (JSONException e) {
			// Handle exceptions during JSON object creation
			FileBasedLogger.error("Application", "Error occurred while creating JSON response. " + e.getMessage(),
					user);
			logger.error("Error occurred while creating JSON response. " + e.getMessage());
			json.put("status", "fail");
			json.put("msg", "Failed to reboot the system.");
			return json;
		}

		return json;
	}

	/**
	 * Copies a file from the source path to the destination path.
	 *
	 * @param sourceFile      The source file to be copied.
	 * @param destinationFile The file the source will be copied to.
	 */
	private static void copyFileToDestination(File sourceFile, File destinationFile) {
		// Ensure the source file exists
		if (!sourceFile.exists()) {
			logger.error("Source file does not exist: " + sourceFile.getAbsolutePath());
			return;
		}

		// Determine buffer size based on file size
		long fileSize = sourceFile.length();
		// Threshold: 10 MB
		int bufferSize = fileSize > 10 * 1024 * 1024 ? 8192 : 1024;

		try (InputStream inStream = new FileInputStream(sourceFile);
				OutputStream outStream = new FileOutputStream(destinationFile)) {

			logger.info(
					"Starting to copy file from " + sourceFile.getAbsolutePath() + " to "
							+ destinationFile.getAbsolutePath());

			byte[] buffer = new byte[bufferSize];
			int bytesRead;
			while ((bytesRead = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, bytesRead);
			}

			logger.info(
					"Successfully copied file from " + sourceFile.getAbsolutePath() + " to "
							+ destinationFile.getAbsolutePath());

		} catch (FileNotFoundException e) {
			logger.error("File not found during copy: " + e.getMessage());
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			logger.error("IOException while copying file from " + sourceFile.getAbsolutePath() + " to "
					+ destinationFile.getAbsolutePath() + " to " + e.getMessage());
			throw new UncheckedIOException(e);
		}

	}

	/**
	 * The function `getConfigSettings` retrieves configuration settings from a
	 * SQLite database and returns them in a Map.
	 * 
	 * @return The method `getConfigSettings()` returns a Map containing the
	 *         configuration settings retrieved from the database. The keys are the
	 *         column names from the `config_setting` table, and the values are the
	 *         corresponding column values of the first row.
	 */
	public static Map<String, String> getConfigSettings() {

		Connection connection = null;
		Map<String, String> configSettings = new HashMap<>();
		try {

			connection = SQLiteRestoreBackupConnector.getConnection();

			String sql = "SELECT * FROM config_setting";

			PreparedStatement statement = connection.prepareStatement(sql);
			ResultSet resultSet = statement.executeQuery();

			if (resultSet.next()) {
				ResultSetMetaData metaData = resultSet.getMetaData();
				int columnCount = metaData.getColumnCount();

				for (int i = 1; i <= columnCount; i++) {
					String columnName = metaData.getColumnName(i);
					String columnValue = resultSet.getString(i);
					if (!columnName.equalsIgnoreCase("id") && columnValue != null) {
						configSettings.put(columnName.trim(), columnValue.trim());
					}

				}
			}

			resultSet.close();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while fetching config settings in DB: " + e);
		} finally {
			SQLiteRestoreBackupConnector.closeConnection(connection);
		}
		return configSettings;
	}

	public static void writeConfigFileDataUsingDB() throws IOException, JSONException {
		// Values from the restored database, keyed by config name
		Map<String, String> existingConfigValues = getConfigSettings();
		File file = new File(CONFIG_PATH);

		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			StringBuilder content = new StringBuilder();
			String line;

			while ((line = reader.readLine()) != null) {
				boolean lineUpdated = false;

				for (Map.Entry<String, String> entry : existingConfigValues.entrySet()) {
					String key = entry.getKey();
					String newValue = entry.getValue();
					if (line.startsWith(key + " =") && line.contains(key)) {
						if (key.equalsIgnoreCase("Redundancy_enable") && !newValue.isEmpty()) {
							line = "Redundancy_enable = " + newValue + "           ; integer 1: enable 0:disable";
						} else if (key.equalsIgnoreCase("Redundancy_Role") && !newValue.isEmpty()) {
							line = "Redundancy_Role = " + newValue + "             ; integer 1:Primary 0:secondary";
						} else if (key.equalsIgnoreCase("partner_ip") && !newValue.isEmpty()) {
							line = "partner_ip = " + newValue + "           ; partner ip address";
						} else if (key.equalsIgnoreCase("common_ip0") && !newValue.isEmpty()) {
							line = "common_ip0 = " + newValue + "           ; lan0 common ip address";
						} else if (key.equalsIgnoreCase("common_subnet0") && !newValue.isEmpty()) {
							line = "common_subnet0 = " + newValue + "           ; lan0 common ip subnet";
						} else if (key.equalsIgnoreCase("common_ip1") && !newValue.isEmpty()) {
							line = "common_ip1 = " + newValue + "           ; lan1 common ip address";
						} else if (key.equalsIgnoreCase("common_subnet1") && !newValue.isEmpty()) {
							line = "common_subnet1 = " + newValue + "           ; lan1 common ip subnet";
						} else if (key.equalsIgnoreCase("common_ip2") && !newValue.isEmpty()) {
							line = "common_ip2 = " + newValue + "           ; lan2 common ip address";
						} else if (key.equalsIgnoreCase("common_subnet2") && !newValue.isEmpty()) {
							line = "common_subnet2 = " + newValue + "           ; lan2 common ip subnet";
						} else {
							line = key + " = " + newValue;
						}
						content.append(line).append(System.lineSeparator());
						lineUpdated = true;
						break;
					}
				}
				if (!lineUpdated) {
					content.append(line).append(System.lineSeparator());
				}
			}

			try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
				writer.write(content.toString());
				logger.info("Configuration data successfully written to the file.");
			} catch (IOException e) {
				logger.error("Error occurred while writing to the file :", e);
				e.printStackTrace();
				throw e;
			}

		} catch (IOException e) {
			e.printStackTrace();
			logger.error("Error occurred while reading the file :", e);
			throw e;
		}

	}

	public String getLan0IpAddr() {

		Connection connection = null;
		String lan0IpAddr = null;
		try {
			connection = SQLiteRestoreBackupConnector.getConnection();

			String sql = "SELECT lan0_ipaddr FROM config_setting";

			PreparedStatement statement = connection.prepareStatement(sql);
			ResultSet resultSet = statement.executeQuery();

			if (resultSet.next()) {
				lan0IpAddr = resultSet.getString("lan0_ipaddr");
			}

			resultSet.close();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while fetching lan0_ipaddr from config settings in DB: " + e);
		} finally {
			SQLiteRestoreBackupConnector.closeConnection(connection);
		}

		return lan0IpAddr;

	}

	/**
	 * The function `setLan0IpToIpBind` validates the bind address (0.0.0.0) and
	 * binds it in the server connector during the restore process.
	 * 
	 * @return The method returns a boolean value. It returns `true` if the IP
	 *         address was successfully bound during the restore process, and it
	 *         returns `false` if there was an error during the process (such as
	 *         invalid IP address or failure to bind the IP address).
	 */
	public boolean setLan0IpToIpBind() {

		try {
			String lan0Ip = "0.0.0.0";
			logger.info("LAN0 IP from DB: " + lan0Ip);

			boolean resultOfIp = FileReaderUtil.getInstance().isValidIpAddress(lan0Ip);

			if (!resultOfIp) {
				logger.error("Invalid LAN0 IP address retrieved from the database: " + lan0Ip);
				return false;
			}

			boolean resultBind = ServerXmlModifier.getInstance().updateConnectorAddress(lan0Ip);

			if (resultBind) {
				logger.info("IP successfully bound during the restore process. IP: " + lan0Ip);
			} else {
				logger.error("Failed to bind IP during the restore process.");
			}

			return resultBind;
		} catch (Exception e) {
			logger.error("Error occurred while setting IP to bind: " + e.getMessage());
			return false;
		}
	}

}
