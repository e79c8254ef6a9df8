/*
 * Maps a Java properties file, deployit.conf in the working directory, onto typed fields: load
 * reads the file into the fields and two prefixed-key maps, save rebuilds the whole file from
 * them, and the getters and setters edit them in between. Passwords are held in the
 * StringCoder-encoded form: the setters encode, the getters decode, and the value is copied
 * unchanged between file and field, so the file stores them encoded. loadForUse is the startup
 * path: it loads the shared instance, then throws an Error if the file is missing, isValid reports
 * a problem or the driver class cannot be loaded. The JPA and Hibernate getters derive connection
 * settings from the same fields.
 */
package com.lanvelor.ad;

import com.lanvelor.ad.conversion.StringCoder;
import com.lanvelor.ad.setup.SetupDatabaseType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Manages configuration for the DeployIt server.
 * 
 */
public class DeployItConfiguration {

	public static final String DEFAULT_WEBCONTENT_PACKAGE = "web";
	public static final String DEFAULT_WEB_CONTEXT_ROOT = "/";

	/**
	 * Keys of deployit.conf as read by load and written by save; a key handled by only one of the
	 * two does not survive a load-save cycle.
	 */
	public static final String KEY_CI_SET = "ci.set";
	public static final String KEY_SECURED = "secured";
	public static final String KEY_USE_SSL = "ssl";
	public static final String KEY_SSL_PROTOCOL = "ssl.protocol";
	
	public static final String KEY_LDAP_HOST = "ldap.host";
	public static final String KEY_LDAP_PORT = "ldap.port";
	public static final String KEY_LDAP_BASE_DN = "ldap.base.dn";
	public static final String KEY_LDAP_CONNECT_DN = "ldap.connect.dn";
	public static final String KEY_LDAP_CONNECT_PASSWORD = "ldap.connect.password";
	public static final String KEY_LDAP_GROUP_SEARCH_FILTER = "ldap.search-filter.group";
	public static final String KEY_ADMINISTRATOR_GROUP = "security.group.administrator.name";
	public static final String KEY_KEYSTORE_PATH = "keystore.path";
	public static final String KEY_KEYSTORE_PASSWORD = "keystore.password";
	public static final String KEY_KEYSTORE_KEYPASSWORD = "keystore.keypassword";
	
	public static final String KEY_USERNAME_CASE_INSENSITIVE = "security.username.caseinsensitive";
	public static final String KEY_HTTP_PORT = "http.port";
	public static final String KEY_HTTP_SERVER = "http.server";
	public static final String KEY_HIBERNATE_DIALECT = "database.dialect";
	public static final String KEY_DATABASE_DRIVERCLASS = "database.driverclass";
	public static final String KEY_DATABASE_PASSWORD = "database.password";
	public static final String KEY_DATABASE_USERNAME = "database.username";
	public static final String KEY_DATABASE_URL = "database.url";
	public static final String KEY_DATABASE_TYPE = "database.type";
	public static final String KEY_APPLICATION_REPOSITORY_PATH = "application.repository.path";
	public static final String KEY_OSB_REPOSITORY_PATH = "osb.repository.path";
	public static final String KEY_APPLICATION_TODEPLOY_PATH = "application.todeploy.path";
	
	public static final String KEY_MINIMUM_THREADS = "threads.min";
	public static final String KEY_MAXIMUM_THREADS = "threads.max";

	/**
	 * load strips this prefix and lowercases the rest into defaults, and save puts it back, so
	 * "default.Timeout=30" comes back out as "default.timeout=30". Keys with the custom. prefix
	 * keep that prefix in customProperties.
	 */
	public static final String KEY_DEFAULT_PREFIX = "default.";
	public static final String KEY_CUSTOM_PREFIX = "custom.";
	
	public static final String KEY_APACHE_HTTP_VHOST_TEMPLATE = "apache.http.vhost.template";
	
	/**
	 * Relative, so it is resolved against the working directory; because configFile is captured at
	 * construction, a new value here only affects instances created afterwards.
	 */
	public static String CONFIGURATION_FILENAME = "deployit.conf";

	private final File configFile = new File(CONFIGURATION_FILENAME);

	/**
	 * Decides whether save writes the LDAP keys.
	 */
	protected boolean secured;

	protected String keyStorePath;

