/*
 * Wraps another RepositoryService, the delegate injected under the "unsecuredRepositoryService"
 * qualifier, and adds permission checks around its calls. Reads go to the delegate first. Their
 * results are then dropped, returned as null or rejected with a SecurityException, depending on
 * the current user's AccessControlEntry for each revision. Writes are checked before they are
 * delegated: adding an item needs a global permission, and it also checks the item's permission
 * scheme or picks a default one. Updating and deleting judge the item as the current change plan
 * has it, else as committed. Every permission comes from UserService (name, groups, administrator
 * flag) combined with PermissionScheme items in the repository, and administrators get all
 * permissions.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.dao.ChangeDao;
import com.lanvelor.ad.dao.ConfigurationItemHandleDao;
import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.lanvelor.ad.service.ChangePlanService;
import com.lanvelor.ad.service.RepositoryService;
import com.lanvelor.ad.service.UserService;
import com.lanvelor.ad.support.Triple;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.StaticContent;
import com.torrotro.deployit.ci.security.AccessControlEntry;
import com.torrotro.deployit.ci.security.PermissionScheme;
import com.torrotro.deployit.mapper.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring applies this transaction setting to each public method when the bean is proxied; the
 * SecurityExceptions thrown below are unchecked, so by default they roll the transaction back.
 */
@Transactional
public class SecuredRepositoryServiceImpl implements RepositoryService {

	@Autowired
	public UserService userService;

	@Autowired
	public ChangePlanService changePlanService;

	/**
	 * The delegate that does the actual repository work; every method here ends in a call on it,
	 * with this class adding only the checks around that call.
	 */
	@Autowired
	@Qualifier("unsecuredRepositoryService")
	public RepositoryService unsecuredRepositoryService;

	@Autowired
	public ConfigurationItemHandleDao configurationItemHandleDao;
	
	/**
	 * Used by update and delete to find the pending Change for a handle in the current change
	 * plan.
	 */
	@Autowired
	private ChangeDao changeDao;

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setChangePlanService(ChangePlanService changePlanService) {
		this.changePlanService = changePlanService;
	}

	public void setUnsecuredRepositoryService(RepositoryService unsecuredRepositoryService) {
		this.unsecuredRepositoryService = unsecuredRepositoryService;
	}

	public void setConfigurationItemHandleDao(ConfigurationItemHandleDao configurationItemHandleDao) {
		this.configurationItemHandleDao = configurationItemHandleDao;
	}
	
	public void setChangeDao(ChangeDao changeDao) {
		this.changeDao = changeDao;
	}

	// *********************************************** //
	// Add / Update / Delete configuration items
	// *********************************************** //

	@Override
	public Collection<Pair<ConfigurationItemRevision, AccessControlEntry>> getActualRevisions() {
		// Revisions the user cannot view are left out silently rather than raising, so with 5
		// actual revisions of which 2 are viewable the caller gets a list of 2.
		if (logger.isDebugEnabled()) logger.debug("Asking unsecured repository services for all the actual revisions");

		Collection<Pair<ConfigurationItemRevision, AccessControlEntry>> allActuals = unsecuredRepositoryService.getActualRevisions();
		if (logger.isDebugEnabled()) logger.debug("Adding security information to " + allActuals.size() + " actual revisons");
		List<Pair<ConfigurationItemRevision, AccessControlEntry>> visibleActuals = new ArrayList<Pair<ConfigurationItemRevision, AccessControlEntry>>();
		for (Pair<ConfigurationItemRevision, AccessControlEntry> p : allActuals) {
			ConfigurationItemRevision revision = p.getFirst();
			AccessControlEntry permissions = getPermissionsForCurrentUser(revision);
			if (permissions.isCanView()) {
				// Overwrites, in place, the entry in the pair the delegate returned, so callers
				// see the current user's permissions, not whatever the delegate put there.
				p.setSecond(permissions);
				visibleActuals.add(p);
			}
		}
		if (logger.isDebugEnabled()) logger.debug("Done");
		
		return visibleActuals;
	}
	
