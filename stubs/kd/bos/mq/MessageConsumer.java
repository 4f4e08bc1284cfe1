// Stand-in for the Kingdee Cosmic platform (kd.bos): a consumer of one queue's messages.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
