// Stand-in for the Kingdee Cosmic platform (kd.bos): loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a java.util.logging Logger named after the class; info with an argument replaces every {}
 * with it.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            public void info(String msg) {
                logger.info(msg);
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Throwable t) {
                logger.log(Level.WARNING, msg, t);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            @Override
            public void info(String format, Object arg) {
                logger.info(format.replace("{}", String.valueOf(arg)));
            }
        };
    }
}
