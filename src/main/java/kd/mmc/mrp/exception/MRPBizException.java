/*
 * Business exception for MRP runs that carries an ErrorCode whose message is completed from args,
 * such as the codes built in Errors.
 */
package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * MRP运算业务异常
 */
public class MRPBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public MRPBizException(ErrorCode code, Object... args) {
        super(code, args);
    }

    /**
     * The cause is kept in the exception chain, so the underlying failure stays visible in stack
     * traces.
     */
    public MRPBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }
}
