/*
 * Kinds of change to a configuration item, each mapped one-to-one onto a ConfigurationItemState.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.service.ConfigurationItemState;

public enum ChangeType {
    ADDITION,
    MODIFICATION,
    DELETION;

    /**
     * The final branch can only run if a constant is added without a matching branch here.
     */
    public ConfigurationItemState toConfigurationItemState(){
        if(this==ADDITION){
            return ConfigurationItemState.ADDED;
        }
        else if(this==MODIFICATION){
            return ConfigurationItemState.MODIFIED;
        }
        else if(this==DELETION){
            return ConfigurationItemState.DELETED;
        }
        else{
            throw new RuntimeException("Unknown change type "+this);
        }
    }
}
