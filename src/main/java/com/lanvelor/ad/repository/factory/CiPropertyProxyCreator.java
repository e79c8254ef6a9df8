/*
 * Fills each CI-reference and set-of-CI property of a fresh target with a lazy proxy from
 * CiDetailsProxyFactory and leaves all other property types untouched. Fields are written through
 * reflection after being made accessible.
 */
package com.lanvelor.ad.repository.factory;

import com.lanvelor.ad.conversion.ConversionException;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;

import java.io.Serializable;
import java.lang.reflect.Field;

public class CiPropertyProxyCreator implements CiDetailsDeserializer.CiDeserializationProcessor {

	@Override
	public void process(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor, String serializedDetails, RepositoryView view) throws ConversionException {
		for (ConfigurationItemPropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
			switch (propertyDescriptor.getType()) {
			case CI:
				assert Serializable.class.isAssignableFrom(propertyDescriptor.getPropertyClass()) : propertyDescriptor;
				// The proxy loads the referenced item from view only on first use, and the field
				// becomes null when the revision has no related handle for this property.
				setField(target, propertyDescriptor.getPropertyField(), CiDetailsProxyFactory.newProxyInstance(revision, propertyDescriptor.getName(), view));
				break;
			case SET_OF_CIS:
				assert Serializable.class.isAssignableFrom(propertyDescriptor.getCollectionMemberClass()) : propertyDescriptor;
				// The set proxy resolves all related handles on first use and yields an empty set
				// when view is null.
				setField(target, propertyDescriptor.getPropertyField(), CiDetailsProxyFactory.newSetProxyInstance(revision, propertyDescriptor.getName(), view));
				break;
			default:
				//no need to set anything here
			}
		}
	}

	private static void setField(Object target, Field targetField, Object value) {
		targetField.setAccessible(true);
		try {
			targetField.set(target, value);
		} catch (Exception exception) {
			// An AssertionError is not a ConversionException, so it escapes the deserializer's
			// fallback to an empty instance instead of being logged.
			throw new AssertionError("Unable to set field " + targetField + " on " + target + " to value " + value);
		}
	}

}
