// Stand-in for the Kingdee Cosmic platform (kd.bos): the id generator of the in-memory H2 database (unique increasing positive longs).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong(1_000_000_000_000L);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
