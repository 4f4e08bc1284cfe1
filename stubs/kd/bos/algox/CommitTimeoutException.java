// Stand-in for the Kingdee Cosmic platform (kd.bos): the AlgoX error of a job whose commit timed out.
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