	@Override
	public Pair<ConfigurationItemRevision, AccessControlEntry> findActualRevisionByHandleId(int handleId) {
		// Returns null both when the handle has no actual revision and when the user may not view
		// it, so callers cannot tell the two cases apart.
		Pair<ConfigurationItemRevision, AccessControlEntry> actual = unsecuredRepositoryService.findActualRevisionByHandleId(handleId);
		if (actual == null) return null;

		ConfigurationItemRevision revision = actual.getFirst();
		AccessControlEntry permissions = getPermissionsForCurrentUser(revision);
		if (!permissions.isCanView()) return null;

		// A fresh pair carries the computed permissions; the delegate's pair is not modified here.
		return new Pair<ConfigurationItemRevision, AccessControlEntry>(revision, permissions);
	}

	@Override
	public Pair<ConfigurationItemRevision, AccessControlEntry> findActualRevisionByLabel(String label) {
		Pair<ConfigurationItemRevision, AccessControlEntry> actual = unsecuredRepositoryService.findActualRevisionByLabel(label);
		if (actual == null) return null;

		ConfigurationItemRevision revision = actual.getFirst();
		AccessControlEntry permissions = getPermissionsForCurrentUser(revision);
		if (!permissions.isCanView()) return null;

		return new Pair<ConfigurationItemRevision, AccessControlEntry>(revision, permissions);
	}

	@Override
	public Pair<ConfigurationItemRevision, AccessControlEntry> findPreviousRevisionByHandleId(int handleId) {
		// Same filtering as the lookups above, applied to the revision before the actual one.
		Pair<ConfigurationItemRevision, AccessControlEntry> actual = unsecuredRepositoryService.findPreviousRevisionByHandleId(handleId);
		if (actual == null) return null;

		ConfigurationItemRevision revision = actual.getFirst();
		AccessControlEntry permissions = getPermissionsForCurrentUser(revision);
		if (!permissions.isCanView()) return null;

		return new Pair<ConfigurationItemRevision, AccessControlEntry>(revision, permissions);
	}

	@Override
	public Triple<ConfigurationItemRevision, Change, AccessControlEntry> findDesignRevisionByLabel(String label) {
		// Unlike the pair lookups, the delegate's triple is reused and its third element is
		// replaced with the current user's permissions.
		Triple<ConfigurationItemRevision, Change, AccessControlEntry> result = unsecuredRepositoryService.findDesignRevisionByLabel(label);
		if (result == null) return null;

		ConfigurationItemRevision revision = result.getFirst();
		AccessControlEntry permissions = getPermissionsForCurrentUser(revision);
		if (!permissions.isCanView()) return null;

		result.setThird(permissions);
		return result;
	}

	@Override
	public Object getConfigurationItemDetailsObject(int revisionId) {
		// The details are fetched before the check, and the revision is loaded again from the
		// delegate only to compute permissions; unlike the find methods, a refusal here throws
		// instead of returning null.
		Object details = unsecuredRepositoryService.getConfigurationItemDetailsObject(revisionId);
		AccessControlEntry permissions = getPermissionsForCurrentUser(unsecuredRepositoryService.getConfigurationItemRevision(revisionId));
		if (!permissions.isCanView()) throw new SecurityException("No permission to view the details of this CI");

		return details;
	}
	/**
	 * Order matters: the type-level permission is checked first, then the scheme is checked or a
	 * default is set on newRevision, and only then is the revision handed to the delegate to
	 * store.
	 */
	public ConfigurationItemHandle addConfigurationItem(String label, String description, String type, ConfigurationItemRevision newRevision) {
		if (!currentUserMayAdd(type)) throw new SecurityException("Current user has no permission to add new configuraton item with label \"" + label + "\"");
		validatePermissionScheme(label, type, newRevision);
		return unsecuredRepositoryService.addConfigurationItem(label, description, type, newRevision);
	}

	private void validatePermissionScheme(String label, String type, ConfigurationItemRevision newRevision) {
		// A scheme supplied by the caller must allow the type. With no scheme, an administrator
		// may leave it unset, while anyone else gets the single matching default or an
		// IllegalArgumentException.
		if (isPermissionSchemeSet(label, newRevision)) {
			checkPermissionSchemeAllowsTypeOfNewRevision(label, type, newRevision);
		} else if (!userService.isCurrentUserAdministrator()) {
			trySetDefaultPermissionScheme(label, type, newRevision);
		}
	}

