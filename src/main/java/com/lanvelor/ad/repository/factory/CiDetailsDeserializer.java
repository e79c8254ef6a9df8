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
 * Creates a detail object representing the CI data. Applies decorators to complete the object.
 * See {@link CiDeserializationProcessor} for the available decorators.
 * 
 * Deserializing is done by invoking a number of CiDeserializationProcessor
 * implementations, after creating a new instance with the correct type.
 * Additional information is given to the deserialization processors as
 * method parameters.
 */
public class CiDetailsDeserializer {

	private final Logger log = Logger.getLogger(ConfigurationItemRevision.class);

	private final ConfigurationItemTypeDescriptorRepository descriptorRepository;
	private final List<CiDeserializationProcessor> deserializationProcessors;

	/**
	 * Processors run in the order given here, so a later processor may overwrite fields that an
	 * earlier one set.
	 */
	public CiDetailsDeserializer(ConfigurationItemTypeDescriptorRepository descriptorRepository, CiDeserializationProcessor... deserializationProcessors) {
		this.descriptorRepository = Preconditions.checkNotNull(descriptorRepository);
		this.deserializationProcessors = Preconditions.checkNotNull(Arrays.asList(deserializationProcessors));
	}

	/**
	 * Creates a new instance of the given typeName and then applies decorators until it is at full strength.
	 *
	 * @param revision the revision that contains this data (usually needed to populate references/relations)
	 * @param typeName the configuration item type
	 * @param serializedDetails the serialized data
	 * @param view the view used to resolve references
	 * @return The deserialized Configuration Item with all properties correctly set.
	 */
	public Object deserialize(ConfigurationItemRevision revision, String typeName, String serializedDetails, RepositoryView view) {
		ConfigurationItemDescriptor descriptor = descriptorRepository.getDescriptor(typeName);

		// An unknown type name fails hard, whereas processor failures below are only logged.
		if (descriptor == null) {
			throw new IllegalStateException("Cannot deserialize details for " + typeName + " because it is an unknown type");
		}

		// start with an 'empty' instance
		Object target = descriptor.newInstance();
		// Only ConversionException is caught; runtime exceptions from processors propagate to the
		// caller.
		try {
			for (CiDeserializationProcessor processor : deserializationProcessors) {
				processor.process(revision, target, descriptor, serializedDetails, view);
			}
		} catch (ConversionException exception) {
			// The partly filled object is discarded. Side effects of processors that already ran,
			// such as a details object recorded on the revision, are not undone.
			log.error("Cannot deserialize details for " + typeName + ". Creating empty instance", exception);
			//when something gone wrong, at least we have an empty instance:
			target = descriptor.newInstance();
		}
		return target;
	}

	/**
	 * Returns null until a CiDetailsDeserializerHolder has been constructed.
	 */
	public static CiDetailsDeserializer getInstance() {
		return CiDetailsDeserializerHolder.getInstance();
	}

	/**
	 * A decorator that fills in part of a freshly created details object.
	 */
	public interface CiDeserializationProcessor {
		public void process(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor, String serializedDetails, RepositoryView view) throws ConversionException;
	}

}
