package com.lanvelor.ad.repository.factory;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.reflect.ConfigurationItemProxy;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.LazyLoader;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Factory for creating proxies for specific objects belonging to a ConfigurationItemRevision. These objects can be of
 * the following types:
 * <ul>
 * <li>A CI of an independent type ((tagged with the {@link ConfigurationItem} annotation)
 * <li>A set that contains CIs of an independent type ((tagged with the {@link ConfigurationItem} annotation)
 * </ul>
 * 
 */
class CiDetailsProxyFactory {
	/**
	 * Create a lazy-loading proxy for a set containing objects of an independent type.
	 */
	static Set<Serializable> newSetProxyInstance(final ConfigurationItemRevision proxiedSetOwner, final String setPropertyName, final RepositoryView view) {
		// Runs on first use of the set. Without a view the set is empty, and a missing detail for
		// any handle fails the whole load.
		final Callable<? extends Serializable> loadImplementation = new Callable<ImmutableSet<?>>() {
			public ImmutableSet<?> call() throws Exception {
				if (view == null) {
					return ImmutableSet.of();
				} else {
					Set<ConfigurationItemHandle> targetHandles = proxiedSetOwner.getRelatedCiHandles(setPropertyName);
					Set<Serializable> targetDetails = new HashSet<Serializable>(targetHandles.size());
					for (ConfigurationItemHandle handle : targetHandles) {
						final Object details = view.getViewDetails(handle);
						if (details == null) {
							throw new IllegalStateException("No details for target handle " + handle + " belonging to set " + setPropertyName
									+ " available in current view: hanging relation in revision " + proxiedSetOwner);
						}
						targetDetails.add((Serializable) details);
					}
					// Immutable, so callers cannot change the loaded relation.
					return ImmutableSet.copyOf(targetDetails);
				}
			}
		};

		// Serves writeReplace and also getBackingObject, so both yield an empty set for set
		// proxies and related CIs are not serialized through them.
		final Callable<? extends Serializable> writeReplaceImplementation = new Callable<ImmutableSet<?>>() {
			public ImmutableSet<?> call() throws Exception {
				return ImmutableSet.of();
			}
		};

		return createProxy(loadImplementation, writeReplaceImplementation, ImmutableSet.class);
	}

	/**
	 * Create a new proxy instance for an object belonging to the property of type CI that breaks a containment
	 * relation.
	 * 
	 * @param proxiedPropertyOwner The owner of the property.
	 * @param propertyName Name of the property to proxy.
	 * @param view The current view of the repository.
	 * @return The proxy.
	 */
	static Serializable newProxyInstance(final ConfigurationItemRevision proxiedPropertyOwner, final String propertyName, final RepositoryView view) {
		// No related handle means no proxy; the property reads as null.
		final ConfigurationItemHandle targetHandle = proxiedPropertyOwner.getRelatedCiHandle(propertyName);
		if (targetHandle == null)
			return null;
		Class<? extends Serializable> targetClass = (Class<? extends Serializable>) targetHandle.getItemClass();
		// Only CI types carrying @ConfigurationItem may be proxied; others fail with
		// IllegalArgumentException.
		Preconditions.checkArgument(targetClass.getAnnotation(ConfigurationItem.class) != null);

		// Without a view, the first method call on the proxy fails.
		final Callable<Serializable> loadImplementation = new ViewDetailsLoader(proxiedPropertyOwner, propertyName, targetHandle, view) {
			@Override
			protected Serializable handleNullView() {
				throw new IllegalStateException("No view set!");
			}
		};

		// Without a view, writeReplace and getBackingObject give null. With a view they fetch the
		// details again on every call instead of reusing the lazily loaded object.
		final Callable<Serializable> writeReplaceImplementation = new ViewDetailsLoader(proxiedPropertyOwner, propertyName, targetHandle, view) {
			@Override
			protected Serializable handleNullView() {
				return null;
			}
		};

		return createProxy(loadImplementation, writeReplaceImplementation, targetClass);
	}

	/**
	 * Use CGLib (through the Enhancer class) to create the proxy instance of the target class. Implementations for the
	 * {@link WriteReplaceImplementor#writeReplace()} method, in case an ObjectOutputStream to disk is requested, and
	 * the one for the {@link Callback} interface, which loads the actual object instance, are supplied in the parameter
	 * list.
	 * 
	 * Results of Enhancer.create() are cached.
	 * 
	 * @param loadImplementation Implementation of the actual logic of loading the target instance of this relation.
	 * @param writeReplaceImplementation Implementation of the writeReplace method.
	 * @param targetClass Type of the target object of the relation.
	 * @return The proxy.
	 */
	private static <T> T createProxy(final Callable<? extends Serializable> loadImplementation, final Callable<? extends Serializable> writeReplaceImplementation,
			final Class<T> targetClass) {
		// The lazy loader for the proxy.
		final LazyLoader lazyLoader = new LazyLoader() {
			@Override
			public Serializable loadObject() throws Exception {
				// cglib calls this once, on the first routed method, and keeps the result for
				// later calls on the same proxy.
				return loadImplementation.call();
			}
		};

		// The handler for the writeReplace method and the getBackingObject.
		final MethodInterceptor backingObjectInterceptor = new MethodInterceptor() {
			@Override
			public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
				// The dispatcher only sends these two methods here.
				if (!method.getName().equals(WRITE_REPLACE_METHOD_NAME) && !method.getName().equals(CONFIGURATION_ITEM_PROXY_METHOD_NAME)) {
					throw new IllegalStateException("Incorrect callback invoked");
				}

				return writeReplaceImplementation.call();
			}
		};

		// Order must match the indexes returned by the dispatcher: 0 for the lazy loader, 1 for
		// the interceptor.
		final Callback[] callbacks = new Callback[] { lazyLoader, backingObjectInterceptor };
		final int lazyLoaderIndex = 0;
		@SuppressWarnings("unused")
		final int backingObjectInterceptorIndex = 1;

		// Dispatcher between callbacks.
		CallbackFilter dispatcher = new CallbackFilter() {
			@Override
			public int accept(Method method) {
				// Every other method, including toString, equals and hashCode, triggers the lazy
				// load.
				return method.getName().equals(WRITE_REPLACE_METHOD_NAME) || method.getName().equals(CONFIGURATION_ITEM_PROXY_METHOD_NAME) ? 1 : 0;
			}
		};

		final Factory factory;
		if (proxyFactoryCache.containsKey(targetClass)) {
			factory = proxyFactoryCache.get(targetClass);
		} else {
			// Also implements WriteReplaceImplementor so ObjectOutputStream finds writeReplace,
			// and ConfigurationItemProxy so getBackingObject can unwrap. The target class must not
			// be final and needs a no-arg constructor cglib can call.
			factory = (Factory) Enhancer.create(targetClass, new Class[] { WriteReplaceImplementor.class, ConfigurationItemProxy.class }, dispatcher, callbacks);
			proxyFactoryCache.put(targetClass, factory);
		}
		// Each proxy gets this call's callbacks. The cached instance only serves as a factory, and
		// its own loaders are never reused.
		return (T) factory.newInstance(callbacks);
	}

	public interface WriteReplaceImplementor {
		public Object writeReplace() throws ObjectStreamException;
	}

	private static abstract class ViewDetailsLoader implements Callable<Serializable> {
		private final ConfigurationItemHandle targetHandle;
		private final RepositoryView view;
		private final String nullDetailsErrorMessage;

		private ViewDetailsLoader(ConfigurationItemRevision proxiedPropertyOwner, String propertyName, ConfigurationItemHandle targetHandle, RepositoryView view) {
			this.targetHandle = targetHandle;
			this.view = view;
			// Built in advance so only the ids are kept, not the owner revision.
			nullDetailsErrorMessage = "No details for target handle " + targetHandle.getId() + " of property " + propertyName + " available in "
					+ "current view: hanging relation in revision " + proxiedPropertyOwner.getId();
		}

		public Serializable call() throws Exception {
			// Subclasses decide whether a missing view is an error or yields null.
			if (view == null)
				return handleNullView();
			final Serializable details = view.getViewDetails(targetHandle);
			if (details == null) {
				throw new IllegalStateException(nullDetailsErrorMessage);
			}
			return details;
		}

		protected abstract Serializable handleNullView();
	}

	/**
	 * One generated proxy class per target class, shared by every proxy of that type.
	 */
	private static Map<Class<?>, Factory> proxyFactoryCache = new ConcurrentHashMap<Class<?>, Factory>();

	// ObjectOutputStream's special write method to overcome serializing the
	// proxy class: the result of writeReplace() is serialized instead.
	private static final String WRITE_REPLACE_METHOD_NAME = "writeReplace";

	// Retrieve proxied CI even if proxy is active.
	private static final String CONFIGURATION_ITEM_PROXY_METHOD_NAME = "getBackingObject";
}
