/*
 * Finds the work calendar to use for a supply and demand organization pair from a map keyed by
 * organization id, with a shared fallback for pairs that have none.
 */
package kd.mmc.mrp.framework;

import java.util.Collections;
import java.util.Map;

import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * 运算的工作日历：按组织
 */
public class MRPWorkCalendarManager {

    /**
     * One shared instance built from an empty set; every lookup without a matching calendar gets
     * this same object.
     */
    private static final OrgBasedCalendarModel EVERY_DAY_WORKS = new OrgBasedCalendarModel(Collections.emptySet());

    private final Map<String, OrgBasedCalendarModel> calendars;

    public MRPWorkCalendarManager(Map<String, OrgBasedCalendarModel> calendars) {
        // The map is kept by reference, not copied, so later changes to it show up in lookups.
        this.calendars = calendars;
    }

    /** 供应组织的日历，没有时取需求组织的日历，都没有时每天都是工作日 */
    public OrgBasedCalendarModel get(String supplyOrgId, String requireOrgId) {
        // Example: if supply organization A has no calendar but demand organization B does, B's
        // calendar is returned; if neither has one, the shared fallback is.
        OrgBasedCalendarModel model = calendars.get(supplyOrgId);
        if (model == null) {
            model = calendars.get(requireOrgId);
        }
        return model == null ? EVERY_DAY_WORKS : model;
    }
}
