/*
 * Republishes stored records to MQTT brokers on each run. It fetches records from
 * StoreAndForwordDbOperations and looks up each record's broker address in
 * MqttExecutor.serverlistMap. Only when that client is present and connected is the record
 * published to its topic at QoS 2 and then deleted from the store. Records whose broker is missing
 * or disconnected stay stored and are fetched again on a later run. A 2-second pause follows every
 * record, so 30 records hold one run for at least 60 seconds, the executor's period.
 */
package com.syvonia.wp500.store_and_forword;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.protocol.mqtt.MqttExecutor;

import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class StoreAndForwordTimer extends TimerTask {

	private Logger logger = Logger.getLogger(StoreAndForwordTimer.class);
	private StoreAndForwordDbOperations saf = StoreAndForwordDbOperations.getInstance();
	
	@Override
	public void run() 
	{
		try
		{
			List<StoreForword> storeList = saf.fetchLatestEvents();
			if(!storeList.isEmpty())
			{
				for(int i= 0;i<storeList.size();i++)
				{
					StoreForword storeForword = storeList.get(i);
					String broker_ip_address = storeForword.getBroker_ip_address();
					String publish_topic  =  storeForword.getPublish_topic();
					String data_string = storeForword.getData_string();
					String date_time = storeForword.getDate_time();
					int id = storeForword.getId();
					
					// Both checks must pass. A missing key or a disconnected client skips the
					// record without deleting it.
					if(MqttExecutor.serverlistMap.containsKey(broker_ip_address) && MqttExecutor.serverlistMap.get(broker_ip_address).isConnected())
					{
						publish( MqttExecutor.serverlistMap.get(broker_ip_address), publish_topic, data_string, id, broker_ip_address, date_time);
					}
					// The pause applies whether or not the record was published.
					Thread.sleep(2000);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.error("Error while Publishing Store and forword data : "+e);
			FileBasedLogger.error("Application", "Error while Publishing Store and forword data : "+e, "system");
		}
	}
	
	/**
	 * The record is deleted only after client.publish returns without an exception, so a failed
	 * publish leaves the row in place to be retried.
	 */
	private void publish(MqttClient client,String topic, String content,int id,String ip,String date_time)
    {
        MqttMessage message = new MqttMessage();
        // getBytes with no argument encodes the text in the platform's default charset.
        message.setPayload(content.getBytes());
        // QoS 2 is MQTT's exactly-once delivery level.
        message.setQos(2);
			try 
			{
				// Checked again because the connection can drop between the caller's check and
				// this publish.
				if(client.isConnected())
				{
					client.publish(topic,message);
					logger.info("Store forword data published successfully id : "+id+" time : "+date_time);
					// The "initiated" message is logged only on the first successful publish while
					// the shared flag is still false.
					if(!StoreAndForwordExecutor.storeForwardPublishedFlag)
					{
						String message1  = "StoreForward data publishing process initiated at "+date_time+".";
						logger.info(message1);
						FileBasedLogger.info("Application", message1, "system");
						StoreAndForwordExecutor.storeForwardPublishedFlag = true;
					}
					saf.deleteEventById(id);
				}
			
			} 
			catch (MqttPersistenceException e) 
			{
				e.printStackTrace();
				logger.error("Error while publishing Store forword data : "+e);
				FileBasedLogger.error("Application", "Error while publishing Store forword data : "+e, "system");
			} 
			catch (MqttException e) 
			{
				e.printStackTrace();
				FileBasedLogger.error("Application", "Error while publishing Store forword data : "+e, "system");
				logger.error("Error while publishing Store forword data : "+e);
			}catch (Exception e) 
			{
				e.printStackTrace();
				FileBasedLogger.error("Application", "Error while publishing Store forword data : "+e, "system");
				logger.error("Error while publishing Store forword data : "+e);
			}
    }
}
