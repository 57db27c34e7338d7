package com.syvonia.wp500.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.log4j.Logger;

public class Util {

	private static Logger logger = Logger.getLogger(Util.class);

	/**
	 * Takes the current IST time and shifts it by -05:30, e.g. 05:30:00 gives 00:00:00 and
	 * 03:00:00 gives 21:30:00 of the previous day.
	 */
	public static String convertISTToUTC() {
		// Input date and time in IST
		String inputDateTimeString =getISTTime(); //current IST time

		// Parse input date and time string
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
		// Parses the exact pattern getISTTime emits, so the two patterns must change together.
		LocalDateTime localDateTime = LocalDateTime.parse(inputDateTimeString, formatter);

		// Create ZonedDateTime objects for IST and UTC
		ZoneId sourceZone = ZoneId.of("Asia/Kolkata"); // IST time zone
		ZoneId targetZone = ZoneId.of("UTC"); // UTC time zone

		// Convert local date and time to ZonedDateTime in source time zone (IST)
		ZonedDateTime sourceZonedDateTime = localDateTime.atZone(sourceZone);

		// Convert ZonedDateTime from source time zone (IST) to target time zone (UTC)
		ZonedDateTime targetZonedDateTime = sourceZonedDateTime.withZoneSameInstant(targetZone);

		// Format output date and time in UTC ("dd-MM-yyyy HH:mm:ss")
		DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
		String istDateTimeString = targetZonedDateTime.format(outputFormatter);
		return istDateTimeString;
	}


	public static LocalDateTime getCurrentISTDateTime() {
		// Create ZoneId for IST time zone
		ZoneId istZone = ZoneId.of("Asia/Kolkata");

		// Get current date and time in IST time zone
		ZonedDateTime currentISTZonedDateTime = ZonedDateTime.now(istZone);

		// Extract LocalDateTime from ZonedDateTime
		return currentISTZonedDateTime.toLocalDateTime();
	}



	/**
	 * Formats the current time in the Asia/Kolkata zone as dd-MM-yyyy HH:mm:ss.
	 */
	public static String getISTTime() {

		 LocalDateTime currentDateTime = LocalDateTime.now(ZoneId.of("Asia/Kolkata"));

		 // Format the date and time
		 DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
		 String formattedDateTime = currentDateTime.format(formatter);

		 return formattedDateTime;
	 }


	// Returns the current time in the requested publishing time zone ("IST" or "UTC")
	public static String checkISToUTC(String currentPublishingTimeZone) {
		String currentTime = null;
		try {
			// Other zone names return null. A null argument throws here and is caught, returning
			// "".
			if (currentPublishingTimeZone.equalsIgnoreCase("IST")) {
				currentTime = getISTTime();
			} else if (currentPublishingTimeZone.equalsIgnoreCase("UTC")) {
				currentTime = convertISTToUTC();
			}
		} catch (Exception e) {
			e.printStackTrace();
			currentTime = "";
			logger.error("Error while set time for publishing : " + e.getLocalizedMessage());
		}
		return currentTime;
	}

}
