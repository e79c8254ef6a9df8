/*
 * Converts change plans, changes, steps and CI revisions into view and metadata objects, and turns
 * edited metadata plus serialized details back into a revision. createChangePlanView hands each
 * change to createChangeView and each step to createStepView. Change views get old-side metadata
 * through the actual path and new-side metadata through the design path; both look up the current
 * user's permissions, then record related CI handle IDs for each CI-typed property of the type
 * descriptor. createConfigurationItemRevision goes the other way: it deserializes the details,
 * gets a revision from the metadata, then resolves the stored handle IDs back into handles and
 * attaches them.
 */
package com.lanvelor.ad.service.dto;

import com.google.common.base.Preconditions;
import com.lanvelor.ad.dao.ChangeDao;
import com.lanvelor.ad.dao.ConfigurationItemHandleDao;
import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.metadata.Step;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.lanvelor.ad.service.ConfigurationItemState;
import com.lanvelor.ad.service.RepositoryService;
import com.lanvelor.ad.service.design.ui.ChangePlanView;
import com.lanvelor.ad.service.design.ui.ChangeView;
import com.lanvelor.ad.service.design.ui.StepView;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.security.AccessControlEntry;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * MANDATORY propagation makes every transactional method here join the caller's transaction;
 * calling one with no active Spring transaction throws an exception instead of starting a new one.
 */
@Transactional(propagation = Propagation.MANDATORY)
public class DTOFactoryImpl implements DTOFactory {
	/**
	 * Constructor injection, with the qualifier choosing the bean named "defaultRepositoryService"
	 * when several RepositoryService beans exist; all four collaborators are kept in final fields.
	 */
	@Autowired
	public DTOFactoryImpl(@Qualifier("defaultRepositoryService") RepositoryService repositoryService, ConfigurationItemTypeDescriptorRepository descriptorRepository,
	                      ConfigurationItemHandleDao configurationItemHandleDao, ChangeDao changeDao) {
		this.repositoryService = repositoryService;
		this.descriptorRepository = descriptorRepository;
		this.configurationItemHandleDao = configurationItemHandleDao;
		this.changeDao = changeDao;
	}

	private final RepositoryService repositoryService;

	private final ConfigurationItemTypeDescriptorRepository descriptorRepository;

	private final ConfigurationItemHandleDao configurationItemHandleDao;

	private final ChangeDao changeDao;

