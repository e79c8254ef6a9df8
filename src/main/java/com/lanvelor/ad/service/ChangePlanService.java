/*
 * Declares the operations on change plans themselves. These cover finding or creating the current
 * plan, resolving it, and editing its steps by position. Plans can then be checked, executed,
 * aborted, skipped, cleared and committed, and looked up by date range, user and state.
 */
package com.lanvelor.ad.service;

import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ChangePlanState;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Service that allows you take care of the change plans in the automated deployment.
 */
public interface ChangePlanService {

	ChangePlan findCurrentChangePlan();

	ChangePlan getOrCreateCurrentChangePlan();

	void resolveChangePlan(ChangePlan cp);

	void addPauseStepToChangePlan(ChangePlan cp, int position);

	void removeStepFromChangePlan(ChangePlan cp, int position);

	void addPauseStepsToChangePlan(ChangePlan cp, Collection<Integer> positions);

	void skipStepsInChangePlan(ChangePlan cp, Collection<Integer> positions);

	void checkThatChangePlanCanBeExecuted(ChangePlan currentChangePlan);

	void abortChangePlan(ChangePlan cp);

	void skipAndCommitChangePlan(ChangePlan cp);

	void clearChangePlan(ChangePlan cp);

	void commitChangePlan(ChangePlan cp);

	boolean continueExecuteAndCommitOfCurrentChangePlan(boolean skippedAStep, Map<String, Object> originalDeploymentParameters);

	void updateChangePlanOlderThan(Date date);

	List<ChangePlan> getChangePlansTillDate(Date toDate);

	/**
	 * The four findChangePlans overloads narrow the same date range by state, by username, or by
	 * both.
	 */
	List<ChangePlan> findChangePlans(Date fromDate, Date toDate);

	List<ChangePlan> findChangePlans(Date fromDate, Date toDate, ChangePlanState state);

	List<ChangePlan> findChangePlans(String username, Date fromDate, Date toDate);

	List<ChangePlan> findChangePlans(String username, Date fromDate, Date toDate, ChangePlanState state);

	List<String> findUsernamesAssociatedWithAnyChangePlan();

	void discoveryFinishedForCurrentChangePlan();
}
