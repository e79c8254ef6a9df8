/*
 * Runs an SQL script on a database when a script-to-database mapping is added. Deleting such a
 * mapping adds no steps, so nothing is undone on the database.
 */
package com.torrotro.deployit.mapper.artifact;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.SqlScript;
import com.torrotro.deployit.ci.artifact.mapping.SqlMapping;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.steps.RunSqlScriptOnDatabaseStep;

import java.util.List;

public class SqlScriptToDatabaseMapper extends StepGeneratingMapper<SqlScript, SqlMapping, Database> {

    public SqlScriptToDatabaseMapper(Change<Deployment> change) {
        super(change);
    }


    /**
     * This public overload has no mapping parameter and is not one of the base-class overrides,
     * but it builds the same step.
     */
    public void generateAdditionStepsForAddedMapping(SqlScript newSource, Database newTarget, List<Step> steps) {
		steps.add(new RunSqlScriptOnDatabaseStep(newTarget, newSource));
    }


	@Override
	protected void generateAdditionStepsForAddedMapping(SqlScript newSource, SqlMapping newMapping, Database newTarget, List<Step> steps) {
		steps.add(new RunSqlScriptOnDatabaseStep(newTarget, newSource));
	}

	/**
	 * The empty body means deletions leave the step list as it was passed in.
	 */
	@Override
	protected void generateDeletionStepsForDeletedMapping(SqlScript oldMappingSource, SqlMapping oldMapping, Database
 oldMappingTarget, List<Step> steps) {
	}
}
