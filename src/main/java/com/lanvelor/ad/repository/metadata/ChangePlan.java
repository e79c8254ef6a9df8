/*
 * Holds a persisted plan of changes to configuration items. It turns those changes into ordered
 * steps by asking each registered run book to resolve them, runs the steps one at a time, and
 * finally writes the new revisions onto the item handles. Adding or removing a change updates the
 * change's back-reference at once, but the update to the changes set and the handle map is only
 * queued; each queue is drained when that collection is next read. The usual order is
 * addChange/removeChange, then resolve, then repeated continueExecuteAndCommit calls until one
 * returns false, with skipAndCommit, clear and abort as the other endings.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.plugin.DelegatingJythonRunBook;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.lanvelor.ad.service.AutomatedDeploymentListener;
import com.lanvelor.ad.support.IdableComparator;
import com.lanvelor.ad.support.PositionableComparator;
import com.lanvelor.ad.support.PositionableUtils;
import com.torrotro.deployit.ChangeResolution;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.RunBook;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.python.core.PyException;

@Entity
@Table(name = "CHANGEPLAN")
public class ChangePlan {

    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    /**
     * Rewritten by every resolveWithRunBooks run: it either names the run book that handled the
     * plan or holds the fallback warning text.
     */
    @Column(name = "DESCRIPTION", length = 255)
    private String description = "";

    @Column(name = "USERNAME")
    @Index(name = "CHANGEPLAN_USERNAME_IX")
    private String username;

    @Column(name = "STATE")
    @Enumerated(EnumType.STRING)
    @Index(name = "CHANGEPLAN_STATE_IX")
    private ChangePlanState state = ChangePlanState.EMPTY;

    /**
     * Filled with an exception message abbreviated to fit 255 characters when resolution fails,
     * and reset to "" by unresolve.
     */
    @Column(name = "RESOLUTION_ERROR", length = 255)
    private String resolutionError = "";

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "START_OF_EXECUTION")
    private Date startOfExecution;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "END_OF_EXECUTION")
    private Date endOfExecution;

    /**
     * Never changed directly by addChange or removeChange; those queue Runnables that getChanges
     * replays first.
     */
    @OneToMany(mappedBy = "changePlan", fetch = FetchType.LAZY)
    @Sort(type = SortType.COMPARATOR, comparator = IdableComparator.class)
    private SortedSet<Change> changes = new TreeSet<Change>(new IdableComparator());
    /**
     * Not persisted, so operations still queued when the object is reloaded are lost; they are
     * replayed in FIFO order, so an add followed by a remove of the same change nets to nothing.
     */
    private transient Queue<Runnable> queuedChangesOperations = new LinkedList<Runnable>();

    /**
     * Holds the same Change objects as the changes set, keyed by handle; a later put with an equal
     * handle replaces the earlier entry.
     */
    @OneToMany(mappedBy = "changePlan", fetch = FetchType.LAZY)
    @MapKey(name = "handle")
    private Map<ConfigurationItemHandle, Change> changesByHandle = new HashMap<ConfigurationItemHandle, Change>();
    /**
     * Drained separately from the set's queue, so reading one collection does not flush the other.
     */
    private transient Queue<Runnable> queuedChangesByHandleOperations = new LinkedList<Runnable>();

    /**
     * Null means no warnings; addWarning joins entries with newlines.
     */
    @Column(name = "WARNINGS", length = 4096)
    @Lob
    private String warnings;

    /**
     * Cascades all operations and deletes orphans, so a container dropped from this set is deleted
     * along with the plan's other updates.
     */
    @OneToMany(mappedBy = "changePlan", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @Sort(type = SortType.COMPARATOR, comparator = PositionableComparator.class)
    private SortedSet<StepContainer> stepContainers = new TreeSet<StepContainer>(new PositionableComparator());
    private transient Queue<Runnable> queuedStepContainersOperations = new LinkedList<Runnable>();

    /**
     * Set by ChangePlanAdapter.execute; while true, unresolve leaves the state alone and running
     * out of steps neither marks the plan DONE nor commits it.
     */
    private transient boolean discovering;

    public boolean isDiscovering() {
        return discovering;
    }

    public void setDiscovering(boolean discovering) {
        this.discovering = discovering;
    }

    public RepositoryView getDesignView() {
        return RepositoryView.getDesignView(this);
    }

    /**
     * The assert only checks that the change belongs to no plan when assertions are enabled; the
     * back-reference is set immediately, while the collections are updated only on the next read.
     */
    public void addChange(final Change changeToAdd) {
        assert changeToAdd.getChangePlan() == null;

        changeToAdd.internalSetChangePlan(this);

        internalAddChange(changeToAdd);

        unresolve();
    }

    private void internalAddChange(final Change changeToAdd) {
        queuedChangesOperations.add(new Runnable() {
            @Override
            public void run() {
                changes.add(changeToAdd);
            }
        });
        queuedChangesByHandleOperations.add(new Runnable() {
            @Override
            public void run() {
                changesByHandle.put(changeToAdd.getHandle(), changeToAdd);
            }
        });
        if (logger.isDebugEnabled())
            logger.debug("Postponed addition to changes set and changesByHandle map");
    }

    /**
     * Mirrors addChange: the change must belong to this plan, and any previous resolution is
     * discarded.
     */
    public void removeChange(final Change changeToRemove) {
        assert changeToRemove.getChangePlan() == this;

        changeToRemove.internalSetChangePlan(null);

        internalRemoveChange(changeToRemove);

        unresolve();
    }

    private void internalRemoveChange(final Change changeToRemove) {
        queuedChangesOperations.add(new Runnable() {
            @Override
            public void run() {
                changes.remove(changeToRemove);
            }
        });
        queuedChangesByHandleOperations.add(new Runnable() {
            @Override
            public void run() {
                changesByHandle.size();
                changesByHandle.remove(changeToRemove.getHandle());
            }
        });
        if (logger.isDebugEnabled())
            logger.debug("Postponed removal from changes set and changesByHandle map");
    }

    /**
     * Flushing first makes the view reflect every earlier add and remove; the returned set is a
     * read-only view of the live set, not a copy.
     */
    public SortedSet<Change> getChanges() {
        executeQueuedChangesOperations();

        return Collections.unmodifiableSortedSet(changes);
    }

    private void executeQueuedChangesOperations() {
        executeQueuedOperations(queuedChangesOperations, "changes set");
    }

    /**
     * Flushes only the map's queue; returns null when no change has this handle.
     */
    public Change findChangeByHandle(ConfigurationItemHandle handle) {
        executeQueuedChangesByHandleOperations();

        return changesByHandle.get(handle);
    }

    private void executeQueuedChangesByHandleOperations() {
        executeQueuedOperations(queuedChangesByHandleOperations, "changesByHandle map");
    }

    /**
     * Does nothing while the plan is EXECUTING or discovering; from any other state, including
     * DONE and EMPTY, it moves the plan to UNRESOLVED and clears the old error.
     */
    private void unresolve() {
        if (canBeResolved() && !isDiscovering()) {
            setState(ChangePlanState.UNRESOLVED);
            setResolutionError("");
        }
    }

    /**
     * Steps are cleared before anything else, so even an empty plan ends up with no steps. On
     * success the state becomes PENDING; on any exception no PENDING is set and only the
     * abbreviated message is kept, so a failure is reported through resolutionError rather than
     * thrown.
     */
    public void resolve(RunBookRegistry runBookRegistry) {
        if (logger.isDebugEnabled()) logger.debug("Resolving " + this);

        stepContainers.clear();

        // Reading through getChanges rather than the field flushes queued additions, so a change
        // added just before resolve is counted.
        if (!getChanges().isEmpty()) {
            unresolve();
        } else {
            setState(ChangePlanState.EMPTY);
            return;
        }

        try {
            resolveWithRunBooks(runBookRegistry);

            markResolved();

        } catch (ResolutionException exc) {
            if (logger.isDebugEnabled()) logger.debug("Got resolution exception while resolving " + this, exc);

            setResolutionError(StringUtils.abbreviate(exc.getMessage(), 255));

        } catch (Exception exc) {
            logger.error("Unexpected exception resolving ", exc);

            setResolutionError(StringUtils.abbreviate("Unexpected exception resolving: " + exc.getMessage(), 255));
        }
    }

    /**
     * Run books are asked in registry order, and each resolution's steps are appended through
     * addStep, so step positions follow that order. The first exception from any run book,
     * including the ResolutionException addStep throws for a duplicate step, ends the loop; steps
     * already added by earlier run books stay in the plan.
     */
    public void resolveWithRunBooks(RunBookRegistry runBookRegistry) {
        // A copy is taken so the loop does not iterate the registry's own collection.
        Collection<RunBook> runbooks = new ArrayList<RunBook>();
        runbooks.addAll(runBookRegistry.getRunBooks());
        description = "";

        for (RunBook each : runbooks) {
            try {
                if (logger.isDebugEnabled())
                    logger.debug("Asking \"" + getRunBookName(each) + "\" to resolve");

                Collection<ChangeResolution> resolutions = each.resolve(new ChangePlanAdapter(this));
                // A null result is logged and skipped rather than treated as a failure.
                if (resolutions == null) {
                    logger.error("Run book " + getRunBookName(each) + " returned null when asked to resolve. Ignoring it.");
                } else {
                    int nrOfChangesHandledByThisRunBook = 0;
                    int nrOfStepsFromThisRunBook = 0;

                    for (ChangeResolution eachCR : resolutions) {
                        nrOfChangesHandledByThisRunBook += eachCR.getChanges().size();
                        nrOfStepsFromThisRunBook += eachCR.getSteps().size();

                        for (com.torrotro.deployit.Step eachStep : eachCR.getSteps()) {
                            // Steps of this package's Step type are added as they are; any other
                            // step is wrapped in a StepAdapter.
                            if (eachStep instanceof Step) {
                                addStep((Step) eachStep);
                            } else {
                                addStep(new StepAdapter(eachStep));
                            }
                        }
                    }

                    // The last run book that returned at least one resolution wins. For example,
                    // if A returns two resolutions and B returns an empty list, the description
                    // names A.
                    if (resolutions.size() > 0)
                        this.description = String.format("The current changeplan is being handled by '%s'", getRunBookSimpleName(each));

                    logger.info("Run book \"" + getRunBookName(each) + "\" has resolved and returned " + resolutions.size() + " resolutions for " + nrOfChangesHandledByThisRunBook + " changes with " + nrOfStepsFromThisRunBook + " steps");
                }
            } catch (PyException exc) {
                // Jython errors are turned into a message before rethrowing, so resolve stores
                // readable text instead of the raw Python exception.
                String message = "Jython run book " + getRunBookName(each) + " threw an exception: " + DelegatingJythonRunBook.getPythonErrorMessage(exc);
                logger.info(message);
                throw new ResolutionException(message);
            } catch (Exception exc) {
                String message = "Run book \"" + getRunBookName(each) + "\" threw an exception: " + exc;
                exc.printStackTrace();
                logger.info(message);
                if (logger.isDebugEnabled()) {
                    StringWriter sink = new StringWriter();
                    exc.printStackTrace(new PrintWriter(sink));
                    logger.debug(sink.toString());
                }
                throw new ResolutionException(message);
            }
        }
        //todo: this message should be moved to ... java code or properties
        if (StringUtils.isEmpty(description))
            description = "Warning: The current set of changes can not be handled by DeployIt. Please check the documentation to refer to the scenarios that DeployIt can handle.";
    }

    /**
     * Marking resolved means PENDING, the state continueExecuteAndCommit starts from.
     */
    public void markResolved() {
        if (logger.isDebugEnabled()) logger.debug("Marking changeplan as resolved");

        setState(ChangePlanState.PENDING);
    }

    public boolean canBeResolved() {
        return !isExecuting();
    }

    /**
     * True for every state except UNRESOLVED, including EMPTY and all execution states.
     */
    public boolean isResolved() {
        return getState() != ChangePlanState.UNRESOLVED;
    }

    /**
     * UNRESOLVED counts as pending here, so skipAndCommit also accepts a plan that was never
     * resolved.
     */
    public boolean isPending() {
        return getState() == ChangePlanState.PENDING || getState() == ChangePlanState.ABORTED || getState() == ChangePlanState.PAUSED || getState() == ChangePlanState.FAILED || (getState() == ChangePlanState.UNRESOLVED);
    }

    public boolean isExecuting() {
        return getState() == ChangePlanState.EXECUTING;
    }

    public boolean isFinished() {
        return getState() == ChangePlanState.CLEARED || getState() == ChangePlanState.SKIPPED || getState() == ChangePlanState.DONE;
    }

    /**
     * Only changes the state; the step currently running is not interrupted. A later
     * continueExecuteAndCommit call with firstTime false then returns false.
     */
    public void abort(AutomatedDeploymentListener listener) {
        if (isExecuting()) {
            //TODO: how do you abort the current running step? How do you mark it as failed if you can't interrupt it?
            setState(ChangePlanState.ABORTED);

            if (listener != null)
                listener.changePlanUpdated(this);
        }
    }


    /**
     * start(null) moves the plan to EXECUTING without notifying the listener. The finally block
     * makes sure the plan ends SKIPPED, committed and finished even if a step's skip throws; that
     * exception still propagates afterwards.
     */
    public void skipAndCommit(AutomatedDeploymentListener listener) {
        if (!isPending()) {
            return;
        }
        start(null);
        try {
            for (StepContainer eachStepContainer : getStepContainers()) {
                eachStepContainer.getStep().skip();

            }
        } finally {
            setState(ChangePlanState.SKIPPED);

            commit(listener);
            finish(listener);
        }
    }

    /**
     * Handles come out in the changes set's order, and one is added per change without removing
     * duplicates.
     */
    public List<ConfigurationItemHandle> getHandlesOfChangedCIs() {
        List<ConfigurationItemHandle> changedHandles = new ArrayList<ConfigurationItemHandle>();
        for (Change c : getChanges())
            changedHandles.add(c.getHandle());

        return changedHandles;
    }

    /**
     * Like skipAndCommit, but no revisions are committed, and no end time is stamped because
     * finish only does that for DONE and SKIPPED.
     */
    public void clear(AutomatedDeploymentListener listener) {
        if (isExecuting() || isFinished())
            return;
        start(null);
        try {

            for (StepContainer eachStepContainer : getStepContainers()) {
                eachStepContainer.getStep().skip();
            }
        } finally {
            setState(ChangePlanState.CLEARED);

            finish(listener);
        }
    }

    /**
     * Returns true when a step was started or executed, or when the plan was just completed. For
     * example, a PAUSED plan with firstTime false returns false, while with firstTime true it is
     * restarted and advanced. EMPTY, SKIPPED, CLEARED and DONE always return false.
     */
    public boolean continueExecuteAndCommit(AutomatedDeploymentListener listener, Map<String, Object> secAttributes,
                                            boolean firstTime) {
        switch (getState()) {
            case UNRESOLVED:
                throw new IllegalStateException("Cannot execute change plan because it was not resolved. "
                        + getResolutionError());
            case ABORTED:
            case FAILED:
            case PAUSED:
                // The change plan is paused, aborted or failed,
                // Allow it to continue only when this is the first step (aka when recovering from an error):
                if (!firstTime) {
                    return false;
                }
                // else fall-through and restart it:
            case PENDING:
                // The change plan is runnable, start it:
                start(listener);
                break;
            case EXECUTING:
                // Nothing special to do, just execute:
                break;
            default:
                return false;
        }
        // Actually try to advance to the next step:
        return advanceStepExecution(listener, secAttributes, firstTime);
    }

    /**
     * Steps are walked in position order. A PAUSED step is marked DONE and the walk goes on, so
     * resuming treats it as completed. A FAILED step stops the walk. The first PENDING step is
     * started and the call returns, so each call does at most one step's work. With steps DONE,
     * PENDING, PENDING, one call starts the second step and returns true.
     */
    private boolean advanceStepExecution(AutomatedDeploymentListener listener, Map<String, Object> secAttributes, boolean firstTime) {
        for (StepContainer sc : getStepContainers()) {
            Step s = sc.getStep();
            switch (s.getState()) {
                case PAUSED:
                    // Advance;
                    s.setState(StepState.DONE);
                    break;
                case FAILED:
                    // Failure mode: cannot proceed:
                    return false;
                case PENDING:
                    s.startExecute(listener);
                    return true;
                case EXECUTING:
                    if (firstTime)
                        logger.warn("Trying to execute a step that is already being executed (step " + s.getId() +
                                " has state " + StepState.EXECUTING + " and firstTime=" + firstTime);

                    // The step may record its outcome in its own state; the code below maps that
                    // onto the plan.
                    s.execute(listener, secAttributes);
                    // If the plan left EXECUTING while the step ran, for example through abort,
                    // that state is kept rather than overwritten.
                    if (getState() == ChangePlanState.EXECUTING) {
                        switch (s.getState()) {
                            case PAUSED:
                                setState(ChangePlanState.PAUSED);
                                break;
                            case DONE:
                                break;
                            // Any state other than PAUSED or DONE after executing, including a
                            // step still marked EXECUTING, fails the whole plan.
                            default:
                                setState(ChangePlanState.FAILED);
                                break;
                        }
                    }
                    return true;
            }
        }
        if (getState() != ChangePlanState.DONE) {
            // Leaves the plan EXECUTING and uncommitted, and returning false ends the adapter's
            // execute loop.
            if (isDiscovering()) {
                return false;
            }
            setState(ChangePlanState.DONE);
            commit(listener);
            finish(listener);
            return true;
        }
        // Reached only when the plan is already DONE, so a finished plan is never committed twice.
        return false;
    }


    private void start(AutomatedDeploymentListener listener) {
        if (logger.isDebugEnabled()) logger.debug("Starting execution of " + this);

        setState(ChangePlanState.EXECUTING);
        // The start time is stamped only on the first start, so a resumed run keeps its original
        // start.
        if (getStartOfExecution() == null)
            setStartOfExecution(new Date());

        // Make sure failed steps revert to PENDING:
        for (StepContainer sc : getStepContainers()) {
            final Step s = sc.getStep();
            // Resetting failed steps lets advanceStepExecution retry them instead of stopping at
            // the first FAILED step.
            if (s.getState() == StepState.FAILED)
                s.setState(StepState.PENDING);
        }
        if (listener != null)
            listener.changePlanUpdated(this);
    }

    private void commit(AutomatedDeploymentListener listener) {
        for (Change c : getChanges()) {
            c.getHandle().setActualRevision(c.getNewRevision());
            if (listener != null)
                listener.changeCommitted(c);

            // A deletion is a change with an old revision but no new one; the handle's revision
            // has just been set to null and it is then moved to the attic.
            if (c.getOldRevision() != null && c.getNewRevision() == null) {
                // This CI was removed, move it to the attic:
                c.getHandle().moveToAttic();
            }
        }
    }

    private void finish(AutomatedDeploymentListener listener) {
        if (logger.isDebugEnabled()) logger.debug("Completing execution of " + this);
        // ABORTED, PAUSED, FAILED and CLEARED plans get no end time.
        if (getState() == ChangePlanState.DONE || getState() == ChangePlanState.SKIPPED)
            setEndOfExecution(new Date());
        if (listener != null)
            listener.changePlanUpdated(this);
    }

    //TODO implements equals & hashCode

    public String toString() {
        return "ChangePlan #" + getId() + " for " + getUsername();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public ChangePlanState getState() {
        return state;
    }

    public void setState(ChangePlanState state) {
        if (logger.isDebugEnabled()) logger.debug("Setting state of " + this + " to " + state);

        this.state = state;
    }

    public String getResolutionError() {
        return resolutionError;
    }

    public void setResolutionError(String resolutionError) {
        this.resolutionError = resolutionError;
    }

    public Date getStartOfExecution() {
        return startOfExecution;
    }

    public void setStartOfExecution(Date startOfExecution) {
        this.startOfExecution = startOfExecution;
    }

    public Date getEndOfExecution() {
        return endOfExecution;
    }

    public void setEndOfExecution(Date endOfExecution) {
        this.endOfExecution = endOfExecution;
    }

    public String getWarnings() {
        return warnings;
    }

    public void setWarnings(String warnings) {
        this.warnings = warnings;
    }

    public void removeWarnings() {
        warnings = null;
    }


    /**
     * For example, adding "a" to null warnings gives "a", and then adding "b" gives "a\nb".
     */
    public void addWarning(String warning) {
        if (warnings == null)
            warnings = warning;
        else
            warnings = warnings + "\n" + warning;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the mutable set itself, so callers inside this class can change it directly.
     */
    private SortedSet<StepContainer> getStepContainers() {
        executeQueuedStepContainersOperations();

        return stepContainers;
    }

    private void executeQueuedStepContainersOperations() {
        executeQueuedOperations(queuedStepContainersOperations, "stepContainers set");
    }

    public List<Step> getSteps() {
        List<Step> steps = new ArrayList<Step>();

        for (StepContainer each : getStepContainers()) {
            steps.add(each.getStep());
        }

        return steps;
    }

    /**
     * A linear scan using equals on the steps, not on the containers.
     */
    private boolean containsStep(Step step) {
        for (StepContainer each : getStepContainers()) {
            if (each.getStep().equals(step))
                return true;
        }

        return false;
    }

    /**
     * Matches the container's id, not its position; returns null when no container matches.
     */
    public Step findStep(int stepId) {
        for (StepContainer each : getStepContainers()) {

            if (each.getId() == stepId)
                return each.getStep();
        }

        return null;
    }

    /**
     * True when the step sits at or after the first step that may still run. With positions 0
     * DONE, 1 PENDING and 2 PENDING, the next step is position 1, so step 2 gives true and step 0
     * gives false. An unknown id, or a plan with no such next step, gives false.
     */
    public boolean isUnSkippableStep(int stepId) {
        // Find step container:
        StepContainer correspondingContainer = null;
        for (StepContainer each : getStepContainers()) {

            if (each.getId() == stepId) {
                correspondingContainer = each;
                break;
            }
        }
        if (correspondingContainer == null) {
            return false;
        }

        // Find next step that might be executed:
        StepContainer nextStepToExecute = findNextStepThatMightBeExecuted();

        // See if we are following that step.
        if (nextStepToExecute != null && correspondingContainer.getPosition() >= nextStepToExecute.getPosition()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first container, in position order, whose own state is SKIPPED, PENDING, PAUSED
     * or FAILED.
     */
    private StepContainer findNextStepThatMightBeExecuted() {
        for (StepContainer each : getStepContainers()) {
            if (each.getState() == StepState.SKIPPED
                    || each.getState() == StepState.PENDING
                    || each.getState() == StepState.PAUSED
                    || each.getState() == StepState.FAILED) {
                return each;
            }

        }
        return null;
    }

    /**
     * The position is set before the container joins the sorted set, because the set places an
     * element using the comparator at insertion; the step is also serialized into its container
     * before it is stored.
     */
    public void addStep(Step stepToAdd) {
        if (containsStep(stepToAdd))
            throw new ResolutionException(getSteps() + " already contains the instance " + stepToAdd);

        StepContainer stepContainerToAdd = stepToAdd.getStepContainer();

        PositionableUtils.setPosition(stepContainers, stepContainerToAdd);
        stepContainerToAdd.internalSetChangePlan(this);
        stepContainerToAdd.serializeStep();

        stepContainers.add(stepContainerToAdd);
    }

    /**
     * Steps are added in list order; a duplicate throws part-way and leaves the earlier ones in
     * the plan.
     */
    public void addSteps(List<Step> stepsToAdd) {
        for (Step s : stepsToAdd) {
            addStep(s);
        }
    }

    public void removeStep(Step stepToRemove) {
        removeStepContainer(stepToRemove.getStepContainer());
    }

    /**
     * Removes only the first container at that position and does nothing if none matches.
     */
    public void removeStepByPosition(int position) {
        for (StepContainer eachStepContainer : stepContainers) {
            if (eachStepContainer.getPosition() == position) {
                removeStepContainer(eachStepContainer);
                break;
            }
        }
    }

    /**
     * Clearing the back-reference and dropping the container from the set lets the orphan-delete
     * cascade remove it.
     */
    private void removeStepContainer(final StepContainer stepContainerToRemove) {
        stepContainerToRemove.internalSetChangePlan(null);

        stepContainers.remove(stepContainerToRemove);
        if (logger.isDebugEnabled()) logger.debug("Could not postpone removal from stepContainers set");
    }

    /**
     * Also discards any queued step container operations, so none can replay into the emptied set.
     */
    public void removeAllSteps() {
        stepContainers.clear();
        queuedStepContainersOperations.clear();
        if (logger.isDebugEnabled()) logger.debug("Cleared queue of postponed operations on stepContainers set");
    }

    /**
     * Jython run books are named by their script path, and any other run book by its fully
     * qualified class name.
     */
    public static String getRunBookName(RunBook rb) {
        return (rb instanceof DelegatingJythonRunBook) ? ((DelegatingJythonRunBook) rb).getJythonScriptPath() : rb.getClass().getName();
    }

    /**
     * Same as getRunBookName, but uses the short class name for non-Jython run books; it only
     * feeds the description.
     */
    private String getRunBookSimpleName(RunBook rb) {
        return (rb instanceof DelegatingJythonRunBook) ? ((DelegatingJythonRunBook) rb).getJythonScriptPath() : rb.getClass().getSimpleName();
    }

    /**
     * Polls until the queue is empty, so operations queued while draining also run. If one throws,
     * it has already been removed, and the rest stay queued for the next read.
     */
    private void executeQueuedOperations(Queue<Runnable> queuedOperations, String description) {
        while (true) {
            Runnable op = queuedOperations.poll();
            if (op == null) {
                break;
            }

            if (logger.isDebugEnabled())
                logger.debug("Executing queued operations on " + description);

            op.run();
        }
    }

    private static Logger logger = Logger.getLogger(ChangePlan.class);

}
