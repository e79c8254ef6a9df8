# An example run book: deploys the configuration files, libraries and SQL scripts of a deployment package
# to the hosts and databases of an environment. For each Deployment change in the change plan, the mappers
# of the plug-in API work out which mappings were added, modified or removed; their steps remove what the
# old deployment put in place, then copy the files (resolving ${...} placeholders in configuration files)
# and run the scripts.
from com.torrotro.deployit.mapper.artifact import ConfigurationFilesToHostMapper, LibrariesToHostMapper, SqlScriptToDatabaseMapper
from java.util import ArrayList

for change in changeplan.getChanges():
    if change.getConfigurationItemType() == 'com.torrotro.deployit.ci.Deployment':
        mappers = [ConfigurationFilesToHostMapper(change), LibrariesToHostMapper(change), SqlScriptToDatabaseMapper(change)]
        steps = ArrayList()
        for mapper in mappers:
            mapper.generateDeletionSteps(steps)
        for mapper in mappers:
            mapper.generateAdditionSteps(steps)
        for step in steps:
            addStep(step)
        markChangeHandled(change)
