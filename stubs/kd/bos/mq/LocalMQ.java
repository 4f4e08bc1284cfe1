// Stand-in for the Kingdee Cosmic platform (kd.bos): the message queue service, in process. A message published to a
// queue is handed to the consumer declared for it; messages sent before the consumer is declared wait in the queue.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LocalMQ {

    private static final Map<String, MessageConsumer> CONSUMERS = new HashMap<>();
    private static final Map<String, Date> DECLARED = new HashMap<>();
    private static final Map<String, List<Object>> PENDING = new HashMap<>();

    public static void declareQueue(String queue, MessageConsumer consumer) {
        List<Object> pending;
        synchronized (LocalMQ.class) {
            CONSUMERS.put(queue, consumer);
            DECLARED.putIfAbsent(queue, new Date());
            pending = PENDING.remove(queue);
        }
        if (pending != null) {
            pending.forEach(message -> deliver(consumer, message));
        }
    }

    public static void publish(String queue, Object message) {
        MessageConsumer consumer;
        synchronized (LocalMQ.class) {
            consumer = CONSUMERS.get(queue);
            if (consumer == null) {
                DECLARED.putIfAbsent(queue, new Date());
                PENDING.computeIfAbsent(queue, k -> new ArrayList<>()).add(message);
                return;
            }
        }
        deliver(consumer, message);
    }

    public static synchronized void deleteQueue(String queue) {
        CONSUMERS.remove(queue);
        DECLARED.remove(queue);
        PENDING.remove(queue);
    }

    /** The declared queues with the time each was declared. */
    public static synchronized Map<String, Date> getQueues() {
        return new HashMap<>(DECLARED);
    }

    private static void deliver(MessageConsumer consumer, Object message) {
        consumer.onMessage(message, UUID.randomUUID().toString(), false, messageId -> { });
    }
}
