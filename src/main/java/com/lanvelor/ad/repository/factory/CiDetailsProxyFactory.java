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
 * Utility factory to create lazy-loaded proxied detail objects for members.
 * 
 * Factory for creating proxies for specific objects belonging to a ConfigurationItemRevision. These objects can be of
 * the following types:
 * <ul>
 * <li>A CI of an independent type ((tagged with the {@link ConfigurationItem} annotation)
 * <li>A set that contains CIs of an independent type ((tagged with the {@link ConfigurationItem} annotation)
 * </ul>
 */
class CiDetailsProxyFactory {

	/**
	 * Holds one cglib Factory per proxied class. Later proxies reuse the generated class with
	 * fresh callbacks instead of generating it again.
	 */
	private static Map<Class<?>, Factory> proxyFactoryCache = new ConcurrentHashMap<Class<?>, Factory>();
	private static final String WRITE_REPLACE_METHOD_NAME = "writeReplace";
	private static final String CONFIGURATION_ITEM_PROXY_METHOD_NAME = "getBackingObject";

	/**
	 * Implemented by proxied details objects; writeReplace yields the object to serialize in place of the proxy.
	 */
	public static interface WriteReplaceImplementor {
		public Object writeReplace() throws ObjectStreamException;
	}

	/**
	 * This method should be used to create a proxy detail object for a single member.
	 *
	 * @param proxiedPropertyOwner the object that owns the property that will be proxied.
	 * @param propertyName the name of the proxied property.
	 * @param view the repository view to load details from.
	 * @return a proxied detail for the given member, null if no member.
	 */
	static Serializable newProxyInstance(ConfigurationItemRevision proxiedPropertyOwner, String propertyName, RepositoryView view) {

		// A property with no related CI gets null rather than a proxy.
		ConfigurationItemHandle targetHandle = proxiedPropertyOwner.getRelatedCiHandle(propertyName);
		if (targetHandle == null) {
			return null;
		}
		Class<? extends Serializable> targetClass = (Class<? extends Serializable>) targetHandle.getItemClass();

		// Only classes annotated with ConfigurationItem may be proxied.
		Preconditions.checkArgument(targetClass.getAnnotation(ConfigurationItem.class) != null);

		// implement lazy loading for the one target item
		Callable<Serializable> loadImplementation = new ViewDetailsLoader(proxiedPropertyOwner, propertyName, targetHandle, view) {
			@Override
			protected Serializable handleNullView() {
				throw new IllegalStateException("No view set!");
			}
		};

		// implement write-replace by returning the current detail object for the one target
		Callable<Serializable> writeReplaceImplementation = new ViewDetailsLoader(proxiedPropertyOwner, propertyName, targetHandle, view) {
			@Override
			protected Serializable handleNullView() {
				return null;
			}
		};

		return createProxy(loadImplementation, writeReplaceImplementation, targetClass);
	}

	private static <T> T createProxy(final Callable<? extends Serializable> loadImplementation, final Callable<? extends Serializable> writeReplaceImplementation, Class<T> targetClass) {
		// implement normal lazy loading
		LazyLoader lazyLoader = new LazyLoader() {
			@Override
			public Serializable loadObject() throws Exception {
				return loadImplementation.call();
			}
		};

		// implement write replace
		MethodInterceptor backingObjectInterceptor = new MethodInterceptor() {
			@Override
			public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
				// The filter routes only these two methods here. Any other call means the filter
				// and the callbacks array are out of step.
				if (method.getName().equals(WRITE_REPLACE_METHOD_NAME) || method.getName().equals(CONFIGURATION_ITEM_PROXY_METHOD_NAME)) {
					return writeReplaceImplementation.call();
				} else {
					throw new IllegalStateException("Incorrect callback invoked");
				}
			}
		};
		// The two indices below must match positions in this array, because the filter returns
		// them to pick a callback.
		Callback[] callbacks = {lazyLoader, backingObjectInterceptor};
		int lazyLoaderIndex = 0;
		int backingObjectInterceptorIndex = 1;

		// dispatch the callbacks
		CallbackFilter dispatcher = new CallbackFilter() {
			@Override
			public int accept(Method method) {
				if (method.getName().equals(WRITE_REPLACE_METHOD_NAME) || method.getName().equals(CONFIGURATION_ITEM_PROXY_METHOD_NAME)) {
					return backingObjectInterceptorIndex;
				} else {
					// All other methods go to the LazyLoader. It loads the real object on the
					// first call and delegates to that object afterwards.
					return lazyLoaderIndex;
				}
			}
		};

		Factory factory;
		// The first request for a class generates the proxy class, adding the
		// WriteReplaceImplementor and ConfigurationItemProxy interfaces.
		if (proxyFactoryCache.containsKey(targetClass)) {
			factory = proxyFactoryCache.get(targetClass);
		} else {
			factory = (Factory) Enhancer.create(targetClass, new Class[]{WriteReplaceImplementor.class, ConfigurationItemProxy.class}, dispatcher, callbacks);
			proxyFactoryCache.put(targetClass, factory);
		}
		// Passing this call's callbacks makes each proxy load its own target, even when the
		// Factory came from the cache.
		return (T) factory.newInstance(callbacks);
	}

	/**
	 * This method should be used to create a proxied detail object for a configuration item that appears in a set. The
	 * set object holds relationships to zero or more configuration items.
	 *
	 * @param proxiedSetOwner the set-property owner
	 * @param setPropertyName name of the set-property.
	 * @param view the view to load details for items in the set from when necessary
	 * @return a set of lazy-loaded detail objects
	 */
	static Set<Serializable> newSetProxyInstance(final ConfigurationItemRevision proxiedSetOwner, final String setPropertyName, final RepositoryView view) {

		// implement lazy loading
		Callable<? extends Serializable> loadImplementation = new Callable<ImmutableSet<?>>() {
			@Override
			public ImmutableSet<?> call() throws Exception {
				// Without a view the set loads as empty, unlike the single-item proxy, which
				// throws.
				if (view == null) {
					return ImmutableSet.of();
				}
				Set<ConfigurationItemHandle> targetHandles = proxiedSetOwner.getRelatedCiHandles(setPropertyName);
				Set<Serializable> targetDetails = new HashSet<Serializable>(targetHandles.size());

				for (ConfigurationItemHandle handle : targetHandles) {
					Serializable details = view.getViewDetails(handle);
					// A handle with no details in the view is a hanging relation, so the whole set
					// load fails.
					if (details == null) {
						throw new IllegalStateException("No details for target handle " + handle + " belonging to set " + setPropertyName + " available in current view: hanging relation in revision " + proxiedSetOwner);
					}
					targetDetails.add(details);
				}
				return ImmutableSet.copyOf(targetDetails);
			}
		};

		// implement write-replace: the members as loaded from the view
		Callable<? extends Serializable> writeReplaceImplementation = loadImplementation;

		return createProxy(loadImplementation, writeReplaceImplementation, ImmutableSet.class);
	}

	/**
	 * Resolves one target handle against the view. Subclasses decide what a missing view means:
	 * throw or return a value.
	 */
	private static abstract class ViewDetailsLoader implements Callable<Serializable> {
		private final ConfigurationItemHandle targetHandle;
		private final RepositoryView view;
		private final String nullDetailsErrorMessage;

		private ViewDetailsLoader(ConfigurationItemRevision proxiedPropertyOwner, String propertyName, ConfigurationItemHandle targetHandle, RepositoryView view) {
			this.targetHandle = targetHandle;
			this.view = view;
			// The message is built once, from the ids known at construction.
			this.nullDetailsErrorMessage = "No details for target handle " + targetHandle.getId() + " of property " + propertyName + " available in current view: hanging relation in revision " + proxiedPropertyOwner.getId();
		}

		@Override
		public Serializable call() throws Exception {
			if (view == null) {
				return handleNullView();
			}
			Serializable details = view.getViewDetails(targetHandle);
			if (details == null) {
				throw new IllegalStateException(nullDetailsErrorMessage);
			}
			return details;
		}
		//this method should either throw an exception or return a Serializable, depending on what needs to be done in case the RepositoryView is null.
		protected abstract Serializable handleNullView();
	}

}
