/*
 * Holds the shared CiDetailsDeserializer that CiDetailsDeserializer.getInstance returns.
 * Constructing a holder publishes its non-null argument, and getInstance returns null until some
 * holder has been constructed.
 */
package com.lanvelor.ad.repository.factory;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class CiDetailsDeserializerHolder {
	private static AtomicReference<CiDetailsDeserializer> INSTANCE = new AtomicReference<CiDetailsDeserializer>();
	private final Logger log = org.apache.log4j.Logger.getLogger(CiDetailsDeserializerHolder.class);

	public CiDetailsDeserializerHolder(CiDetailsDeserializer instance) {
		// getAndSet replaces any earlier instance, so the latest holder wins; the warning only
		// records the replacement.
		if (INSTANCE.getAndSet(Preconditions.checkNotNull(instance)) != null) {
			log.warn("Attempted to reinitialize holder with " + instance);
		}
	}

	static CiDetailsDeserializer getInstance() {
		return INSTANCE.get();
	}
}