	/**
	 * Encoded form, as set by setKeyStorePassword or read raw from the file; getKeyStorePassword
	 * decodes it. The same holds for keyStoreKeyPassword, databasePassword and
	 * ldapConnectPassword.
	 */
	protected String keyStorePassword;

	protected String keyStoreKeyPassword;

	protected String ciSet;

	protected String httpServerName;

	/**
	 * Stays 0 in a fresh instance unless load finds a number or the setter is used, and isValid
	 * rejects anything below 1.
	 */
	protected int httpPort;

	protected SetupDatabaseType databaseType;

	protected String databaseDriverClass;

	protected String databaseURL;

	protected String databaseUsername;

	protected String databasePassword;

	protected String hibernateDialect;

	protected String applicationRepositoryPath;

	protected String osbRepositoryPath;

	protected String applicationToDeployPath;

	protected String ldapHost;

	protected int ldapPort;

	protected String ldapBaseDn;

	protected String ldapConnectDn;

	protected String ldapConnectPassword;

	protected String ldapGroupSearchFilter;

	protected String administratorGroupName;

	/**
	 * Decides whether save writes the keystore keys and whether isValid checks the keystore file.
	 */
	protected boolean ssl;

	protected boolean usernameCaseInsensitive;

	protected String sslProtocol;
	
	/**
	 * isValid needs minThreads above 0 and maxThreads strictly above minThreads; min 4 with max 4
	 * fails.
	 */
	protected int minThreads;

	protected int maxThreads;
	
	protected String apacheHttpVhostTemplate;

	public int getMinThreads() {
		return minThreads;
	}

