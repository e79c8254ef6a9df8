/*
 * Holds a change to a configuration item that already exists, fixed at construction. The item is
 * named by its existing handle, not by a type name as in the add and delete commands. The command
 * carries the label, the description and the revision that should replace the current one.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;

public class ConfigurationItemUpdateCommand {

        /**
         * Points to the item being changed; the label and description below are the values that
         * come with the new revision.
         */
        private final ConfigurationItemHandle existingHandle;
        private final String label;
        private final String description;
        private final ConfigurationItemRevision newRevision;



        public ConfigurationItemUpdateCommand(ConfigurationItemHandle existingHandle,
                                              String label, String description,
                                              ConfigurationItemRevision newRevision) {
            this.existingHandle = existingHandle;
            this.label = label;
            this.description = description;
            this.newRevision = newRevision;
        }

        public ConfigurationItemHandle getExistingHandle() {
            return existingHandle;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        public ConfigurationItemRevision getNewRevision() {
            return newRevision;
        }

}
