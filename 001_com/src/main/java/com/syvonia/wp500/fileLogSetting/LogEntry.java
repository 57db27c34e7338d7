/*
 * Holds one log record for FileBasedLogger. The constructor stamps the local time to the second
 * and splits the caller's class name into package and simple name. toJson renders every field
 * except component, which only picks the target file.
 */
package com.syvonia.wp500.fileLogSetting;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEntry {

    private String component;
    private String level;
    private String message;
    private String user;
    private String timestamp;
    private String packageName;
    private String className;
    private int lineNumber;

    public LogEntry(String component, String level, String message, String user, StackTraceElement callerInfo) {
        this.component = component;
        this.level = level;
        this.message = message;
        this.user = user;
        this.timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        // Without caller information, the location fields become "unknown" and the line number
        // becomes -1.
        if (callerInfo != null) {
            this.packageName = getPackageName(callerInfo.getClassName());
            this.className = getClassName(callerInfo.getClassName());
            this.lineNumber = callerInfo.getLineNumber();
        } else {
            this.packageName = "unknown";
            this.className = "unknown";
            this.lineNumber = -1;
        }
    }

    /**
     * Example: "com.syvonia.wp500.factory_reset.FactoryReset" gives "com.syvonia.wp500.factory_reset". A
     * name with no dot is reported as "default".
     */
    private String getPackageName(String fullClassName) {
        int lastDotIndex = fullClassName.lastIndexOf('.');
        if (lastDotIndex != -1) {
            return fullClassName.substring(0, lastDotIndex);
        } else {
            return "default";
        }
    }

    /**
     * Example: "com.syvonia.wp500.fileLogSetting.FileBasedLogger" gives "FileBasedLogger"; a name
     * with no dot is returned whole.
     */
    private String getClassName(String fullClassName) {
        int lastDotIndex = fullClassName.lastIndexOf('.');
        if (lastDotIndex != -1) {
            return fullClassName.substring(lastDotIndex + 1);
        } else {
            return fullClassName;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A JSONException leaves the object holding only the keys put before it.
        try {
            json.put("timestamp", timestamp);
            json.put("level", level);
            json.put("message", message);
            json.put("user", user);
            json.put("packageName", packageName);
            json.put("className", className);
            json.put("lineNumber", lineNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public String getComponent() {
        return component;
    }
    /**
     * Returns the level lower-cased, while toJson writes it as given, upper-case as
     * FileBasedLogger passes it.
     */
    public String getLevel() {
        return level.toLowerCase();
    }
}
