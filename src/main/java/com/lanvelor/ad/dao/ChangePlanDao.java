package com.lanvelor.ad.dao;

import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ChangePlanState;

import java.util.Date;
import java.util.List;

public interface ChangePlanDao extends BaseDao<ChangePlan>
{
    /**
     * Finds a current change plan for a given user.
     *
     * @param username the username
     * @return the current change plan (if it exists) otherwise null.
     */
    ChangePlan findCurrentChangePlan(String username);

    /**
     * Finds a current change plan for a given user. If none exist, then
     * a new one is created.
     *
     * @param username the username
     * @return the current change plan.
     */
    ChangePlan getOrCreateCurrentChangePlan(String username);

    /**
     * Matches plans whose state is EXECUTING.
     */
    List<ChangePlan> findExecutingChangePlans();

    /**
     * Updates the changes which are older than given time. An update on the change
     * resets all the information available on change and the hierarchical representation
     * of change would be lost.
     *
     * @param date the cut-off date
     */
    void updateChangePlanOlderThan(Date date);

    /**
     * These ranges exclude startDate and include endDate, matched on end of execution. Plans with
     * no end of execution never match.
     */
    List<ChangePlan> findChangePlans(Date startDate, Date endDate);

    List<ChangePlan> findChangePlans(String user, Date startDate, Date endDate);

    List<ChangePlan> findChangePlans(String user, Date startDate, Date endDate, ChangePlanState state);

    /**
     * Each username appears at most once.
     */
    List<String> findUsernamesAssociatedWithAnyChangePlan();

    List<ChangePlan> findChangePlans(Date startDate, Date endDate, ChangePlanState state);

    /**
     * Returns only DONE or SKIPPED plans that ended on or before the date, newest first.
     */
    List<ChangePlan> findChangePlansTillDate(Date date);
}