	private static boolean isPermissionSchemeSet(String label, ConfigurationItemRevision newRevision) {
		return (newRevision.getPermissionScheme() != null);
	}

	private void checkPermissionSchemeAllowsTypeOfNewRevision(String label, String type, ConfigurationItemRevision newRevision) {
		if (logger.isDebugEnabled()) logger.debug("Checking that permission scheme set for new configuration item \"" + label + "\" allows type " + type);
		PermissionScheme scheme = newRevision.getPermissionScheme();
		// Schemes list allowed types by simple class name, so the fully qualified type is
		// shortened first.
		if (!scheme.getAllowedCiTypes().contains(getSimpleType(type))) {
			throw new IllegalArgumentException("Permission scheme \"" + scheme.getLabel() + "\" is not applicable for configuration items of type \"" + getSimpleType(type) + "\"");
		}
		if (logger.isDebugEnabled()) logger.debug("Checked that permission scheme set for new configuration item \"" + label + "\" allows type " + type);
	}

	private static String getSimpleType(String type) {
		// Keeps the text after the last dot, e.g. "com.example.ci.Ear" becomes "Ear".
		return StringUtils.substringAfterLast(type, ".");
	}

	private void trySetDefaultPermissionScheme(String label, String type, ConfigurationItemRevision newRevision) {
		if (logger.isDebugEnabled()) logger.debug("Trying to set default permission scheme for new configuration item \"" + label + "\"");
		List<ConfigurationItemHandle> possibleDefaultPermissionSchemes = findPossibleDefaultPermissionSchemes(label, type, newRevision);
		final String ERROR_MESSAGE_PREFIX = "No permission scheme set for new configuration item \"";
		// Exactly one candidate is needed: zero or several candidates both abort the add, since a
		// default must be unambiguous.
		switch (possibleDefaultPermissionSchemes.size()) {
		case 0:
			throw new IllegalArgumentException(ERROR_MESSAGE_PREFIX + label + "\". Cannot set default as no permission scheme allows this new configuration item");
		case 1:
			if (logger.isDebugEnabled()) logger.debug("Setting default permission scheme for new configuration item \"" + label + "\"");
			ConfigurationItemHandle defaultPermissionSchemeHandle = possibleDefaultPermissionSchemes.get(0);
			// Setting the handle on the revision means the delegate stores the item already bound
			// to that scheme.
			newRevision.setPermissionSchemeHandle(defaultPermissionSchemeHandle);
			break;
		default:
			List<String> schemeLabels = new ArrayList<String>();
			for (ConfigurationItemHandle eachSchemeHandle : possibleDefaultPermissionSchemes) {
				schemeLabels.add(eachSchemeHandle.getLabel());
			}
			// The message names every candidate, e.g. "[Ops scheme, Dev scheme]", so the caller
			// can choose one and set it explicitly.
			throw new IllegalArgumentException(ERROR_MESSAGE_PREFIX + label + "\". Cannot set default as more than one permission scheme allows the type: [" + StringUtils.join(schemeLabels, ", ") + "]");
		}
	}

	/**
	 * A scheme qualifies when its actual revision is a PermissionScheme that allows the simple
	 * type and has at least one entry granting modify to one of the current user's groups.
	 */
	private List<ConfigurationItemHandle> findPossibleDefaultPermissionSchemes(String label, String type, ConfigurationItemRevision newRevision) {
		List<ConfigurationItemHandle> possibleDefaultPermissionSchemes = new ArrayList<ConfigurationItemHandle>();

		List<String> userGroups = userService.getCurrentUserGroups();
		List<ConfigurationItemHandle> schemeHandles = configurationItemHandleDao.findHandlesWithActualRevisionOfType(PermissionScheme.class.getName());
		for (ConfigurationItemHandle eachSchemeHandle : schemeHandles) {
			ConfigurationItemRevision actualRevision = eachSchemeHandle.getActualRevision();
			// The handle query already filters by type, but the actual revision is checked again
			// for null and type before its details are cast.
			if (actualRevision != null && actualRevision.isOfType(PermissionScheme.class.getName())) {
				PermissionScheme scheme = (PermissionScheme) actualRevision.getDetailsObject(RepositoryView.getActualView());
				if (!scheme.getAllowedCiTypes().contains(getSimpleType(type))) continue;
				
				boolean foundMatchingAccessControlEntry = false;
				for (AccessControlEntry eachEntry : scheme.getAccessControlEntries()) {
					// Only a modify entry counts; a group that may only view or redeploy under a
					// scheme does not make that scheme a default.
					if (eachEntry.isCanModify() && userGroups.contains(eachEntry.getGroupName())) {
						foundMatchingAccessControlEntry = true;
						break;
					}
				}
				if (foundMatchingAccessControlEntry) {
					possibleDefaultPermissionSchemes.add(eachSchemeHandle);
				}
			}
		}

		return possibleDefaultPermissionSchemes;
	}

