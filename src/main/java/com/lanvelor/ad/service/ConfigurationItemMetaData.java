/*
 * Carries a flat, serializable summary of one configuration item: handle id, label, description,
 * revision id and type, a state name, the permission scheme handle id, and view, modify and
 * redeploy flags. The four-argument constructor copies these from a handle, an optional revision,
 * a ConfigurationItemState and optional permissions. Everything else is read and written through
 * plain getters and setters.
 */
package com.lanvelor.ad.service;

import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.torrotro.deployit.ci.security.AccessControlEntry;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Meta data about a configuration item. Contains id, revision, which ci, state and permissions.
 */
@SuppressWarnings("serial")
public class ConfigurationItemMetaData implements Serializable {

	private int handleId;
	
	private int revisionId;

	private String label;

	private String description;

	private String configurationItemClassName;

	/**
	 * Holds the name of a ConfigurationItemState rather than the enum itself; setState accepts any
	 * string.
	 */
	private String state;

	/**
	 * Zero when no revision was given or the revision has no permission scheme handle.
	 */
	private int permissionSchemeHandleId;

    /**
     * The three permission flags stay false when the constructor gets null permissions; the
     * constructor never sets canaddtogroup.
     */
    private boolean viewable;

    private boolean modifiable;

    private boolean redeployable;

    private boolean canaddtogroup;

    /**
     * The constructor leaves this and ciRelationsHandleIds null; only their setters fill them.
     */
    private Date creationDate;

    private Map<String, List<Integer>> ciRelationsHandleIds;

	public ConfigurationItemMetaData() {
	}

	/**
	 * handle and theState must not be null, since both are dereferenced unconditionally; a null
	 * revision leaves revisionId, configurationItemClassName and permissionSchemeHandleId at 0,
	 * null and 0.
	 */
	public ConfigurationItemMetaData(ConfigurationItemHandle handle, ConfigurationItemRevision revision, ConfigurationItemState theState, AccessControlEntry permissions) {
		handleId = handle.getId();
		if (revision != null) {
			revisionId = revision.getId();
			configurationItemClassName = revision.getType();
            permissionSchemeHandleId = revision.getPermissionSchemeHandle() == null ? 0 : revision.getPermissionSchemeHandle().getId();
		}
		label = handle.getLabel();
        description = handle.getDescription();
        // The enum does not override toString, so ConfigurationItemState.ADDED is stored as the
        // string ADDED.
        state = theState.toString();
        if (permissions != null) {
            viewable = permissions.isCanView();
            modifiable = permissions.isCanModify();
            redeployable = permissions.isCanRedeploy();
        }
	}

    /**
     * Builds a fresh revision from the given details alone; none of this object's fields are used.
     */
    public ConfigurationItemRevision getRevision(Object details) {
        return new ConfigurationItemRevision(details);
    }
	
	public int getHandleId() {
		return handleId;
	}

	public void setHandleId(int id) {
		this.handleId = id;
	}

	public int getRevisionId() {
		return revisionId;
	}

	public void setRevisionId(int revisionId) {
		this.revisionId = revisionId;
	}

	public String getConfigurationItemClassName() {
		return configurationItemClassName;
	}

	public void setConfigurationItemClassName(String configurationItemClassName) {
		this.configurationItemClassName = configurationItemClassName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPermissionSchemeHandleId() {
		return permissionSchemeHandleId;
	}

    public void setPermissionSchemeHandleId(int permissionSchemeHandleId) {
		this.permissionSchemeHandleId = permissionSchemeHandleId;
	}

    public boolean isViewable() {
        return viewable;
    }

    public void setViewable(boolean viewable) {
        this.viewable = viewable;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public boolean isRedeployable() {
        return redeployable;
    }

    public void setRedeployable(boolean redeployable) {
        this.redeployable = redeployable;
    }

    public boolean isCanaddtogroup() {
        return canaddtogroup;
    }

    public void setCanaddtogroup(boolean canaddtogroup) {
        this.canaddtogroup = canaddtogroup;
    }

    public Map<String, List<Integer>> getCiRelationsHandleIds() {
        return ciRelationsHandleIds;
    }

    public void setCiRelationsHandleIds(Map<String, List<Integer>> ciRelationsHandleIds) {
        this.ciRelationsHandleIds = ciRelationsHandleIds;
    }

    public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
    }

	public Date getCreationDate() {
		return creationDate;
	}

    private static Logger logger = Logger.getLogger(ConfigurationItemMetaData.class);

}
