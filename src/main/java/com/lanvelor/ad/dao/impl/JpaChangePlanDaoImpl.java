/*
 * JPQL queries and updates over ChangePlan entities, built on getEntityName() and the inherited
 * entityManager. A plan counts as a user's current one while its state is anything but SKIPPED,
 * CLEARED or DONE. getOrCreateCurrentChangePlan builds on findCurrentChangePlan and persists a
 * fresh EMPTY plan when none is found. The date-range finders share one window on endOfExecution,
 * and the cleanup method edits loaded plans in place.
 */
package com.lanvelor.ad.dao.impl;

import com.lanvelor.ad.dao.ChangePlanDao;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ChangePlanState;

import java.util.Date;
import java.util.List;

import javax.persistence.Query;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.MANDATORY)
public class JpaChangePlanDaoImpl extends JpaBaseDaoImpl<ChangePlan> implements ChangePlanDao
{
    public JpaChangePlanDaoImpl()
    {
        super(ChangePlan.class);
    }

    public ChangePlan findCurrentChangePlan(String username)
    {
        // The query has no ORDER BY, so if several open plans exist for the user, whichever row
        // the database returns first is used. An empty list gives null.
        Query query = entityManager.createQuery(
                "SELECT cp FROM " + getEntityName() + " cp " +
                        "WHERE cp.state != :state1 AND cp.state != :state2 AND cp.state != :state3 AND cp.username = :username");
        query.setParameter("state1", ChangePlanState.SKIPPED);
        query.setParameter("state2", ChangePlanState.CLEARED);
        query.setParameter("state3", ChangePlanState.DONE);
        query.setParameter("username", username);
        List<ChangePlan> resultList = query.getResultList();
        if (resultList.size() != 0)
            return resultList.get(0);
        return null;
    }

    public ChangePlan getOrCreateCurrentChangePlan(String username)
    {
        ChangePlan result = findCurrentChangePlan(username);
        if (result != null)
            return result;

        // The new plan starts in EMPTY state and is persisted in the caller's transaction, so
        // later calls in that transaction find it as the current plan.
        result = new ChangePlan();
        result.setUsername(username);
        result.setState(ChangePlanState.EMPTY);
        persist(result);
        return result;
    }

    public List<ChangePlan> findExecutingChangePlans()
    {
        // The state is matched with a string literal here rather than a bound ChangePlanState
        // parameter.
        Query query = entityManager.createQuery(
                "SELECT plan FROM " + getEntityName() + " plan where plan.state = 'EXECUTING'"
        );
        return query.getResultList();
    }

    public void updateChangePlanOlderThan(Date date)
    {
        // Plans with a null endOfExecution never satisfy the comparison, so plans not yet finished
        // are untouched. Each loaded plan is managed, so removeAllSteps needs no explicit merge;
        // its effect reaches the database when the transaction flushes.
        Query query = entityManager.createQuery(
                "Select plan from " + getEntityName()
                        + " plan where plan.endOfExecution < :date"
        );
        query.setParameter("date", date);
        List<ChangePlan> changePlans = query.getResultList();
        for (ChangePlan changePlan : changePlans)
        {
            changePlan.removeAllSteps();
        }
    }

    public List<ChangePlan> findChangePlans(Date startDate, Date endDate)
    {
        // The window is open at startDate and closed at endDate. For a window of 10:00 to 11:00, a
        // plan ending at exactly 10:00 is excluded and one ending at 11:00 is included. Results
        // run oldest first.
        Query query = entityManager.createQuery(
                "Select plan from " + getEntityName()
                        + " plan where plan.endOfExecution > :startDate and plan.endOfExecution <= :endDate "
                        + "order by plan.endOfExecution asc"
        );
        query.setParameter("startDate", startDate);
        query.setParameter("endDate", endDate);
        return query.getResultList();
    }

    public List<ChangePlan> findChangePlans(String user, Date startDate, Date endDate)
    {
        // Same window and ordering as the two-date finder, limited to one username.
        Query query = entityManager.createQuery(
                "Select plan from " + getEntityName()
                        + " plan where plan.endOfExecution > :startDate and plan.endOfExecution <= :endDate and plan.username = :username "
                        + "order by plan.endOfExecution asc"
        );
        query.setParameter("startDate", startDate);
        query.setParameter("endDate", endDate);
        query.setParameter("username", user);
        return query.getResultList();
    }

    public List<ChangePlan> findChangePlans(String user, Date startDate, Date endDate, ChangePlanState state)
    {
        // Same window, further limited by username and exact state.
        Query query = entityManager.createQuery(
                "Select plan from " + getEntityName()
                        + " plan where plan.endOfExecution > :startDate and plan.endOfExecution <= :endDate " +
                        "and plan.username = :username and plan.state = :state "
                        + "order by plan.endOfExecution asc"
        );
        query.setParameter("startDate", startDate);
        query.setParameter("endDate", endDate);
        query.setParameter("username", user);
        query.setParameter("state", state);
        return query.getResultList();
    }

    public List<ChangePlan> findChangePlans(Date startDate, Date endDate, ChangePlanState state)
    {
        // Same window, limited by state for all users.
        Query query = entityManager.createQuery(
                "Select plan from " + getEntityName()
                        + " plan where plan.endOfExecution > :startDate and plan.endOfExecution <= :endDate " +
                        "and plan.state = :state "
                        + "order by plan.endOfExecution asc"
        );
        query.setParameter("startDate", startDate);
        query.setParameter("endDate", endDate);
        query.setParameter("state", state);
        return query.getResultList();
    }

    public List<String> findUsernamesAssociatedWithAnyChangePlan()
    {
        // Returns each username once, across plans in every state.
        Query query = entityManager.createQuery(
                "Select distinct plan.username from " + getEntityName()
                        + " plan");
        return query.getResultList();
    }

    public List<ChangePlan> findChangePlansTillDate(Date date)
    {
        // Unlike the range finders, the bound is inclusive with no lower limit. Only DONE or
        // SKIPPED plans are returned, newest endOfExecution first.
        Query query = entityManager.createQuery(
                "Select plan from " + getEntityName()
                        + " plan where plan.endOfExecution <= :tillDate and (plan.state = :state1 or plan.state = :state2) "
                        + "order by plan.endOfExecution desc"
        );
        query.setParameter("tillDate", date);
        query.setParameter("state1", ChangePlanState.DONE);
        query.setParameter("state2", ChangePlanState.SKIPPED);
        return query.getResultList();
    }
}
