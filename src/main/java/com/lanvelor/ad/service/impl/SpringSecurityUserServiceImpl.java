/*
 * Gives the current user's name, groups and administrator status, taken from the Spring Security
 * context when secured is true. When secured is false it reports a fixed anonymous user who is in
 * the administrator group. The three configuration values are set through setters marked
 * @Required. It also stores per-user preferences through UserDao and creates the user record on
 * the first save.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.dao.UserDao;
import com.lanvelor.ad.service.UserService;
import com.lanvelor.ad.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;

public class SpringSecurityUserServiceImpl implements UserService {

	private boolean secured;
	private boolean caseInsensitiveUsername;
	private String administratorGroup;
	
	@Autowired(required=true)
	public UserDao userDao;
	
	@Override
	public String getCurrentUsername() {
		if (isSecured()) {
			SecurityContext secCtx = SecurityContextHolder.getContext();
			if (secCtx != null) {
				Authentication user = secCtx.getAuthentication();
				if (user != null) {
					String username = user.getName();
					if (logger.isDebugEnabled()) logger.debug("getCurrentUsername returns " + username);
					// With case-insensitive names, "JSmith" becomes "jsmith", so every lookup by
					// name uses one form.
					return caseInsensitiveUsername ? username.toLowerCase() : username;
				}
			}
			// Reached when there is no security context or no authentication in it.
			throw new SecurityException("Not logged in");
		}
		// The anonymous name follows the same lowercasing rule, giving "anonymous" when names are
		// case-insensitive.
		return caseInsensitiveUsername ? "Anonymous".toLowerCase() : "Anonymous";
	}

	@Override
	/**
	 * Returns a list of groups the current user belongs to.
	 * For unsecured environments returns list containing the administrator group name.
	 */
	public List<String> getCurrentUserGroups() {
		List<String> userGroups = new ArrayList<String>();
		if (isSecured()) {
			SecurityContext secCtx = SecurityContextHolder.getContext();
			if (secCtx != null) {
				Authentication user = secCtx.getAuthentication();
				for (GrantedAuthority authority : user.getAuthorities()) {
					// Authority names lose a leading "ROLE_", e.g. "ROLE_admins" becomes "admins",
					// and names without the prefix are kept as they are.
					userGroups.add(StringUtils.removeStart(authority.getAuthority(), "ROLE_"));
				}
			}
		} else {
			// So with security off, isCurrentUserAdministrator is always true.
			userGroups.add(getAdministratorGroup());
		}
		return userGroups;
	}

	@Override
	public boolean isCurrentUserAdministrator() {
		// An exact, case-sensitive match against the configured group name, made after the "ROLE_"
		// prefix has been removed.
		return getCurrentUserGroups().contains(getAdministratorGroup());
	}

	@Override
	public boolean isSecured() {
		return secured;
	}

	@Required
	public void setSecured(boolean secured) {
		this.secured = secured;
	}

	public String getAdministratorGroup() {
		return administratorGroup;
	}

	public boolean isCaseInsensitiveUsername() {
		return caseInsensitiveUsername;
	}

	@Required
	public void setAdministratorGroup(String administratorGroup) {
		this.administratorGroup = administratorGroup;
	}

	@Required
	public void setCaseInsensitiveUsername(boolean caseInsensitiveUsername) {
		this.caseInsensitiveUsername = caseInsensitiveUsername;
	}

	@Override
	public void savePreference(String key, Serializable value) {
		String username = getCurrentUsername();
		// Preferences hang off the user record, which is created and persisted on the first save
		// for a name.
		User user = userDao.findUserByName(username);
		if (user == null) {
			user = createNewUser(username);
		}
		user.addPreference(key, value);
	}

	@Override
	public Serializable getPreference(String key) {
		User user = userDao.findUserByName(getCurrentUsername());
		if (user != null) {
			return user.getPreference(key);
		}
		// Returns null when no record exists yet for the current name.
		return null;
	}

	private User createNewUser(String username) {
		User user = new User();
		user.setUsername(username);
		userDao.persist(user);
		return user;
	}
	
	public static Logger logger = Logger.getLogger(SpringSecurityUserServiceImpl.class);
	
}
