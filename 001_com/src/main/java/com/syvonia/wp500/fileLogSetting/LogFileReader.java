/*
 * Serves paginated views of JSON log files kept in one directory, newest record first.
 * readLogFileManger is the entry point: it checks a request object, builds the file path from
 * log_type, and picks one of four reader and page-count pairs by which of start_date, end_date and
 * search_key are present. Each reader scans the file line by line, gathers objects that open on a
 * line starting with "{" and close on a line ending with "}", filters them, reverses the list and
 * slices out PAGE_SIZE records. The matching page-count method rescans the file with the same
 * filter and divides by PAGE_SIZE, so one request reads the file twice. The class is a lazily
 * built singleton.
 */
package com.syvonia.wp500.fileLogSetting;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogFileReader {
    private static Logger logger = Logger.getLogger(LogFileReader.class);
    /**
     * One shared formatter parses both the request bounds and each record's "timestamp" field, so
     * both must use this same shape. Bounds that fail to parse throw ParseException to the caller,
     * while a record timestamp that fails to parse only drops that record.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Shared by every reader and every page-count method, so a page number taken from a
     * getTotalPages* result addresses the same slice the matching reader returns.
     */
    private static final int PAGE_SIZE = 100;
    private static LogFileReader instance = null;
    /**
     * Paths are built by plain concatenation with log_type and ".log", so the trailing slash here
     * is what separates directory and file name.
     */
    private static String fileBasedLogPath="/data/logs/";

    /**
     * Created lazily on the first call, under the class lock.
     */
    public static synchronized LogFileReader getInstance() {
        if (instance == null) {
            instance = new LogFileReader();
        }
        return instance;
    }

    // Read log file and return JSONArray with pagination support
    public JSONArray readLogFile(String filePath, int pageNumber) throws IOException, JSONException {
        JSONArray records = new JSONArray();
        // Pages are 1-based: page 2 gives startRecord 100 and endRecord 200, which selects indices
        // 100 to 199 of the reversed record list.
        int startRecord = (pageNumber - 1) * PAGE_SIZE;
        int endRecord = pageNumber * PAGE_SIZE;

        // The whole file is loaded into memory before parsing, unlike the other readers, which
        // parse while streaming.
        List<String> allLines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                allLines.add(line);
            }
        }

        // Pages count back from the end of the file over parsed records, as getTotalPages does,
        // so page 1 is the newest 100 records.
        List<JSONObject> allRecords = new ArrayList<>();

        StringBuilder multiLineJson = new StringBuilder();
        boolean inMultiLineJson = false;

        // Walks the lines in order; records are reversed afterwards so they come out newest first.
        // A line that neither starts with "{" nor falls inside an open object is only logged.
        for (int i = 0; i < allLines.size(); i++) {
            // Trimming lets an indented "{" or "}" still open or close an object, and makes blank
            // lines fall to the warning branch unless an object is open.
            String line = allLines.get(i).trim();

            // Start capturing a JSON object
            if (line.startsWith("{")) {
                // A new "{" line drops any unclosed object, as countTotalRecords does.
                multiLineJson = new StringBuilder(line);
                inMultiLineJson = true;

                // Handle single or multi-line completed JSON
                if (line.endsWith("}")) {
                    try {
                        JSONObject json = new JSONObject(multiLineJson.toString());
                        allRecords.add(json);
                        multiLineJson.setLength(0); // Reset for next JSON
                        inMultiLineJson = false;
                    } catch (JSONException e) {
                        logger.warn("Skipping invalid multi-line JSON object: " + multiLineJson.toString(), e);
                        multiLineJson.setLength(0); // Reset for next JSON
                        inMultiLineJson = false;
                    }
                }
            } 
            // Continue capturing multi-line JSON if active
            else if (inMultiLineJson) {
                // Trimmed lines are joined with no separator, so whitespace at a line break inside
                // a string value is lost in the parsed record.
                multiLineJson.append(line);
                // Closing is judged only by the line's last character, so an object whose "}" is
                // followed by other text on that line stays open until a later line ends with "}"
                // or a new "{" line replaces it.
                if (line.endsWith("}")) {
                    try {
                        JSONObject json = new JSONObject(multiLineJson.toString());
                        allRecords.add(json);
                        multiLineJson.setLength(0); // Reset for next JSON
                        inMultiLineJson = false;
                    } catch (JSONException e) {
                        logger.warn("Skipping invalid multi-line JSON object: " + multiLineJson.toString(), e);
                        multiLineJson.setLength(0); // Reset for next JSON
                        inMultiLineJson = false;
                    }
                }
            } 
            // Skip invalid lines
            else {
                logger.warn("Skipping invalid line (not a JSON object): " + line);
            }
        }
        // No end-of-file step follows the loop, so an object still open when the file ends is
        // dropped here without a warning.
        Collections.reverse(allRecords);
        // The max clamp handles page numbers below 1: page 0 gives start -100 and end 0, so
        // nothing is added. With 250 records, page 3 yields indices 200 to 249, that is 50
        // records, and page 4 yields none.
        for (int i = Math.max(startRecord, 0); i < endRecord && i < allRecords.size(); i++) {
            records.put(allRecords.get(i));
        }
        return records;
    }



    /**
     * Keeps only objects whose message, user or level field contains searchKey, ignoring case, and
     * pages them newest first like readLogFile. searchKey must not be null, since it is
     * lower-cased before the file is opened.
     */
    public JSONArray readLogFileWithSearchKey(String filePath, int pageNumber, String searchKey) throws IOException, JSONException {
        JSONArray records = new JSONArray();
        List<JSONObject> allLogs = new ArrayList<>();
        String searchLower = searchKey.toLowerCase();

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            StringBuilder jsonBuffer = new StringBuilder();
            boolean readingJson = false;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("{")) {
                    // Clearing the buffer discards any object left unclosed by an earlier "{"
                    // line, with no warning.
                    jsonBuffer.setLength(0);
                    jsonBuffer.append(line);
                    readingJson = true;
                    if (line.endsWith("}")) {
                        readingJson = false;
                        processLogEntry(jsonBuffer.toString(), allLogs, searchLower);
                    }
                } else if (readingJson) {
                    jsonBuffer.append(line);
                    if (line.endsWith("}")) {
                        readingJson = false;
                        processLogEntry(jsonBuffer.toString(), allLogs, searchLower);
                    }
                }
            }

            // An object still open at end of file gets one parse attempt; if the text does not
            // form a complete object, processLogEntry logs it and moves on.
            if (readingJson) {
                processLogEntry(jsonBuffer.toString(), allLogs, searchLower);
            }
        }

        Collections.reverse(allLogs);
        int start = (pageNumber - 1) * PAGE_SIZE;
        // A page past the data gives an empty array: with 250 matches, page 4 has start 300 and
        // end 250, so the loop never runs. The i >= 0 test skips the negative indices that page 0
        // or below would produce.
        int end = Math.min(start + PAGE_SIZE, allLogs.size());
        for (int i = start; i < end; i++) {
            if (i >= 0 && i < allLogs.size()) {
                records.put(allLogs.get(i));
            }
        }
        return records;
    }

    /**
     * Catches parse failures so that one malformed record is logged and skipped instead of
     * aborting the whole scan.
     */
    private void processLogEntry(String jsonString, List<JSONObject> allLogs, String searchLower) {
        try {
            JSONObject json = new JSONObject(jsonString);
            if (containsSearchKey(json, searchLower)) {
                allLogs.add(json);
            }
        } catch (JSONException e) {
            logger.warn("Skipping invalid JSON entry: " + jsonString, e);
        }
    }


    // Read log file by date range with pagination
    public JSONArray readLogFileByDateRange(String filePath, int pageNumber, String startDate, String endDate) throws IOException, JSONException, ParseException {
        JSONArray records = new JSONArray();
        List<JSONObject> matchingLogs = new ArrayList<>();
        // Both bounds are parsed before the file is opened, so a malformed bound throws
        // ParseException without any file access.
        Date start = DATE_FORMAT.parse(startDate);
        Date end = DATE_FORMAT.parse(endDate);

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            StringBuilder jsonBuffer = new StringBuilder();
            boolean readingJson = false;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("{")) {
                    jsonBuffer.setLength(0);
                    jsonBuffer.append(line);
                    readingJson = true;
                    if (line.endsWith("}")) {
                        readingJson = false;
                        processJsonLine(jsonBuffer.toString(), matchingLogs, start, end);
                    }
                } else if (readingJson) {
                    jsonBuffer.append(line);
                    if (line.endsWith("}")) {
                        readingJson = false;
                        processJsonLine(jsonBuffer.toString(), matchingLogs, start, end);
                    }
                }
            }

            if (readingJson) {
                processJsonLine(jsonBuffer.toString(), matchingLogs, start, end);
            }
        }

        Collections.reverse(matchingLogs);
        int startIdx = (pageNumber - 1) * PAGE_SIZE;
        int endIdx = Math.min(startIdx + PAGE_SIZE, matchingLogs.size());
        for (int i = startIdx; i < endIdx; i++) {
            if (i >= 0 && i < matchingLogs.size()) {
                records.put(matchingLogs.get(i));
            }
        }
        return records;
    }

    /**
     * Keeps a record only when its timestamp lies within start and end inclusive, so a record
     * stamped exactly at either bound is kept. A record with no or empty "timestamp" is skipped
     * silently.
     */
    private void processJsonLine(String jsonString, List<JSONObject> matchingLogs, Date start, Date end) {
        try {
            JSONObject json = new JSONObject(jsonString);
            String timestamp = json.optString("timestamp");
            if (!timestamp.isEmpty()) {
                Date logDate = DATE_FORMAT.parse(timestamp);
                if (!logDate.before(start) && !logDate.after(end)) {
                    matchingLogs.add(json);
                }
            }
        } catch (JSONException | ParseException e) {
            logger.warn("Skipping invalid JSON entry: " + jsonString, e);
        }
    }


    // Read log file by date range and search key with pagination
    public JSONArray readLogFileByDateRangeSearchKey(String filePath, int pageNumber, String startDate, String endDate, String searchKey) throws IOException, JSONException, ParseException {
        JSONArray records = new JSONArray();
        List<JSONObject> matchingLogs = new ArrayList<>();
        // The order of the checks matters: the bounds are parsed first, so a malformed date fails
        // before the search key is used, and a null searchKey only fails later, when it is
        // lower-cased for a record.
        Date start = DATE_FORMAT.parse(startDate);
        Date end = DATE_FORMAT.parse(endDate);

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            StringBuilder jsonBuffer = new StringBuilder();
            boolean readingJson = false;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("{")) {
                    jsonBuffer.setLength(0);
                    jsonBuffer.append(line);
                    readingJson = true;
                    if (line.endsWith("}")) {
                        readingJson = false;
                        processJsonLine(jsonBuffer.toString(), matchingLogs, start, end, searchKey);
                    }
                } else if (readingJson) {
                    jsonBuffer.append(line);
                    if (line.endsWith("}")) {
                        readingJson = false;
                        processJsonLine(jsonBuffer.toString(), matchingLogs, start, end, searchKey);
                    }
                }
            }

            if (readingJson) {
                processJsonLine(jsonBuffer.toString(), matchingLogs, start, end, searchKey);
            }
        }

        Collections.reverse(matchingLogs);
        int startIdx = (pageNumber - 1) * PAGE_SIZE;
        int endIdx = Math.min(startIdx + PAGE_SIZE, matchingLogs.size());
        for (int i = startIdx; i < endIdx; i++) {
            if (i >= 0 && i < matchingLogs.size()) {
                records.put(matchingLogs.get(i));
            }
        }
        return records;
    }

    /**
     * Unlike the four-argument overload, an empty timestamp is not tested first; parsing it throws
     * ParseException, so such a record is skipped with a warning rather than silently. The key is
     * lower-cased again for every record.
     */
    private void processJsonLine(String jsonString, List<JSONObject> matchingLogs, Date start, Date end, String searchKey) {
        try {
            JSONObject json = new JSONObject(jsonString);
            String timestamp = json.optString("timestamp");
            Date logDate = DATE_FORMAT.parse(timestamp);
            if (!logDate.before(start) && !logDate.after(end) && containsSearchKey(json, searchKey.toLowerCase())) {
                matchingLogs.add(json);
            }
        } catch (JSONException | ParseException e) {
            logger.warn("Skipping invalid JSON entry: " + jsonString, e);
        }
    }

    // Count total records in the file
    private int countTotalRecords(String filePath) throws IOException {
        int recordCount = 0;

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            StringBuilder jsonBuffer = new StringBuilder();
            boolean readingJson = false;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("{")) {
                    jsonBuffer.setLength(0);
                    jsonBuffer.append(line);
                    readingJson = true;
                    // A one-line object is counted as soon as it closes, without being parsed;
                    // only objects spanning several lines go through isValidJson.
                    if (line.endsWith("}")) {
                        readingJson = false;
                        recordCount++;
                    }
                } else if (readingJson) {
                    jsonBuffer.append(line);
                    if (line.endsWith("}")) {
                        readingJson = false;
                        if (isValidJson(jsonBuffer.toString())) {
                            recordCount++;
                        }
                    }
                }
            }

            // An object left open at end of file is only logged and never counted.
            if (readingJson) {
                logger.warn("Incomplete JSON at end of file: " + jsonBuffer.toString());
            }
        }
        return recordCount;
    }

    /**
     * Returns true when the text parses as a JSON object; a failure logs a warning without the
     * stack trace and returns false.
     */
    private boolean isValidJson(String jsonString) {
        try {
            new JSONObject(jsonString);
            return true;
        } catch (JSONException e) {
            logger.warn("Invalid JSON detected: " + jsonString);
            return false;
        }
    }

    // Count total records by date range
    public int countTotalRecordsByDateRange(String filePath, String startDate, String endDate) throws IOException, ParseException {
        int recordCount = 0;
        Date start = DATE_FORMAT.parse(startDate);
        Date end = DATE_FORMAT.parse(endDate);

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            StringBuilder jsonBuffer = new StringBuilder();
            boolean readingJson = false;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("{")) {
                    jsonBuffer.setLength(0);
                    jsonBuffer.append(line);
                    readingJson = true;
                    if (line.endsWith("}")) {
                        readingJson = false;
                        if (isValidEntry(jsonBuffer.toString(), start, end)) {
                            recordCount++;
                        }
                    }
                } else if (readingJson) {
                    jsonBuffer.append(line);
                    if (line.endsWith("}")) {
                        readingJson = false;
                        if (isValidEntry(jsonBuffer.toString(), start, end)) {
                            recordCount++;
                        }
                    }
                }
            }

            // The short-circuit means a trailing unclosed object is checked, and counted, only if
            // it parses and its timestamp falls in range.
            if (readingJson && isValidEntry(jsonBuffer.toString(), start, end)) {
                recordCount++;
            }
        }
        return recordCount;
    }

    /**
     * Applies the same rule as the four-argument processJsonLine, so this count agrees with the
     * records readLogFileByDateRange can return.
     */
    private boolean isValidEntry(String jsonString, Date start, Date end) {
        try {
            JSONObject json = new JSONObject(jsonString);
            String timestamp = json.optString("timestamp");
            if (timestamp.isEmpty()) return false;

            Date logDate = DATE_FORMAT.parse(timestamp);
            return !logDate.before(start) && !logDate.after(end);
        } catch (JSONException | ParseException e) {
            logger.warn("Skipping invalid entry: " + jsonString, e);
            return false;
        }
    }


    /**
     * Counts the records that readLogFileByDateRangeSearchKey pages through, so
     * getTotalPagesByDateRangeWithSearchKey matches that reader. searchKey is lower-cased once, up
     * front.
     */
    public int countTotalRecordsByDateRangeWithSearchKey(String filePath, String startDate, String endDate, String searchKey) throws IOException, JSONException, ParseException {
        int recordCount = 0;
        Date start = DATE_FORMAT.parse(startDate);
        Date end = DATE_FORMAT.parse(endDate);
        String searchLower = searchKey.toLowerCase();

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            StringBuilder jsonBuffer = new StringBuilder();
            boolean readingJson = false;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("{")) {
                    jsonBuffer.setLength(0);
                    jsonBuffer.append(line);
                    readingJson = true;
                    if (line.endsWith("}")) {
                        readingJson = false;
                        if (processEntry(jsonBuffer.toString(), start, end, searchLower)) {
                            recordCount++;
                        }
                    }
                } else if (readingJson) {
                    jsonBuffer.append(line);
                    if (line.endsWith("}")) {
                        readingJson = false;
                        if (processEntry(jsonBuffer.toString(), start, end, searchLower)) {
                            recordCount++;
                        }
                    }
                }
            }

            if (readingJson && processEntry(jsonBuffer.toString(), start, end, searchLower)) {
                recordCount++;
            }
        }
        return recordCount;
    }

    /**
     * Tests range first and then the key. An empty timestamp returns false without logging, while
     * a malformed one is logged and returns false; either way the record is not counted.
     */
    private boolean processEntry(String jsonString, Date start, Date end, String searchLower) {
        try {
            JSONObject json = new JSONObject(jsonString);
            String timestamp = json.optString("timestamp");
            if (timestamp.isEmpty()) return false;

            Date logDate = DATE_FORMAT.parse(timestamp);
            if (logDate.before(start) || logDate.after(end)) return false;

            return containsSearchKey(json, searchLower);
        } catch (JSONException | ParseException e) {
            logger.warn("Skipping invalid JSON entry: " + jsonString, e);
            return false;
        }
    }


 // Count total records with search key
    private int countTotalRecordsWithSearchKey(String filePath, String searchKey) throws IOException {
        int recordCount = 0;
        String searchLower = searchKey.toLowerCase();

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            StringBuilder jsonBuffer = new StringBuilder();
            boolean readingJson = false;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("{")) {
                    jsonBuffer.setLength(0);
                    jsonBuffer.append(line);
                    readingJson = true;
                    if (line.endsWith("}")) {
                        readingJson = false;
                        if (isValidEntry(jsonBuffer.toString(), searchLower)) {
                            recordCount++;
                        }
                    }
                } else if (readingJson) {
                    jsonBuffer.append(line);
                    if (line.endsWith("}")) {
                        readingJson = false;
                        if (isValidEntry(jsonBuffer.toString(), searchLower)) {
                            recordCount++;
                        }
                    }
                }
            }

            if (readingJson && isValidEntry(jsonBuffer.toString(), searchLower)) {
                recordCount++;
            }
        }
        return recordCount;
    }

    /**
     * Overloads the date-range isValidEntry by parameter list; this form ignores timestamps and
     * checks only the search key.
     */
    private boolean isValidEntry(String jsonString, String searchLower) {
        try {
            JSONObject json = new JSONObject(jsonString);
            return containsSearchKey(json, searchLower);
        } catch (JSONException e) {
            logger.warn("Skipping invalid JSON entry: " + jsonString);
            return false;
        }
    }

    public int getTotalPages(String filePath) throws IOException {
        int totalRecords = countTotalRecords(filePath);
        // The cast to double avoids integer division: 250 records give ceil(2.5) = 3 pages where
        // 250 / 100 would give 2, 100 records give 1 page, and an empty file gives 0.
        return (int) Math.ceil((double) totalRecords / PAGE_SIZE);
    }

    public int getTotalPagesByDateRange(String filePath, String startDate, String endDate) throws IOException, JSONException, ParseException {
        int totalRecords = countTotalRecordsByDateRange(filePath, startDate, endDate);
        return (int) Math.ceil((double) totalRecords / PAGE_SIZE);
    }

    public int getTotalPagesByDateRangeWithSearchKey(String filePath, String startDate, String endDate, String searchKey) throws IOException, JSONException, ParseException {
        int totalRecords = countTotalRecordsByDateRangeWithSearchKey(filePath, startDate, endDate, searchKey);
        return (int) Math.ceil((double) totalRecords / PAGE_SIZE);
    }
    
    public int getTotalPagesWithSearchKey(String filePath, String searchKey) throws IOException {
        int totalRecords = countTotalRecordsWithSearchKey(filePath, searchKey);
        return (int) Math.ceil((double) totalRecords / PAGE_SIZE);
    }



    /**
     * Synchronized on the singleton, so requests through this method are handled one at a time. It
     * never throws: the result holds "dataArray" and "pageCount", or an "error" message.
     */
    public synchronized JSONObject readLogFileManger(JSONObject json) {
        JSONObject resultObj = new JSONObject();
        try {
            // Both log_type and page_no are required; a null request or a missing key returns only
            // an error entry and reads no file.
            if (json == null || !json.has("log_type") || !json.has("page_no")) {
                resultObj.put("error", "Invalid input. 'log_type' and 'page_no' are required fields.");
                logger.error("Invalid JSON input: " + json);
                return resultObj;
            }

            String logType = json.getString("log_type");
            String pageNo = json.getString("page_no");

            int page;
            try {
                // page_no is expected as text holding an integer: "2" selects the second page,
                // while "two" ends in an error. Zero and negative values pass this check and yield
                // an empty dataArray.
                page = Integer.parseInt(pageNo);
            } catch (NumberFormatException e) {
                resultObj.put("error", "'page_no' must be a valid integer.");
                logger.error("Invalid 'page_no': " + pageNo, e);
                return resultObj;
            }

            // Keep the requested log inside the log directory
            if (logType.contains("..")) {
                resultObj.put("error", "Invalid 'log_type'.");
                logger.error("Invalid 'log_type': " + logType);
                return resultObj;
            }

            // For example, log_type "system" reads "/data/logs/system.log".
            String logPath = fileBasedLogPath + logType + ".log";

            //  Advanced cases: check for combinations first
            if (json.has("start_date") && json.has("end_date") && json.has("search_key")) {
                // Both dates and the key must be present for this branch; the key is trimmed, but
                // the dates are passed through as given.
                String startDate = json.getString("start_date");
                String endDate = json.getString("end_date");
                String searchKey = json.getString("search_key").trim();

                JSONArray resultArray = readLogFileByDateRangeSearchKey(logPath, page, startDate, endDate, searchKey);
                resultObj.put("dataArray", resultArray);
                resultObj.put("pageCount", getTotalPagesByDateRangeWithSearchKey(logPath, startDate, endDate, searchKey));

            } else if (json.has("start_date") && json.has("end_date")) {
                String startDate = json.getString("start_date");
                String endDate = json.getString("end_date");

                JSONArray resultArray = readLogFileByDateRange(logPath, page, startDate, endDate);
                resultObj.put("dataArray", resultArray);
                resultObj.put("pageCount", getTotalPagesByDateRange(logPath, startDate, endDate));

            } else if (json.has("search_key")) {
                // A key that is blank after trimming matches nothing, because containsSearchKey
                // rejects empty keys, so the result is an empty dataArray with pageCount 0.
                String searchKey = json.getString("search_key").trim();

                JSONArray resultArray = readLogFileWithSearchKey(logPath, page, searchKey);
                resultObj.put("dataArray", resultArray);
                resultObj.put("pageCount", getTotalPagesWithSearchKey(logPath, searchKey));

            } else {
                //  Default case: no date or search key
                JSONArray resultArray = readLogFile(logPath, page);
                resultObj.put("dataArray", resultArray);
                resultObj.put("pageCount", getTotalPages(logPath));
            }

        } catch (Exception e) {
            // Any failure from the branches, such as FileNotFoundException for an absent log file
            // or ParseException for a malformed date, lands here. If it comes after dataArray was
            // stored, that entry stays next to the error.
            logger.error("Error while reading file-based log: " + e.getMessage(), e);
            resultObj.put("error", "Internal server error while processing request. Please check logs.");
        }

        return resultObj;
    }
   


    private boolean containsSearchKey1(JSONObject json, String searchKey) {
        String search = searchKey.toLowerCase();
        return json.optString("message", "").toLowerCase().contains(search) ||
               json.optString("user", "").toLowerCase().contains(search) ||
               json.optString("level", "").toLowerCase().contains(search);
    }
    
    
    /**
     * Returns false for a null or empty key. Otherwise it matches a substring in message, user or
     * level after lower-casing both sides, so "warn" matches a level of "WARN".
     */
    private boolean containsSearchKey(JSONObject json, String searchKey) {
        if (searchKey == null || searchKey.isEmpty()) return false;
        String search = searchKey.toLowerCase(Locale.ROOT);

        return getJsonFieldValue(json, "message").contains(search) ||
               getJsonFieldValue(json, "user").contains(search) ||
               getJsonFieldValue(json, "level").contains(search);
    }

    /**
     * A missing key makes get throw JSONException, which maps to an empty string. Numbers and
     * nested values are compared by their text form, and a JSON null becomes "null", so a search
     * for "null" matches it.
     */
    private String getJsonFieldValue(JSONObject json, String key) {
        try {
            Object value = json.get(key);
            if (value == null) return "";
            return value.toString().toLowerCase(Locale.ROOT);
        } catch (JSONException e) {
            return "";
        }
    }


}
