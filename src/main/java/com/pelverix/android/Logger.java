/*
 * Keeps every log message in an in-memory history of the newest 500 timestamped entries, and also
 * writes it to Logcat under one tag when logging is enabled. The enabled flag lives in shared
 * preferences: init reads it and setLoggingEnabled rewrites it, so it survives restarts. All
 * static logging methods do nothing until init has created the singleton.
 */
package com.pelverix.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class Logger {

	/**
	 *  This class is a singleton
	 */
	private static Logger instance = null;
	private boolean enabled = false;
	private ArrayList<String> history = null;
	
	private Logger(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("NPPrefrences", Activity.MODE_PRIVATE);
		// Defaults to off when the preference was never written.
		boolean shouldLog = prefs.getBoolean("npShouldLog", false);
		// Writes the value just read back, so the stored flag and the field agree from the start.
		this.persistLogging(context, shouldLog);
	}
	
	public static Logger getInstance() {
		return instance;
	}
	
	public static void init(Context context) {
		if (instance == null) {
			instance = new Logger(context);
		}
	}
	
	private void persistLogging(Context context, boolean enabled) {
		this.enabled = enabled;
		if (context != null) {
			// commit writes synchronously, so the new flag is stored before this returns.
			context.getSharedPreferences("NPPrefrences", Activity.MODE_PRIVATE).edit().putBoolean("npShouldLog", enabled).commit();
		}
	}
	
	private void appendLog(LogLevel level, String message) {
		if (this.history == null) {
			// Created on the first message, so getLogHistory returns null until something is
			// logged.
			this.history = new ArrayList<String>(500); // 500 log entries
		}
		if (this.history.size() == 500) {
			// Dropping index 0 before each add at the cap keeps exactly the newest 500 entries,
			// oldest first.
			this.history.remove(0); // remove the oldest entry
		}
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		// Timestamps are in UTC with milliseconds and a numeric zone offset, whatever the device
		// zone.
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		String datetime = dateFormatter.format(new Date());
		String logLevel = level.name();
		
		// Each entry takes the form "[time - LEVEL] message".
		this.history.add("[" + datetime + " - " + logLevel + "] " + message);
	}
	
	enum LogLevel {
		INFO,
		DEBUG,
		WARNING,
		VERBOSE,
		ERROR,
	};
	
	public static void info(String message) {
		Logger logger = Logger.getInstance();
		if (logger != null) {
			if (logger.enabled) {
				// Only info splits long text, into pieces of 4096 characters. For example, a
				// 9000-character message prints as characters 0 to 4096, 4096 to 8192 and 8192 to
				// 9000.
				if (message.length() > 4096) {
				    for (int i = 0; i <= message.length() / 4096; i++) {
				    	int start = i * 4096;
				    	int end = (i + 1) * 4096;
				    	end = end > message.length() ? message.length() : end;
				    	Log.i("Nextpeer", message.substring(start, end));
				    }
				} else {
					Log.i("Nextpeer", message);
				}
			}
			// The history always gets the whole message, whether or not Logcat output is enabled.
			logger.appendLog(LogLevel.INFO, message);
		}
	}
	
	public static void setLoggingEnabled(boolean enabled) {
		Logger logger = Logger.getInstance();
		if (logger != null) {
			// Persists through the context held by Nextpeer; before init this does nothing.
			logger.persistLogging(Nextpeer.getInstance().getContext(), enabled);
		}
	}
	
	public static void error(String message) {
		Logger logger = Logger.getInstance();
		if (logger != null) {
			if (logger.enabled) {
				Log.e("Nextpeer", message);
			}
			logger.appendLog(LogLevel.ERROR, message);
		}
	}
	
	public static void warning(String message) {
		Logger logger = Logger.getInstance();
		if (logger != null) {
			if (logger.enabled) {
				Log.w("Nextpeer", message);
			}
			logger.appendLog(LogLevel.WARNING, message);
		}
	}
	
	public static void debug(String message) {
		Logger logger = Logger.getInstance();
		if (logger != null) {
			if (logger.enabled) {
				Log.d("Nextpeer", message);
			}
			logger.appendLog(LogLevel.DEBUG, message);
		}
	}
	
	public static void verbose(String message) {
		Logger logger = Logger.getInstance();
		if (logger != null) {
			if (logger.enabled) {
				Log.v("Nextpeer", message);
			}
			logger.appendLog(LogLevel.VERBOSE, message);
		}
	}
	
	/**
	 * Joins the entries oldest first, each followed by a newline.
	 */
	public String getLogHistory() {
		String log = null;
		
		if (this.history != null) {
			StringBuilder strings = new StringBuilder();
			for (String entry : this.history) {
				strings.append(entry);
				strings.append("\n");
			}
			log = strings.toString();
		}
		
		return log;
	}
}
