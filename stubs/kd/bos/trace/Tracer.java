// Stand-in for the Kingdee Cosmic platform (kd.bos): the tracer; its spans do nothing.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return () -> {
        };
    }
}
