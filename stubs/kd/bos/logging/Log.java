// Stand-in for the Kingdee Cosmic platform (kd.bos): the logger interface.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg, Throwable t);

    void error(Throwable t);

    /** A message with a {} placeholder for the argument. */
    void info(String format, Object arg);
}
