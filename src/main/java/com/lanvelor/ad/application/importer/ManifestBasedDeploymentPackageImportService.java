/*
 * Imports a deployment package, an unpacked directory whose JAR-style META-INF manifest describes
 * an application version and its entries, into the repository through RepositoryService. The URL
 * overloads download a zip over HTTP, unzip it into a local temp directory and then hand that
 * directory to the directory import, so every path ends there. The directory import checks the
 * manifest's main attributes, then walks its per-entry sections. Each typed entry becomes either a
 * resource built from its attributes or an artifact file copied into the data directory. The
 * package item, linked to those items and to an application item, is added last, and its label is
 * returned. getDeploymentPackageList separately scans a two-level directory tree for candidate
 * package directories.
 */
package com.lanvelor.ad.application.importer;

import com.google.common.collect.Maps;
import com.lanvelor.ad.conversion.ConversionException;
import com.lanvelor.ad.conversion.PropertyListConverter;
import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.service.RepositoryService;
import com.lanvelor.ad.support.LabelGenerator;

import com.lanvelor.ad.support.Triple;
import com.torrotro.deployit.ci.Application;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.MiddlewareResource;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;
import com.torrotro.deployit.ci.artifact.Folder;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;
import com.torrotro.deployit.ci.security.AccessControlEntry;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileUtils;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.InputStreamResource;

/**
 * Imports a deployment package file.
 * It is basically an extension of the Java JAR document, with extra Deployit-specific headers in the manifest.
 */
public class ManifestBasedDeploymentPackageImportService implements DeploymentPackageImportService {

	/**
	 * Main manifest attribute whose trimmed value must equal PACKAGE_FORMAT_VERSION_NUMBER
	 * exactly, or the import is refused.
	 */
	public static final String PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME = "Deployit-Package-Format-Version";
	public static final String PACKAGE_FORMAT_VERSION_NUMBER = "1.2";
	
	/**
	 * Manifest attribute names: application and version are read from the main section, type and
	 * name from each entry section.
	 */
	public static final String APPLICATION_ATTRIBUTE_NAME = "CI-Application";
	public static final String VERSION_ATTRIBUTE_NAME = "CI-Version";
	public static final String TYPE_ATTRIBUTE_NAME = "CI-Type";
	public static final String NAME_ATTRIBUTE_NAME = "CI-Name";

	/**
	 * Joins application name and version into the package label, e.g. "PetClinic" and "1.0" give
	 * "PetClinic/1.0".
	 */
	public static final String NAMESPACE_SEPARATOR = "/";
	
	private RepositoryService repositoryService;
	private ConfigurationItemTypeDescriptorRepository typeRepository;
	/**
	 * Local directory into which each artifact file is copied as "<id>.dat", where id is the
	 * artifact's repository id.
	 */
	private final File dataDirectory;

	/**
	 * Constructor.
	 * 
	 * @param repositoryService the service to delegate to
	 * @param typeRepository the repository of configuration item type descriptor
	 * @param dataDir the directory where the artifacts are to be stored
	 */
	public ManifestBasedDeploymentPackageImportService(RepositoryService repositoryService, ConfigurationItemTypeDescriptorRepository typeRepository, File dataDir) {
		this.repositoryService = repositoryService;
		this.typeRepository = typeRepository;
		this.dataDirectory = dataDir;
	}
	
	/** {@inheritDoc} */
	public String validateAndImport(String urlAsString) throws IOException, DeploymentPackageImportErrors {
		// A null permission scheme handle leaves every created revision without an explicit
		// scheme, as setPermissionScheme skips null.
		return validateAndImport(urlAsString, null, null, null);
	}

    /**
     * Import archive from URL via user defined client. 
     * 
     * @param: urlAsString URL to a package to download (from e.g. a release
     * repository)
     * @param: username to access the remote repository
     * @param: password to access the remote repository
     * 
     * @return: String
     */
    public String validateAndImport(String urlAsString, String username, String password) throws IOException,
            DeploymentPackageImportErrors {
        // No permission scheme is applied here; the four-argument overload does the work.
        return validateAndImport(urlAsString, username, password, null);
    }

