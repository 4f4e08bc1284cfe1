// Stand-in for the Kingdee Cosmic platform (kd.bos): the AlgoX error of a job that ran past its time limit.
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
