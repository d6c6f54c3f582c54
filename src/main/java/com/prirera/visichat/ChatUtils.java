/*
 * Static helpers: buildError packs level, code and argument into the map sent with onError,
 * nowMillis gives epoch milliseconds, and todayString gives the local date as day-month-year.
 */
package com.prirera.visichat;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class ChatUtils {
	public static HashMap buildError(String level, String code, String arg) {
	    HashMap error = new HashMap();
	    error.put("level", level);
	    error.put("code", code);
	    error.put("arg", arg);
	    return error;
	}
	
	public static long nowMillis() {
	    Date date = new Date();
	    return date.getTime();
	}
	
	public static String todayString() {
		Calendar calendar = Calendar.getInstance();
	    int year = calendar.get(Calendar.YEAR);
	    // Calendar months start at 0, hence the +1. Fields are not zero-padded, so day 5 prints as
	    // 5.
	    int month = calendar.get(Calendar.MONTH) + 1;
	    int day = calendar.get(Calendar.DAY_OF_MONTH);
	    return day + "-" + month + "-" + year;
	}
}
