package com.elledor.tb234.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateConversion {
	
	/**
	 * Z writes the offset without a colon, such as +0100, and parse expects the same form. The
	 * format is not thread-safe, so both methods use it one thread at a time.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT 	= new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ");
	
	public static synchronized String convertToIsoTimeString( Date date ) {
		return ISO_DATE_FORMAT.format( date );
	}
	
	/**
	 * Throws ParseException when the start of the text doesn't match the pattern.
	 */
	public static synchronized Date convertFromIsoTimeString( String dateString ) throws ParseException {
		return ISO_DATE_FORMAT.parse( dateString );
	}

}
