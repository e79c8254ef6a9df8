package com.lanvelor.ad.repository.factory;

import com.google.common.base.Preconditions;
import com.lanvelor.ad.conversion.ConversionException;
import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides a method to deserialize details to an instance of a
 * ConfigurationItem.
 * 
 * Deserializing is done by invoking a number of CiDeserializationProcessor
 * implementations, after creating a new instance with the correct type.
 * Additional information is given to the deserialization processors as
 * method parameters.
 * 
 */
public class CiDetailsDeserializer {
	private final ConfigurationItemTypeDescriptorRepository descriptorRepository;
	private final List<CiDeserializationProcessor> deserializationProcessors;
	/**
	 * Output appears under the ConfigurationItemRevision log category.
	 */
	private final Logger log = Logger.getLogger(ConfigurationItemRevision.class);

	public CiDetailsDeserializer(ConfigurationItemTypeDescriptorRepository descriptorRepository,
			CiDeserializationProcessor... deserializationProcessors) {
		this.descriptorRepository = Preconditions.checkNotNull(descriptorRepository);
		// Processors run in the order given. With none, deserialize returns a default instance.
		this.deserializationProcessors = Preconditions.checkNotNull(Arrays.asList(deserializationProcessors));
	}

	/**
	 * Deserialize serialized details of a certain type using the stored
	 * deserialization processors.
	 */
	public Object deserialize(ConfigurationItemRevision revision, String typeName, String serializedDetails,
			RepositoryView view) {
		ConfigurationItemDescriptor descriptor = descriptorRepository.getDescriptor(typeName);
		if (descriptor == null) {
			throw new IllegalStateException("Cannot deserialize details for " + typeName
					+ " because it is an unknown type");
		}
		Object target;

		// Every processor works on this one instance, so each sees the changes made by the ones
		// before it.
		target = descriptor.newInstance();

		try {
			for (CiDeserializationProcessor processor : deserializationProcessors) {
				processor.process(revision, target, descriptor, serializedDetails, view);
			}
		} catch (ConversionException exception) {
			log.error("Cannot deserialize details for " + typeName + ". Creating empty instance", exception);
			// A partly filled instance is discarded and a fresh default instance returned. The
			// error is logged, not rethrown; other runtime exceptions still propagate.
			target = descriptor.newInstance();
		}

		return target;
	}

	/**
	 * Returns the shared instance.
	 */
	public static CiDetailsDeserializer getInstance() {
		return CiDetailsDeserializerHolder.getInstance();
	}

	/**
	 * Processes a serialized detail object to an existing instance.
	 */
	public interface CiDeserializationProcessor {
		void process(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor,
				String serializedDetails, RepositoryView view) throws ConversionException;
	}
}
