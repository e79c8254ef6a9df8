package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.artifact.SqlScript;

/**
 * Mapping between an <code>SqlScript</code> and a <code>Database</code>.
 * There is no need to add extra properties for this mapping, all information comes from the source and target.
 */
@ConfigurationItem
public class SqlMapping extends DeployableArtifactMapping<SqlScript, Database> {

    public SqlMapping() {
        // default constructor for de-serialization
    }

    /**
     * Passes both straight to the base mapping; this class adds no state of its own.
     */
    public SqlMapping(SqlScript source, Database target) {
        super(source, target);
    }
}