	public void updateConfigurationItem(ConfigurationItemHandle existingHandle, String label, String description, ConfigurationItemRevision newRevision) {
		// The change plan is created if needed before the check, because the check reads pending
		// changes from it.
		ChangePlan changePlan = changePlanService.getOrCreateCurrentChangePlan();
		// The check below reads the handle through revision.getHandle(), so the new revision is
		// added to the handle first.
		existingHandle.addRevision(newRevision);
		if (currentUserMayUpdate(newRevision, label, description, changePlan)) {
			unsecuredRepositoryService.updateConfigurationItem(existingHandle, label, description, newRevision);
		} else {
			throw new SecurityException("Current user has no permission to modify this CI");
		}
	}

	public void deleteConfigurationItem(ConfigurationItemHandle existingHandle) {
		ChangePlan changePlan = changePlanService.getOrCreateCurrentChangePlan();
		// The permissions that count are those of the revision pending in the change plan for this
		// handle, or of the committed actual revision when nothing is pending.
		Change change = changeDao.findChangeForChangePlanAndHandle(changePlan, existingHandle);
		ConfigurationItemRevision revisionToDelete;
		if (change == null) {
			revisionToDelete = existingHandle.getActualRevision();
		} else {
			revisionToDelete = change.getApplicableRevision();
		}
		existingHandle.addRevision(revisionToDelete);
		
		// Deleting needs plain modify permission on that revision; redeploy permission is not
		// enough.
		if (currentUserMayDelete(changePlan, revisionToDelete)) {
			unsecuredRepositoryService.deleteConfigurationItem(existingHandle);
		} else {
			throw new SecurityException("Current user has no permission to modify this CI");
		}
	}

	@Override
	public void undoConfigurationItem(ConfigurationItemHandle existingHandle, boolean clearingTheChangePlan) {
		// Passes straight to the delegate without a permission check.
		unsecuredRepositoryService.undoConfigurationItem(existingHandle, clearingTheChangePlan);
		
	}

	// *********************************************** //
	// Permissions
	// *********************************************** //

	// Takes the type: the new revision has no handle yet, so its own type is not known.
	private boolean currentUserMayAdd(String type) {
		// Global modify allows any type. Global redeploy allows only the listed package and
		// artifact types, matched by full class name, so a redeploy-only user may add an Ear but
		// not a Deployment.
		if (getGlobalPermissionsForCurrentUser().isCanModify()) return true;
		
		if (getGlobalPermissionsForCurrentUser().isCanRedeploy()) {
			if (type.equals(DeploymentPackage.class.getName())
					|| type.equals(Ear.class.getName())
					|| type.equals(StaticContent.class.getName())
					|| type.equals(StaticContent.class.getName())) return true;
		}
		return false;
	}