	public void setMinThreads(int minThreads) {
		this.minThreads = minThreads;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	/**
	 * Keys are stored without the default. prefix and lowercased by load; save re-adds the prefix,
	 * so a key added by a caller must not already carry it.
	 */
	private Map<String, String> defaults = new HashMap<String, String>();

	/**
	 * Keys keep the custom. prefix, and save writes them exactly as stored.
	 */
	private Map<String, String> customProperties = new HashMap<String, String>();

	/**
	 * Returns the shared instance, creating it on first use.
	 * 
	 * @return a DeployItConfiguration.
	 */
	public synchronized static DeployItConfiguration getInstance() {
		// Synchronized, so concurrent first calls create only one instance; the public constructor
		// still allows separate instances, which share no state with this one.
		if (instance == null)
			instance = new DeployItConfiguration();
		return instance;
	}

	/**
	 * Cleared only when load runs to its end without throwing.
	 */
	private boolean newConfiguration = true;

	private static DeployItConfiguration instance;

	/**
	 * Creates a new DeployItConfiguration instance.
	 */
	public DeployItConfiguration() {
	}

	/**
	 * Check if the configuration file exists.
	 * 
	 * @return true if the configuration file exists.
	 */
	public boolean exists() {
		return configFile.exists();
	}

	/**
	 * Loads the configuration.
	 */
	public void load() {
		Properties properties = new Properties();

		// FileUtils.openInputStream throws for a missing or unreadable file; the IOException is
		// rethrown unchecked before any field has been changed.
		try (InputStream in = FileUtils.openInputStream(configFile)) {
			properties.load(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// An absent key gives null, which equalsIgnoreCase treats as no match, so only the value
		// true, in any letter case, enables these flags.
		secured = "true".equalsIgnoreCase(properties.getProperty(KEY_SECURED));
		ssl = "true".equalsIgnoreCase(properties.getProperty(KEY_USE_SSL));
		sslProtocol = properties.getProperty(KEY_SSL_PROTOCOL);
		usernameCaseInsensitive = "true".equalsIgnoreCase(properties.getProperty(KEY_USERNAME_CASE_INSENSITIVE));
		keyStorePath = properties.getProperty(KEY_KEYSTORE_PATH);
		keyStorePassword = properties.getProperty(KEY_KEYSTORE_PASSWORD);
		keyStoreKeyPassword = properties.getProperty(KEY_KEYSTORE_KEYPASSWORD);
		ciSet = properties.getProperty(KEY_CI_SET);

		ldapBaseDn = properties.getProperty(KEY_LDAP_BASE_DN);
		ldapConnectDn = properties.getProperty(KEY_LDAP_CONNECT_DN);
		ldapConnectPassword = properties.getProperty(KEY_LDAP_CONNECT_PASSWORD);
		ldapHost = properties.getProperty(KEY_LDAP_HOST);
		ldapGroupSearchFilter = properties.getProperty(KEY_LDAP_GROUP_SEARCH_FILTER);
		administratorGroupName = properties.getProperty(KEY_ADMINISTRATOR_GROUP);

		// A missing or non-numeric value keeps the field's current value, which is 0 on a fresh
		// instance.
		ldapPort = parseIntSilent(properties, KEY_LDAP_PORT, ldapPort);
		// Falls back to localhost when the key is absent.
		httpServerName = properties.getProperty(KEY_HTTP_SERVER, "localhost");
		httpPort = parseIntSilent(properties, KEY_HTTP_PORT, httpPort);
		
		minThreads = parseIntSilent(properties, KEY_MINIMUM_THREADS, minThreads);
		maxThreads = parseIntSilent(properties, KEY_MAXIMUM_THREADS, maxThreads);

		// The stored value must match a SetupDatabaseType constant name exactly, including case; an absent one
		// is left unset for isValid to report.
		String databaseTypeName = properties.getProperty(KEY_DATABASE_TYPE);
		// An unknown name makes Enum.valueOf throw IllegalArgumentException out of load after the
		// fields above have been updated, leaving the later fields, both maps and newConfiguration
		// as they were.
		this.databaseType = databaseTypeName == null ? null : Enum.valueOf(SetupDatabaseType.class, databaseTypeName);
		this.databaseURL = properties.getProperty(KEY_DATABASE_URL);
		this.databaseUsername = properties.getProperty(KEY_DATABASE_USERNAME);
		this.databasePassword = properties.getProperty(KEY_DATABASE_PASSWORD);
		this.databaseDriverClass = properties.getProperty(KEY_DATABASE_DRIVERCLASS);
		this.hibernateDialect = properties.getProperty(KEY_HIBERNATE_DIALECT);

		this.applicationRepositoryPath = properties.getProperty(KEY_APPLICATION_REPOSITORY_PATH);
		this.applicationToDeployPath = properties.getProperty(KEY_APPLICATION_TODEPLOY_PATH);
		
		this.apacheHttpVhostTemplate = properties.getProperty(KEY_APACHE_HTTP_VHOST_TEMPLATE);

		// Clearing in place empties the same maps that getDefaults and getCustomProperties handed
		// out earlier, so entries dropped from the file do not linger.
		defaults.clear();
		customProperties.clear();
		for (Map.Entry<Object, Object> each : properties.entrySet()) {
			// Properties.load only stores String keys and values, so these casts hold.
			String key = (String) each.getKey();
			String value = (String) each.getValue();
			// Both prefixes are tested independently. Keys such as default.X and default.x
			// collapse into one lowercased entry, and which value survives depends on the table's
			// iteration order.
			if (key.startsWith(KEY_DEFAULT_PREFIX))
				defaults.put(key.substring(KEY_DEFAULT_PREFIX.length()).toLowerCase(), value);
			if (key.startsWith(KEY_CUSTOM_PREFIX)) {
				customProperties.put(key, value);
			}
		}

		newConfiguration = false;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for malformed text, so an
	 * absent key and "abc" both return defaultValue, while "8080" returns 8080.
	 */
	private int parseIntSilent(Properties properties, String KEY, int defaultValue) {
		int value = defaultValue;
		try {
			value = Integer.parseInt(properties.getProperty(KEY));
		} catch (NumberFormatException nfe) {
		}
		return value;
	}

	/**
	 * Saves the configuration.
	 */
	@SuppressWarnings("unchecked")
	public void save() {
		// Properties rejects null values, so every field written unconditionally below must be
		// set, or save throws NullPointerException; only the admin group, group search filter and
		// vhost template fall back to empty text, and the SSL protocol is skipped when null.
		Properties properties = new Properties();

		// LDAP keys are only written while secured, so saving an unsecured configuration drops
		// them from the file.
		properties.setProperty(KEY_SECURED, Boolean.toString(isSecured()));
		if (isSecured()) {
			properties.setProperty(KEY_LDAP_HOST, getLdapHost());
			properties.setProperty(KEY_LDAP_PORT, getLdapPort() + "");
			properties.setProperty(KEY_LDAP_BASE_DN, getLdapBaseDn());
			// Writes the encoded field rather than the decoding getter, so the file holds the
			// encoded form that load reads straight back into the field.
			properties.setProperty(KEY_LDAP_CONNECT_PASSWORD, ldapConnectPassword);
			properties.setProperty(KEY_LDAP_CONNECT_DN, getLdapConnectDn());
		}

		properties.setProperty(KEY_USE_SSL, Boolean.toString(isSsl()));
		if (isSsl()) {
			properties.setProperty(KEY_KEYSTORE_PATH, getKeyStorePath());
			properties.setProperty(KEY_KEYSTORE_PASSWORD, keyStorePassword);
			properties.setProperty(KEY_KEYSTORE_KEYPASSWORD, keyStoreKeyPassword);
			
			if (getSslProtocol() != null) {
				properties.setProperty(KEY_SSL_PROTOCOL, getSslProtocol());
			}
		}

		// A null is saved as empty text here, so it reads back as an empty string rather than
		// null.
		properties.setProperty(KEY_ADMINISTRATOR_GROUP, administratorGroupName != null ? administratorGroupName : "");
		properties.setProperty(KEY_USERNAME_CASE_INSENSITIVE, Boolean.toString(usernameCaseInsensitive));
		properties.setProperty(KEY_LDAP_GROUP_SEARCH_FILTER, ldapGroupSearchFilter != null ? ldapGroupSearchFilter : "");

		properties.setProperty(KEY_HTTP_SERVER, getHttpServerName());
		properties.setProperty(KEY_HTTP_PORT, Integer.toString(getHttpPort()));
		properties.setProperty(KEY_DATABASE_TYPE, getDatabaseType().toString());
		properties.setProperty(KEY_DATABASE_URL, getDatabaseURL());
		properties.setProperty(KEY_DATABASE_USERNAME, getDatabaseUsername());
		properties.setProperty(KEY_DATABASE_PASSWORD, databasePassword);
		properties.setProperty(KEY_DATABASE_DRIVERCLASS, getDatabaseDriverClass());
		properties.setProperty(KEY_HIBERNATE_DIALECT, getHibernateDialect());
		properties.setProperty(KEY_APPLICATION_REPOSITORY_PATH, getApplicationRepositoryPath());
		properties.setProperty(KEY_APPLICATION_TODEPLOY_PATH, getApplicationToDeployPath());
		properties.setProperty(KEY_MINIMUM_THREADS, Integer.toString(minThreads));
		properties.setProperty(KEY_MAXIMUM_THREADS, Integer.toString(maxThreads));
		
		properties.setProperty(KEY_APACHE_HTTP_VHOST_TEMPLATE, apacheHttpVhostTemplate != null ? apacheHttpVhostTemplate : "");

		// These are written after the fixed keys, and putAll runs last, so a custom entry stored
		// under a fixed key name overrides that key's value.
		for (Map.Entry<String, String> each : defaults.entrySet()) {
			properties.put(KEY_DEFAULT_PREFIX + each.getKey(), each.getValue());
		}
		properties.putAll(customProperties);

		// The file is rewritten from scratch, with FileUtils creating parent directories if
		// needed; comments and any keys in the old file that are neither saved above nor held in
		// the two maps are not kept.
		try (OutputStream out = FileUtils.openOutputStream(configFile)) {
			properties.store(out, "Deployit configuration file.");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the configuration in a Map<String,String> for JPA.
	 * 
	 * @return a Map<String,String>
	 */
	public Map<String, String> getJPAProperties() {
		// A new map is built on each call, so getCreationalJPAProperties can add to it without
		// affecting other callers. The password comes through the decoding getter, and a null
		// field becomes a null map value.
		Map<String, String> properties = new HashMap<String, String>();

		properties.put("hibernate.connection.driver_class", getDatabaseDriverClass());
		properties.put("hibernate.connection.url", getDatabaseURL());
		properties.put("hibernate.connection.username", getDatabaseUsername());
		properties.put("hibernate.connection.password", getDatabasePassword());
		properties.put("hibernate.dialect", getHibernateDialect());
		properties.put("hibernate.archive.autodetection", "class");
		properties.put("hibernate.format_sql", "true");

		return properties;
	}

	/**
	 * Returns the configuration in a Map<String,String> for JPA which
	 * recreates the database schema.
	 * 
	 * @return a Map<String,String>
	 */
	public Map<String, String> getCreationalJPAProperties() {
		Map<String, String> properties = getJPAProperties();

		// Hibernate's create mode builds the schema anew when the session factory starts,
		// discarding existing tables and data.
		properties.put("hibernate.hbm2ddl.auto", "create");

		return properties;
	}

	/**
	 * Returns the configuration as a hibernate Properties instance.
	 * 
	 * @return a Properties instance.
	 */
	public Properties getHibernateProperties() {
		Properties properties = new Properties();
		// Properties refuses null values, so a null among the JPA map values makes putAll throw
		// NullPointerException.
		properties.putAll(getJPAProperties());

		return properties;
	}

	/**
	 * Returns the configuration which recreates the database schema as a hibernate Properties instance.
	 * 
	 * @return a Properties instance.
	 */
	public Properties getCreationalHibernateProperties() {
		Properties properties = new Properties();
		properties.putAll(getCreationalJPAProperties());

		return properties;
	}

	public boolean isValid() {
		// Every check runs and prints its own message to standard error, so one call reports all
		// problems instead of stopping at the first. LDAP settings are not checked.
		boolean valid = true;

		if (isSsl()) {
			// A blank path and a path to nothing on disk get different messages; a relative path
			// is resolved against the working directory.
			if (StringUtils.isBlank(getKeyStorePath())) {
				System.err.println(KEY_KEYSTORE_PATH + " must be set.");
				valid = false;
			} else if (!new File(getKeyStorePath()).exists()) {
				System.err.println(KEY_KEYSTORE_PATH + " must point to an existing keystore.");
				valid = false;
			}
		}

		// No upper bound is checked.
		if (getHttpPort() < 1) {
			System.err.println(KEY_HTTP_PORT + " is not valid, must be a number larger then 0");
			valid = false;
		}

		if (getDatabaseType() == null) {
			System.err.println(KEY_DATABASE_TYPE + " is not valid, must be set to oracle, mysql or hsqldb.");
			valid = false;
		}

		if (StringUtils.isBlank(getDatabaseURL())) {
			System.err.println(KEY_DATABASE_URL + " must be set.");
			valid = false;
		}

		if (StringUtils.isBlank(getDatabaseDriverClass())) {
			System.err.println(KEY_DATABASE_DRIVERCLASS + " must be set.");
			valid = false;
		}

		if (StringUtils.isBlank(getHibernateDialect())) {
			System.err.println(KEY_HIBERNATE_DIALECT + " must be set.");
			valid = false;
		}

		if (StringUtils.isBlank(getApplicationRepositoryPath())) {
			System.err.println(KEY_APPLICATION_REPOSITORY_PATH + " must be set.");
			valid = false;
		}

		if (StringUtils.isBlank(getApplicationToDeployPath())) {
			System.err.println(KEY_APPLICATION_TODEPLOY_PATH + " must be set.");
			valid = false;
		}

		// &= evaluates the right side even when valid is already false, so both thread checks
		// still print.
		valid &= validateThatIntIsBiggerThen(KEY_MINIMUM_THREADS, getMinThreads(), 0);
		// The maximum is compared with the configured minimum even when that minimum has already
		// failed: min 0 and max 0 print two messages, the second saying larger then 0.
		valid &= validateThatIntIsBiggerThen(KEY_MAXIMUM_THREADS, getMaxThreads(), getMinThreads());

		return valid;
	}

	/**
	 * The comparison is strict, so a value equal to shouldBeBiggerThen fails.
	 */
	private boolean validateThatIntIsBiggerThen(String KEY, int intToValidate, int shouldBeBiggerThen) {
		if (intToValidate <= shouldBeBiggerThen) {
			System.err.println(KEY + " is not valid, must be a number larger then " + shouldBeBiggerThen);
			return false;
		}
		return true;
	}

	/**
	 * Reloads the shared instance from the file on every call. Failures are thrown as Error, which
	 * catch (Exception) blocks do not catch. The driver check comes last because it relies on
	 * isValid having already required a non-blank driver class.
	 */
	public static DeployItConfiguration loadForUse() {
		DeployItConfiguration configuration = DeployItConfiguration.getInstance();

		if (configuration.exists()) {
			configuration.load();
		} else {
			throw new Error(
					"Configuration "
							+ DeployItConfiguration.CONFIGURATION_FILENAME
							+ " does not exist, please run with -setup option before starting the server or command line interface.");
		}

		if (!configuration.isValid()) {
			throw new Error("Configuration " + DeployItConfiguration.CONFIGURATION_FILENAME
					+ " is not valid please run with -setup option.");
		}

		if (!configuration.isDatabaseDriverAvailable()) {
			throw new Error(
					configuration.getDatabaseType() + " database driver class "
							+ configuration.getDatabaseDriverClass() + " could not be loaded.\n"
							+ "Please run -setup again to select the appropriate driver and check if it is available on the classpath.");
		}

		return configuration;
	}

	public boolean isDatabaseDriverAvailable() {
		try {
			// Uses this class's loader, so a driver visible only through another loader counts as
			// missing; loadClass does not run the class's static initialiser.
			getClass().getClassLoader().loadClass(getDatabaseDriverClass());
			return true;
		} catch (ClassNotFoundException cnfe) {
			return false;
		}
	}

	public boolean isNewConfiguration() {
		return newConfiguration;
	}

	public void setSecured(boolean secured) {
		this.secured = secured;
	}

	public boolean isSecured() {
		return secured;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isSsl() {
		return ssl;
	}

	public String getLdapHost() {
		return ldapHost;
	}

	public void setLdapHost(String ldapHost) {
		this.ldapHost = ldapHost;
	}

	public int getLdapPort() {
		return ldapPort;
	}

	public void setLdapPort(int ldapPort) {
		this.ldapPort = ldapPort;
	}

	public String getLdapBaseDn() {
		return ldapBaseDn;
	}

	public void setLdapBaseDn(String ldapBaseDn) {
		this.ldapBaseDn = ldapBaseDn;
	}

	public String getLdapConnectDn() {
		return ldapConnectDn;
	}

	public void setLdapConnectDn(String ldapConnectDn) {
		this.ldapConnectDn = ldapConnectDn;
	}

	/**
	 * The setter below stores the encoded value and this returns it decoded, so a set followed by
	 * a get yields decode(encode(p)).
	 */
	public String getLdapConnectPassword() {
		return StringCoder.decode(ldapConnectPassword);
	}

	public void setLdapConnectPassword(String ldapConnectPassword) {
		this.ldapConnectPassword = StringCoder.encode(ldapConnectPassword);
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePassword() {
		return StringCoder.decode(keyStorePassword);
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = StringCoder.encode(keyStorePassword);
	}

	public String getKeyStoreKeyPassword() {
		return StringCoder.decode(keyStoreKeyPassword);
	}

	public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
		this.keyStoreKeyPassword = StringCoder.encode(keyStoreKeyPassword);
	}

	public String getHttpServerName() {
		return httpServerName;
	}

	public void setHttpServerName(String httpServerName) {
		this.httpServerName = httpServerName;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public SetupDatabaseType getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(SetupDatabaseType databaseType) {
		this.databaseType = databaseType;
	}

	public String getDatabaseDriverClass() {
		return databaseDriverClass;
	}

	public void setDatabaseDriverClass(String databaseDriverClass) {
		this.databaseDriverClass = databaseDriverClass;
	}

	public String getDatabaseURL() {
		return databaseURL;
	}

	public void setDatabaseURL(String databaseURL) {
		this.databaseURL = databaseURL;
	}

	public String getDatabaseUsername() {
		return databaseUsername;
	}

	public void setDatabaseUsername(String databaseUsername) {
		this.databaseUsername = databaseUsername;
	}

	public String getDatabasePassword() {
		return StringCoder.decode(databasePassword);
	}

	public void setDatabasePassword(String databasePassword) {
		this.databasePassword = StringCoder.encode(databasePassword);
	}

	/**
	 * Absolute path of the configuration file, resolved against the working directory at call
	 * time.
	 */
	public String getLocation() {
		return configFile.getAbsolutePath();
	}

	public String getHibernateDialect() {
		return hibernateDialect;
	}

	public void setHibernateDialect(String hibernateDialect) {
		this.hibernateDialect = hibernateDialect;
	}

	public String getApplicationRepositoryPath() {
		return applicationRepositoryPath;
	}

	public void setApplicationRepositoryPath(String applicationRepositoryPath) {
		this.applicationRepositoryPath = applicationRepositoryPath;
	}

	public String getApplicationToDeployPath() {
		return applicationToDeployPath;
	}

	public void setApplicationToDeployPath(String applicationToDeployPath) {
		this.applicationToDeployPath = applicationToDeployPath;
	}

	/**
	 * Returns the live map that load clears and refills and that save writes, not a copy.
	 */
	public Map<String, String> getDefaults() {
		return defaults;
	}

	public void setDefaults(Map<String, String> defaults) {
		this.defaults = defaults;
	}

	public Map<String, String> getCustomProperties() {
		return customProperties;
	}

	/**
	 * save writes these keys verbatim, so they need the custom. prefix for the next load to pick
	 * them up again.
	 */
	public void setCustomProperties(Map<String, String> customProperties) {
		this.customProperties = customProperties;
	}

	public String getAdministratorGroupName() {
		return administratorGroupName;
	}

	public void setAdministratorGroupName(String administratorGroupName) {
		this.administratorGroupName = administratorGroupName;
	}

	/**
	 * All DeployIt Spring beans to construct an application context for a
	 * secured server using an LDAP security realm.
	 */
	public static final String SPRING_SECURED_LDAP_SERVER_CONFIG = "classpath:spring/ad-core-context-common.xml \n "
			+ "classpath:spring/ad-core-context.xml \n "
			+ "classpath:spring/ad-core-context-security-ldap.xml";

	/**
	 * All DeployIt Spring beans to construct an application context for a
	 * secured server using a built-in security realm.
	 */
	public static final String SPRING_SECURED_BUILTIN_SERVER_CONFIG = "classpath:spring/ad-core-context-common.xml \n "
			+ "classpath:spring/ad-core-context.xml \n "
			+ "classpath:spring/ad-core-context-security-builtin.xml";

	/**
	 * All DeployIt Spring beans to construct an application context for an
	 * unsecured server.
	 */
	public static final String SPRING_UNSECURED_SERVER_CONFIG = "classpath:spring/ad-core-context-common.xml \n "
			+ "classpath:spring/ad-core-context.xml";

	/**
	 * All DeployIt spring beans to construct an application context for the
	 * DeployIt client.
	 */
	public static final String SPRING_CLI_CONFIG = "classpath:/spring/ad-cli-context.xml";

	/**
	 * All DeployIt spring beans to construct an application context for an
	 * unsecured server (all server-side beans).
	 */
	public static final String SPRING_COMMON_SERVER_CONFIG = "classpath:spring/ad-core-context-common.xml \n "
			+ "classpath:spring/ad-core-context.xml";

	/**
	 * Spring context config location key
	 */
	public static final String SPRING_CTX_CFG_LOCATION_KEY = "contextConfigLocation";

	/**
	 * URL pattern of the BlazeDS message broker.
	 */
	public static final String BLAZEDS_URL_PATTERN = "/messagebroker/*";

	/**
	 * Class name of the parser for BlazeDS configuration resources on the classpath.
	 */
	public static final String BLAZEDS_CLASSPATH_RESOURCE_PARSER = "com.lanvelor.ad.blazeds.BlazeDSResourceConfigurationParser";

	/**
	 * A plain resource path without the classpath: prefix that the Spring locations use; the
	 * secured variant differs only in its directory.
	 */
	public static final String BLAZEDS_UNSECURED_SERVICES_CONFIG = "blazeds/unsecured/blazeds-services-config.xml";

	public static final String BLAZEDS_SECURED_SERVICES_CONFIG = "blazeds/secured/blazeds-services-config.xml";

	/**
	 * URL pattern of the Hessian remoting servlet.
	 */
	public static final String HESSIAN_URL_PATTERN = "/remoting/*";

	public static final String HESSIAN_SERVLET_CONFIG = "classpath:hessian/remoting-servlet.xml";

	/**
	 * Null when ssl.protocol is absent; save then omits the key, and writes it only while ssl is
	 * on.
	 */
	public String getSslProtocol() {
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	/**
	 * save writes null as empty text, so after a save and a load this is "" rather than null.
	 */
	public String getLdapGroupSearchFilter() {
		return ldapGroupSearchFilter;
	}

	public void setLdapGroupSearchFilter(String ldapGroupSearchFilter) {
		this.ldapGroupSearchFilter = ldapGroupSearchFilter;
	}

	/**
	 * Also reads back as "" rather than null after a save and load when it was never set.
	 */
	public String getApacheHttpVhostTemplate() {
		return apacheHttpVhostTemplate;
	}

	public void setApacheHttpVhostTemplate(String apacheHttpVhostTemplate) {
		this.apacheHttpVhostTemplate = apacheHttpVhostTemplate;
	}
}
