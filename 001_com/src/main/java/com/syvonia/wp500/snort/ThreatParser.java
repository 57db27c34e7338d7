/*
 * Turns Snort alert log lines into Threats records. executeTailCommandAndGetSnortResult picks an
 * alert file under /var/log/snort, preferring today's dated folder and otherwise the newest dated
 * folder. It runs an external tail for that file's last 50 lines and feeds each output line to
 * processLogEntry. parseTodaysFile feeds every line of a file named alert in the working directory
 * through the same parser. processLogEntry splits a line on the [**] markers and uses isIPAddress
 * and isMACAddress to decide whether an address field carries a port; the only shared state is the
 * lazily created single instance.
 */
package com.syvonia.wp500.snort;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.snort.snortDBOperation.Threats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ThreatParser {
    private Logger logger = Logger.getLogger(ThreatParser.class);
    /**
     * Created on the first getInstance call and reused after that; the private constructor means
     * instances come only from there.
     */
    private static ThreatParser instance;

    private ThreatParser() {
    }

    public static ThreatParser getInstance() {
        if (instance == null) {
            instance = new ThreatParser();
        }
        return instance;
    }


    /**
     * Returns the Threats parsed from the last 50 lines of the chosen alert file. A missing
     * directory or file is logged and gives an empty list. An IO or interrupt error prints the
     * trace and returns whatever lines were parsed before it.
     */
    public ArrayList<Threats> executeTailCommandAndGetSnortResult() {

        ArrayList<Threats> threatList = new ArrayList<>();

        try {
            String directory = "/var/log/snort/";
            String currentDateString = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            String currentDateFilePath = directory + currentDateString + "/alert";

            Path dirPath = Paths.get(directory);

            if (Files.exists(dirPath) && Files.isDirectory(dirPath)) {
                Path latestFilePath = null;
                // Starting from LocalDate.MIN means the first folder whose name parses always wins
                // its comparison.
                LocalDate latestDate = LocalDate.MIN;

                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dirPath)) {
                    for (Path subPath : stream) {
                        if (Files.isDirectory(subPath)) {
                            String subdirectoryName = subPath.getFileName().toString();
                            try {
                                // Strict eight-digit year-month-day parse; folders with any other
                                // name throw and are skipped by the empty catch below.
                                LocalDate subdirectoryDate = LocalDate.parse(subdirectoryName, DateTimeFormatter.ofPattern("yyyyMMdd"));

                                if (subdirectoryDate.isAfter(latestDate)) {
                                    latestDate = subdirectoryDate;
                                    // The alert path is resolved here without checking that it
                                    // exists; that check happens after the today override below.
                                    latestFilePath = subPath.resolve("alert");
                                }
                            } catch (DateTimeParseException e) {
                                // Handle parsing errors, ignore subdirectories with invalid names
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    FileBasedLogger.error("Security", "Error while sorting snort file path : " + e.getLocalizedMessage(), "system");
                }

                Path currentDateFilePathObj = Paths.get(currentDateFilePath);
                // Today's folder overrides the newest-folder pick only when its alert file is an
                // existing regular file; otherwise the newest dated folder's alert stays the
                // candidate, or null if no folder name parsed.
                if (Files.exists(currentDateFilePathObj) && Files.isRegularFile(currentDateFilePathObj)) {
                    latestFilePath = currentDateFilePathObj;
                } else {
                    if (latestFilePath == null) {
                        logger.info("No valid Snort alert files found.");
                        FileBasedLogger.info("Security", "No valid Snort alert files found.", "system");
                    }
                }

                // Check if the file exists
                if (latestFilePath != null && Files.exists(latestFilePath) && Files.isRegularFile(latestFilePath)) {
                    // Build the command using the chosen file
                    String[] command;
                    // On Windows the same last-50-lines read goes through PowerShell's Get-Content
                    // -Tail, with the path appended into one command string; the tail branch
                    // passes the path as a separate argument instead.
                    if (System.getProperty("os.name").toLowerCase().contains("win")) {
                        command = new String[]{
                                "powershell",
                                "-Command",
                                "Get-Content -Tail 50 -Path " + latestFilePath.toString()
                        };
                    } else {
                        command = new String[]{
                                "tail",
                                "-50",
                                latestFilePath.toString()
                        };
                    }

                    // Create a ProcessBuilder
                    ProcessBuilder processBuilder = new ProcessBuilder(command);
                    // Error output goes to this program's own error stream, so only the command's
                    // normal output is read as lines and passed to processLogEntry.
                    processBuilder.redirectErrorStream(false);
                    processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

                    // Start the process
                    Process process = processBuilder.start();

                    // Get the output stream of the process
                    InputStream inputStream = process.getInputStream();

                    // Create a BufferedReader to read the output
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;

                    // The output is read to the end before waitFor, so the child cannot block on a
                    // full pipe while this thread waits for it to exit.
                    try {
                        // Read the output line by line and parse each entry
                        while ((line = reader.readLine()) != null) {
                            processLogEntry(line, threatList);
                        }

                        // Wait for the process to finish
                        int exitCode = process.waitFor();
                        // A non-zero exit is only logged; lines already parsed stay in the
                        // returned list.
                        if (exitCode != 0) {
                            logger.error("Process exited with code: " + exitCode);
                            FileBasedLogger.error("Security", "Process exited with code: " + exitCode, "system");
                        }
                    } finally {
                        // Runs on every path out of the try, so the child is stopped and the pipe
                        // reader closed even when reading or waiting throws.
                        process.destroy();
                        reader.close();
                    }
                } else {
                    // Reached when neither today's folder nor any dated folder gave an existing
                    // regular alert file.
                    logger.info("File does not exist at the specified location: " + currentDateFilePath);
                    FileBasedLogger.info("Security", "File does not exist at the specified location: " + currentDateFilePath, "system");
                }
            } else {
                FileBasedLogger.info("Security", "Directory does not exist or is not a directory: " + directory, "system");
                logger.info("Directory does not exist or is not a directory: " + directory);
            }
        } catch (
                IOException | InterruptedException e) {
            // Covers a failure to start the process, read errors and interruption during waitFor;
            // the list returned below keeps whatever was added before the error.
            e.printStackTrace();
        }
        return threatList;
    }

    /**
     * Reads every line, not just the last 50, of a file named alert relative to the process
     * working directory; no dated folder is looked up. A missing or unreadable file is caught by
     * the inner handler and yields an empty list.
     */
    public ArrayList<Threats> parseTodaysFile() {
        ArrayList<Threats> threatList = new ArrayList<>();
        try {
            // Alert file in the working directory
            String alertFilePath = "alert";

            // Use BufferedReader to read the file line by line
            try (BufferedReader br = new BufferedReader(new FileReader(alertFilePath))) {
                String line;
                while ((line = br.readLine()) != null) {
                    processLogEntry(line, threatList);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return threatList;
    }


    public static boolean isIPAddress(String input) {
        // Define a regular expression pattern for an IP address with a port number
        String ipAddressWithPortPattern = "^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d+$";

        // Check if the input string matches the IP address with port pattern
        return Pattern.matches(ipAddressWithPortPattern, input);
    }

    // Method to check if a string is a MAC address
    public static boolean isMACAddress(String input) {
        // Define a regular expression pattern for a MAC address
        String macAddressPattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";

        // Check if the input string matches the MAC address pattern
        return Pattern.matches(macAddressPattern, input);
    }

    /**
     * Parses one alert line and, when it completes, appends one Threats to threatList and returns
     * that same list. Lines containing Classification read the protocol and addresses by counting
     * back from the end; other lines read them at fixed token positions. A line with no [**]
     * markers, such as a blank one, still adds a record holding only the timestamp.
     */
    private ArrayList<Threats> processLogEntry(String logEntry, ArrayList<Threats> threatList) {

        if (logEntry.contains("Classification")) {
            String[] components = logEntry.split("\\[\\*\\*\\]");
            Threats th = new Threats();
            for (int i = 0; i < components.length; i++) {

                if (i == 0) {
                    th.setTimeStamp(components[i].trim());
                } else if (i == 1) {
                    String id_msg[] = components[i].trim().split(" ");
                    // In the example, '[1:1000:1]' becomes threat id 1:1000:1, and the remaining
                    // words 'Bad thing' become the message.
                    th.setThreat_id(id_msg[0].replace("[", "").replace("]", ""));
                    th.setAlertMessage(String.join(" ", Arrays.copyOfRange(id_msg, 1, id_msg.length)));
                } else if (i == 2) {
                    // '[Classification' is 15 characters, so the start lands on the colon; the
                    // replaceFirst below strips the leading ': ', giving 'Misc'.
                    int classStartIndex = components[i].indexOf("[Classification:") + 15;
                    int classEndIndex = components[i].indexOf("]", classStartIndex);
                    String classification = components[i].substring(classStartIndex, classEndIndex).trim();
                    classification = classification.replaceFirst("^: ", "").trim();
                    th.setClassification(classification);

                    // Extracting Priority
                    int priorityStartIndex = components[i].indexOf("[Priority:") + 10;
                    int priorityEndIndex = components[i].indexOf("]", priorityStartIndex);
                    // '[Priority:' is 10 characters, so the start falls just past the colon and
                    // trim removes the space, giving '2'.
                    String priority = components[i].substring(priorityStartIndex, priorityEndIndex).trim();
                    th.setPriority(priority);

                    String pri_type_ips[] = components[i].trim().split(" ");
                    String protocolType = pri_type_ips[pri_type_ips.length - 4].replace("{", "").replace("}", "").trim();
                    th.setProtocolType(protocolType);

                    // Extracting Source IP and Port
                    String srcIpPort = pri_type_ips[pri_type_ips.length - 3].trim();
                    String destIpPort = pri_type_ips[pri_type_ips.length - 1].trim();

                    if (isIPAddress(srcIpPort) || isMACAddress(srcIpPort)) {
                        if (srcIpPort.contains(":")) {
                            String[] srcParts = srcIpPort.split(":");
                            th.setSrcIp(srcParts[0].trim());
                            th.setSrcPort(Integer.parseInt(srcParts[1].trim()));
                        } else {
                            th.setSrcIp(srcIpPort);
                            th.setSrcPort(0);
                        }
                    } else {
                        th.setSrcIp(srcIpPort);
                        th.setSrcPort(0);
                    }

                    // Extracting Destination IP and Port
                    if (isIPAddress(destIpPort) || isMACAddress(destIpPort)) {
                        if (destIpPort.contains(":")) {
                            String[] destParts = destIpPort.split(":");
                            th.setDestIp(destParts[0].trim());
                            th.setDestPort(Integer.parseInt(destParts[1].trim()));
                        } else {
                            th.setDestIp(destIpPort);
                            th.setDestPort(0);
                        }
                    } else {
                        th.setDestIp(destIpPort);
                        th.setDestPort(0);
                    }
                }
                // The ack fields are set to empty strings on every pass, so each record leaves
                // with empty ack values even when only the timestamp part exists.
                th.setAck_at("");
                th.setAck_by("");
            }

            threatList.add(th);
        } else {

            String components[] = logEntry.split("\\[\\*\\*\\]");
            Threats th = new Threats();
            for (int i = 0; i < components.length; i++) {

                if (i == 0) {
                    // Unlike the first branch, the timestamp keeps its surrounding spaces.
                    th.setTimeStamp(components[i]);
                }
                if (i == 1) {

                    String id_msg[] = components[i].trim().split(" ");
                    th.setThreat_id(id_msg[0].replace("]", "").replace("[", ""));
                    th.setAlertMessage(String.join(" ", Arrays.copyOfRange(id_msg, 1, id_msg.length)));

                }
                if (i == 2) {
                    String pri_type_ips[] = components[i].trim().split(" ");
                    th.setPriority(pri_type_ips[1].replace("]", ""));
                    th.setProtocolType(pri_type_ips[2].replace("{", "").replace("}", ""));

                    boolean isSourceIP = isIPAddress(pri_type_ips[3]);
                    boolean isSourceMAC = isMACAddress(pri_type_ips[3]);
                    if (isSourceIP) {

                        if (pri_type_ips[3].contains(":")) {
                            String[] splitIpPort = pri_type_ips[3].split(":");
                            th.setSrcIp(splitIpPort[0]);
                            th.setSrcPort(Integer.parseInt(splitIpPort[1]));
                        } else {
                            th.setSrcIp(pri_type_ips[3]);
                            th.setSrcPort(Integer.parseInt("0"));
                        }
                    } else if (isSourceMAC) {
                        th.setSrcIp(pri_type_ips[3]);
                    } else {
                        th.setSrcIp(pri_type_ips[3]);
                    }

                    boolean isDestIP = isIPAddress(pri_type_ips[5]);
                    boolean isDestMAC = isMACAddress(pri_type_ips[5]);
                    if (isDestIP) {

                        if (pri_type_ips[5].contains(":")) {
                            String[] splitIpPort = pri_type_ips[5].split(":");
                            th.setDestIp(splitIpPort[0]);
                            th.setDestPort(Integer.parseInt(splitIpPort[1]));
                        } else {
                            th.setDestIp(pri_type_ips[5]);
                            th.setDestPort(0);
                        }
                    } else if (isDestMAC) {
                        th.setDestIp(pri_type_ips[5]);
                    } else {
                        th.setDestIp(pri_type_ips[5]);
                    }
                }
                th.setAck_at("");
                th.setAck_by("");
                // Lines without a Classification tag get an empty classification rather than none.
                th.setClassification("");
            }
            threatList.add(th);
        }
        return threatList;
    }
}
