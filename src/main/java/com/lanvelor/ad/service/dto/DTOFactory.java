/*
 * Declares conversions between repository metadata and the objects handed to callers: view beans
 * for change plans, changes and steps, metadata for actual and design revisions, and a two-way
 * mapping between item objects and property maps. Each metadata method has an overload that also
 * takes an AccessControlEntry, so permissions can be attached when the caller has them.
 */
package com.lanvelor.ad.service.dto;

import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.metadata.Step;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.lanvelor.ad.service.design.ui.ChangePlanView;
import com.lanvelor.ad.service.design.ui.ChangeView;
import com.lanvelor.ad.service.design.ui.StepView;
import com.torrotro.deployit.ci.security.AccessControlEntry;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DTOFactory {

    public abstract ChangePlanView createChangePlanView(ChangePlan changePlan);

    public abstract ChangeView createChangeView(Change change);

    public abstract StepView createStepView(Step step);

    public abstract ConfigurationItemMetaData createActualConfigurationItemMetaData(ConfigurationItemRevision object, Change designChange);

    public abstract ConfigurationItemMetaData createActualConfigurationItemMetaData(ConfigurationItemRevision object, Change designChange, AccessControlEntry permissions);

    public abstract ConfigurationItemMetaData createDesignConfigurationItemMetaData(ConfigurationItemRevision object, Change designChange);

    public abstract ConfigurationItemMetaData createDesignConfigurationItemMetaData(ConfigurationItemRevision object, Change designChange, AccessControlEntry permissions);

    /**
     * Turns an item into a string-keyed map of values; createConfigurationItemRevision goes the
     * other way, from metadata and an item object.
     */
    public abstract Map<String, Object> createConfigurationItemMap(Serializable ci);

    public abstract ConfigurationItemRevision createConfigurationItemRevision(ConfigurationItemMetaData ciMetaData, Object ci);

    public abstract Set<ConfigurationItemHandle> toHandles(List<Integer> integers);

}