	private boolean currentUserMayUpdate(ConfigurationItemRevision revision, String label, String description, ChangePlan changePlan) {
		/*
		 *  Three cases:
		 *  
		 *  1) User has modify permission
		 *  2) User has redeploy permission + Deployment already existed in the repository
		 *  3) User has redeploy permission + New Deployment was added in previous Change
		 *  
		 *  When (1) applies anything goes of course. 
		 */
		
		
		// The permissions come from the item as it stands: as the change plan has it, else as committed
		Change existingChange = changeDao.findChangeForChangePlanAndHandle(changePlan, revision.getHandle());
		ConfigurationItemRevision existingRevision = existingChange == null ? revision.getHandle().getActualRevision() : existingChange.getApplicableRevision();

		// Regular modify permission
		AccessControlEntry permissions = getPermissionsForCurrentUser(existingRevision);
		// Modify on the item as it currently stands allows any new content, whatever the new
		// revision contains.
		if (permissions.isCanModify()) return true;

		// Redeploy permission + Deployment
		if (permissions.isCanRedeploy() && (revision.getType().equals(Deployment.class.getName()))) {
			
			// Get target & source from design
			ConfigurationItemHandle designSourceHandle = revision.getRelatedCiHandle("source");
			// Under redeploy permission, a Deployment may change only if its new source belongs to
			// the same application as its old source and its target handle is unchanged. For
			// example, switching from version 1.0 to 1.1 of one application on the same target
			// passes, while moving to another target fails.
			ConfigurationItemHandle designTargetHandle = revision.getRelatedCiHandle("target");
			
			// Get target & source from the existing item
			ConfigurationItemHandle actualSourceHandle = existingRevision.getRelatedCiHandle("source");
			ConfigurationItemHandle actualTargetHandle = existingRevision.getRelatedCiHandle("target");
			Change sourceChange = changeDao.findChangeForChangePlanAndHandle(changePlan, actualSourceHandle);
			// The old source's application is read from its revision pending in the change plan
			// when there is one, else from its committed actual revision.
			ConfigurationItemHandle actualApplicationHandle = (sourceChange == null ? actualSourceHandle.getActualRevision() : sourceChange.getApplicableRevision()).getRelatedCiHandle("application");

			// Who is our source? Actual or design?
			Change change = changeDao.findChangeForChangePlanAndHandle(changePlan, designSourceHandle);
			ConfigurationItemRevision designSourceRevision;
			if (change == null){
				designSourceRevision = designSourceHandle.getActualRevision();
			} else {
				designSourceRevision = change.getApplicableRevision();
			}
			// The new source's application is resolved the same way, so a source that was itself
			// changed in this plan is judged by its pending state.
			ConfigurationItemHandle designApplicationHandle = designSourceRevision.getRelatedCiHandle("application");
			
			// Check application and source
			boolean sourcesAreMemberOfSameApplication = actualApplicationHandle.equals(designApplicationHandle);
			// Check target
			boolean targetsAreIdentical = designTargetHandle.equals(actualTargetHandle);
			
			// All criteria met ?
			if (sourcesAreMemberOfSameApplication && targetsAreIdentical) return true;
		}
		
		// User has no permissions
		return false;
	}
	
	private boolean currentUserMayDelete(ChangePlan changePlan, ConfigurationItemRevision revision) {
		// Only modify is checked here; the change plan argument is not consulted.
		AccessControlEntry permissions = getPermissionsForCurrentUser(revision);
		return permissions.isCanModify();
	}

	/**
	 * Administrators get every permission at once. Anyone else starts with none and gets, through
	 * merge, what each PermissionScheme's actual revision grants for their name and groups. These
	 * are the permissions that apply to adding items, which have no scheme yet.
	 */
	public AccessControlEntry getGlobalPermissionsForCurrentUser() {
		String username = userService.getCurrentUsername();
		List<String> userGroups = userService.getCurrentUserGroups();

		// Admin group gets all permissions
		if (userService.isCurrentUserAdministrator()) {
			if (logger.isDebugEnabled()) logger.debug("All global permissions were granted to administrative user " + username);
			return AccessControlEntry.getAllPermissions(username);
		}

		// Check all permission schemes for the current user groups
		List<ConfigurationItemHandle> allPermissionSchemes = configurationItemHandleDao.findHandlesWithActualRevisionOfType(PermissionScheme.class.getName());
		AccessControlEntry permissions = AccessControlEntry.getNoPermissions(username);
		for (ConfigurationItemHandle actual : allPermissionSchemes) {
			// Each handle comes from a query for handles whose actual revision is a
			// PermissionScheme, so the actual revision is read and cast without a further check.
			PermissionScheme scheme = (PermissionScheme) actual.getActualRevision().getDetailsObject(RepositoryView.getActualView());
			permissions.merge(scheme.getApplicablePermissions(username, userGroups));
		}

		if (logger.isDebugEnabled()) logger.debug("Global permissions " + permissions + " were granted to user " + username);
		return permissions;
	}

