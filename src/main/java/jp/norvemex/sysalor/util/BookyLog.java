/*
 * Wraps one shared SLF4J logger in static methods for each level, each offered with and without a
 * Throwable.
 */
package jp.norvemex.sysalor.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookyLog {
	
	/**
	 * Stays null until createLogger runs. Until then every logging method drops its message
	 * without any error.
	 */
	private static Logger mLogger = null;
	
	/**
	 * Creates the logger only on the first call; later calls keep the existing instance.
	 */
	public static void createLogger(){
		if(mLogger == null){
			mLogger = LoggerFactory.getLogger(BookyLog.class);
		}
	}
	
	/**
	 * Every method forwards its arguments unchanged to the same level on the logger.
	 */
	public static void debug(String msg, Throwable t) {
		if(mLogger != null){
			mLogger.debug(msg, t);
		}
    }
	
	public static void debug(String msg) {
		if(mLogger != null){
			mLogger.debug(msg);
		}
    }
	
	public static void error(String msg, Throwable t) {
		if(mLogger != null){
			mLogger.error(msg, t);
		}
    }
	
	public static void error(String msg) {
		if(mLogger != null){
			mLogger.error(msg);
		}
    }
	
	
	public static void info(String msg, Throwable t) {
		if(mLogger != null){
			mLogger.info(msg, t);
		}
    }
	
	public static void info(String msg) {
		if(mLogger != null){
			mLogger.info(msg);
		}
    }
	
	public static void trace(String msg, Throwable t) {
		if(mLogger != null){
			mLogger.trace(msg, t);
		}
	}
	
	public static void trace(String msg) {
		if(mLogger != null){
			mLogger.trace(msg);
		}
	}
	
	public static void warn(String msg, Throwable t) {
		if(mLogger != null){
			mLogger.warn(msg, t);
		}
	}
	
	public static void warn(String msg) {
		if(mLogger != null){
			mLogger.warn(msg);
		}
	}
}
