/*
 * Acknowledges each queued MRP event before handling it, then passes the event to the event
 * manager that MRPCalcManager holds under the event's manager id.
 */
package kd.mmc.mrp.controlnode.framework.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;

/**
 * 接收控制节点的全局消息处理器
 *
 *
 **/

public class MRPControllerNodeConsumer implements MessageConsumer {


	@Override
	public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
		// Acking first means a failure while casting or dispatching below does not leave this
		// message unacknowledged.
		acker.ack(messageId);
		MRPEvent event = (MRPEvent)message;
		action(event);
	}
	
    public static void action( MRPEvent event) {
        IMRPEventManager  eventManager = MRPCalcManager.getEventManager(event.getEventManagerId());
        // If no manager is registered for the id, the event is dropped without error.
        if (eventManager != null){
            eventManager.onMessage(event);
        }
    }

}
