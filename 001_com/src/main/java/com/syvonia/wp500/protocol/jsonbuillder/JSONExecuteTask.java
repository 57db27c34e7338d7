/*
 * Publishes one broker's JSON templates on each timer tick, filling them with live tag values.
 * Each element of jsonStringArray is JSON text whose string values name tags.
 * getEachStringAndForamtString resolves these through Service.variableTagMap, using
 * processArrayElement for nested arrays, and wraps the result under "read_ver". run sends the
 * results over the broker's client from MqttExecutor.serverlistMap, either as one array message or
 * one message each. When the client is missing or disconnected, or the publish fails with an MQTT
 * error, the payload goes to the store-and-forward database instead.
 */
package com.syvonia.wp500.protocol.jsonbuillder;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.protocol.mqtt.MqttExecutor;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.store_and_forword.StoreAndForwordDbOperations;
import com.syvonia.wp500.store_and_forword.StoreForword;
import com.syvonia.wp500.util.Util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONExecuteTask extends TimerTask{


	
	private static Logger logger = Logger.getLogger(JSONExecuteTask.class);
	
	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	private JSONArray jsonStringArray;
	private String broker_ip;
	private String publish_topic_name;	
	private String publishing_format;
	private String time_format;


	
	public void setBroker_ip(String broker_ip) {
		this.broker_ip = broker_ip;
	}

	public void setPublish_topic_name(String publish_topic_name) {
		this.publish_topic_name = publish_topic_name;
		System.out.println(publish_topic_name);
	}


	public void setPublishing_format(String publishing_format) {
		this.publishing_format = publishing_format;
		System.out.println(publishing_format);
	}

	public void setTime_format(String time_format) {
		this.time_format = time_format;
		System.out.println(time_format);
	}

	public JSONArray getJsonStringArray() {
		return jsonStringArray;
	}

	public void setJsonStringArray(JSONArray jsonStringArray) {
		this.jsonStringArray = jsonStringArray;
	}

	
	
	@Override
	public void run() {
		
		try{
			// Only "array" and "single" (any case) do anything; any other format makes each tick a
			// no-op. One try covers the whole loop, so an element that is not valid JSON ends this
			// tick for the elements after it.
			if(publishing_format.equalsIgnoreCase("array")){
			
				JSONArray finalSendArray = new JSONArray();
				
				for(int i=0;i<jsonStringArray.length();i++){
					
					JSONObject eachJsonObject = new JSONObject(jsonStringArray.getString(i));
					JSONObject eachStringAndForamtString = getEachStringAndForamtString(eachJsonObject);
					
					// Templates lacking unit_id or asset_id come back empty and are left out; if
					// all are empty, nothing is sent or stored.
					if(eachStringAndForamtString.length() > 0){
						finalSendArray.put(eachStringAndForamtString);
					}
				}
				
				if(finalSendArray.length() > 0){
					
					// The client is looked up again on every tick, so the task uses whatever
					// client the map holds at that moment.
					MqttClient client = MqttExecutor.serverlistMap.get(broker_ip);
					if(client != null && client.isConnected()){
						publish(client,publish_topic_name,finalSendArray.toString(),broker_ip);
					}else{
						
						// The whole array becomes one stored record, stamped by Util.checkISToUTC
						// with the broker's time format.
						StoreForword s = new StoreForword();
						s.setDate_time(Util.checkISToUTC(time_format));
						s.setData_string(finalSendArray.toString());
						s.setBroker_ip_address(broker_ip);
						s.setPublish_topic(publish_topic_name);
						logger.debug("Live data Msg not Published deu to Client Disconnected  : "+s);
						StoreAndForwordDbOperations.getInstance().addStoreForwordData(s);
					}
				}
			}else if(publishing_format.equalsIgnoreCase("single")){
				// Each template is resolved and sent on its own, so three templates give three
				// messages per tick, each an object with a read_ver key.
				for(int i=0;i<jsonStringArray.length();i++){
					
					JSONObject singleObj = new JSONObject(jsonStringArray.getString(i));
					
					JSONObject eachJsonObject = getEachStringAndForamtString(singleObj);
					if(eachJsonObject.length()>0){
						MqttClient client = MqttExecutor.serverlistMap.get(broker_ip);
						if(client != null && client.isConnected()){
							publish(client,publish_topic_name,eachJsonObject.toString(),broker_ip);
						}else{
							
							StoreForword s = new StoreForword();
							s.setDate_time(Util.checkISToUTC(time_format));
							s.setData_string(eachJsonObject.toString());
							s.setBroker_ip_address(broker_ip);
							s.setPublish_topic(publish_topic_name);
							logger.debug("Live data Msg not Published deu to Client Disconnected : "+s);
							StoreAndForwordDbOperations.getInstance().addStoreForwordData(s);
						}
					}
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			logger.error("Error While publishing JSON String : "+e);
			FileBasedLogger.error("Application", "Error While publishing JSON String : " + e, "system");
		}
	}

	/**
	 * The payload is the text's bytes in the platform default charset, sent with QoS 2.
	 */
	private void publish(MqttClient client,String topic,String content,String ip){

		MqttMessage message = new MqttMessage();
		message.setPayload(content.getBytes());
		message.setQos(2);
		try{
			
			// The connection is checked again because it can drop after the caller's check. If the
			// publish call itself throws an MQTT error, the content is stored for forwarding.
			if(client.isConnected()){
				client.publish(topic, message);
			}else{
				storeForForward(topic, content, ip);
			}
		}catch(MqttPersistenceException e){
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while publishing jsonString : " + e, "system");
			storeForForward(topic, content, ip);
		} catch (MqttException e) {
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while publishing jsonString : " + e, "system");
			storeForForward(topic, content, ip);
		}catch(Exception e){
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while publishing jsonString : " + e, "system");
		}
	}
	
	
	/**
	 * Failures here are only logged, so a failed insert leaves the payload neither sent nor
	 * stored.
	 */
	private void storeForForward(String topic, String content, String ip){
		try{
			StoreForword s = new StoreForword();
			s.setDate_time(Util.checkISToUTC(time_format));
			s.setData_string(content);
			s.setBroker_ip_address(ip);
			s.setPublish_topic(topic);
			logger.debug(" live data Msg not Published so inserting into db : "+s);
			StoreAndForwordDbOperations.getInstance().addStoreForwordData(s);
		}catch(Exception e){
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while storing jsonString : " + e, "system");
		}
	}
	
	/**
	 * Returns {} unless the template has both unit_id and asset_id, or when any step throws, such
	 * as an array element that is not an object. Example:
	 * {"unit_id":"U1","asset_id":"A1","temp":"T1","x":"NOPE"}, with T1 in the tag map and NOPE
	 * absent, gives {"read_ver":{"temp":T1's
	 * value,"unit_id":"U1","asset_id":"A1","date_time":...}}.
	 */
	private JSONObject getEachStringAndForamtString(JSONObject eachJsonObject) {
		JSONObject finalEachObj = new JSONObject();
		try {
			JSONObject eachObj = new JSONObject();
			
			// In the output, these keys hold the literal strings from the template, written by the
			// copy loop after the tag lookup.
			List<String> dynamicKeys = Arrays.asList("unit_id", "asset_id", "EQUIPID", "MSGTYP", "CUSTID");
			if (eachJsonObject.has("unit_id") && eachJsonObject.has("asset_id")) {
				
			    Iterator<String> keys = eachJsonObject.keys();
			    
			    while (keys.hasNext()) {
			        String key = keys.next();
			        Object keyValue = eachJsonObject.get(key);
			        
			        if (dynamicKeys.contains(key.toLowerCase())) {
			            continue;
			        }

			        // An array value is kept even when every element resolves to nothing, giving
			        // an empty array; numbers, booleans and nested objects are dropped.
			        if (keyValue instanceof JSONArray) {
			            
			            JSONArray jsonArray = (JSONArray) keyValue;
			            JSONArray resultArray = new JSONArray();
			            
			            for (int i = 0; i < jsonArray.length(); i++) {
			                JSONObject arrayElement = jsonArray.getJSONObject(i);
			                JSONObject processedObj = processArrayElement(arrayElement);
			                if (processedObj.length() > 0) {
			                    resultArray.put(processedObj);
			                }
			            }

			            eachObj.put(key, resultArray);
			        } else if (keyValue instanceof String) {
			        	
			            String keyValueStr = (String) keyValue;
			            
			            // A string value is taken as a tag name, and a name not in the map drops
			            // the key rather than failing.
			            if (Service.variableTagMap.containsKey(keyValueStr)) {
			                try {
			                    Tag tag = Service.variableTagMap.get(keyValueStr);
			                    eachObj.put(key, tag.getValue());
			                } catch (Exception e) {
			                    e.printStackTrace();
			                }
			            } else {
			                logger.debug(keyValueStr + " - key not found in TagMap.");
			            }
			        }
			    }

					for (String dynamicKey : dynamicKeys) {
						if(eachJsonObject.has(dynamicKey)){
							eachObj.put(dynamicKey, eachJsonObject.getString(dynamicKey));
						}
					}
					// unit_id and asset_id were just copied, so eachObj is non-empty here and the
					// timestamp is added.
					if(eachObj.length()>0)
						eachObj.put("date_time", Util.checkISToUTC(time_format));
			}else {
					logger.info("unit_id and asset_id not found.");
				}
				if(eachObj.length() > 0)
					finalEachObj.put("read_ver", eachObj);
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while parsing each String : "+e);
			FileBasedLogger.error("Application", "Error while parsing each String : " + e, "system");
		}

		return finalEachObj;
	}
	/**
	 * Resolves each field of one array element as a tag name and drops names not in the map. If
	 * getString throws for a key, the remaining keys are skipped and the fields resolved so far
	 * are returned.
	 */
	private JSONObject processArrayElement(JSONObject arrayElement) {
	    JSONObject processedObj = new JSONObject();
	    
	    try {
	        Iterator<String> keys = arrayElement.keys();
	        
	        while (keys.hasNext()) {
	            String key = keys.next();
	            String keyValue = arrayElement.getString(key);
	            if (Service.variableTagMap.containsKey(keyValue)) {
	                try {
	                    Tag tag = Service.variableTagMap.get(keyValue);
	                    processedObj.put(key, tag.getValue());
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            } else {
	                logger.debug(keyValue + " - key not found in TagMap.");
	            }
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        logger.error("Error while processing array element: " + e);
	        FileBasedLogger.error("Application", "Error while processing array element: " + e, "system");
	    }
	    return processedObj;
	}


	
}
