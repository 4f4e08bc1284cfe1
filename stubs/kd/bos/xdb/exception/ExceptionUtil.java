// Stand-in for the Kingdee Cosmic platform (kd.bos): exception helpers of the data layer.
package kd.bos.xdb.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /** The stack trace as printed. */
    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
