// Stand-in for the Kingdee Cosmic platform (kd.bos): a tracing span; the stand-in records no traces.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
