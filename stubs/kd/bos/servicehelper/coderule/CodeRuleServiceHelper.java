// Stand-in for the Kingdee Cosmic platform (kd.bos): code rules (bos_coderule rows: entity, prefix) that number new bills, on the in-memory H2 database.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    private static final String CODE_RULE = "bos_coderule";

    /** The rule's prefix and its next 4-digit running number ("RL-0001", ...); "" when the entity has no code rule. */
    public static synchronized String getNumber(String entityName, DynamicObject obj, String orgId) {
        DynamicObjectCollection rules = EntityStore.query(CODE_RULE, "id", new QFilter[] { new QFilter("entity", "=", entityName) }, "id");
        if (rules.isEmpty()) {
            return "";
        }
        DynamicObject rule = EntityStore.load(CODE_RULE, rules.get(0).get("id"));
        int serial = rule.getInt("maxserial") + 1;
        rule.set("maxserial", serial);
        EntityStore.save(rule);
        return rule.getString("prefix") + String.format("%04d", serial);
    }

    /** count numbers of the entity's code rule; empty when the entity has no code rule. */
    public static synchronized String[] getBatchNumber(String entityName, DynamicObject obj, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityName, obj, orgId);
            if (numbers[i].isEmpty()) {
                return new String[0];
            }
        }
        return numbers;
    }
}
