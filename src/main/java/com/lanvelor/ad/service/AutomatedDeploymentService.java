/*
 * Declares the operations a client uses on configuration items and the current change plan. Items
 * can be looked up by label or handle id, then added, updated, deleted, undone or reverted.
 * Deployment packages are imported from the server or a URL, and the change plan is driven through
 * execution. The interface also exposes the current user's name and global permissions, user
 * preferences, artifact upload and report queries.
 */
package com.lanvelor.ad.service;

import com.lanvelor.ad.application.importer.DeploymentPackageLocation;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.service.design.ui.ChangePlanView;
import com.torrotro.deployit.ci.security.AccessControlEntry;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface AutomatedDeploymentService {

	String getCurrentUsername();

	AccessControlEntry getGlobalPermissionsForCurrentUser();

    Collection<ConfigurationItemDescriptor> getConfigurationItemDescriptors();

    Collection<ConfigurationItemMetaData> getActuals();

    ConfigurationItemMetaData findDesignConfigurationItemByLabel(String label);

	ConfigurationItemMetaData findActualConfigurationItemByLabel(String label);

    ConfigurationItemMetaData findActualConfigurationItemByHandleId(int handleId);

    /**
     * Returns the item itself as a String-keyed map, whereas the find methods above return only
     * its metadata.
     */
    Map<String, Object> getConfigurationItem(int handleId);

    /**
     * Metadata and the item's details travel as separate arguments, as they also do for
     * updateConfigurationItem and updateConfigurationItemInActual.
     */
    void addConfigurationItem(ConfigurationItemMetaData ciMetaData, Object details);
    
    void updateConfigurationItem(ConfigurationItemMetaData ciMetaData, Object details);

    void deleteConfigurationItem(ConfigurationItemMetaData ciMetaData);

    /**
     * Takes any number of items as varargs, next to the single-item deleteConfigurationItem;
     * undoConfigurationItems pairs with undoConfigurationItem the same way.
     */
    void deleteConfigurationItems(ConfigurationItemMetaData... ciMetaDatas);

    void undoConfigurationItem(ConfigurationItemMetaData ciMetaData);

    void undoConfigurationItems(ConfigurationItemMetaData... ciMetaDatas);
	void revertConfigurationItem(ConfigurationItemMetaData ciMetaData);
	
    Map<String, Object> checkReality(ConfigurationItemMetaData ciMetaData);

	/**
	 * Parameters are typed only as Serializable; the result comes back as a String-keyed map, like
	 * the result of checkReality.
	 */
	Map<String, Object> discoverAndAddConfigurationItem(ConfigurationItemMetaData ciMetaData, Serializable parameters);

	String validateAndImportDeploymentPackageOnServer(String deploymentPackage, String subDirs);

	/**
	 * The proxy host and port are passed as strings alongside the URL and subDirs.
	 */
	String validateAndImportDeploymentPackageFromUrl(final String httpUrl, final String proxyHost, final String proxyPort, final String subDirs);

	/**
	 * These change-plan operations return a ChangePlanView, except the two execute variants, which
	 * return nothing.
	 */
	ChangePlanView findCurrentChangePlan();

    ChangePlanView resolveCurrentChangePlan();

    void executeAndCommitCurrentChangePlan();

    void executeAndCommitCurrentChangePlanASync();

	ChangePlanView skipAndCommitCurrentChangePlan();

    ChangePlanView abortCurrentChangePlan();

    ChangePlanView clearCurrentChangePlan();

	void updateConfigurationItemInActual(ConfigurationItemMetaData ciMetaData, Object details);

	/**
	 * Steps are addressed by integer position; the collection variants below take several
	 * positions in one call.
	 */
	void addPauseStepToCurrentChangePlan(int position);

	void removeStepFromCurrentChangePlan(int position);

	void addPauseStepsToCurrentChangePlan(Collection<Integer> positions);

	void skipStepsFromCurrentChangePlan(Collection<Integer> positions);

	void removeLoggingInformationOlderThan(Date date);

	void shutdownServer();

	Collection<DeploymentPackageLocation> getAuthorisedDeploymentPackageList();

	List<ConfigurationItemMetaData> getAllRevisionsWithCreationDate(int handleId);

	String getHandleLabelForId(int automatedDeploymentHandleId);

	void saveUserPreference(String key, Serializable value);

	Serializable getUserPreference(String key);

	/**
	 * Apart from getUsernamesAssociatedWithAnyChangePlan, the report methods from here to
	 * handleUploadedArtifact have the same signatures as those in ReportingService.
	 */
	List<Map<Serializable, Serializable>> getDeploymentPerApplicationRecordsGridData(Date fromDate, Date toDate, String applicationName);

	List<List<Map<Serializable, Serializable>>> getDeploymentPerApplicationRecordsChartData(Date fromDate, Date toDate, String applicationName);

	List<String> getUsernamesAssociatedWithAnyChangePlan();

	List<ChangePlan> getReportGridDataForChangePlanByUser(String username, Date fromDate, Date toDate);

	List<List<Map<Serializable, Serializable>>> getReportChartDataForChangePlanByUser(String username, Date fromDate, Date toDate);

	List<ChangePlan> getReportGridDataForFailedChangePlanByUser(String username, Date fromDate, Date toDate);

	List<List<Map<Serializable, Serializable>>> getReportChartDataForFailedChangePlanByUser(String username, Date fromDate, Date toDate);

	List<Map<Serializable, Serializable>> getReportGridDataForDeploymentsOnDomain(String domainName, Date date);

	List<Map<Serializable, Serializable>> getReportGridDataForDeploymentsOnEnvironment(String environmentName, Date date);

	List<Map<Serializable, Serializable>> getGridDataForCiOfTypePerApplication(String ciType, String application);

	/**
	 * Both the artifact content and its byte count arrive as strings.
	 */
	void handleUploadedArtifact(String applicationName, String version, String artifactName, String encodedData, String byteCount);

	void cloneConfigurationItemInPackage(ConfigurationItemMetaData toBeCloned, String destinationName, String source, String version);
}
