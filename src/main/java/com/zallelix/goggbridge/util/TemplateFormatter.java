package com.zallelix.goggbridge.util;

import android.text.TextUtils;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public final class TemplateFormatter {
	private static final String CLASS_TAG = TemplateFormatter.class.getSimpleName();
	private static final String ELLIPSE = "...";

	//List of possible formatter templates
	public static String nolinks (String text) {
		// Removes opening and closing anchor tags but keeps the link text between them.
		return text.replaceAll("<[/]?a[^>]*>", "");
	}

	public static String html(String text) {
		return TextUtils.htmlEncode(text);
	}

	public static String removeLastChar(String text) {
		// Null or "" yields "" instead of throwing.
		return TextUtils.isEmpty(text) ? "" : text.substring(0, text.length()-1);
	}

	public static String decodeHtml(String text) {
		return URLDecoder.decode(text);
	}

	public static String url(String text) {
		return URLEncoder.encode(text);
	}

	public static String upper(String text) {
		return text.toUpperCase();
	}

	public static String lower(String text) {
		return text.toLowerCase();
	}

	public static String first(String text) {
		return TextUtils.isEmpty(text) ? "" : text.substring(0,1);
	}
	
	public static String escapeJson(String str)
	{
		if(TextUtils.isEmpty(str))
			return "";
		// Backslashes must be doubled before quotes are escaped, or the backslash added for each
		// quote would be doubled again.
		str = str.replace("\\", "\\\\");
		str = str.replace("\"", "\\\"");
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String last(String text) {
		return TextUtils.isEmpty(text) ? "" : text.substring(text.length() - 1,text.length());
	}

	public static final String left(String origString, String args) {
		int left = 0;
		if(TextUtils.isEmpty(args)) {
			left = 0;
		} else {
			left = Integer.parseInt(args);
		}
		// A count above the length is clamped to the whole string; a negative count throws.
		return origString.substring(0, left > origString.length()? origString.length() : left);
	}

	public static final String right(String origString, String args) {
		int right = 0;
		if(TextUtils.isEmpty(args)) {
			right = 0;
		} else {
			right = Integer.parseInt(args);
		}
		right = right > origString.length()? origString.length() : right;
		// For example "abcdef" with "2" gives "ef"; an empty argument gives "".
		return origString.substring(origString.length()-right);
	}
	
	/** Capitalizes the first character of every word in the String. Example: goggle tv bridge -> Goggle Tv Bridge.
	 * @param input: The {@link String} to capitalize
	 * @return: A capitalized String
	 */
	public static String capitalize(String input) {

		// Change the string into a series of tokens that are then parsed apart to capitalize each one.
		StringTokenizer stringTokenizer = new StringTokenizer(input, " ", true);
		StringBuilder returnValue = new StringBuilder();

		while(stringTokenizer.hasMoreTokens()) {
			String token = stringTokenizer.nextToken();

			returnValue.append(String.format("%s%s", Character.toUpperCase(token.charAt(0)) , token.substring(1) ));

		}
		return returnValue.toString();
	}
	
	public static String text(String text) {
		return text;
	}
	
	/**
	 * Truncate a text string at the number of characters in args, cutting back
	 * to the last whole word and appending an ellipsis.
	 */
	public static String truncate(String text, String args) {
		if(!TextUtils.isEmpty(text)) {
			text = text.trim();
		}

		// args must be a valid integer; otherwise this throws before any text check.
		int numString = Integer.parseInt(args); //number of characters to truncate at
		// A null text throws here, since the null check only comes on the next line.
		int length = text.length();
		
		if(TextUtils.isEmpty(text) || length < numString) {		
			return text;
		}
		
		if(length == 0) {
			text = ELLIPSE;
		} else {
			text = text.substring(0, numString);

			//we apparently need to find the last word
			if (text.charAt(numString-1) != ' ') {
				int index = text.lastIndexOf(' ');
				if (index != -1) {
					text = text.substring(0,index);
				}
			}
			text = text.trim() + ELLIPSE;
		}
		
		return text;
	}
	
	public static String ifNotEmpty(String text, String args) {
		if(!TextUtils.isEmpty(text)) {
			// Non-empty text is replaced by args, which lets a template print fixed text only when
			// a value exists.
			text = args;
		}
		return text;
	}

	public static String ifEmpty(String text, String args) {
		if(TextUtils.isEmpty(text)) {
			text = args;
		}
		return text;
	}

	/** @return "display:none" if input is blank, else "display:inline"
	 */
	public static String cssinline(String input) {
		input = TextUtils.isEmpty(input) ? "display:none" : "display:inline";
		return input;
	}
	
	/** @return "display:none" if input is blank, else "display:block"
	 */
	public static String cssblock(String input) {
		input = TextUtils.isEmpty(input) ? "display:none" : "display:block";
		return input;
	}

	/** Returns the interval between the current time and the given date, adjusted by the device time zone offset.
	 @param clientSetInputDate The input date that  is set  by client.
	 @param dateFormatS: The format used to parse the input date
	 @return: The interval as formatted by {@link TimeUtils#millisToLongDHMS}, or null if the date could not be parsed
	 */
	public static String formatIntervalSinceDate(String clientSetInputDate,String dateFormatS) {
		
		String updatedInput = parseDate(clientSetInputDate, dateFormatS);

		if( updatedInput == null ) {
			return null;
		}
		//get the curent device time zone 
		 TimeZone tz = Calendar.getInstance().getTimeZone();
		 // Parsed as int, so dates after early 2038 overflow and throw NumberFormatException.
		 long milliSecondsFromParsedDateWithUTCParsed = Integer.parseInt(updatedInput) * 1000l;
		 long gmtDateTimeInsecond=tz.getOffset(milliSecondsFromParsedDateWithUTCParsed);
		 //parse date + offset
		 long clientSetInputDateSeconds = gmtDateTimeInsecond +System.currentTimeMillis() - (Integer.parseInt(updatedInput) * 1000l); 
		return TimeUtils.millisToLongDHMS(clientSetInputDateSeconds);
	}

	/** Parses a date and returns the date in seconds
	 * @param dateString: The String value representing the date
	 * @param dateFormatS: The format of the date to convert. Example EEE, dd MMM yyyy HH:mm:ss z
	 * @return: The date in seconds as a String, or null if it could not be parsed
	 */
	public static String parseDate(String dateString, String dateFormatS) {
		
		String datInSecond = null;
		try {
			//Uses the DateUtils to parse the string into the date
			Date date = DateUtils.parseDate(dateString, new String[] {dateFormatS});
	
			long longValue = date.getTime();
			//returns in seconds
			datInSecond = String.valueOf(longValue/1000);
		} catch (DateParseException e) {
			LogMgr.warn(CLASS_TAG, e);
		}
		return datInSecond;
	}

	/** Formats a Date value as a String using the passed in format.
	 * @param dateValue: The String value representing the date value in seconds to format
	 * @param format: The format of the date to convert. Example EEE, dd MMM yyyy HH:mm:ss z. 
	 * NOTE: If the device's timezone is not set, this WILL be wrong.
	 * @return: The formatted date, or the original value if it could not be formatted
	 */
	public static String formatDate(String dateValue, String format) {
		String newDateValue = dateValue;
		try {
			// Input is epoch seconds; anything unparsable, or an invalid pattern, returns the
			// input unchanged.
			Date date = new Date(Long.parseLong(newDateValue) * 1000); //turn into milliseconds
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.setTimeZone(Calendar.getInstance().getTimeZone()); //set the timezone to the local value
			newDateValue = sdf.format(date);
		} catch (Exception e) {
			if (LogMgr.isLoggable(Log.INFO)) {
				LogMgr.info(CLASS_TAG, e);
			}
		}
		return newDateValue;
	}
	
	/** Adds the given integers together and passes back as a string value
	 * @param expRemain: The String value representing with one of the terms in the addition equation
	 * @param index: The String value representing with one of the terms in the addition equation
	 * @return: A String value of the two values added together
	 */
	public static String add(String expRemain, String index) {
		return String.valueOf(Util.zeroIfNotValid(expRemain) + Util.zeroIfNotValid(index));
	}
	
	/** Subtracts the given integers together and passes back as a string value
	 * @param expRemain: The String value representing with one of the terms in the subtraction equation
	 * @param index: The String value representing with one of the terms in the subtraction equation
	 * @return: A String value of the two values subtracted together
	 */
	public static String sub(String expRemain, String index) {
		return String.valueOf(Util.zeroIfNotValid(expRemain) - Util.zeroIfNotValid(index));
	}
	
	/** Multiplies the given integers together and passes back as a string value
	 * @param expRemain: The String value representing with one of the terms in the multiplication equation
	 * @param index: The String value representing with one of the terms in the multiplication equation
	 * @return: A String value of the two values multiplied together
	 */
	public static String mul(String expRemain, String index) {
		return String.valueOf(Util.zeroIfNotValid(expRemain) * Util.zeroIfNotValid(index));
	}
	
	/** Divides the given integers together and passes back as a string value
	 * @param expRemain: The String value representing with one of the terms in the division equation
	 * @param index: The String value representing with one of the terms in the division equation
	 * @return: A String value of the two values divided together
	 */
	public static String div(String expRemain, String index) {
		String value = "0";
		int divisor = Util.zeroIfNotValid(index);
		if (divisor != 0) {
			// Division and mod by zero, or by an invalid number, give "0" instead of throwing.
			value = String.valueOf(Util.zeroIfNotValid(expRemain) / divisor);
		}
		return value;
	}	

	/** Takes the given integers and performs a mod operation on them and passes back as a string value
	 * @param expRemain: The String value representing with one of the terms in the mod equation
	 * @param index: The String value representing with one of the terms in the mod equation
	 * @return: A String value of the two valued being mod'd together
	 */
	public static String mod(String expRemain, String index) {
		String value = "0";

		int divisor = Util.zeroIfNotValid(index);
		if (divisor != 0) {
			value = String.valueOf(Util.zeroIfNotValid(expRemain) % divisor);
		}
		
		return value;
	}
	
	public static String stripHtml(String html)
	{
		return HtmlUtil.unescapeHTML(html.replaceAll("\\<.*?\\>", " ").trim());
	}
	
	public static String blockID(String text)
	{
		Block block = AppResource.getInstance().getBlockWithName(text);
		return (block == null ? "" : block.getBlockID());
	}

	public static String viewID(String text)
	{
		return AppResource.getInstance().getViewIdByViewName(text);
	}

	public static String blockIdByOs(String blockNameText)
	{
        // Text comes as a comma separated list assuming OS options
		String blockName = blockNameText.split(",")[1]; //the Android entry is at index 1
		return AppResource.getInstance().getBlockWithName(blockName).getBlockID();
}

	public static String blockId(String text)
	{
		// Throws NullPointerException when no block has that name, unlike blockID, which returns
		// "".
		return AppResource.getInstance().getBlockWithName(text).getBlockID();
	}		

	public static String appUpdateAvailable(String text)
	{
		// Comma delimited values in the following order: version, minimum OS version, epoch after which to prompt
		String returnValue = "no";
		String[] components = text.split(",");

		// If the components do not exist in the proper number then stop
		if(components.length!=3) {
			return returnValue;
		}

		// Check the update version against the current version of this device
		String updateValu = components[0];
		int updateVersion = explodeAppVersion(updateValu);
		int currentVersion = explodeAppVersion(TemplateExpander.sys("versionClean"));

		// Check OS version of the device against the OS version needed for the update
		String minOSVal = components[1];
		// Both OS versions must parse as floats; a release string like "4.0.3" throws
		// NumberFormatException.
		float minOSVersion = new Float(minOSVal); // minOSVersion
		float currentOSVersion = new Float(TemplateExpander.sys("osVersion"));  // currentOSVersion

		String bugAfterVal = components[2];
		int bugAfterEpoch = Integer.parseInt(bugAfterVal);
		int currentTimeInGMT = (int)(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()/1000);

		// All three must hold: a newer version is offered, the device meets the minimum OS, and
		// the prompt epoch has passed.
		boolean needsUpdate = (currentVersion < updateVersion) && (currentOSVersion >= minOSVersion) && (bugAfterEpoch < currentTimeInGMT);

		// This method expects a string value
		returnValue = (needsUpdate? "yes" : "no");

		return returnValue;
	}
	
	private static int explodeAppVersion(String appVersion)
	{
		 // Explode the version string into its separate components
		  String[] strings = appVersion.split("\\.");

		  int major = 0;
		  int minor = 0;
		  int build = 0;

		  // Determine how many components are available for use. The case statements use a fall through 
		  // style to get to the proper match.  The first match is build then minor then major.
		  
		  switch(strings.length) {
		  // Intentional fall-through: each case also fills every lower-index part.
		  case 3:
			  build = Util.zeroIfNotValid(strings[2]);
		  case 2:
			  minor = Util.zeroIfNotValid(strings[1]);
		  case 1:
			  major = Util.zeroIfNotValid(strings[0]);
		  }

		  // Convert the version string into an easier to compare number
		  return (major * 1000000) + (minor * 1000) + build;
	 }
}
