package com.welvitro.util;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;

/**
 * Logging helpers.
 */
public class LoggingUtils {

	/** Logs each entry at debug level. */
	public static void logMap(Log log, Map<String, ?> map) {
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			log.debug("  " + entry.getKey() + " = " + entry.getValue());
		}
	}

	/** Logs each property at debug level. */
	public static void logProperties(Log log, Properties props) {
		for (String name : props.stringPropertyNames()) {
			log.debug("  " + name + " = " + props.getProperty(name));
		}
	}

	/** Sets the java.util.logging level of the class's logger and returns the level it had. */
	public static Level setLogLevel(Class<?> type, Level level) {
		Logger logger = Logger.getLogger(type.getName());
		Level previous = logger.getLevel();
		logger.setLevel(level);
		return previous;
	}
}
