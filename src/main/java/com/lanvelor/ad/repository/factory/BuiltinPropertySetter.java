/*
 * Copies the built-in values a configuration item type may declare fields for: label and
 * description come from the revision's handle, and the permission scheme comes from the revision
 * itself. process runs the three setters in a fixed order and ignores the serialized details and
 * the view. A setter does nothing when the descriptor has no matching field. Any failure while
 * reading or assigning becomes a ConversionException naming the property and type, and
 * CiDetailsDeserializer then discards the partly filled object and returns a fresh empty instance.
 */
package com.lanvelor.ad.repository.factory;

import com.lanvelor.ad.conversion.ConversionException;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.ci.security.PermissionScheme;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;

public class BuiltinPropertySetter implements CiDetailsDeserializer.CiDeserializationProcessor {

	@Override
	public void process(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor, String serializedDetails, RepositoryView view) throws ConversionException {
		// A failure in an earlier setter stops the later ones, because the exception leaves
		// process at once.
		setLabelProperty(revision, target, descriptor);
		setDescriptionProperty(revision, target, descriptor);
		setPermissionSchemeProperty(revision, target, descriptor);
	}
	
	private void setLabelProperty(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor) throws ConversionException {
		// A null field means the type declares no label property, so the target is left untouched.
		if (descriptor.getLabelPropertyField() != null) {
			try {
				ConfigurationItemHandle handle = revision.getHandle();
				String labelToSet = handle.getLabel();
				descriptor.getLabelPropertyField().set(target, labelToSet);
			} catch (Exception exc) {
				throw new ConversionException("Cannot set label property " + descriptor.getLabelPropertyName() + " in configuration item of type " + descriptor.getType(), exc);
			}
		}
	}

	private void setDescriptionProperty(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor) throws ConversionException {
		if (descriptor.getDescriptionPropertyField() != null) {
			try {
				ConfigurationItemHandle handle = revision.getHandle();
				String descriptionToSet = handle.getDescription();
				descriptor.getDescriptionPropertyField().set(target, descriptionToSet);
			} catch (Exception exc) {
				throw new ConversionException("Cannot set description property " + descriptor.getDescriptionPropertyName() + " in configuration item of type " + descriptor.getType(), exc);
			}
		}
	}

	private void setPermissionSchemeProperty(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor) throws ConversionException {
		if (descriptor.getPermissionSchemePropertyField() != null) {
			try {
				// Unlike label and description, the scheme is read from the revision, not from its
				// handle.
				PermissionScheme permissionSchemeToSet = revision.getPermissionScheme();
				descriptor.getPermissionSchemePropertyField().set(target, permissionSchemeToSet);
			} catch (Exception exc) {
				throw new ConversionException("Cannot set permission scheme property " + descriptor.getPermissionSchemePropertyName() + " in configuration item of type " + descriptor.getType(), exc);
			}
		}
	}

}
