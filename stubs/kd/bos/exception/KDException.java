// Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's runtime exception; the message is the error code's pattern filled with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
    }

    private static String format(ErrorCode code, Object... args) {
        if (args == null || args.length == 0) {
            return code.getMessage();
        }
        return String.format(code.getMessage(), args);
    }
}
