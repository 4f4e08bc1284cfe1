// Stand-in for the Kingdee Cosmic platform (kd.bos): the message queue service, in process: the declared queues with
// the consumer of each.
package kd.bos.mq;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LocalMQ {

    private static final Map<String, MessageConsumer> CONSUMERS = new HashMap<>();
    private static final Map<String, Date> DECLARED = new HashMap<>();

    public static synchronized void declareQueue(String queue, MessageConsumer consumer) {
        CONSUMERS.put(queue, consumer);
        DECLARED.putIfAbsent(queue, new Date());
    }

    public static synchronized void deleteQueue(String queue) {
        CONSUMERS.remove(queue);
        DECLARED.remove(queue);
    }

    /** The declared queues with the time each was declared. */
    public static synchronized Map<String, Date> getQueues() {
        return new HashMap<>(DECLARED);
    }
}
