/*
 * Static wrapper that sends every call to one slf4j logger named after this class. It passes the
 * format and arguments through unchanged, so {} placeholders and a trailing Throwable keep slf4j's
 * usual handling.
 */
package com.gallenia.serverex.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {

    private static final Logger logger = LoggerFactory.getLogger(Log.class);

    public static void debug(String format, Object... argArray){
        logger.debug(format, argArray);
    }

    public static void info(String format, Object... argArray){
        logger.info(format, argArray);
    }

    public static void warn(String format, Object... argArray){
        logger.warn(format, argArray);
    }

    public static void error(String format, Object... argArray){
        logger.error(format, argArray);
    }
}
