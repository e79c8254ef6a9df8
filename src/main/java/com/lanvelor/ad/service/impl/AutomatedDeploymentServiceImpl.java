/*
 * Serves as the service layer over the CI repository, change plans, discovery, package import,
 * users and reporting. Most methods read through RepositoryService or ChangePlanService and turn
 * the result into DTOs with DTOFactory. Others turn incoming metadata and detail objects into
 * ConfigurationItemRevisions and store them. Uploaded and cloned artifacts follow a fixed order:
 * add the CI to get a handle, place its file under the application repository as <handleId>.dat,
 * rewrite its location property, re-read the metadata by label and update it, then append the new
 * handle to a deployment package's relation list. Discovery stores a CI under a temporary label,
 * replaces it with what the target reports, then stores discovered children in two passes so
 * relations can be resolved by label. Each method that fills an attribute map destroys the
 * StepExecutionContextListener values in it inside a finally block.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.DeployItConfiguration;
import com.lanvelor.ad.application.importer.DeploymentPackageImportService;
import com.lanvelor.ad.application.importer.DeploymentPackageLocation;
import com.lanvelor.ad.dao.ConfigurationItemHandleDao;
import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.lanvelor.ad.service.AutomatedDeploymentService;
import com.lanvelor.ad.service.ChangePlanService;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.lanvelor.ad.service.DiscoverService;
import com.lanvelor.ad.service.ReportingService;
import com.lanvelor.ad.service.RepositoryService;
import com.lanvelor.ad.service.ServerManagementService;
import com.lanvelor.ad.service.UserService;
import com.lanvelor.ad.service.design.ui.ChangePlanView;
import com.lanvelor.ad.service.dto.DTOFactory;
import com.lanvelor.ad.support.LabelGenerator;
import com.lanvelor.ad.support.Triple;
import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.Discoverable;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.StepExecutionContextListener;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;
import com.torrotro.deployit.ci.security.AccessControlEntry;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.mapper.Pair;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class AutomatedDeploymentServiceImpl implements AutomatedDeploymentService {
	/**
	 * Selects the RepositoryService bean by the name defaultRepositoryService rather than by type
	 * alone.
	 */
	@Autowired
	@Qualifier("defaultRepositoryService")
	public RepositoryService repositoryService;

	@Autowired
	public ChangePlanService changePlanService;

	@Autowired
	public DeploymentPackageImportService deploymentPackageImportService;

	@Autowired
	public UserService userService;

	@Autowired
	public ServerManagementService serverManagementService;
	
	@Autowired
	private ReportingService reportingService;

	@Autowired
	private DiscoverService discoverService;

	@Autowired
	public ConfigurationItemHandleDao configurationItemHandleDao;

	@Autowired
	public DTOFactory dtoFactory;

	@Autowired
	private ConfigurationItemTypeDescriptorRepository descriptorRepository;

	/**
	 * Read once when the instance is built. It supplies the application repository path used for
	 * uploaded and cloned artifact files, and the directory scanned for deployable packages.
	 */
	private DeployItConfiguration configuration = DeployItConfiguration.loadForUse();

	public String getCurrentUsername() {
		return userService.getCurrentUsername();
	}

	public AccessControlEntry getGlobalPermissionsForCurrentUser() {
		return repositoryService.getGlobalPermissionsForCurrentUser();
	}

	public Collection<ConfigurationItemDescriptor> getConfigurationItemDescriptors() {
		return descriptorRepository.getDescriptors();
	}

	/**
	 * Returns one DTO per actual revision the repository reports, each carrying its access control
	 * entry. The list can be shorter than the repository's count because revisions whose type has
	 * no loaded descriptor are skipped.
	 */
	public Collection<ConfigurationItemMetaData> getActuals() {
		if (logger.isDebugEnabled())
			logger.debug("Getting all actuals");

		Collection<Pair<ConfigurationItemRevision, AccessControlEntry>> actualRevisions = repositoryService
				.getActualRevisions();

		List<ConfigurationItemMetaData> actuals = new ArrayList<ConfigurationItemMetaData>();

		for (Pair<ConfigurationItemRevision, AccessControlEntry> p : actualRevisions) {
			ConfigurationItemRevision revision = p.getFirst();
			AccessControlEntry permissions = p.getSecond();

			String type = revision.getHandle().getType();
			// A type with no descriptor cannot be turned into a DTO, so the revision is logged and
			// left out instead of failing the whole listing.
			if (descriptorRepository.getDescriptor(type) == null) {
				logger.warn("Could not find a descriptor for CI of type " + type
						+ ". This CI type was not loaded. Check PluginLoader messages at start of server log.");
				continue;
			}
			actuals.add(dtoFactory.createActualConfigurationItemMetaData(revision, null, permissions));
		}

		if (logger.isDebugEnabled())
			logger.debug("Got " + actuals.size() + " actuals");

		return actuals;
	}

	/**
	 * Returns null when no revision has this label. Otherwise it returns a DTO whose kind depends
	 * on whether the label has a pending change.
	 */
	public ConfigurationItemMetaData findDesignConfigurationItemByLabel(String label) {
		if (logger.isDebugEnabled())
			logger.debug("Finding design configuration item with label \"" + label + "\"");

		Triple<ConfigurationItemRevision, Change, AccessControlEntry> r = repositoryService
				.findDesignRevisionByLabel(label);

		if (r == null) {
			if (logger.isDebugEnabled())
				logger.debug("Could not find design configuration item with label \"" + label + "\"");
			return null;
		}

		ConfigurationItemRevision revision = r.getFirst();
		Change c = r.getSecond();
		AccessControlEntry permissions = r.getThird();

		ConfigurationItemMetaData item;
		// With no Change attached, the labelled revision is the actual one, so it is wrapped as an
		// actual item. With a Change, it is wrapped as a design item that carries that change.
		if (c == null)
			item = dtoFactory.createActualConfigurationItemMetaData(revision, c, permissions);
		else
			item = dtoFactory.createDesignConfigurationItemMetaData(revision, c, permissions);

		if (logger.isDebugEnabled())
			logger.debug("Found design configuration item with label \"" + label + "\". It has handle ID "
					+ item.getHandleId() + " and revision ID " + item.getRevisionId());

		return item;
	}

	/**
	 * Returns null when nothing matches. The DTO is built without a Change, since actual revisions
	 * have none.
	 */
	public ConfigurationItemMetaData findActualConfigurationItemByLabel(String label) {
		if (logger.isDebugEnabled())
			logger.debug("Finding actual configuration item with label \"" + label + "\"");
		Pair<ConfigurationItemRevision, AccessControlEntry> actual = repositoryService.findActualRevisionByLabel(label);
		if (actual == null) {
			if (logger.isDebugEnabled())
				logger.debug("Did not find actual configuration item with label \"" + label + "\"");
			return null;
		}

		ConfigurationItemMetaData ciMetaData = dtoFactory.createActualConfigurationItemMetaData(actual.getFirst(), null,
				actual.getSecond());

		if (logger.isDebugEnabled())
			logger.debug("Found actual configuration item with label \"" + label + "\". It has ID \""
					+ ciMetaData.getHandleId() + "\"");

		return ciMetaData;
	}

	/**
	 * Same lookup as the label variant, keyed by handle ID. It returns null when the handle has no
	 * actual revision.
	 */
	public ConfigurationItemMetaData findActualConfigurationItemByHandleId(int handleId) {
		if (logger.isDebugEnabled())
			logger.debug("Finding actual configuration item with ID " + handleId);
		Pair<ConfigurationItemRevision, AccessControlEntry> actual = repositoryService
				.findActualRevisionByHandleId(handleId);
		if (actual == null) {
			if (logger.isDebugEnabled())
				logger.debug("Did not find actual configuration item with ID " + handleId);
			return null;
		}

		ConfigurationItemMetaData ciMetaData = dtoFactory.createActualConfigurationItemMetaData(actual.getFirst(), null,
				actual.getSecond());

		if (logger.isDebugEnabled())
			logger.debug("Found actual configuration item with ID " + handleId + ". It has label \""
					+ ciMetaData.getLabel() + "\"");

		return ciMetaData;
	}

	/**
	 * Loads the detail object of one revision and hands it to DTOFactory as a property map.
	 * Callers such as the package update steps pass this map back in as details to
	 * updateConfigurationItem.
	 */
	public Map<String, Object> getConfigurationItem(int revisionId) {
		if (logger.isDebugEnabled())
			logger.debug("Getting configuration item for revision ID " + revisionId);
		Object item = repositoryService.getConfigurationItemDetailsObject(revisionId);
		if (logger.isDebugEnabled())
			if (item != null)
				logger.debug("Got configuration item for revision ID " + revisionId + ". It is of type "
						+ item.getClass().getName());
			else
				logger.debug("Did not get configuration item for revision ID " + revisionId);
		return dtoFactory.createConfigurationItemMap((Serializable) item);
	}

	/**
	 * Creates a new CI from the given metadata and details. The handle ID it is assigned is only
	 * logged, not returned.
	 */
	public void addConfigurationItem(ConfigurationItemMetaData ciMetaData, Object ciDetails) {
		String type = ciMetaData.getConfigurationItemClassName();
		if (logger.isDebugEnabled())
			logger.debug("Adding configuration item \"" + ciMetaData.getLabel() + "\" of type " + type);

		String label = ciMetaData.getLabel();
		String description = ciMetaData.getDescription();
		ConfigurationItemRevision revision = dtoFactory.createConfigurationItemRevision(ciMetaData, ciDetails);

		ConfigurationItemHandle handle = repositoryService.addConfigurationItem(label, description, type, revision);

		if (logger.isDebugEnabled())
			logger.debug("Added configuration item \"" + ciMetaData.getLabel() + "\" of type " + type
					+ ". It got handle ID " + handle.getId());
	}

	/**
	 * Clones a CI into a new item and attaches it to a deployment package. Each property named by
	 * the type descriptor is copied from the original details into a fresh instance. The new label
	 * is derived from the original through LabelGenerator, and the clone gets the given permission
	 * scheme and an empty description. For a DeployableArtifact, the backing file or directory is
	 * also copied and the clone's location is pointed at the copy.
	 */
	@SuppressWarnings("unchecked")
	public void cloneConfigurationItemInPackage(ConfigurationItemMetaData ciMetaData, String deploymentPackageLabel,
			String propertyName, String permissionSchemeLabel) {
		if (logger.isDebugEnabled())
			logger.debug("Cloning configuration item \"" + ciMetaData.getLabel() + "\" of type "
					+ ciMetaData.getConfigurationItemClassName());

		ConfigurationItemMetaData clonedCiMetaData = new ConfigurationItemMetaData();
		// The cloned label is built once from the source label. Unlike makeLabelFromNameOrType, it
		// is not checked in a loop against existing labels.
		clonedCiMetaData.setLabel(LabelGenerator.addOrUpgradeNumberOnLabel((ciMetaData.getLabel())));
		clonedCiMetaData.setConfigurationItemClassName(ciMetaData.getConfigurationItemClassName());

		ConfigurationItemDescriptor descriptor = descriptorRepository
				.getDescriptor(ciMetaData.getConfigurationItemClassName());
		Object ciDetails = descriptor.newInstance();
		Object originalDetails = repositoryService.getConfigurationItemDetailsObject(ciMetaData.getRevisionId());

		File associatedFile = null;
		// Values are copied property by property through the descriptor, so only properties the
		// descriptor lists reach the clone.
		for (ConfigurationItemPropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
			propertyDescriptor.setPropertyValueInConfigurationItem(ciDetails,
					propertyDescriptor.getPropertyValueFromConfigurationItem(originalDetails));

			// Only artifacts have a file to duplicate. The original's location value is read as a
			// String path and remembered, and it is copied to the application repository later.
			if ("location".equals(propertyDescriptor.getName()) && originalDetails instanceof DeployableArtifact) {
				associatedFile = new File(
						(String) propertyDescriptor.getPropertyValueFromConfigurationItem(originalDetails));
			}
		}
		ConfigurationItemRevision revision = dtoFactory.createConfigurationItemRevision(clonedCiMetaData, ciDetails);
		// The permission scheme is looked up as a CI handle by its label and attached before the
		// revision is first stored.
		revision.setPermissionSchemeHandle(configurationItemHandleDao.findByLabel(permissionSchemeLabel));

		ConfigurationItemHandle handle = repositoryService.addConfigurationItem(clonedCiMetaData.getLabel(), "",
				clonedCiMetaData.getConfigurationItemClassName(), revision);

		if (logger.isDebugEnabled())
			logger.debug("Added configuration item \"" + clonedCiMetaData.getLabel() + "\" of type "
					+ clonedCiMetaData.getConfigurationItemClassName() + ". It got handle ID " + handle.getId());

		if (associatedFile != null) {
			File appRepo = new File(configuration.getApplicationRepositoryPath());
			// The copy is named after the new handle, so handle 42 gives "42.dat" inside the
			// application repository directory. A directory source is copied as a directory of
			// that name.
			File destFile = new File(appRepo, handle.getId() + ".dat");
			try {
				if (!associatedFile.isDirectory()) {
					FileUtils.copyFile(associatedFile, destFile);
				} else {
					FileUtils.copyDirectory(associatedFile, destFile);
				}
			} catch (IOException e) {
				// Under Spring's default rule, this unchecked exception marks the surrounding
				// transaction for rollback. The IOException itself is not attached as the cause.
				throw new RuntimeException(
						"Can't clone CI " + ciMetaData.getLabel()
								+ " as I could not copy its underlaying file in the application repository");
			}

			ConfigurationItemPropertyDescriptor locationPropertyDescriptor = descriptor
					.getPropertyDescriptor("location");
			// Builds the new location from the configured repository path and the local host's
			// separator. With path "/data/repo", "/" and handle 42 this gives "/data/repo/42.dat".
			String sep = Host.getLocalHost().getFileSeparator();
			String location = (configuration.getApplicationRepositoryPath() + sep + destFile.getName());
			locationPropertyDescriptor.setPropertyValueInConfigurationItem(ciDetails, location);

			// addConfigurationItem returns only a handle. The metadata is read again by label so
			// it carries the handle ID that updateConfigurationItem looks up before storing the
			// rewritten location.
			clonedCiMetaData = findDesignConfigurationItemByLabel(clonedCiMetaData.getLabel());
			updateConfigurationItem(clonedCiMetaData, ciDetails);
		}

		ConfigurationItemMetaData deploymentPackage = findDesignConfigurationItemByLabel(deploymentPackageLabel);

		// The package's relation map is keyed by property name. The clone's handle ID is appended
		// to the list under propertyName, and the list is written back under the same key.
		Map<String, List<Integer>> ciRelationsHandleIds = deploymentPackage.getCiRelationsHandleIds();
		List<Integer> resourceHandleIds = ciRelationsHandleIds.get(propertyName);
		resourceHandleIds.add(handle.getId());
		ciRelationsHandleIds.put(propertyName, resourceHandleIds);
		deploymentPackage.setCiRelationsHandleIds(ciRelationsHandleIds);

		// Stores the package again with its current details map and the relation lists from the
		// edited metadata.
		updateConfigurationItem(deploymentPackage, getConfigurationItem(deploymentPackage.getRevisionId()));
	}

	/**
	 * The logic in this function is the following:
	 * 
	 * - A new configuration item of type 'ciType' is created for the file
	 * 'filename' and added to the repository.
	 * 
	 * - The filename is moved to be under the application repository with a name
	 * that matches the CI handle ID.
	 * - The updateConfigurationItem() method is called so that the actual file
	 * name changes are persisted to the DS. A new CI metadata object is obtained
	 * from 'findDesignConfigurationItemByLabel()' so that it contains a valid
	 * revision ID, required by updateConfigurationItem().
	 * 
	 * - The containing deployment package is fetched and the map of
	 * relationships is updated with the handle ID of the 'freshly added' CI,
	 * and the deployment package is updated with this new mapping.
	 */
	@SuppressWarnings("unchecked")
	public void handleUploadedArtifact(String filename, String ciType, String deploymentPackageLabel,
			String propertyName, String permissionSchemeLabel) {
		// The metadata starts with only the class name. The label is supplied separately when the
		// CI is added, and the full metadata is fetched again after the file move.
		ConfigurationItemMetaData ciMetaData = new ConfigurationItemMetaData();
		ciMetaData.setConfigurationItemClassName(ciType);
		ConfigurationItemDescriptor descriptor = descriptorRepository.getDescriptor(ciType);
		Object item = descriptor.newInstance();
		// The descriptor's new instance must be a BaseConfigurationItem, otherwise this cast
		// throws, because label generation below needs that type.
		BaseConfigurationItem details = (BaseConfigurationItem) item;

		ConfigurationItemPropertyDescriptor locationDescriptor = descriptor.getPropertyDescriptor("location");
		// The location first holds the upload path. It is replaced by the repository path once the
		// handle ID that names the stored file is known.
		locationDescriptor.setPropertyValueInConfigurationItem(item, filename);

		ConfigurationItemPropertyDescriptor nameDescriptor = descriptor.getPropertyDescriptor("name");
		// Not every type has a name property. When it does, it gets the file's base name, so
		// "/tmp/app-1.0.ear" gives "app-1.0".
		if (nameDescriptor != null) {
			nameDescriptor.setPropertyValueInConfigurationItem(item, FilenameUtils.getBaseName(filename));
		}

		ConfigurationItemRevision revision = dtoFactory.createConfigurationItemRevision(ciMetaData, details);
		revision.setPermissionSchemeHandle(configurationItemHandleDao.findByLabel(permissionSchemeLabel));
		// The label comes from the descriptor and the name set above, and is made unique before
		// the CI is added.
		String label = makeLabelFromNameOrType(ciType, details);
		ConfigurationItemHandle handle = repositoryService.addConfigurationItem(label, "", ciType, revision);

		File file = new File(filename);
		File appRepo = new File(configuration.getApplicationRepositoryPath());
		File movedFile = new File(appRepo, handle.getId() + ".dat");
		// File.renameTo reports failure by returning false rather than throwing, so the result is
		// checked and turned into an exception.
		boolean success = file.renameTo(movedFile);
		if (!success)
			throw new RuntimeException(
					"Unable to move uploaded file \"" + filename + "\" to the application repository");
		logger.debug("Moved uploaded file \"" + filename + "\" to the application repository file \""
				+ movedFile.getName() + "\"");

		String sep = Host.getLocalHost().getFileSeparator();
		String location = (configuration.getApplicationRepositoryPath() + sep + movedFile.getName());
		// The location is rewritten on the same detail object that was stored. The following
		// update replaces the stored revision with it.
		locationDescriptor.setPropertyValueInConfigurationItem(item, location);

		ciMetaData = findDesignConfigurationItemByLabel(label);
		updateConfigurationItem(ciMetaData, item);

		ConfigurationItemMetaData deploymentPackage = findDesignConfigurationItemByLabel(deploymentPackageLabel);

		Map<String, List<Integer>> ciRelationsHandleIds = deploymentPackage.getCiRelationsHandleIds();
		List<Integer> resourceHandleIds = ciRelationsHandleIds.get(propertyName);
		resourceHandleIds.add(handle.getId());
		ciRelationsHandleIds.put(propertyName, resourceHandleIds);
		deploymentPackage.setCiRelationsHandleIds(ciRelationsHandleIds);

		updateConfigurationItem(deploymentPackage, getConfigurationItem(deploymentPackage.getRevisionId()));
	}

	/**
	 * A null ciDetails keeps the details of the revision named by the metadata's revision ID, so
	 * only label, description and whatever else the metadata carries change. Otherwise the given
	 * details are used. The handle always comes from the metadata's handle ID.
	 */
	public void updateConfigurationItem(ConfigurationItemMetaData ciMetaData, Object ciDetails) {
		ConfigurationItemRevision revision;
		if (ciDetails == null) {
			if (logger.isDebugEnabled())
				logger.debug("Copying existing CI details for handle ID = " + ciMetaData.getHandleId()
						+ ", revision ID = " + ciMetaData.getRevisionId());
			revision = dtoFactory.createConfigurationItemRevision(ciMetaData,
					repositoryService.getConfigurationItemDetailsObject(ciMetaData.getRevisionId()));
		} else {
			if (logger.isDebugEnabled())
				logger.debug("Updating configuration item \"" + ciMetaData.getLabel() + "\" of type "
						+ ciMetaData.getConfigurationItemClassName() + ". It has handle ID "
						+ ciMetaData.getHandleId());
			revision = dtoFactory.createConfigurationItemRevision(ciMetaData, ciDetails);
		}

		ConfigurationItemHandle handle = configurationItemHandleDao.getById(ciMetaData.getHandleId());
		String label = ciMetaData.getLabel();
		String description = ciMetaData.getDescription();

		repositoryService.updateConfigurationItem(handle, label, description, revision);

		if (logger.isDebugEnabled())
			logger.debug("Updated configuration item \"" + ciMetaData.getLabel() + "\" of type "
					+ ciMetaData.getConfigurationItemClassName() + ". It has handle ID " + ciMetaData.getHandleId()
					+ ".");
	}

	/**
	 * Resolves the handle by ID and asks the repository to delete it.
	 */
	public void deleteConfigurationItem(ConfigurationItemMetaData ciMetaData) {
		if (logger.isDebugEnabled())
			logger.debug("Deleting configuration item \"" + ciMetaData.getLabel() + "\". It has handle ID "
					+ ciMetaData.getHandleId());

		ConfigurationItemHandle handle = configurationItemHandleDao.getById(ciMetaData.getHandleId());
		repositoryService.deleteConfigurationItem(handle);

		if (logger.isDebugEnabled())
			logger.debug("Deleted configuration item \"" + ciMetaData.getLabel() + "\". It has handle ID "
					+ ciMetaData.getHandleId());
	}

	/**
	 * Deletes each item in turn within the same call. An empty argument list does nothing, and a
	 * failure stops the items that follow.
	 */
	public void deleteConfigurationItems(ConfigurationItemMetaData... ciMetaDatas) {
		for (ConfigurationItemMetaData each : ciMetaDatas)
			deleteConfigurationItem(each);
	}

	/**
	 * Passes false as the second argument of undoConfigurationItem. clearCurrentChangePlan passes
	 * true for the same call.
	 */
	public void undoConfigurationItem(ConfigurationItemMetaData ciMetaData) {
		if (logger.isDebugEnabled())
			logger.debug("Undoing configuration item \"" + ciMetaData.getLabel() + "\". It has handle ID "
					+ ciMetaData.getHandleId());

		ConfigurationItemHandle handle = configurationItemHandleDao.getById(ciMetaData.getHandleId());
		repositoryService.undoConfigurationItem(handle, false);

		if (logger.isDebugEnabled())
			logger.debug("Undid configuration item \"" + ciMetaData.getLabel() + "\". It has handle ID "
					+ ciMetaData.getHandleId());
	}

	/**
	 * Undoes each item in array order. An empty argument list does nothing.
	 */
	public void undoConfigurationItems(ConfigurationItemMetaData... ciMetaDatas) {
		for (ConfigurationItemMetaData each : ciMetaDatas)
			undoConfigurationItem(each);
	}

	/**
	 * Does nothing when the handle has no previous revision. Otherwise it stores a new revision
	 * built from the previous revision's details and metadata, while the label and description
	 * come from the caller's current metadata.
	 */
	public void revertConfigurationItem(ConfigurationItemMetaData ciMetaData) {
		Pair<ConfigurationItemRevision, AccessControlEntry> previousRevisionPair = repositoryService
				.findPreviousRevisionByHandleId(ciMetaData.getHandleId());

		if (previousRevisionPair == null)
			return;

		ConfigurationItemRevision previousRevision = previousRevisionPair.getFirst();
		Object previousDetails = repositoryService.getConfigurationItemDetailsObject(previousRevision.getId());
		// The metadata is rebuilt from the previous revision, so the reverted revision takes that
		// revision's own data rather than the caller's edits.
		ConfigurationItemMetaData previousMetaData = dtoFactory.createActualConfigurationItemMetaData(previousRevision,
				null);

		if (logger.isDebugEnabled())
			logger.debug("Copying previous CI details for handle ID = " + ciMetaData.getHandleId()
					+ " from revision ID = " + previousRevision.getId());
		ConfigurationItemRevision revertedRevision = dtoFactory.createConfigurationItemRevision(previousMetaData,
				previousDetails);
		ConfigurationItemHandle handle = configurationItemHandleDao.getById(ciMetaData.getHandleId());
		String label = ciMetaData.getLabel();
		String description = ciMetaData.getDescription();

		repositoryService.updateConfigurationItem(handle, label, description, revertedRevision);

		if (logger.isDebugEnabled())
			logger.debug("Reverted configuration item \"" + ciMetaData.getLabel() + "\" of type "
					+ ciMetaData.getConfigurationItemClassName() + ". It has handle ID " + ciMetaData.getHandleId()
					+ ".");
	}

	/**
	 * Asks DiscoverService what the target system reports for a stored CI and returns it as a
	 * property map, without writing anything to the repository.
	 */
	public Map<String, Object> checkReality(ConfigurationItemMetaData ciMetaData) {
		// The stored details must implement Discoverable, otherwise this cast throws.
		Discoverable actualObject = (Discoverable) repositoryService
				.getConfigurationItemDetailsObject(ciMetaData.getRevisionId());

		Map<String, Object> info = new HashMap<String, Object>();
		Discoverable item;
		try {
			item = discoverService.discover(actualObject, info);
		} finally {
			// The cleanup runs even when discovery throws. Each listener's failure is logged and
			// swallowed, so the remaining listeners are still destroyed.
			for (Map.Entry<String, Object> secAttribute : info.entrySet()) {
				if (secAttribute.getValue() instanceof StepExecutionContextListener) {
					try {
						((StepExecutionContextListener) secAttribute.getValue()).contextDestroyed();
					} catch (Exception exc) {
						logger.error("Caught uncaught exception while destroying step execution context attribute "
								+ secAttribute.getKey(), exc);
					}
				}
			}
		}

		// A null result is treated as "absent from the target". It raises an error only after the
		// listeners have been destroyed.
		if (item == null)
			throw new RuntimeException("Could not find " + ciMetaData.getLabel() + " in Reality");

		if (logger.isDebugEnabled())
			logger.debug("Got configuration item from reality for CI \"" + ciMetaData.getLabel() + "\"");

		return dtoFactory.createConfigurationItemMap((Serializable) item);
	}

	/**
	 * Adds a CI, fills it from discovery, and stores every discovered child with its relations. It
	 * then tells ChangePlanService that discovery finished and returns the discovered item as a
	 * map.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> discoverAndAddConfigurationItem(ConfigurationItemMetaData ciMetaData,
			Serializable details) {

		ConfigurationItemRevision revision = dtoFactory.createConfigurationItemRevision(ciMetaData, details);
		String type = ciMetaData.getConfigurationItemClassName();

		// Takes the text after the last dot, so "com.acme.ci.Host" gives "Host". A name with no
		// dot gives lastIndexOf -1, start 0, and the whole name.
		String simpleTypeName = type.substring(type.lastIndexOf(".") + 1, type.length());
		Date now = new Date();
		String tempLabel = simpleTypeName + " discovered " + now.toString();
		// The CI is stored first under a timestamped temporary label so that a handle exists
		// before discovery. The real label replaces it once the discovered values are known.
		ConfigurationItemHandle handle = repositoryService.addConfigurationItem(tempLabel, "", type, revision);

		ChangePlan cp = changePlanService.getOrCreateCurrentChangePlan();
		// The details are read through the design view of the current change plan, which is
		// created first if none exists, so the newly added CI is visible.
		Discoverable actualObject = (Discoverable) revision.getDetailsObject(RepositoryView.getDesignView(cp));

		Map<String, Object> info = new HashMap<String, Object>();

		Discoverable item;
		try {
			item = discoverService.discover(actualObject, info);

			if (item == null)
				throw new RuntimeException("Could not find " + tempLabel);

			ConfigurationItemRevision newRevision = dtoFactory.createConfigurationItemRevision(ciMetaData, item);
			String label = makeLabelFromNameOrType(type, (BaseConfigurationItem) item);
			repositoryService.updateConfigurationItem(handle, label, handle.getDescription(), newRevision);

			((BaseConfigurationItem) item).setLabel(label);
			ConfigurationItemRevision newParentRevision = dtoFactory.createConfigurationItemRevision(ciMetaData, item);
			ConfigurationItemDescriptor parentDescriptor = descriptorRepository.getDescriptor(type);
			setRelationsAndUpdateCi(handle, (BaseConfigurationItem) item, newParentRevision, parentDescriptor);

			// discoverChildren adds its results to info. Only values that are non-empty
			// collections whose first element is a BaseConfigurationItem are treated as children
			// below.
			discoverService.discoverChildren(item, info);

			// Create all the child ci's (without relations)
			for (Object childrenOfType : info.values()) {
				if (childrenOfType instanceof Collection) {
					Collection<?> childrenOfTypeAsCollection = (Collection<?>) childrenOfType;
					if (childrenOfTypeAsCollection.size() > 0
							&& childrenOfTypeAsCollection.iterator().next() instanceof BaseConfigurationItem)
						for (BaseConfigurationItem configurationItem : (Collection<BaseConfigurationItem>) childrenOfType) {
							String childType = configurationItem.getClass().getName();
							ConfigurationItemMetaData childMetaData = new ConfigurationItemMetaData();
							ConfigurationItemRevision childRevision = dtoFactory.createConfigurationItemRevision(
									childMetaData, configurationItem);
							String childLabel = makeLabelFromNameOrType(childType, configurationItem);
							// The unique label is set on the object itself. The second pass and
							// other children's relation lookups find the handle through this
							// label.
							configurationItem.setLabel(childLabel);
							repositoryService.addConfigurationItem(childLabel, "", childType, childRevision);
						}
				}
			}

			// Update them with the relations
			for (Object childrenOfType : info.values()) {
				if (childrenOfType instanceof Collection) {
					Collection<?> childrenOfTypeAsCollection = (Collection<?>) childrenOfType;
					if (childrenOfTypeAsCollection.size() > 0
							&& childrenOfTypeAsCollection.iterator().next() instanceof BaseConfigurationItem)
						for (BaseConfigurationItem configurationItem : (Collection<BaseConfigurationItem>) childrenOfType) {
							String childType = configurationItem.getClass().getName();
							ConfigurationItemMetaData childMetaData = new ConfigurationItemMetaData();
							ConfigurationItemRevision newChildRevision = dtoFactory.createConfigurationItemRevision(
									childMetaData, configurationItem);

							ConfigurationItemHandle childHandle = configurationItemHandleDao
									.findByLabel(configurationItem.getLabel());
							ConfigurationItemDescriptor descriptor = descriptorRepository.getDescriptor(childType);
							setRelationsAndUpdateCi(childHandle, configurationItem, newChildRevision, descriptor);
						}
				}
			}
		} finally {
			// Keys are gathered and removed after the loop, because removing from a HashMap while
			// iterating its entry set would throw ConcurrentModificationException. Only listeners
			// destroyed without error are removed.
			List<String> savedKeys = new ArrayList<String>();
			for (Map.Entry<String, Object> secAttribute : info.entrySet()) {
				if (secAttribute.getValue() instanceof StepExecutionContextListener) {
					try {
						((StepExecutionContextListener) secAttribute.getValue()).contextDestroyed();
						savedKeys.add(secAttribute.getKey());
					} catch (Exception exc) {
						logger.error("Caught uncaught exception while destroying step execution context attribute "
								+ secAttribute.getKey(), exc);
					}
				}
			}
			for (String key : savedKeys)
				info.remove(key);
		}

		// Reached only when discovery and storing succeeded, because an exception leaves the
		// method through the finally block above.
		changePlanService.discoveryFinishedForCurrentChangePlan();

		if (logger.isDebugEnabled())
			logger.debug("Got configuration item and children of CI \"" + ciMetaData.getLabel() + "\"");

		return dtoFactory.createConfigurationItemMap((Serializable) item);
	}

	/**
	 * Throws IllegalStateException when the type has no descriptor. Otherwise the candidate label
	 * is passed to addOrUpgradeNumberOnLabel repeatedly until findDesignRevisionByLabel returns
	 * null, so the label is unused in the design view.
	 */
	private String makeLabelFromNameOrType(String type, BaseConfigurationItem item) {
		ConfigurationItemDescriptor descriptor = descriptorRepository.getDescriptor(type);
		if (descriptor == null)
			throw new IllegalStateException("Cannot find descriptor for type " + type);
		String label = LabelGenerator.generateLabelFromTypeDescriptor(item, descriptor);
		while ((repositoryService.findDesignRevisionByLabel(label) != null))
			label = LabelGenerator.addOrUpgradeNumberOnLabel(label);

		return label;
	}

	/**
	 * Turns object-valued properties into handle relations on the revision. A CI property adds one
	 * handle and a SET_OF_CIS property adds a set of handles, each found by the related object's
	 * label. Properties of other types, and null values, add nothing. The revision is then stored
	 * under the handle's existing label and description.
	 */
	@SuppressWarnings("unchecked")
	private void setRelationsAndUpdateCi(ConfigurationItemHandle handle, BaseConfigurationItem item,
			ConfigurationItemRevision newRevision, ConfigurationItemDescriptor descriptor) {
		for (ConfigurationItemPropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
			if (propertyDescriptor.getType() == ConfigurationItemPropertyType.CI) {
				BaseConfigurationItem value = (BaseConfigurationItem) propertyDescriptor
						.getPropertyValueFromConfigurationItem(item);
				if (value != null) {
					// Related objects must already be stored under their current label. This is
					// why discovery adds all children before this method is called for any of
					// them.
					ConfigurationItemHandle relatedHandle = configurationItemHandleDao.findByLabel(value.getLabel());
					newRevision.addRelatedCiHandle(propertyDescriptor.getName(), relatedHandle);
				}
			} else if (propertyDescriptor.getType() == ConfigurationItemPropertyType.SET_OF_CIS) {
				Set<BaseConfigurationItem> values = (Set<BaseConfigurationItem>) propertyDescriptor
						.getPropertyValueFromConfigurationItem(item);
				if (values != null) {
					Set<ConfigurationItemHandle> relatedHandles = new HashSet<ConfigurationItemHandle>();
					for (BaseConfigurationItem value : values)
						relatedHandles.add(configurationItemHandleDao.findByLabel(value.getLabel()));

					newRevision.addRelatedCiHandles(propertyDescriptor.getName(), relatedHandles);
				}
			}
		}

		repositoryService.updateConfigurationItem(handle, handle.getLabel(), handle.getDescription(), newRevision);
	}

	/**
	 * Opens a local host session to reach the package file. The session is closed in finally
	 * whether validation and import succeed or throw.
	 */
	public String validateAndImportDeploymentPackageOnServer(String packagePathOnServer, String permissionSchemeLabel) {
		HostSession lhs = Host.getLocalHost().getHostSession();
		try {
			return deploymentPackageImportService.validateAndImport(lhs.getFile(packagePathOnServer),
					configurationItemHandleDao.findByLabel(permissionSchemeLabel));
		} finally {
			lhs.close();
		}
	}

	/**
	 * The checked IOException from the URL import is rethrown as the unchecked RuntimeIOException,
	 * with the original kept as cause.
	 */
	public String validateAndImportDeploymentPackageFromUrl(String url, String username, String password,
			String permissionSchemeLabel) {
		try {
			return deploymentPackageImportService.validateAndImport(url, username, password,
					configurationItemHandleDao.findByLabel(permissionSchemeLabel));
		} catch (IOException exc) {
			throw new RuntimeIOException("Cannot import deployment package: " + exc.toString(), exc);
		}
	}

	/**
	 * Returns null when there is no current plan. Otherwise it returns a view of the plan as it
	 * stands, without resolving it.
	 */
	public ChangePlanView findCurrentChangePlan() {
		if (logger.isDebugEnabled())
			logger.debug("Finding current change plan");
		ChangePlan cp = changePlanService.findCurrentChangePlan();

		if (cp == null) {
			if (logger.isDebugEnabled())
				logger.debug("Found no current change plan");
			return null;
		}
		return dtoFactory.createChangePlanView(cp);
	}

	/**
	 * Unlike findResolvedCurrentChangePlan, this resolves the plan on every call, even when it is
	 * already resolved.
	 */
	public ChangePlanView resolveCurrentChangePlan() {
		if (logger.isDebugEnabled())
			logger.debug("Resolving current change plan.");
		ChangePlan cp = changePlanService.findCurrentChangePlan();

		if (cp == null) {
			if (logger.isDebugEnabled())
				logger.debug("Found no current change plan. Not resolving");
			return null;
		}

		changePlanService.resolveChangePlan(cp);

		if (logger.isDebugEnabled())
			logger.debug("Resolved current change plan with ID " + cp.getId());

		return dtoFactory.createChangePlanView(cp);
	}

	/**
	 * Runs executeAndCommitCurrentChangePlan on its own thread. The caller gets neither a result
	 * nor any exception the run throws.
	 */
	class ASyncChangePlanExecutor extends Thread {
		@Override
		public void run() {
			executeAndCommitCurrentChangePlan();
		}
	}

	/**
	 * Returns as soon as the thread is started. Progress has to be observed through the change
	 * plan itself.
	 */
	public void executeAndCommitCurrentChangePlanASync() {
		new ASyncChangePlanExecutor().start();
	}

	public void executeAndCommitCurrentChangePlan() {
		if (logger.isDebugEnabled())
			logger.debug("Executing and committing current change plan.");
		// Resolved, if needed, by the first advance, whose own transaction the later ones see.
		ChangePlan cp = changePlanService.findCurrentChangePlan();

		if (cp == null)
			if (logger.isDebugEnabled())
				logger.debug("Found no current change plan. Not executing and committing");

		// The plan is checked before any step is advanced. The executability rule lives in
		// ChangePlanService.
		changePlanService.checkThatChangePlanCanBeExecuted(cp);

		// The same map is passed to every advance, so context attributes set by one step stay
		// available to later ones until the finally block destroys them.
		Map<String, Object> secAttributes = new HashMap<String, Object>();
		try {
			boolean firstTime = true;
			// Calls the advance repeatedly until it returns false. firstTime is true only on the
			// first call.
			while (changePlanService.continueExecuteAndCommitOfCurrentChangePlan(firstTime, secAttributes)) {
				firstTime = false;
			}

			if (logger.isDebugEnabled())
				logger.debug("Executed and committed current change plan with ID " + cp.getId());
		} finally {
			// Destroys listeners whether execution finished or threw. Each failure is logged so
			// the others are still destroyed.
			for (Map.Entry<String, Object> secAttribute : secAttributes.entrySet()) {
				if (secAttribute.getValue() instanceof StepExecutionContextListener) {
					try {
						((StepExecutionContextListener) secAttribute.getValue()).contextDestroyed();
					} catch (Exception exc) {
						logger.error("Caught uncaught exception while destroying step execution context attribute "
								+ secAttribute.getKey(), exc);
					}
				}
			}
		}
	}

	/**
	 * Resolves the plan first if needed, then skips and commits it. It returns null when there is
	 * no current plan.
	 */
	public ChangePlanView skipAndCommitCurrentChangePlan() {
		if (logger.isDebugEnabled())
			logger.debug("Skipping and committing current change plan.");
		ChangePlan cp = findResolvedCurrentChangePlan();

		if (cp == null) {
			if (logger.isDebugEnabled())
				logger.debug("Found no current change plan. Not skipping and committing");
			return null;
		}

		changePlanService.skipAndCommitChangePlan(cp);
		ChangePlanView changePlanView = dtoFactory.createChangePlanView(cp);

		if (logger.isDebugEnabled())
			logger.debug("Skipped and committed current change plan with ID " + cp.getId());

		return changePlanView;
	}

	/**
	 * Aborts the current plan and returns its view, or returns null when there is none.
	 */
	public ChangePlanView abortCurrentChangePlan() {
		if (logger.isDebugEnabled())
			logger.debug("Aborting current change plan.");
		ChangePlan cp = changePlanService.findCurrentChangePlan();

		if (cp == null) {
			if (logger.isDebugEnabled())
				logger.debug("Found no current change plan. Not aborting");
			return null;
		}

		changePlanService.abortChangePlan(cp);
		ChangePlanView changePlanView = dtoFactory.createChangePlanView(cp);

		if (logger.isDebugEnabled())
			logger.debug("Aborted current change plan with ID " + cp.getId());

		return changePlanView;
	}

	/**
	 * Each CI changed by the plan is undone with the flag set to true before the plan itself is
	 * cleared. The returned view is built from the cleared plan.
	 */
	public ChangePlanView clearCurrentChangePlan() {
		if (logger.isDebugEnabled())
			logger.debug("Clearing current change plan.");
		ChangePlan cp = changePlanService.findCurrentChangePlan();

		if (cp == null) {
			if (logger.isDebugEnabled())
				logger.debug("Found no current change plan. Not clearing");
			return null;
		}

		List<ConfigurationItemHandle> changedHandles = cp.getHandlesOfChangedCIs();

		for (ConfigurationItemHandle handle : changedHandles)
			repositoryService.undoConfigurationItem(handle, true);

		changePlanService.clearChangePlan(cp);

		ChangePlanView changePlanView = dtoFactory.createChangePlanView(cp);

		if (logger.isDebugEnabled())
			logger.debug("Cleared current change plan with ID " + cp.getId());

		return changePlanView;
	}

	/**
	 * Gets or creates the current plan and refuses the update when that plan already holds
	 * changes. The commit that follows then carries only this update.
	 */
	public void updateConfigurationItemInActual(ConfigurationItemMetaData ci, Object details) {
		if (changePlanService.getOrCreateCurrentChangePlan().getChanges().size() > 0)
			throw new ResolutionException(
					"Cannot update a configuration item in actual when there is a change plan with changes.");

		updateConfigurationItem(ci, details);
		changePlanService.commitChangePlan(changePlanService.findCurrentChangePlan());
	}

	/**
	 * Returns null when there is no plan. It resolves the plan only if it is not yet resolved.
	 */
	private ChangePlan findResolvedCurrentChangePlan() {
		ChangePlan cp = changePlanService.findCurrentChangePlan();
		if (cp == null)
			return null;

		if (!cp.isResolved())
			changePlanService.resolveChangePlan(cp);

		return cp;
	}

	/**
	 * The step-editing methods below throw IllegalArgumentException when there is no current plan,
	 * where the view-returning methods above return null.
	 */
	public void addPauseStepsToCurrentChangePlan(Collection<Integer> positions) {
		ChangePlan cp = changePlanService.findCurrentChangePlan();
		if (cp == null)
			throw new IllegalArgumentException("No current change plan");
		changePlanService.addPauseStepsToChangePlan(cp, positions);
	}

	public void skipStepsFromCurrentChangePlan(Collection<Integer> stepIds) {
		ChangePlan cp = changePlanService.findCurrentChangePlan();
		if (cp == null)
			throw new IllegalArgumentException("No current change plan");
		changePlanService.skipStepsInChangePlan(cp, stepIds);
	}

	public void addPauseStepToCurrentChangePlan(int position) {
		ChangePlan cp = changePlanService.findCurrentChangePlan();
		if (cp == null)
			throw new IllegalArgumentException("No current change plan");
		changePlanService.addPauseStepToChangePlan(cp, position);
	}

	public void removeStepFromCurrentChangePlan(int position) {
		ChangePlan cp = changePlanService.findCurrentChangePlan();
		if (cp == null)
			throw new IllegalArgumentException("No current change plan");
		changePlanService.removeStepFromChangePlan(cp, position);
	}

	/**
	 * Remove all logging information older than a given date.
	 * 
	 * @param date
	 *            - date before which logging information will be removed.
	 */
	public void removeLoggingInformationOlderThan(Date date) {
		// The removal is done by ChangePlanService's updateChangePlanOlderThan with the same date.
		changePlanService.updateChangePlanOlderThan(date);
	}

	/**
	 * Lists the packages found in the configured application-to-deploy directory.
	 */
	public Collection<DeploymentPackageLocation> getAuthorisedDeploymentPackageList() {
		return deploymentPackageImportService
				.getDeploymentPackageList(configuration.getApplicationToDeployPath());
	}

	/**
	 * Turns each revision of the handle into actual-item metadata, adds its creation date, and
	 * keeps the order the repository returned.
	 */
	public List<ConfigurationItemMetaData> getAllRevisionsWithCreationDate(int handleId) {
		Collection<Pair<ConfigurationItemRevision, Date>> allRevisionsWithCreationDate = repositoryService
				.getAllRevisionsWithCreationDateForHandleId(handleId);
		List<ConfigurationItemMetaData> cirsIdWithCreationDates = new ArrayList<ConfigurationItemMetaData>();
		for (Pair<ConfigurationItemRevision, Date> cirWithDate : allRevisionsWithCreationDate) {
			ConfigurationItemRevision cir = cirWithDate.getFirst();
			Date creationDate = cirWithDate.getSecond();

			ConfigurationItemMetaData cimd = dtoFactory.createActualConfigurationItemMetaData(cir, null);
			cimd.setCreationDate(creationDate);

			cirsIdWithCreationDates.add(cimd);
		}
		return cirsIdWithCreationDates;
	}

	/**
	 * User preferences are stored and read by UserService under string keys.
	 */
	public Serializable getUserPreference(String key) {
		return userService.getPreference(key);
	}

	public void saveUserPreference(String key, Serializable value) {
		userService.savePreference(key, value);
	}

	/**
	 * Only requests the shutdown. Carrying it out is left to ServerManagementService.
	 */
	public void shutdownServer() {
		serverManagementService.requestShutdown();
	}

	/**
	 * This and the following report methods pass their arguments unchanged to ReportingService and
	 * return its result as is.
	 */
	public List<Map<Serializable, Serializable>> getDeploymentPerApplicationRecordsGridData(Date startDate,
			Date endDate, String applicationName) {
		return reportingService.getDeploymentPerApplicationRecordsGridData(startDate, endDate, applicationName);
	}

	public List<List<Map<Serializable, Serializable>>> getDeploymentPerApplicationRecordsChartData(Date startDate,
			Date endDate, String applicationName) {
		return reportingService.getDeploymentPerApplicationRecordsChartData(startDate, endDate, applicationName);
	}
	
	/**
	 * Lists users linked to any change plan, as ChangePlanService reports them.
	 */
	public List<String> getUsernamesAssociatedWithAnyChangePlan() {
		return changePlanService.findUsernamesAssociatedWithAnyChangePlan();
	}

	public List<ChangePlan> getReportGridDataForChangePlanByUser(String user, Date startDate, Date endDate) {
		return reportingService.getReportGridDataForChangePlanByUser(user, startDate, endDate);
	}

	public List<List<Map<Serializable, Serializable>>> getReportChartDataForChangePlanByUser(String user,
			Date startDate, Date endDate) {
		return reportingService.getReportChartDataForChangePlanByUser(user, startDate, endDate);
	}

	public List<Map<Serializable, Serializable>> getReportGridDataForDeploymentsOnDomain(String wlsDomain,
			Date deploymentDate) {
		return reportingService.getReportGridDataForDeploymentsOnDomain(wlsDomain, deploymentDate);
	}

	public List<Map<Serializable, Serializable>> getReportGridDataForDeploymentsOnEnvironment(String environment,
			Date deploymentDate) {
		return reportingService.getReportGridDataForDeploymentsOnEnvironment(environment, deploymentDate);
	}

	public List<List<Map<Serializable, Serializable>>> getReportChartDataForFailedChangePlanByUser(String user,
			Date startDate, Date endDate) {

		return reportingService.getReportChartDataForFailedChangePlanByUser(user, startDate, endDate);
	}

	public List<ChangePlan> getReportGridDataForFailedChangePlanByUser(String user, Date startDate, Date endDate) {

		return reportingService.getReportGridDataForFailedChangePlanByUser(user, startDate, endDate);
	}

	public List<Map<Serializable, Serializable>> getGridDataForCiOfTypePerApplication(String ciType,
			String application) {
		return reportingService.getGridDataForCiOfTypePerApplication(ciType, application);
	}
	
	/**
	 * Returns the label of the handle with this ID, as RepositoryService reports it.
	 */
	public String getHandleLabelForId(int handleId) {
		return repositoryService.getHandleLabelForHandleId(handleId);
	}

	/**
	 * An instance field, set when the object is built, so it is ready before any method runs even
	 * though it is declared last.
	 */
	private Logger logger = Logger.getLogger(AutomatedDeploymentServiceImpl.class);

}
