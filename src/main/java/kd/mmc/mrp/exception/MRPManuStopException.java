/*
 * Unchecked exception for a run stopped by hand, so it can unwind through any step without being
 * declared.
 */
package kd.mmc.mrp.exception;

/**
 * MRP运算被手工终止
 */
public class MRPManuStopException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MRPManuStopException(String message) {
        super(message);
    }
}
