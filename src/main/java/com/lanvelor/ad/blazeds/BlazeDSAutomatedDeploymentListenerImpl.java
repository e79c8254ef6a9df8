/*
 * Turns repository events into client notifications: change plan updates, step updates and
 * committed changes are converted into view or metadata objects by the DTO factory, while log
 * lines are sent as they are. Each result is wrapped in a BlazeDS AsyncMessage carrying a
 * "username" header and routed to the configured destination. The static INSTANCE field lets code
 * outside the Spring container reach the most recently constructed listener.
 */
package com.lanvelor.ad.blazeds;

import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.metadata.Step;
import com.lanvelor.ad.service.AutomatedDeploymentListener;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.lanvelor.ad.service.RepositoryService;
import com.lanvelor.ad.service.design.ui.ChangePlanView;
import com.lanvelor.ad.service.design.ui.StepView;
import com.lanvelor.ad.service.dto.DTOFactory;
import com.torrotro.deployit.ci.security.AccessControlEntry;

import flex.messaging.MessageBroker;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.util.UUIDUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class BlazeDSAutomatedDeploymentListenerImpl implements AutomatedDeploymentListener {

    /**
     * One minute: a routed message that is not delivered within 60000 ms expires.
     */
    public static final int FLEX_MESSAGE_TTL_MS = 60000;
    private String clientId;
    private String destination;
    @Autowired
    private DTOFactory dtoFactory;

    @Autowired
    @Qualifier("defaultRepositoryService")
    public RepositoryService repositoryService;

    /**
     * Stays null until a listener is constructed, and each new construction overwrites it, so
     * getInstance returns whichever instance was built last.
     */
    private static BlazeDSAutomatedDeploymentListenerImpl INSTANCE;

    public static BlazeDSAutomatedDeploymentListenerImpl getInstance() {
        return INSTANCE;
    }

    public BlazeDSAutomatedDeploymentListenerImpl() {
        INSTANCE = this;
    }

    @Override
    public void changePlanUpdated(ChangePlan cp) {
        ChangePlanView cpv = dtoFactory.createChangePlanView(cp);
        sendAsyncMessage(cpv, cp.getUsername());
    }

    @Override
    public void stepUpdated(Step step) {
        StepView sv = dtoFactory.createStepView(step);
        sendAsyncMessage(sv, step.getChangePlan().getUsername());
    }

    @Override
    public void changeCommitted(Change change) {
        ConfigurationItemRevision newRevision = change.getNewRevision();
        AccessControlEntry permissions;

        // A change without a new revision has no revision to check, so it gets an empty permission
        // set named "Anonymous" instead of a repository lookup; the null revision is still passed
        // on to the factory.
        if (newRevision != null) {
            permissions = repositoryService.getPermissionsForCurrentUser(newRevision);
        } else {
            permissions = AccessControlEntry.getNoPermissions("Anonymous");
        }

        ConfigurationItemMetaData metaData = dtoFactory.createDesignConfigurationItemMetaData(newRevision, change, permissions);
        sendAsyncMessage(metaData, change.getChangePlan().getUsername());
    }

    @Override
    public void log(String logLine) {
        // Log lines belong to no change plan, so the username header is "*" instead of a plan
        // owner's name.
        sendAsyncMessage(logLine, "*");
    }

    protected void sendAsyncMessage(Object message, String currentUsername) {
        // Looks up the default broker; if BlazeDS has not started one, the result is null and the
        // message is silently dropped.
        MessageBroker flexMessageBroker = MessageBroker.getMessageBroker(null);
        if (flexMessageBroker != null) {
            AsyncMessage msg = new AsyncMessage();
            // Client id and destination come from the setters below and stay null if they were
            // never configured.
            msg.setClientId(clientId);
            msg.setDestination(destination);
            msg.setMessageId(UUIDUtils.createUUID());
            msg.setTimestamp(System.currentTimeMillis());
            msg.setHeader("username", currentUsername);
            msg.setBody(message);
            msg.setTimeToLive(FLEX_MESSAGE_TTL_MS);
            // No originating endpoint is supplied, so the broker routes the message as a
            // server-pushed message.
            flexMessageBroker.routeMessageToService(msg, null);
        }
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
