/*
 * Declares queries about the current user, the security mode and the administrator group, plus
 * storage and lookup of named Serializable preferences.
 */
package com.lanvelor.ad.service;

import java.io.Serializable;
import java.util.List;

public interface UserService {
    /**
     * Constant available to every implementation and caller of this interface.
     */
    public static final String ANONYMOUS_USER = "Anonymous";

    public boolean isSecured();

    public String getAdministratorGroup();

    public String getCurrentUsername();

    public List<String> getCurrentUserGroups();

    public boolean isCurrentUserAdministrator();

    public void savePreference(String preferenceName, Serializable value);

    public Serializable getPreference(String preferenceName);
}
