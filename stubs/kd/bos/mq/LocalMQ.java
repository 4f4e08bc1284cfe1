// Stand-in for the Kingdee Cosmic platform (kd.bos): the message queue service, in process: the declared queues with
// the consumer of each; a published message reaches its queue's consumer on a pool thread.
package kd.bos.mq;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.threads.ThreadPools;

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

    /**
     * Hands the message to the queue's consumer on a pool thread (with the publisher's request context); a message
     * for a queue that is not declared is dropped. Messages are not redelivered, so an acknowledgement ends nothing more.
     */
    public static void publish(String queue, Object message) {
        MessageConsumer consumer;
        synchronized (LocalMQ.class) {
            consumer = CONSUMERS.get(queue);
        }
        if (consumer == null) {
            return;
        }
        String messageId = UUID.randomUUID().toString();
        ThreadPools.executeOnceIncludeRequestContext("mq-" + queue,
                () -> consumer.onMessage(message, messageId, false, id -> { }));
    }
}
