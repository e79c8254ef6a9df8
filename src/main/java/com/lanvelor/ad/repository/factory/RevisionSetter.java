/*
 * Registers the object under construction as the revision's details object, but only when it is
 * Serializable; otherwise the revision is left unchanged. The serialized details and view are
 * ignored.
 */
package com.lanvelor.ad.repository.factory;

import com.lanvelor.ad.conversion.ConversionException;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;

import java.io.Serializable;

public class RevisionSetter implements CiDetailsDeserializer.CiDeserializationProcessor {

	@Override
	public void process(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor, String serializedDetails, RepositoryView view) throws ConversionException {
		if (target instanceof Serializable) {
			revision.setDetailsObject(target);
		}
	}

}
