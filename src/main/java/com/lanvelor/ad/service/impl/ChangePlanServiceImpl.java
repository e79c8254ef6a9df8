/*
 * Runs the operations on the signed-in user's change plan: the DAO finds plans by the username
 * from UserService. Most mutators change the ChangePlan object and then report it through
 * AutomatedDeploymentListener.changePlanUpdated. Only resolveChangePlan persists through the DAO
 * itself. The class-level @Transactional puts each public method in a Spring transaction.
 * continueExecuteAndCommitOfCurrentChangePlan instead asks for a new transaction of its own. It
 * resolves a plan on the first advance and then steps execution forward one call at a time.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.dao.ChangePlanDao;
import com.lanvelor.ad.deployment.PauseStep;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ChangePlanState;
import com.lanvelor.ad.repository.metadata.RunBookRegistry;
import com.lanvelor.ad.repository.metadata.Step;
import com.lanvelor.ad.repository.metadata.StepState;
import com.lanvelor.ad.service.AutomatedDeploymentListener;
import com.lanvelor.ad.service.ChangePlanService;
import com.lanvelor.ad.service.UserService;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class ChangePlanServiceImpl implements ChangePlanService {

    public static final String ERROR_MESSAGE_TOO_MANY_DEPLOYMENTS_ARE_EXECUTING = "Sorry, but I can't execute at this moment. Too many changeplans are executing at this moment. Try again later.";
    public static final String ERROR_MESSAGE_CANNOT_EXECUTE_MULTIPLE_CHANGEPLANS_TO_SAME_ENVIRONMENT = "Sorry, but I can't execute at this moment. Another changeplan is deploying to the same environment(s) as specified in this changeplan.";

    @Autowired
    private UserService userService;

    @Autowired
    private ChangePlanDao changePlanDao;

    @Autowired
    private AutomatedDeploymentListener automatedDeploymentListener;

    @Autowired
    private RunBookRegistry runBookRegistry;


    @Override
    public ChangePlan findCurrentChangePlan() {
        // The DAO can return null when the user has no current plan, and
        // continueExecuteAndCommitOfCurrentChangePlan checks for that case.
        return changePlanDao.findCurrentChangePlan(userService.getCurrentUsername());
    }

    @Override
    public ChangePlan getOrCreateCurrentChangePlan() {
        return changePlanDao.getOrCreateCurrentChangePlan(userService.getCurrentUsername());
    }

    @Override
    public void resolveChangePlan(ChangePlan changePlan) {
        // A plan that cannot be resolved is left as it is: it is not persisted and no listener is
        // told.
        if (!changePlan.canBeResolved()) {
            return;
        }

        changePlan.resolve(runBookRegistry);

        // The resolved plan is stored through the DAO before the listener hears of the change.
        changePlanDao.persist(changePlan);
        automatedDeploymentListener.changePlanUpdated(changePlan);

    }

    @Override
    public void addPauseStepToChangePlan(ChangePlan changePlan, int position) {
        PauseStep pauseStep = new PauseStep();
        pauseStep.setDescription("Pause Step");
        // Where the pause step ends up in the plan is decided by ChangePlan.addStep from this
        // position.
        pauseStep.setPosition(position);
        changePlan.addStep(pauseStep);
        automatedDeploymentListener.changePlanUpdated(changePlan);
    }

    @Override
    public void addPauseStepsToChangePlan(ChangePlan changePlan, Collection<Integer> positions) {
        // Every step is added before a single notification, so a batch gives one update. An empty
        // collection still notifies, and a null element throws NullPointerException on unboxing.
        for (int each : positions) {
            PauseStep pauseStep = new PauseStep();
            pauseStep.setDescription("Pause Step");
            pauseStep.setPosition(each);
            changePlan.addStep(pauseStep);
        }
        automatedDeploymentListener.changePlanUpdated(changePlan);
    }

    @Override
    public void skipStepsInChangePlan(ChangePlan changePlan, Collection<Integer> stepIds) {
        for (int each : stepIds) {
            Step s = changePlan.findStep(each);
            if (s != null) {
                // Skipping works as a toggle: a PENDING or FAILED step is skipped, and a SKIPPED
                // one is unskipped only if the plan allows it. Other states and unknown ids are
                // ignored. For ids {3, 7}, with 3 PENDING and 7 SKIPPED, step 3 becomes skipped
                // and step 7 is unskipped if isUnSkippableStep(7) holds.
                if (s.getState() == StepState.PENDING || s.getState() == StepState.FAILED) {
                    s.skip();
                } else if (s.getState() == StepState.SKIPPED) {
                    if (changePlan.isUnSkippableStep(each)) {
                        s.unSkip();
                    }
                }
            }
        }
        automatedDeploymentListener.changePlanUpdated(changePlan);
    }

    @Override
    public void removeStepFromChangePlan(ChangePlan changePlan, int position) {
        changePlan.removeStepByPosition(position);
        automatedDeploymentListener.changePlanUpdated(changePlan);
    }


    @Override
    public void checkThatChangePlanCanBeExecuted(ChangePlan changePlan) {
        // Only a missing plan is rejected here; the plan's state and steps are not checked.
        if (changePlan == null) {
            throw new IllegalStateException("There is no change plan to execute");
        }
    }

    @Override
    public void updateChangePlanOlderThan(Date date) {
        changePlanDao.updateChangePlanOlderThan(date);
    }

    @Override
    public void skipAndCommitChangePlan(ChangePlan cp) {
        cp.skipAndCommit(automatedDeploymentListener);
    }

    @Override
    public void commitChangePlan(ChangePlan cp) {
        // Setting the state back to PENDING is the only difference from skipAndCommitChangePlan;
        // both then run the same skipAndCommit.
        cp.setState(ChangePlanState.PENDING);
        cp.skipAndCommit(automatedDeploymentListener);
    }

    @Override
    public void abortChangePlan(ChangePlan cp) {
        cp.abort(automatedDeploymentListener);
    }

    @Override
    public void clearChangePlan(ChangePlan cp) {
        cp.clear(automatedDeploymentListener);
    }

    /**
     * REQUIRES_NEW starts a fresh transaction and suspends any caller's, so each advance commits
     * on its own. It returns false when there is no current plan. When firstTime is set, an
     * unresolved plan is resolved before it advances. The listener is told only when the plan
     * actually advanced.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean continueExecuteAndCommitOfCurrentChangePlan(boolean firstTime, Map<String, Object> secAttributes) {
        ChangePlan cp = findCurrentChangePlan();

        if (cp == null) {
            return false;
        }
        if (firstTime && !cp.isResolved()) {
            resolveChangePlan(cp);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Advancing " + cp + " (firstTime=" + firstTime + ")");
        }

        // The security attributes are passed on unchanged to the plan, which decides how to use
        // them.
        boolean advanced = cp.continueExecuteAndCommit(automatedDeploymentListener, secAttributes, firstTime);

        if (advanced) {
            automatedDeploymentListener.changePlanUpdated(cp);
        }

        return advanced;
    }


    public void discoveryFinishedForCurrentChangePlan() {
        ChangePlan changePlan = changePlanDao.findCurrentChangePlan(userService.getCurrentUsername());

        // Only an EXECUTING plan has its discovering flag cleared and goes back to PENDING. Plans
        // in other states are left as they are but still reported to the listener.
        if (changePlan.getState() == ChangePlanState.EXECUTING) {
            changePlan.setDiscovering(false);
            changePlan.setState(ChangePlanState.PENDING);
        }

        automatedDeploymentListener.changePlanUpdated(changePlan);
    }

    public List<String> findUsernamesAssociatedWithAnyChangePlan() {
        return changePlanDao.findUsernamesAssociatedWithAnyChangePlan();
    }

    public List<ChangePlan> getChangePlansTillDate(Date date) {
        return changePlanDao.findChangePlansTillDate(date);
    }

    public List<ChangePlan> findChangePlans(Date startDate, Date endDate) {
        return changePlanDao.findChangePlans(startDate, endDate);
    }

    public List<ChangePlan> findChangePlans(String user, Date startDate, Date endDate) {
        return changePlanDao.findChangePlans(user, startDate, endDate);
    }

    public List<ChangePlan> findChangePlans(Date startDate, Date endDate, ChangePlanState state) {
        return changePlanDao.findChangePlans(startDate, endDate, state);
    }

    public List<ChangePlan> findChangePlans(String user, Date startDate, Date endDate, ChangePlanState state) {
        return changePlanDao.findChangePlans(user, startDate, endDate, state);
    }

    /**
     * These two collaborators can also be set after construction, while the listener and the
     * registry come only from autowiring.
     */
    public void setChangePlanDao(ChangePlanDao changePlanDao) {
        this.changePlanDao = changePlanDao;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Used only for the debug trace written on each advance.
     */
    private static Logger logger = Logger.getLogger(ChangePlanServiceImpl.class);
}