	/**
	 * Per-instance logger; each debug message below is guarded by isDebugEnabled so its string
	 * concatenation is skipped when debug logging is off.
	 */
	private final Logger log = Logger.getLogger(DTOFactoryImpl.class);


	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChangePlanView createChangePlanView(final ChangePlan changePlan) {
		if (log.isDebugEnabled())
			log.debug("Creating change plan view");
		final ChangePlanView cpv = new ChangePlanView();

		cpv.setId(changePlan.getId());
		cpv.setDescription(changePlan.getDescription());
		cpv.setState(changePlan.getState().toString());
		cpv.setResolutionError(changePlan.getResolutionError());
		cpv.setStartOfExecution(changePlan.getStartOfExecution());
		cpv.setEndOfExecution(changePlan.getEndOfExecution());

		final List<ChangeView> changes = new ArrayList<ChangeView>();
		// Changes and steps are converted one by one in the plan's iteration order, so the view
		// lists keep that order.
		for (final Change c : changePlan.getChanges()) {
			changes.add(createChangeView(c));
		}
		cpv.setChanges(changes);

		final List<StepView> steps = new ArrayList<StepView>();
		for (final Step s : changePlan.getSteps()) {
			steps.add(createStepView(s));
		}
		cpv.setSteps(steps);

		cpv.setWarnings(changePlan.getWarnings());

		cpv.setDiscovering(changePlan.isDiscovering());

		if (log.isDebugEnabled()) {
			log.debug("Created change plan view for change plan with ID " + cpv.getId());
		}
		return cpv;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChangeView createChangeView(final Change change) {
		if (log.isDebugEnabled())
			log.debug("Creating change view");
		final ChangeView cv = new ChangeView();
		cv.setId(change.getId());
		// The description joins the change type's string form and the handle label, so a type
		// printing as X and the label "web" give "X of web".
		cv.setDescription(change.getType() + " of " + change.getHandle().getLabel());
		cv.setChangeType(change.getType().toString());
		cv.setHandleId(change.getHandle().getId());
		cv.setHandleLabel(change.getHandle().getLabel());
		cv.setKey(change.getConfigurationItemType());
		// The old revision is shown as actual state and the new revision as design state; if
		// either revision is null, that side of the view is left unset.
		if (change.getOldRevision() != null)
			cv.setOldMetaData(createActualConfigurationItemMetaData(change.getOldRevision(), change));
		if (change.getNewRevision() != null)
			cv.setNewMetaData(createDesignConfigurationItemMetaData(change.getNewRevision(), change));
		if (log.isDebugEnabled()) {
			log.debug("Created change view for change with ID " + cv.getId());
		}
		return cv;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StepView createStepView(final Step step) {
		if (log.isDebugEnabled())
			log.debug("Creating step view");
		final StepView sv = new StepView();

		sv.setId(step.getId());
		sv.setDescription(step.getDescription());
		sv.setState(step.getState().toString());
		sv.setLog(step.getLog());
		sv.setPosition(step.getPosition());

		if (log.isDebugEnabled()) {
			log.debug("Created step view for step with ID " + sv.getId());
		}
		return sv;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConfigurationItemMetaData createActualConfigurationItemMetaData(final ConfigurationItemRevision revision, final Change change) {
		if (log.isDebugEnabled()) {
			log.debug("Creating actual ConfigurationItemMetaData");
		}
		// Permissions are resolved for the revision before delegating, so both overloads build
		// metadata the same way and differ only in where the permissions come from.
		final AccessControlEntry permissions = repositoryService.getPermissionsForCurrentUser(revision);
		final ConfigurationItemMetaData ciMetaData = createActualConfigurationItemMetaData(revision, change, permissions);
		if (log.isDebugEnabled()) {
			log.debug("Created actual ConfigurationItemMetaData for configuration item \"" + ciMetaData.getLabel() + "\"");
		}
		return ciMetaData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConfigurationItemMetaData createActualConfigurationItemMetaData(final ConfigurationItemRevision revision, final Change change,
	                                                                       final AccessControlEntry permissions) {
		if (log.isDebugEnabled()) {
			log.debug("Creating actual ConfigurationItemMetaData with permissions");
		}
		final ConfigurationItemHandle handle = revision.getHandle();
		final ConfigurationItemState state;
		// With no change the CI is marked ACTUAL; otherwise its state is derived from the change
		// type, which lets this path serve both plain repository reads and the old side of a
		// change.
		if (change != null) {
			state = change.getType().toConfigurationItemState();
		} else {
			state = ConfigurationItemState.ACTUAL;
		}

		ConfigurationItemMetaData ciMetaData = new ConfigurationItemMetaData(handle, revision, state, permissions);
		// Fills the metadata's map from property name to related handle IDs, read from the
		// revision through the type descriptor.
		getAndPopulateRelationCIs(revision, ciMetaData);

		if (log.isDebugEnabled()) {
			log.debug("Created actual ConfigurationItemMetaData for configuration item \"" + ciMetaData.getLabel() + "\" with permissions " + permissions);
		}
		return ciMetaData;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> createConfigurationItemMap(final Serializable item) {
		// The descriptor is looked up by the runtime class's fully qualified name, so an item
		// whose exact class is not registered is rejected with IllegalArgumentException.
		final ConfigurationItemDescriptor descriptor = descriptorRepository.getDescriptor(item.getClass().getName());
		if (descriptor == null) {
			throw new IllegalArgumentException("Cannot map configuration item of type " + item.getClass().getName() + " because it is not in the configuration item descriptor repository");
		}
		final ConfigurationItemPropertyDescriptor[] propertyDescriptors = descriptor.getPropertyDescriptors();

		return createObjectMap(item, propertyDescriptors);
	}

	@SuppressWarnings( {"unchecked"})
	private Map<String, Object> createObjectMap(Serializable item, final ConfigurationItemPropertyDescriptor[] propertyDescriptors) {
		final Map<String, Object> mappedItem = new HashMap<String, Object>();
		for (final ConfigurationItemPropertyDescriptor pd : propertyDescriptors) {
			final Object propValue = pd.getPropertyValueFromConfigurationItem(item);
			// Properties whose type reaches the default branch get no key in the map at all,
			// rather than a null value.
			switch (pd.getType()) {
				case BOOLEAN:
				case STRING:
				case INTEGER:
				case ENUM:
				case SET_OF_STRINGS:
					mappedItem.put(pd.getName(), propValue);
					break;
				case LIST_OF_OBJECTS:
					// The unchecked cast relies on a LIST_OF_OBJECTS value being a list of
					// Serializable; each element is mapped recursively with the list-object
					// descriptors, giving a list of maps.
					mappedItem.put(pd.getName(), createObjectMapList(pd, (List<Serializable>) propValue));
					break;
				default:
					// CI references and other types are not mapped
					break;
			}

		}
		return mappedItem;
	}

	private List<Map<String, Object>> createObjectMapList(final ConfigurationItemPropertyDescriptor pd, final List<Serializable> propValue) {
		final List<Map<String, Object>> mappedList = new ArrayList<Map<String, Object>>();
		// A null list still produces an empty list, so a LIST_OF_OBJECTS property always has a
		// key, for example name -> [] rather than a missing key.
		if (propValue != null) {
			for (final Serializable listObject : propValue) {
				mappedList.add(createObjectMap(listObject, pd.getListObjectPropertyDescriptors()));
			}
		}
		return mappedList;
	}

	private Map<String, List<Integer>> getRelationsHandleIds(ConfigurationItemRevision revision, ConfigurationItemMetaData metadata) {
		Map<String, List<Integer>> ciRelationsHandleIds = new HashMap<String, List<Integer>>();
		// checkNotNull throws NullPointerException carrying the message when the metadata's class
		// name has no registered descriptor.
		ConfigurationItemDescriptor descriptor = Preconditions.checkNotNull(
				descriptorRepository.getDescriptor(metadata.getConfigurationItemClassName()),
				"No descriptor found for CI type " + metadata.getConfigurationItemClassName()
		);
		final ConfigurationItemPropertyDescriptor[] propertyDescriptors = descriptor.getPropertyDescriptors();
		for (final ConfigurationItemPropertyDescriptor propertyDescriptor : propertyDescriptors) {
			switch (propertyDescriptor.getType()) {
				// Every CI and SET_OF_CIS property gets a key even when nothing is related: a
				// single CI gives a list of zero or one ID, and a set gives all its IDs in the
				// set's iteration order.
				case CI:
					ciRelationsHandleIds.put(
							propertyDescriptor.getName(),
							toHandleIds(revision.getRelatedCiHandle(propertyDescriptor.getName()))
					);
					break;
				case SET_OF_CIS:
					ciRelationsHandleIds.put(
							propertyDescriptor.getName(),
							toHandleIds(revision.getRelatedCiHandles(propertyDescriptor.getName()))
					);
					break;
				default:
					break;
			}
		}
		return ciRelationsHandleIds;
	}

	private static List<Integer> toHandleIds(ConfigurationItemHandle handle) {
		// Wraps the single handle so both overloads share one loop; a null handle gives [], and a
		// handle with ID 7 gives [7].
		return toHandleIds(handle != null ? Collections.singleton(handle) : new HashSet<ConfigurationItemHandle>());
	}

	private static List<Integer> toHandleIds(Set<ConfigurationItemHandle> handles) {
		List<Integer> handleIds = new ArrayList<Integer>();
		// This check only runs when JVM assertions are enabled; otherwise a null set fails at the
		// loop.
		assert handles != null;
		for (ConfigurationItemHandle handle : handles) {
			handleIds.add(handle.getId());
		}
		return handleIds;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConfigurationItemMetaData createDesignConfigurationItemMetaData(final ConfigurationItemRevision revision, final Change change) {
		if (log.isDebugEnabled())
			log.debug("Creating design ConfigurationItemMetaData");
		final AccessControlEntry permissions = repositoryService.getPermissionsForCurrentUser(revision);
		final ConfigurationItemMetaData ciMetaData = createDesignConfigurationItemMetaData(revision, change, permissions);
		if (log.isDebugEnabled()) {
			log.debug("Created design ConfigurationItemMetaData for configuration item \"" + ciMetaData.getLabel() + "\"");
		}
		return ciMetaData;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConfigurationItemMetaData createDesignConfigurationItemMetaData(final ConfigurationItemRevision revision, final Change change, final AccessControlEntry permissions) {
		if (log.isDebugEnabled()) {
			log.debug("Creating design ConfigurationItemMetaData with permissions");
		}

		// The design path takes the handle from the change, not from the revision, so change must
		// be non-null here even though revision may be null.
		final ConfigurationItemHandle handle = change.getHandle();
		final ConfigurationItemState state = change.getType().toConfigurationItemState();

		ConfigurationItemMetaData ciMetaData = new ConfigurationItemMetaData(handle, revision, state, permissions);
		getAndPopulateRelationCIs(revision, ciMetaData);

		if (log.isDebugEnabled()) {
			log.debug("Created design ConfigurationItemMetaData for configuration item \"" + ciMetaData.getLabel() + "\" with permissions " + permissions);
		}
		return ciMetaData;

	}

	private void getAndPopulateRelationCIs(final ConfigurationItemRevision revision, ConfigurationItemMetaData ciMetaData) {
		if (revision != null) {
			Map<String, List<Integer>> ciRelationsHandleIds = getRelationsHandleIds(revision, ciMetaData);
			ciMetaData.setCiRelationsHandleIds(ciRelationsHandleIds);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConfigurationItemRevision createConfigurationItemRevision(final ConfigurationItemMetaData metadata, final Object serializedCiDetails) {
		// Details are deserialized first because the metadata needs them to produce the revision;
		// relations and the permission scheme are applied afterwards, onto that revision.
		ConfigurationItemRevision revision = metadata.getRevision(deserializeDetails(metadata, serializedCiDetails));
		setRevisionProperties(revision, metadata);
		return revision;
	}


	/**
	 * Converts the ciDetails object to a ConfigurationItemDetails if necessary.
	 *
	 * @param metadata          the metadata
	 * @param serializedCiDetails the object to convert
	 * @return a ConfigurationItemDetails object
	 */
	@SuppressWarnings( {"unchecked"})
	private Object deserializeDetails(final ConfigurationItemMetaData metadata, final Object serializedCiDetails) {
		// Null details are passed through unchanged to metadata.getRevision.
		if (serializedCiDetails == null) {
			return null;
		}

		// A Map is converted with the descriptor for the metadata's CI class, an object whose
		// class carries the ConfigurationItem annotation is used as is, and anything else is
		// rejected.
		if (serializedCiDetails instanceof Map) {
			return ConfigurationItemDetailsMapDeserializer.toConfigurationItemDetails(
					this.descriptorRepository.getDescriptor(metadata.getConfigurationItemClassName()),
					(Map<String, Object>) serializedCiDetails);
		} else if (serializedCiDetails.getClass().getAnnotation(ConfigurationItem.class) != null) {
			return serializedCiDetails;
		}
		throw new IllegalArgumentException("ciDetails is not a ConfigurationItemDetails or a Map but a " + serializedCiDetails.getClass());
	}

	private void setRevisionProperties(final ConfigurationItemRevision revision, ConfigurationItemMetaData metadata) {
		final Map<String, List<Integer>> ciRelationsHandleIds = metadata.getCiRelationsHandleIds();
		// A null relation map skips relation handling entirely; otherwise every key must name a CI
		// or SET_OF_CIS property, or IllegalArgumentException is thrown partway through.
		if (ciRelationsHandleIds != null) {
			ConfigurationItemDescriptor descriptor =
					Preconditions.checkNotNull(descriptorRepository.getDescriptor(metadata.getConfigurationItemClassName()),
							"No descriptor found for CI type " + metadata.getConfigurationItemClassName()
					);

			for (final Map.Entry<String, List<Integer>> ciRelationHandleIds : ciRelationsHandleIds.entrySet()) {
				// Each ID is resolved through the handle DAO before the property type is checked,
				// so lookups happen even for an entry that is then rejected.
				Set<ConfigurationItemHandle> handles = toHandles(ciRelationHandleIds.getValue());

				ConfigurationItemPropertyDescriptor propertyDescriptor =
						descriptor.getPropertyDescriptor(ciRelationHandleIds.getKey());

				switch (propertyDescriptor.getType()) {
					case CI:
						setCiProperty(revision, propertyDescriptor, handles);
						break;
					case SET_OF_CIS:
						setCiSetProperty(revision, propertyDescriptor, handles);
						break;
					default:
						throw new IllegalArgumentException("Property " + propertyDescriptor.getName() + " is not a CI or set of CIs, but a " + propertyDescriptor.getType());
				}
			}
		}

		// An ID of 0 means no permission scheme was chosen; the revision's scheme handle is then
		// left untouched rather than cleared.
		if (metadata.getPermissionSchemeHandleId() != 0) {
			final ConfigurationItemHandle permissionSchemeHandle = configurationItemHandleDao.getById(metadata.getPermissionSchemeHandleId());
			revision.setPermissionSchemeHandle(permissionSchemeHandle);
		}
	}

	/**
	 * Looks up each ID separately through the DAO; because the result is a set, duplicate IDs that
	 * resolve to equal handles are kept once.
	 */
	public Set<ConfigurationItemHandle> toHandles(List<Integer> handleIds) {
		Set<ConfigurationItemHandle> handles = new HashSet<ConfigurationItemHandle>(handleIds.size());
		for (Integer handleId : handleIds) {
			handles.add(configurationItemHandleDao.getById(handleId));
		}
		return handles;
	}

	private void setCiProperty(ConfigurationItemRevision revision, ConfigurationItemPropertyDescriptor propertyDescriptor, Set<ConfigurationItemHandle> handles) {
		// A single CI property accepts at most one handle: [3] adds handle 3, [3, 4] throws, and
		// [] adds nothing.
		if (handles.size() > 1) {
			throw new IllegalArgumentException("Property " + propertyDescriptor.getName() + " cannot be related to more than one CI, but is related to " + handles);
		}
		if (!handles.isEmpty())
			revision.addRelatedCiHandle(propertyDescriptor.getName(), handles.iterator().next());
	}

	private void setCiSetProperty(ConfigurationItemRevision revision, ConfigurationItemPropertyDescriptor propertyDescriptor, Set<ConfigurationItemHandle> handles) {
		// An empty set adds nothing, so the revision keeps whatever related handles it already had
		// for this property.
		if (!handles.isEmpty())
			revision.addRelatedCiHandles(propertyDescriptor.getName(), handles);
	}
}
