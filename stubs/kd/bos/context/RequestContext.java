// Stand-in for the Kingdee Cosmic platform (kd.bos): the request context of the current thread (the user who called the service).
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long currUserId;

    public RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public static RequestContext copy(RequestContext rc) {
        return new RequestContext(rc.currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
