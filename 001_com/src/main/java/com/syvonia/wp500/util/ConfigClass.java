/*
 * Reads single values from a properties file whose location depends on the detected operating
 * system. getInstance creates the object once, and its constructor sets the static file_path.
 * readConfigName then opens and parses the whole file on every call, so later edits to the file
 * are seen without a restart.
 */
package com.syvonia.wp500.util;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigClass {

	private static final Logger logger = Logger.getLogger(ConfigClass.class);
	private static ConfigClass instance;
	
	public static final String LINUX_FILE_PATH 		= "/usr/bin/serverConfig.properties";
	public static final String WIN_FILE_PATH 		= "serverConfig.properties";
	public static 		String file_path 			= null;
	
	private ConfigClass(){
		// Only Linux gets the absolute path. Windows and any unrecognised OS use the relative
		// name, which resolves against the working directory.
		file_path =(Environment.getEnvironment()==Environment.WIN)?WIN_FILE_PATH:(Environment.getEnvironment()==Environment.LINUX)?LINUX_FILE_PATH:WIN_FILE_PATH;
		logger.debug("file_path of properties= "+file_path);
	}
	
	public static ConfigClass getInstance(){
		if(null == instance){
			synchronized (ConfigClass.class) {
				instance = new ConfigClass();
			}
		}
		return instance;
	}
	
	
	public String readConfigName(String para_name){
		
		InputStream input = null;
		Properties prop=null;
		try {
		input = new FileInputStream(file_path);
		
		// load a properties file
		prop = new Properties();
		prop.load(input);
		// A key that is present with an empty value returns "", not null. Null means the key is
		// missing or the read failed, and both cases are logged.
		if(prop.getProperty(para_name)!=null)
		{
			return prop.getProperty(para_name);
		}
		else
		{
			logger.error("Property not found in Config file:>>"+para_name);
			FileBasedLogger.error("Application","Property not found in Config file:>>"+para_name,"system");
			return null;
		}

		} catch (Exception e) {
		logger.error("ConfigClass" ,e);
		FileBasedLogger.error("Application","Erroe while reading config class : "+e.getLocalizedMessage(),"system");
		return null;
		} finally{
		if (input != null) {
		try {
		input.close();
		prop.clear();
		} catch (IOException e) {
		logger.error("ConfigClass", e);
		FileBasedLogger.error("Application","Erroe while reading config class : "+e.getLocalizedMessage(),"system");
		}
		}
		}
		}
	
	
	
	
}
