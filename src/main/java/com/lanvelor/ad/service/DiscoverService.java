package com.lanvelor.ad.service;

import com.torrotro.deployit.Discoverable;

import java.util.Map;

/**
 * Service that is able to discover a Discoverable.
 */
public interface DiscoverService {

	/**
	 * Performs discovery on the provided discoverable.
	 *
	 * @param <T>
	 *            the type of the discoverable
	 * @param discoverable
	 *            the discoverable to perform discovery on
	 * @param params
	 *            the arguments to pass to the discover step (if available)
	 * @return the discovered instance of the discoverable
	 */
	<T extends Discoverable<T>> T discover(T discoverable, Map<String, Object> params);

	/**
	 * Discovers the children of the provided discoverable.
	 *
	 * @param discoverable
	 *            the discoverable to perform the discovery on.
	 * @param params
	 *            the arguments to pass to the discover children steps (if available)
	 * @param <T>
	 *            the type of the discoverable
	 */
	<T extends Discoverable<T>> void discoverChildren(T discoverable, Map<String, Object> params);
}
