/*
 * A serializable bean that carries one change of a change plan to clients: an id, a description, a
 * change type held as free text, a handle's id and label, a key, and the configuration item
 * metadata before and after the change. Each field is read and written only through its own getter
 * and setter, with no checks.
 */
package com.lanvelor.ad.service.design.ui;

import com.lanvelor.ad.service.ConfigurationItemMetaData;

import java.io.Serializable;

/**
 * A change of a change plan, as clients see it.
 */
public class ChangeView implements Serializable {

    /**
     * Zero until setId is called, since an int field takes the language default.
     */
    private int id;

    private String description;

    private String changeType;

    private int handleId;

    private String handleLabel;

    private String key;

    /**
     * The setter stores the given metadata object itself, so later changes to that object show
     * through this view.
     */
    private ConfigurationItemMetaData oldMetaData;

    private ConfigurationItemMetaData newMetaData;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public int getHandleId() {
        return handleId;
    }

    public void setHandleId(int handleId) {
        this.handleId = handleId;
    }

    public String getHandleLabel() {
        return handleLabel;
    }

    public void setHandleLabel(String handleLabel) {
        this.handleLabel = handleLabel;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ConfigurationItemMetaData getOldMetaData() {
        return oldMetaData;
    }

    public void setOldMetaData(ConfigurationItemMetaData oldMetaData) {
        this.oldMetaData = oldMetaData;
    }

    public ConfigurationItemMetaData getNewMetaData() {
        return newMetaData;
    }

    public void setNewMetaData(ConfigurationItemMetaData newMetaData) {
        this.newMetaData = newMetaData;
    }
}
