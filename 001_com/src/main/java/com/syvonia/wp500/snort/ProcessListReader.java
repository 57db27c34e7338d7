/*
 * Lists running processes by parsing the output of "ps aux" and sorts them against an allow list
 * of command lines read from a JSON config file. getProcessList reads the config first. It then
 * turns each ps row into a JSON object keyed by the header row and places it in the white or black
 * list by exact match on the full COMMAND text. The request's process_type chooses the result:
 * both lists, or the count of unmatched processes together with the ps exit code.
 */
package com.syvonia.wp500.snort;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProcessListReader {
	
	private static ProcessListReader instance = null;
	/**
	 * Expected to hold a JSON object whose specificCommands array lists the allowed command lines.
	 */
	static String processFilePath = "/usr/bin/process_command.json";
	private static Logger logger = Logger.getLogger(ProcessListReader.class);
	
	public static ProcessListReader getInstance() {

		if(instance == null) {
			instance = new ProcessListReader();
		}
		return instance;
	}
	
	 /**
	  * user is passed only to the file logger.
	  */
	 public JSONObject getProcessList(JSONObject json,String user) throws JSONException {
	       
		JSONObject jsonResult = new JSONObject();
		
    	// A missing or unreadable config yields an empty list, so every process then lands in the
    	// black list.
    	List<String> specificCommands = readSpecificCommandsFromConfig(processFilePath,user);
    	String processType = "";
    	
	    try {
	        // A missing process_type leaves it empty, which matches neither branch below, so only
	        // exitCode, status and msg are returned.
	        processType = json.getString("process_type");
	    } catch (JSONException e1) {
	        e1.printStackTrace();
	    }

	    JSONArray availableProcesses = new JSONArray();
	    JSONArray nonAvailableProcesses = new JSONArray();
	   
	    try {
	        ProcessBuilder processBuilder = new ProcessBuilder("ps", "aux");
	        Process process = processBuilder.start();
	        
	        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line;
	        List<String> headers = new ArrayList<>();

	        while ((line = reader.readLine()) != null) {
	            String[] processInfo = line.trim().split("\\s+");
	          
	            // The first line read is the ps header row (USER, PID, %CPU and so on); its names
	            // become the keys for every later row, matched by position.
	            if (headers.isEmpty()) {
	                headers.addAll(Arrays.asList(processInfo));
	            } else {
	                JSONObject processObject = new JSONObject();

	                for (int i = 0; i < headers.size(); i++) {
	                    if (i < processInfo.length) {
	                        // COMMAND is the last column, so fields "/usr/bin/python3", "app.py",
	                        // "-v" from that position onward are stored as "/usr/bin/python3
	                        // app.py -v". Runs of spaces inside the command collapse to one.
	                        if (headers.get(i).equals("COMMAND")) {
	                            // The command column may contain spaces, so join the remaining fields
	                            StringBuilder command = new StringBuilder();
	                            for (int j = i; j < processInfo.length; j++) {
	                                command.append(processInfo[j]).append(" ");
	                            }
	                            processObject.put("COMMAND", command.toString().trim());
	                            break;
	                        } else {
	                            processObject.put(headers.get(i), processInfo[i]);
	                        }
	                    } else {
	                        // A row with fewer fields than headers gets empty strings for the
	                        // missing columns.
	                        processObject.put(headers.get(i), "");
	                    }
	                }

	              
	                String command = processObject.optString("COMMAND", "");
	                
	                // Exact, case-sensitive match on the whole joined command, arguments included.
	                if (specificCommands.contains(command)) {	 
	                	availableProcesses.put(processObject);
	                } else {
	                	nonAvailableProcesses.put(processObject);
	                }
	            }
	        }
	        reader.close();
	        process.getErrorStream().close();
	        process.getOutputStream().close();
	        
	        // process_list returns before waitFor, so its result carries no exitCode.
	        if("process_list".equals(processType)) {
	        	jsonResult.put("white_list_process", availableProcesses);
	        	jsonResult.put("black_list_process", nonAvailableProcesses);
	        	jsonResult.put("status", "success");
	        	jsonResult.put("msg", "Successfully fetched process list.");
	        	logger.info("Successfully fetched process list.");
	        	return jsonResult;
	        }
	        
	        if("process_count".equals(processType)) {
	        	jsonResult.put("black_list_process", nonAvailableProcesses.length());
	        
	        }

	        // ps output has already been read to end of stream, so ps cannot block on a full
	        // output pipe while this waits.
	        int exitCode = process.waitFor();
	        
	        jsonResult.put("exitCode", exitCode);
	        jsonResult.put("status", "success");
	    	jsonResult.put("msg", "Successfully fetched process list.");
	        
	    } catch (IOException | InterruptedException | JSONException e) {
	        e.printStackTrace();
	        jsonResult.put("status", "fail");
	    	jsonResult.put("msg", "Failed to fetch process list.");
	    	logger.error("Failed to fetch process list.");
	    	FileBasedLogger.error("Security", "Failed to fetch process list."+e, user);
	    }
	    
	    return jsonResult;
	}
	
    private List<String> readSpecificCommandsFromConfig(String configFile,String user) {
        List<String> specificCommands = new ArrayList<>();
        
        // try-with-resources closes the reader whether or not parsing succeeds.
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
        	
            JSONObject jsonConfig = new JSONObject(new JSONTokener(reader));
            JSONArray commandsArray = jsonConfig.getJSONArray("specificCommands");
            
            for (int i = 0; i < commandsArray.length(); i++) {
                specificCommands.add(commandsArray.getString(i));
            }
            
        } catch (IOException | JSONException e) {
        	logger.error("Error occurred while reading specific commands from config file: " + configFile);
        	FileBasedLogger.error("Security", "Error occurred while reading specific commands from config file: " + configFile, user);
            e.printStackTrace();
        }
        
        return specificCommands;
    }
}
