/*
 * Creates one msg_message for each organization in orgIds that has notifiers. Each message has a
 * localized title and a content that names the run number and the organization, and all messages
 * are saved in a single call.
 */
package kd.mmc.mrp.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划订单提交、投放失败的消息：每个组织一条，发给该组织的计划员
 */
public class MessageServiceHelper {

    public static void sendMessage(String planOperateNum, Set<Long> orgIds, Map<Long, Set<Long>> orgNotifiers,
            Map<Long, DynamicObject> orgs, String type) {
        List<DynamicObject> messages = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            Set<Long> notifiers = orgNotifiers.get(orgId);
            // Organizations without notifiers get no message.
            if (notifiers == null || notifiers.isEmpty()) {
                continue;
            }
            DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("msg_message");
            msg.set("title", ResManager.loadKDString("计划订单投放失败通知", "MessageServiceHelper_0", "mmc-mrp-business"));
            msg.set("content", String.format(ResManager.loadKDString("运算号%1$s，组织%2$s的计划订单投放失败，请查看投放日志。",
                    "MessageServiceHelper_1", "mmc-mrp-business"), planOperateNum, orgs.get(orgId).getString("name")));
            // Receiver ids are joined with commas in string sort order; for example {12, 3} gives
            // "12,3".
            msg.set("receivers", notifiers.stream().map(String::valueOf).sorted().reduce((a, b) -> a + "," + b).orElse(""));
            msg.set("org", orgId);
            msg.set("tag", type);
            msg.set("createtime", new Date());
            messages.add(msg);
        }
        // Nothing is saved when no organization had notifiers.
        if (!messages.isEmpty()) {
            SaveServiceHelper.save(messages.toArray(new DynamicObject[0]));
        }
    }
}
