/*
 * Holds ConfigurationItemDescriptor objects keyed by their type string and answers lookups by type
 * name, class or instance. The map is filled either from a supplied collection or by
 * loadConfigurationItems, which rebuilds it from annotated classes using the global
 * DeployItConfiguration defaults. Lookups by class or instance use Class.getName(), so they find a
 * descriptor only where its type string equals that name. Similarity and identity checks delegate
 * to ConfigurationItemReflectionUtils.
 */
package com.lanvelor.ad.repository;

import com.google.common.base.Preconditions;
import com.lanvelor.ad.DeployItConfiguration;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptorFactoryHelper;
import com.torrotro.deployit.reflect.ConfigurationItemProxy;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Repository for ConfigurationItemDescriptor instances.
 */
public class ConfigurationItemTypeDescriptorRepository implements ConfigurationItemDescriptorFactoryHelper {
	private Map<String, ConfigurationItemDescriptor> descriptors;

	public ConfigurationItemTypeDescriptorRepository() {
		descriptors = new HashMap<String, ConfigurationItemDescriptor>();
	}
	
	public ConfigurationItemTypeDescriptorRepository(Collection<ConfigurationItemDescriptor> descriptorsAsCollection) {
		descriptors = new HashMap<String, ConfigurationItemDescriptor>();
		for(ConfigurationItemDescriptor descriptor : descriptorsAsCollection) {
			// When two descriptors share a type, the later one in iteration order replaces the
			// earlier.
			descriptors.put(descriptor.getType(), descriptor);
		}
	}
	
	@Override
	public Collection<ConfigurationItemDescriptor> getDescriptors() {
		// values() is a live view, so callers see later reloads.
		return descriptors.values();
	}

	public Map<String, ConfigurationItemDescriptor> getDescriptorMap() {
		// Read-only to callers, yet it still reflects later changes made through
		// loadConfigurationItems.
		return Collections.unmodifiableMap(descriptors);
	}

	@Override
	public ConfigurationItemDescriptor getDescriptor(String type) {
		return descriptors.get(type);
	}

	@Override
	public ConfigurationItemDescriptor getDescriptor(Class<?> clazz) {
		return descriptors.get(clazz.getName());
	}

	@Override
	public ConfigurationItemDescriptor getDescriptor(Serializable object) {
		Serializable ci = object;
		// A proxy is unwrapped so the lookup uses the backing object's class rather than the
		// proxy's class.
		if(ConfigurationItemProxy.class.isInstance(object)) {
			ci = ((ConfigurationItemProxy) object).getBackingObject();
		}
		return descriptors.get(ci.getClass().getName());
	}

	public void loadConfigurationItems(Collection<Class<?>> configurationItemTypes, List<String> loadingErrors) {
		// The map is emptied before the argument check, so a null collection throws
		// NullPointerException with the repository already empty.
		descriptors.clear();

		DeployItConfiguration config = DeployItConfiguration.getInstance();
		for (Class<?> type : Preconditions.checkNotNull(configurationItemTypes)) {
			// Classes without the annotation are skipped; their message is logged and appended to
			// loadingErrors, which must be non-null whenever such a class is present.
			if (!type.isAnnotationPresent(ConfigurationItem.class)) {
				String errorMessage = type.getName() + " does not have an @" + ConfigurationItem.class.getSimpleName() + " annotation. Ignoring it.";
				logger.error(errorMessage);
				loadingErrors.add(errorMessage);
				continue;
			}

			ConfigurationItemDescriptor descriptor = new ConfigurationItemDescriptor(type, config.getDefaults());
			descriptors.put(descriptor.getType(), descriptor);
		}
	}
	
	/* @see com.torrotro.deployit.reflect.ConfigurationItemDescriptorFactoryHelper#isSimilar(java.io.Serializable, java.io.Serializable) */
    public boolean isSimilar(Serializable ci1, Serializable ci2) {
        return ConfigurationItemReflectionUtils.isSimilar(ci1, ci2);
    }

    /* @see com.torrotro.deployit.reflect.ConfigurationItemDescriptorFactoryHelper#isIdentical(java.io.Serializable, java.io.Serializable) */
    public boolean isIdentical(Serializable ci1, Serializable ci2) {
    	return ConfigurationItemReflectionUtils.isIdentical(ci1, ci2);
    }

	/**
	 * An instance field initialised before any constructor body runs, so it is ready when
	 * loadConfigurationItems logs.
	 */
	private Logger logger = Logger.getLogger(ConfigurationItemTypeDescriptorRepository.class);
}
