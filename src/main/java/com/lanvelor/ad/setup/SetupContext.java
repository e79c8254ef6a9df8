/*
 * Extends the deployment configuration with the choices gathered during setup, each kept in a
 * plain field with a getter and setter. The flags record whether to generate a keystore,
 * initialize the database, generate a schema, and create or empty the application repository. Only
 * doesApplicationRepositoryExist reads the file system, checking the inherited repository path.
 */
package com.lanvelor.ad.setup;

import com.lanvelor.ad.DeployItConfiguration;

import java.io.File;

/**
 * Holds gathered information about the setup process regarding subjects like which database is used and requires
 * keystore generation.
 */
public class SetupContext extends DeployItConfiguration {

	private boolean generateKeyStore;
	private boolean initializeDatabase;
	private boolean generateSchema;
	/**
	 * Where the generated schema goes; it stays null until set, and nothing here ties it to
	 * generateSchema.
	 */
	private String generatedSchemaPath;
	private boolean createApplicationRepository;
	private boolean removeApplicationRepositoryContents;

	public boolean isGenerateKeyStore() {
		return generateKeyStore;
	}

	public void setGenerateKeyStore(boolean generateKeys) {
		this.generateKeyStore = generateKeys;
	}

	public boolean isInitializeDatabase() {
		return initializeDatabase;
	}

	public void setInitializeDatabase(boolean initializeDatabase) {
		this.initializeDatabase = initializeDatabase;
	}

    public boolean isGenerateSchema() {
        return generateSchema;
    }

    public void setGenerateSchema(boolean generateSchema) {
        this.generateSchema = generateSchema;
    }

    public String getGeneratedSchemaPath() {
        return generatedSchemaPath;
    }

    public void setGeneratedSchemaPath(String generatedSchemaPath) {
        this.generatedSchemaPath = generatedSchemaPath;
    }

    public boolean doesApplicationRepositoryExist() {
        File file = new File(getApplicationRepositoryPath());
        // Both checks are needed, because exists() alone would also accept a regular file at that
        // path.
        return file.exists() && file.isDirectory();
    }

	public boolean isCreateApplicationRepository() {
		return createApplicationRepository;
	}

	public void setCreateApplicationRepository(boolean createApplicationRepository) {
		this.createApplicationRepository = createApplicationRepository;
	}

    public boolean shouldApplicationRepositoryContentsBeRemoved() {
        return removeApplicationRepositoryContents;
    }

    public void setRemoveApplicationRepositoryContents(boolean removeApplicationRepositoryContents) {
        this.removeApplicationRepositoryContents = removeApplicationRepositoryContents;
    }
}
