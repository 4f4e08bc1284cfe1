// Stand-in for the Kingdee Cosmic platform (kd.bos): acknowledges a delivered message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