	/** {@inheritDoc} */
	public String validateAndImport(String urlAsString, String username, String password, ConfigurationItemHandle permissionSchemeHandle) throws IOException, DeploymentPackageImportErrors {
		String result;

		// Credentials are set only when both username and password are non-blank; otherwise the
		// request goes out anonymously.
		HttpClient client = new HttpClient();
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
        	Credentials defaultcreds = new UsernamePasswordCredentials(username, password);
            client.getState().setCredentials(AuthScope.ANY, defaultcreds);
        }
        
		// setDoAuthentication lets the client answer an authentication challenge with the
		// credentials stored in its state under AuthScope.ANY.
		HttpMethod method = new GetMethod(urlAsString);
		method.setDoAuthentication(true);
		// executeMethod can throw IOException for transport failures; only a completed response
		// reaches the status check.
		int status = client.executeMethod(method);
		// Any status but 200 is refused, and the connection is released here because the finally
		// block below is not yet active.
		if (status != HttpStatus.SC_OK) {
			method.releaseConnection();
			throw new DeploymentPackageImportErrors("Can't read package from URL " + urlAsString + ". HTTP status: " + status);
		}
		// The local session is opened only after a successful response, so the finally block below
		// releases the connection and closes the session together.
		final HostSession localSession = Host.getLocalHost().getHostSession();
		try {
			// The temp names reserve a zip file for the download and an empty directory for its
			// unpacked contents.
			HostFile downloadedArchive = localSession.getTempFile("downloaded", ".zip");
			HostFile expandedArchiveDir = getTempDir(localSession, "expanded", ".dir");
			// Streams the response body into the temp file; the body must be read before
			// releaseConnection in the finally block.
			downloadedArchive.put(new InputStreamResource(method.getResponseBodyAsStream()));

			HostFileUtils.unzip(downloadedArchive, expandedArchiveDir);
			// The unzipped directory must itself hold META-INF/MANIFEST.MF at its root, as the
			// directory import looks for it there.
			result = validateAndImport(expandedArchiveDir, permissionSchemeHandle);
		} finally {
			method.releaseConnection();
			localSession.close();
		}

