/*
 * Fills the target's plain properties by passing the whole serialized details string and the
 * type's property descriptors to PropertyListConverter.populateObject. The revision and view are
 * not used, and any ConversionException propagates to the deserializer.
 */
package com.lanvelor.ad.repository.factory;

import com.lanvelor.ad.conversion.ConversionException;
import com.lanvelor.ad.conversion.PropertyListConverter;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;

public class PrimitiveCiPropertySetter implements CiDetailsDeserializer.CiDeserializationProcessor {

	@Override
	public void process(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor, String serializedDetails, RepositoryView view) throws ConversionException {
		PropertyListConverter.populateObject(target, serializedDetails, descriptor.getPropertyDescriptors());
	}
}