	/**
	 * Administrators get all permissions whatever the revision's scheme. Anyone else gets what the
	 * revision's own scheme grants for their name and groups, or no permissions when it has none.
	 */
	public AccessControlEntry getPermissionsForCurrentUser(ConfigurationItemRevision revision) {
		String username = userService.getCurrentUsername();

		// Admin group gets all permissions
		if (userService.isCurrentUserAdministrator()) {
			if (logger.isDebugEnabled()) logger.debug("All permissions on " + revision.getHandle() + " were granted to administrative user " + username);
			return AccessControlEntry.getAllPermissions(username);
		}

		// Groups are fetched only after the administrator check, which returns early.
		List<String> userGroups = userService.getCurrentUserGroups();

		// Get permissions from scheme
		PermissionScheme scheme = revision.getPermissionScheme();
		AccessControlEntry permissions;
		if (scheme != null) {
			permissions = scheme.getApplicablePermissions(username, userGroups);
		} else {
			permissions = AccessControlEntry.getNoPermissions(username);
		}

		// A permission scheme may be viewed by any group that has an entry in it
		if (revision.getType().equals(PermissionScheme.class.getName())) {
			// The groups compared here come from the entries of the viewed scheme itself, not from
			// the scheme assigned to the revision. Any entry for a group grants view, even one
			// with no other rights.
			PermissionScheme viewedScheme = (PermissionScheme) revision.getDetailsObject(RepositoryView.getActualView());
			userGroupLoop: for (String userGroup : userGroups) {
				for (Iterator<AccessControlEntry> aclIterator = viewedScheme.getAccessControlEntries().iterator(); aclIterator.hasNext();) {
					AccessControlEntry aclEntry = aclIterator.next();

					if (aclEntry.getGroupName().equals(userGroup)) {
						permissions.setCanView(true);
						// The labelled break leaves both loops at the first matching group, since
						// one match is enough.
						break userGroupLoop;
					}
				}
			}
		}

		if (logger.isDebugEnabled()) {
			// The message is built only when debug logging is on.
			StringBuffer builder = new StringBuffer();
			builder.append(permissions + " permissions on " + revision.getHandle() + " were granted to user " + username);
			logger.debug(builder);
		}
		
		return permissions;
	}

	// *********************************************** //
	// Default delegation
	// *********************************************** //

	@Override
	public ConfigurationItemRevision getConfigurationItemRevision(int revisionId) {
		// A missing revision comes back as null without a check, but an existing one the user
		// cannot view throws rather than returning null.
		ConfigurationItemRevision configurationItemRevision = unsecuredRepositoryService.getConfigurationItemRevision(revisionId);
		if (configurationItemRevision != null && !getPermissionsForCurrentUser(configurationItemRevision).isCanView()) {
			throw new SecurityException("No permission to view this CI");
		}
		return configurationItemRevision;
	}

	@Override
	public List<Pair<ConfigurationItemRevision, Date>> getAllRevisionsWithCreationDateForHandleId(int handleId) {
		// A null list from the delegate stays null. Otherwise, null revisions and revisions the
		// user cannot view are dropped, and the kept pairs, with their creation dates, are
		// returned unchanged.
		List<Pair<ConfigurationItemRevision, Date>> allRevisions = unsecuredRepositoryService.getAllRevisionsWithCreationDateForHandleId(handleId);
		if (allRevisions == null) return null;

		List<Pair<ConfigurationItemRevision, Date>> visibleRevisions = new ArrayList<Pair<ConfigurationItemRevision, Date>>();
		for (Pair<ConfigurationItemRevision, Date> p : allRevisions) {
			ConfigurationItemRevision revision = p.getFirst();
			if (revision != null && getPermissionsForCurrentUser(revision).isCanView()) {
				visibleRevisions.add(p);
			}
		}
		return visibleRevisions;
	}

	/**
	 * An instance field is initialised when the object is constructed, so its place after the
	 * methods does not matter.
	 */
	private Logger logger = Logger.getLogger(SecuredRepositoryServiceImpl.class);

	@Override
	public String getHandleLabelForHandleId(int handleId) {
		// Labels are returned without a permission check.
		return unsecuredRepositoryService.getHandleLabelForHandleId(handleId);
	}

}
