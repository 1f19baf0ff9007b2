/*
 * Stand-in for the game engine's pcore layer (outside code that no registry serves): a plain
 * in-memory replacement with only the members that serverex and the game stand-in call.
 */
package pcore.db;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Trace {

    private static final Logger logger = LoggerFactory.getLogger(Trace.class);

    public static void info(String msg) {
        logger.info(msg);
    }

    public static void warn(String msg) {
        logger.warn(msg);
    }

    public static void error(String msg) {
        logger.error(msg);
    }

    public static void error(String msg, Throwable e) {
        logger.error(msg, e);
    }

    public static void error(Throwable e) {
        logger.error(String.valueOf(e), e);
    }
}