		return result;
	}

	/**
	 * Returns a new, empty temporary directory in the given session.
	 */
	public static HostFile getTempDir(HostSession session, String prefix, String suffix) {
		// Deleting whatever sits at the temp name lets mkdir create a directory under that same
		// unique name.
		HostFile tempDir = session.getTempFile(prefix, suffix);
		tempDir.delete();
		tempDir.mkdir();
		return tempDir;
	}

    public String validateAndImport(HostFile deploymentPackageDir)
            throws DeploymentPackageImportErrors, RuntimeIOException {
        // Imports with no permission scheme, so created revisions keep whatever scheme they get by
        // default.
        return validateAndImport(deploymentPackageDir, null);
    }

	/** {@inheritDoc} */
	public String validateAndImport(HostFile deploymentPackageDir, ConfigurationItemHandle permissionSchemeHandle) throws DeploymentPackageImportErrors, RuntimeIOException {
		// Existence is checked before the directory test so each failure gets its own message.
		if (!deploymentPackageDir.exists()) {
			throw new DeploymentPackageImportErrors("Deployment package "+ deploymentPackageDir +" does not exist");
		} else if (!deploymentPackageDir.isDirectory()) {
			throw new DeploymentPackageImportErrors("Deployment package "+ deploymentPackageDir +" is not a directory");
		}

		// The manifest must sit at META-INF/MANIFEST.MF relative to the package directory.
		HostFile manifestFile = deploymentPackageDir.getFile(JarFile.MANIFEST_NAME);
		if (!manifestFile.exists()) {
			throw new DeploymentPackageImportErrors("Deployment package " + deploymentPackageDir + " has no " + JarFile.MANIFEST_NAME + " file");
		}
		Manifest manifest = readManifest(manifestFile);

		Attributes mainAttributes = manifest.getMainAttributes();
		// StringUtils.trim returns null for a missing attribute; "unspecified" only fills the
		// error message, since it can never equal the expected number.
		String packageFormatVersion = StringUtils.trim(mainAttributes.getValue(PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME));
		if (packageFormatVersion == null) {
			packageFormatVersion = "unspecified";
		}
		if (!PACKAGE_FORMAT_VERSION_NUMBER.equals(packageFormatVersion)) {
			throw new DeploymentPackageImportErrors("Deployment package "+ deploymentPackageDir +" does not have the right "+ PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME + " header value (actual: "+ packageFormatVersion +" expected: "+ PACKAGE_FORMAT_VERSION_NUMBER +")");
		}

		// Application name and version are trimmed and must be non-blank; they feed every artifact
		// label and the package label.
		String applicationName = StringUtils.trim(mainAttributes.getValue(APPLICATION_ATTRIBUTE_NAME));
		if (StringUtils.isBlank(applicationName)) {
			throw new DeploymentPackageImportErrors("Deployment package "+ deploymentPackageDir +" does not declare its application name using the "+ APPLICATION_ATTRIBUTE_NAME +" main attribute");
		}

		String packageVersion = StringUtils.trim(mainAttributes.getValue(VERSION_ATTRIBUTE_NAME));
		if (StringUtils.isBlank(packageVersion)) {
			throw new DeploymentPackageImportErrors("Deployment package "+ deploymentPackageDir +" does not declare its version number using the "+ VERSION_ATTRIBUTE_NAME +" main attribute");
		}

		DeploymentPackage pkg = new DeploymentPackage();
		pkg.setVersion(packageVersion);
		// The package revision is built now but added to the repository only after all entries and
		// the application item exist.
		ConfigurationItemRevision pkgRevision = new ConfigurationItemRevision(pkg);
		setPermissionScheme(pkgRevision, permissionSchemeHandle);
		// Counts entries that carry a CI-Type attribute; sections without one are skipped and not
		// counted.
		int nrOfEntriesFound = 0;

		// The package type's descriptor is used later to find which of its properties hold
		// artifacts and resources.
		ConfigurationItemDescriptor deploymentPackageDescriptor = typeRepository.getDescriptor(DeploymentPackage.class);

		Set<ConfigurationItemHandle> artifactHandles = new HashSet<ConfigurationItemHandle>();
		Set<ConfigurationItemHandle> resourceHandles = new HashSet<ConfigurationItemHandle>();

		// A separate local session resolves the data directory for artifact copies and is closed
		// once all entries are handled.
		final HostSession lhs = Host.getLocalHost().getHostSession();
		try {
			HostFile dataDir = lhs.getFile(dataDirectory.getPath());
			for (Map.Entry<String, Attributes> each : manifest.getEntries().entrySet()) {
				// Entry names come from the manifest's per-entry "Name:" sections and are trimmed
				// before use as paths and labels.
				String entryName = StringUtils.trim(each.getKey());
				Attributes entryAttributes = each.getValue();

				String entryType = StringUtils.trim(entryAttributes.getValue(TYPE_ATTRIBUTE_NAME));
				if (entryType == null) {
					continue;
				}
				ConfigurationItemDescriptor descriptor = null;
				// The type lookup compares simple class names case-insensitively, e.g. "ear"
				// matches a descriptor named "Ear"; the first match wins.
				for (ConfigurationItemDescriptor eachTD : typeRepository.getDescriptors()) {
					if (eachTD.getSimpleName().equalsIgnoreCase(entryType)) {
						descriptor = eachTD;
						break;
					}
				}

				if (descriptor == null) {
					throw new DeploymentPackageImportErrors("Entry " + entryName + " in deployment package " + deploymentPackageDir + " is of an unknown type: " + entryType);
				}

				// Types that do not extend DeployableArtifact are built purely from manifest
				// attributes, with no file taken from the package.
				if (!descriptor.getSuperClasses().contains(DeployableArtifact.class.getName())) {
					Map<String, String> properties = new HashMap<String, String>();
					for (ConfigurationItemPropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
						String propertyName = propertyDescriptor.getName();
						// Each property is read from an attribute named "CI-" plus the property
						// name, e.g. property "port" from "CI-port".
						String propertyValue = StringUtils.trim(entryAttributes.getValue("CI-"+ propertyName));
						// A missing list-of-objects property is assembled from numbered
						// attributes; the tree map orders them by key string, so
						// "CI-hosts-Entry-1: a" and "CI-hosts-Entry-2: b" give "[ab]".
						if (propertyValue == null && propertyDescriptor.getType().equals(ConfigurationItemPropertyType.LIST_OF_OBJECTS)) {
							Map<String,String> values = Maps.newTreeMap();
							for (Map.Entry<Object, Object> entry: entryAttributes.entrySet()) {
								String key = entry.getKey().toString();
								if (key.startsWith("CI-"+ propertyName + "-Entry-") && entry.getValue() != null){
									values.put(key, entry.getValue().toString());
								}
								// Key/value pairs use "-EntryKey-" attributes whose value is
								// looked up under the matching "-EntryValue-" name, e.g. "[key=k
								// value=v]".
								if (key.startsWith("CI-"+ propertyName + "-EntryKey-")) {
									String associatedValueKey = key.replace("-EntryKey-", "-EntryValue-");
									String value = entryAttributes.getValue(associatedValueKey);
									values.put(key, "[key="+entry.getValue().toString()+" value="+value+"]");
								}
							}
							// Once this branch runs the value is at least "[]", never null, so the
							// required check below cannot fail for it.
							propertyValue = "["+StringUtils.join(values.values(), "")+"]";
						}
						if (propertyDescriptor.isRequired() && propertyValue == null) {
							throw new DeploymentPackageImportErrors("Entry " + entryName + " in deployment package " + deploymentPackageDir + " is of a type that is not a subclass of DeployableArtifact: " + entryType + " nor is it a Middleware Resource with all its mandatory properties specified in the Manifest, at least -"+ propertyName +"- is missing");
						}
						// Property names are lowercased as map keys before conversion.
						properties.put(propertyName.toLowerCase(), propertyValue);
					}
					
					Object item;
					try {
						item = PropertyListConverter.convertAttributesToObject(properties, descriptor);
						String artifactLabel = LabelGenerator.makeLabelOfApplicationVersionAndName(applicationName, packageVersion, entryName);
						ConfigurationItemRevision artifactRevision = new ConfigurationItemRevision(item);
						setPermissionScheme(artifactRevision, permissionSchemeHandle);

						// The handle returned by the repository is kept so the package can link to
						// this resource.
						ConfigurationItemHandle resourceHandle = repositoryService.addConfigurationItem(artifactLabel, "", descriptor.getType(), artifactRevision);
						resourceHandles.add(resourceHandle);
					} catch (ConversionException e) {
						throw new DeploymentPackageImportErrors("Conversion Error :"+e);
					}
				} else {
					// Folder types must map to a directory in the package and all other artifact
					// types to a plain file; each mismatch is refused.
					boolean isFolderArtifactType = descriptor.getSuperClasses().contains(Folder.class.getName());
					// FilenameUtils.normalize returns null when ".." climbs above the start, e.g.
					// "../x", so such entries are refused before any file is resolved.
					if (FilenameUtils.normalize(entryName) == null) {
						throw new DeploymentPackageImportErrors("Entry " + entryName + " in deployment package " + deploymentPackageDir + " lies outside the package");
					}
					HostFile packageArtifact = deploymentPackageDir.getFile(entryName);
					if (isFolderArtifactType) {
						if (!packageArtifact.isDirectory()) {
							throw new DeploymentPackageImportErrors("Entry " + entryName + " in deployment package " + deploymentPackageDir + " is a type that is a subclass of " + Folder.class.getName() + " but it is NOT a folder");
						}
					} else {
						if (packageArtifact.isDirectory()) {
							throw new DeploymentPackageImportErrors("Entry " + entryName + " in deployment package " + deploymentPackageDir + " is NOT of a type that is a subclass of "+ Folder.class.getName() +" but it is a folder");
						}
					}
					// The artifact is created from the descriptor with no location yet.
					DeployableArtifact artifact = (DeployableArtifact)descriptor.newInstance();
					// Register the artifact without a location first, since its id is needed to name the file in the data directory.
					String artifactLabel = LabelGenerator.makeLabelOfApplicationVersionAndName(applicationName, packageVersion, entryName);
					ConfigurationItemRevision artifactRevision = new ConfigurationItemRevision(artifact);
					setPermissionScheme(artifactRevision, permissionSchemeHandle);
					// The repository id in the returned handle names the data file, e.g. id 42
					// gives "42.dat" in the data directory.
					ConfigurationItemHandle artifactHandle = repositoryService.addConfigurationItem(artifactLabel, "", descriptor.getType(), artifactRevision);
					// Copy the artifact into the data directory under its id and record that location.
					String artifactFilename = artifactHandle.getId() + ".dat";
					HostFile importedArtifact = dataDir.getFile(artifactFilename);
					try {
						// A copy failure is rethrown as an import error naming the entry.
						HostFileUtils.copy(packageArtifact, importedArtifact);
					} catch (RuntimeIOException exc) {
						throw new DeploymentPackageImportErrors("Cannot read artifact " + entryName + " from deployment package " + deploymentPackageDir + ": " + exc);
					}
					artifact.setLocation(importedArtifact.getPath());
					// Named artifacts take CI-Name when it is non-blank, else the file's base
					// name, e.g. "app.war" gives "app".
					if (descriptor.getSuperClasses().contains(NamedDeployableArtifact.class.getName())) {
						String artifactName = StringUtils.trim(entryAttributes.getValue(NAME_ATTRIBUTE_NAME));
						((NamedDeployableArtifact) artifact).setName(StringUtils.isNotBlank(artifactName) ? artifactName : generateDefaultName(packageArtifact));
					}
					// The revision's details object is set to the artifact carrying its location
					// and name.
					artifactRevision.setDetailsObject(artifact);
					artifactHandles.add(artifactHandle);
				}

				nrOfEntriesFound++;
			}
		} finally {
			lhs.close();
		}
		// An import with no typed entries is refused.
		if (nrOfEntriesFound == 0) {
			throw new DeploymentPackageImportErrors("Application package " + deploymentPackageDir + " does not contain any artifacts");
		}

		// An existing application with this label is reused; otherwise a new Application item is
		// added under the application name.
		Triple<ConfigurationItemRevision, Change, AccessControlEntry> existingApplicationRevisionInfo = repositoryService.findDesignRevisionByLabel(applicationName);
		ConfigurationItemHandle applicationHandle;
		if (existingApplicationRevisionInfo != null) {
			applicationHandle = existingApplicationRevisionInfo.getFirst().getHandle();
		} else {
			Application newApplication = new Application();
			ConfigurationItemRevision newApplicationRevision = new ConfigurationItemRevision(newApplication);
			setPermissionScheme(newApplicationRevision, permissionSchemeHandle);
			applicationHandle = repositoryService.addConfigurationItem(applicationName, "", newApplication.getClass().getName(), newApplicationRevision);
		}

		// set the newly created artifacts in the package
		String deployableArtifactsPropertyName = getDeployableArtifactPropertyName(deploymentPackageDescriptor);
		// Artifact and resource handles are linked under the property names found on the package
		// descriptor.
		pkgRevision.addRelatedCiHandles(deployableArtifactsPropertyName, artifactHandles);
		String resourceArtifactsPropertyName = getResourcePropertyName(deploymentPackageDescriptor);
		pkgRevision.addRelatedCiHandles(resourceArtifactsPropertyName, resourceHandles);
		String applicationPropertyName = getApplicationPropertyName(deploymentPackageDescriptor);
		pkgRevision.addRelatedCiHandle(applicationPropertyName, applicationHandle);

		// The returned label is application name and version joined by NAMESPACE_SEPARATOR.
		String packageLabel = applicationName + NAMESPACE_SEPARATOR + packageVersion;
		repositoryService.addConfigurationItem(packageLabel, "", pkg.getClass().getName(), pkgRevision);
		return packageLabel;
	}
	
	/**
	 * A null handle leaves the revision's permission scheme unchanged.
	 */
	private void setPermissionScheme(ConfigurationItemRevision theRevision, ConfigurationItemHandle permissionSchemeHandle) {
		if (permissionSchemeHandle != null) {
			theRevision.setPermissionSchemeHandle(permissionSchemeHandle);
		}
	}
	
	/**
	 * An IOException while parsing becomes a RuntimeIOException, and the stream is closed quietly
	 * in either case.
	 */
	private static Manifest readManifest(HostFile manifestFile) {
		Manifest manifest;
		InputStream in = manifestFile.get();
		try {
			manifest = new Manifest(in);
		} catch (IOException exception) {
			throw new RuntimeIOException("Cannot read manifest file "+ manifestFile, exception);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return manifest;
	}

	/**
	 * Picks the package property whose collection member class is exactly DeployableArtifact; with
	 * several the last wins, with none the result is null.
	 */
	private String getDeployableArtifactPropertyName(ConfigurationItemDescriptor deploymentPackageDescriptor) {
		String deployableArtifactsPropertyName = null;
		for (ConfigurationItemPropertyDescriptor configurationItemPropertyDescriptor : deploymentPackageDescriptor.getPropertyDescriptors()) {
			if (configurationItemPropertyDescriptor.getCollectionMemberClass() != null && configurationItemPropertyDescriptor.getCollectionMemberClass().equals(DeployableArtifact.class)){
				deployableArtifactsPropertyName = configurationItemPropertyDescriptor.getName();
			}
		}
		return deployableArtifactsPropertyName;
	}

	/**
	 * Picks the package property whose collection member class is exactly MiddlewareResource; with
	 * several the last wins, with none the result is null.
	 */
	private String getResourcePropertyName(ConfigurationItemDescriptor deploymentPackageDescriptor) {
		String resourcePropertyName = null;
		for (ConfigurationItemPropertyDescriptor configurationItemPropertyDescriptor : deploymentPackageDescriptor.getPropertyDescriptors()) {
			if (configurationItemPropertyDescriptor.getCollectionMemberClass() != null && configurationItemPropertyDescriptor.getCollectionMemberClass().equals(MiddlewareResource.class)){
				resourcePropertyName = configurationItemPropertyDescriptor.getName();
			}
		}
		return resourcePropertyName;
	}

	/**
	 * Returns the fixed name "application" whatever descriptor is passed.
	 */
	private String getApplicationPropertyName(ConfigurationItemDescriptor deploymentPackageDescriptor) {
		return "application";
	}

	/**
	 * FilenameUtils.getBaseName drops the path and the last extension, e.g. "lib/app.war" gives
	 * "app".
	 */
	private static String generateDefaultName(HostFile packageArtifact) {
		return FilenameUtils.getBaseName(packageArtifact.getName());
	}
	
	/**
	 * A null, missing or unlistable location gives an empty list rather than an error.
	 */
	public Collection<DeploymentPackageLocation> getDeploymentPackageList(String location) {
		Collection<DeploymentPackageLocation> deploymentPackageLocation = new ArrayList<DeploymentPackageLocation>();
		if (location == null) {
			return deploymentPackageLocation;
		}
		File componentDir = new File(location);
		if (!componentDir.exists()) {
			return deploymentPackageLocation;
		}
		// first level: application directories
		File[] listFiles = componentDir.listFiles();
		if (listFiles == null) {
			return deploymentPackageLocation;
		}
		for (File applicationDir : listFiles) {
			// Application directories whose names start with "." are skipped, as are any whose
			// listing fails.
			if (applicationDir.isDirectory() && applicationDir.listFiles() != null && !applicationDir.getName().startsWith(".")) {
				// second level: deployment package directories
				for (File deploymentPackageDir : applicationDir.listFiles()) {
					// Only subdirectories whose names start with an ASCII digit count, e.g.
					// location/PetClinic/1.0 gives application "PetClinic" and version "1.0".
					if (deploymentPackageDir.isDirectory() && isValidDirectoryName(deploymentPackageDir)) {
						deploymentPackageLocation.add(new DeploymentPackageLocation(deploymentPackageDir));
					}
				}
			}
		}
		return deploymentPackageLocation;
	}
	
	private boolean isValidDirectoryName(File dir) {
		if (dir == null) {
			return false;
		}
		return startsWithNumber(dir.getName());
	}

	private boolean startsWithNumber(String name) {
		// The blank check guarantees charAt(0) has a character to read.
		return StringUtils.isNotBlank(name) && CharUtils.isAsciiNumeric(name.charAt(0));
	}
}
