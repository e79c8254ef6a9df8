/*
 * Produces report rows for grids and grouped counts for charts, mostly from change plans within a
 * time window. Requested dates are widened to whole days: midnight of the start day up to the last
 * second of the end day. Each deployment change is resolved to its deployment object through the
 * repository service and flattened into a map of fields. Chart methods reuse the matching grid
 * method's rows and hand them to organizers that group them by month and by one key, then count
 * them. The value "All" for user or application turns off filtering on that field.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.dao.ConfigurationItemHandleDao;
import com.lanvelor.ad.reporting.organizers.MapBasedReportDataOrganizer;
import com.lanvelor.ad.reporting.organizers.ObjectBasedReportDataOrganizer;
import com.lanvelor.ad.reporting.organizers.ReportDataOrganizer;
import com.lanvelor.ad.reporting.transformers.ReportDatePropertyTransformer;
import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ChangePlanState;
import com.lanvelor.ad.repository.metadata.ChangeType;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.service.ChangePlanService;
import com.lanvelor.ad.service.ReportingService;
import com.lanvelor.ad.service.RepositoryService;
import com.torrotro.deployit.ci.Application;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Environment;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ReportingServiceImpl implements ReportingService {
	
	/**
	 * Source of every change plan query in this class.
	 */
	@Autowired(required=true)
	public ChangePlanService changePlanService;
	
	/**
	 * Resolves revision ids into detail objects such as deployments and deployment packages.
	 */
	@Autowired(required=true)
	@Qualifier("defaultRepositoryService")
	public RepositoryService repositoryService;
	
	@Autowired
	public ConfigurationItemHandleDao configurationItemHandleDao;

	/**
	 * Matched by exact, case-sensitive equality against a user or application name to mean no
	 * filter.
	 */
	private static final String FOR_ALL_GROUP = "All";
	
	@Override
	public List<Map<Serializable, Serializable>> getDeploymentPerApplicationRecordsGridData(
			Date startDate, Date endDate, String applicationName) {		
		// Both bounds are widened to full days, so an end date at any time of day still includes
		// everything executed on that day.
		List<ChangePlan> matchingChangePlans = changePlanService.findChangePlans(getStartTimeOfDay(startDate), getEndTimeOfDay(endDate));
				
		return getDeploymentRecordsForApplication(matchingChangePlans, applicationName);
	}
	
	@Override
	public List<List<Map<Serializable, Serializable>>> getDeploymentPerApplicationRecordsChartData(
			Date startDate, Date endDate, String applicationName) {
		List<Map<Serializable, Serializable>> applicationDeploymentRecords = getDeploymentPerApplicationRecordsGridData(startDate, endDate, applicationName);
		// Groups rows by their "date" value formatted as month-year, then by "application", and
		// counts each group.
		ReportDataOrganizer dataOrganizer = 
			new MapBasedReportDataOrganizer(applicationDeploymentRecords, "date", "application", new ReportDatePropertyTransformer("MM-yyyy"));
		return dataOrganizer.getCountedGroupedData();
	}

	@Override
	public List<ChangePlan> getReportGridDataForChangePlanByUser(String user,
			Date startDate, Date endDate) {
		// When the user is "All", the query has no user argument, so plans from every user in the
		// range are returned.
		if (user.equals(ReportingServiceImpl.FOR_ALL_GROUP)) {			
			return changePlanService.findChangePlans(getStartTimeOfDay(startDate), getEndTimeOfDay(endDate));
		} else {
			return changePlanService.findChangePlans(user, getStartTimeOfDay(startDate), getEndTimeOfDay(endDate));
		}
	}

	@Override
	public List<List<Map<Serializable, Serializable>>> getReportChartDataForChangePlanByUser(
			String user, Date startDate, Date endDate) {
		List<ChangePlan> changeplans = getReportGridDataForChangePlanByUser(user, startDate, endDate);
		ReportDataOrganizer dataOrganizer = 
			new ObjectBasedReportDataOrganizer(changeplans,"endOfExecution", "username", new ReportDatePropertyTransformer("MM-yyyy"));
		return dataOrganizer.getCountedGroupedData();
	}
	
	@Override
	public List<ChangePlan> getReportGridDataForFailedChangePlanByUser(String user,
			Date startDate, Date endDate) {
		if (user.equals(ReportingServiceImpl.FOR_ALL_GROUP)) {			
			// Same selection as the previous method, narrowed to plans whose state is FAILED.
			return changePlanService.findChangePlans(getStartTimeOfDay(startDate), getEndTimeOfDay(endDate), ChangePlanState.FAILED);
		} else {
			return changePlanService.findChangePlans(user, getStartTimeOfDay(startDate), getEndTimeOfDay(endDate), ChangePlanState.FAILED);
		}
	}

	@Override
	public List<List<Map<Serializable, Serializable>>> getReportChartDataForFailedChangePlanByUser(
			String user, Date startDate, Date endDate) {
		List<ChangePlan> changeplans = getReportGridDataForFailedChangePlanByUser(user, startDate, endDate);
		ReportDataOrganizer dataOrganizer = 
			new ObjectBasedReportDataOrganizer(changeplans,"endOfExecution", "username", new ReportDatePropertyTransformer("MM-yyyy"));
		return dataOrganizer.getCountedGroupedData();
	}

	/**
	 * Lists, for each deployment package of the named application, the labels of its members of
	 * the given type. The type must be a fully qualified class name.
	 */
	@Override
	public List<Map<Serializable, Serializable>> getGridDataForCiOfTypePerApplication(String ciType,
			String application) {
		List<Map<Serializable, Serializable>> records = new ArrayList<Map<Serializable, Serializable>>();

		// Get all Deployment Packages
		List<ConfigurationItemHandle> allHandles = configurationItemHandleDao.findHandlesWithActualRevisionOfType(DeploymentPackage.class.getName());
		
		// Each package is read at its actual revision, so earlier versions of a package are not
		// reported.
		for (ConfigurationItemHandle eachHandle : allHandles) {
			DeploymentPackage dp = (DeploymentPackage) repositoryService.getConfigurationItemDetailsObject(eachHandle.getActualRevision().getId());
			// Check if DPs application is same as the given application
			if (dp.getApplication() != null && dp.getApplication().getLabel().equals(application)) {				
				try {
					// An unknown class name is logged and skipped for this package, and the same
					// lookup is retried for every later package of the application.
					Class ciTypeClass = Class.forName(ciType);
					// Obtain members of the given type from DP
					Collection members = dp.getMembersOfType(ciTypeClass);
					for (Object member : members) {
						// Members whose "label" cannot be read yield null and produce no row.
						Object valueOfMethodInvocation = getValueOfMethodInvocation(member, "label");
						if (valueOfMethodInvocation != null) {
							Map<Serializable, Serializable> record = new HashMap<Serializable, Serializable>();
							record.put("deploymentPackage", eachHandle.getLabel());
							record.put("version", dp.getVersion());
							record.put("ciLabel", valueOfMethodInvocation.toString());
							records.add(record);
						}
					}
				} catch (ClassNotFoundException e) {
					logger.error("No class found for CI type:" + ciType);
				}
			}
		}
		return records;
	}

	@Override
	public List<Map<Serializable, Serializable>> getReportGridDataForDeploymentsOnDomain(
			String wlsDomain, Date deploymentDate) {
		// Takes every change plan up to the last second of the given day, not just plans from that
		// day.
		List<ChangePlan> matchingChangePlans = changePlanService.getChangePlansTillDate(getEndTimeOfDay(deploymentDate));

		return getDeploymentRecordsForDomain(matchingChangePlans, wlsDomain);
	}

	@Override
	public List<Map<Serializable, Serializable>> getReportGridDataForDeploymentsOnEnvironment(
			String environment, Date deploymentDate) {
		// getting end time of day to include all change plans for the day.
		List<ChangePlan> matchingChangePlans = changePlanService.getChangePlansTillDate(getEndTimeOfDay(deploymentDate));
		return getDeploymentRecordsForEnvironment(matchingChangePlans,
				environment);
	}
	
	/**
	 * Adds one row for every deployment change, whether it creates, updates or deletes, in every
	 * plan. The application filter applies unless the name is "All".
	 */
	private List<Map<Serializable, Serializable>> getDeploymentRecordsForApplication(
			List<ChangePlan> matchingChangePlans, String applicationName) {
		List<Map<Serializable, Serializable>> deploymentRecords = 
			new ArrayList<Map<Serializable, Serializable>>();
		ConfigurationItemRevision relevantCiRevision = null;
		for (ChangePlan cp : matchingChangePlans) {
			for (Change change : cp.getChanges()) {
				if (Deployment.class.getName().equals(change.getConfigurationItemType())) {
					// A deletion is read through its old revision and any other change through its
					// new one.
					relevantCiRevision = change.getType().equals(ChangeType.DELETION) ? change.getOldRevision() : change.getNewRevision(); 
					Deployment deployment = (Deployment) repositoryService.getConfigurationItemDetailsObject(relevantCiRevision.getId());
					String app = deployment.getSource().getApplication().getLabel();
					if (applicationName.equals(ReportingServiceImpl.FOR_ALL_GROUP) || app.equals(applicationName)) {
                        String version = deployment.getSource().getVersion();
                        Map<Serializable, Serializable> record = new HashMap<Serializable, Serializable>();
                        record.put("date", cp.getEndOfExecution());
                        record.put("application", app);
                        record.put("version", version);
                        record.put("user", cp.getUsername());
                        record.put("status", cp.getState().toString());
                        record.put("type", change.getType().toString());
                        deploymentRecords.add(record);
                    }
				}
			}
		}
		return deploymentRecords;
	}
	
	/**
	 * Keeps at most one row per application label: the first deployment change found on the
	 * domain, in the order the plans and their changes are returned, decides. If that first change
	 * is a deletion, the application is still marked as seen but gets no row, so later changes for
	 * it are ignored too.
	 */
	private List<Map<Serializable, Serializable>> getDeploymentRecordsForDomain(
			List<ChangePlan> matchingChangePlans, String domainName) {
		List<Map<Serializable, Serializable>> matchingDeployments = 
			new ArrayList<Map<Serializable, Serializable>>();
        List<String> applicationList = new ArrayList<String>();
        ConfigurationItemRevision relevantCiRevision = null;
		for (ChangePlan cp : matchingChangePlans) {
			for (Change change : cp.getChanges()) {
				if (Deployment.class.getName().equals(change.getConfigurationItemType())) {
					relevantCiRevision = change.getType().equals(ChangeType.DELETION) ? change.getOldRevision() : change.getNewRevision(); 
					Deployment deployment = (Deployment) repositoryService.getConfigurationItemDetailsObject(relevantCiRevision.getId());
					if (doesDomainExistInEnvironment(domainName, deployment
							.getTarget())) {
						Application application = deployment.getSource().getApplication();
						String applicationLabel = application.getLabel();
                        String version = deployment.getSource().getVersion();
                        Map<Serializable, Serializable> record = new HashMap<Serializable, Serializable>();
						record.put("date", cp.getEndOfExecution());
						record.put("application", applicationLabel);
						record.put("version", version);
						record.put("user", cp.getUsername());
						// The label is recorded before the deletion check, which is why a deletion
						// suppresses every later row for that application.
						if (!applicationList.contains(applicationLabel)) {
							applicationList.add(applicationLabel);
							if (change.getType().equals(ChangeType.DELETION))
								continue;
							matchingDeployments.add(record);
						}
					}
				}
			}
		}
		return matchingDeployments;
	}
	
	/**
	 * Same one-row-per-application rule as the domain report, matching the deployment target's
	 * label to the environment name.
	 */
	private List<Map<Serializable, Serializable>> getDeploymentRecordsForEnvironment(
			List<ChangePlan> matchingChangePlans, String environmentName) {
		List<Map<Serializable, Serializable>> matchingDeployments = 
			new ArrayList<Map<Serializable, Serializable>>();
        List<String> applicationList = new ArrayList<String>();
        ConfigurationItemRevision relevantCiRevision = null;
		for (ChangePlan cp : matchingChangePlans) {
			// The try wraps the whole loop over one plan's changes. An IllegalStateException stops
			// that plan's remaining changes and is logged, but rows already added are kept and the
			// next plan is still processed.
			try {
				for (Change change : cp.getChanges()) {
					
					if (Deployment.class.getName().equals(change.getConfigurationItemType())) {
						relevantCiRevision = change.getType().equals(ChangeType.DELETION) ? change.getOldRevision() : change.getNewRevision(); 
						Deployment deployment = (Deployment) repositoryService.getConfigurationItemDetailsObject(relevantCiRevision.getId());
						Environment target = deployment.getTarget();
						if (target.getLabel().equals(environmentName)) {
							Application application = deployment.getSource().getApplication();
							String applicationLabel = application.getLabel();
							String version = deployment.getSource().getVersion();
							Map<Serializable, Serializable> record = new HashMap<Serializable, Serializable>();
							record.put("date", cp.getEndOfExecution()); 
							record.put("application", applicationLabel);
							record.put("version", version);
							record.put("user", cp.getUsername());
							if (!applicationList.contains(applicationLabel)) {
								applicationList.add(applicationLabel);
								if (change.getType().equals(ChangeType.DELETION))
									continue;
								matchingDeployments.add(record);
							}
						}
					}
				}
			} catch (IllegalStateException e) {
				logger.warn("Could not add Change and CI to DeploymentRecordsForEnvironment", e);
			}
		}
		return matchingDeployments;
	}
	
	/**
	 * The server and cluster classes are loaded by name at run time. If either is missing, the
	 * result is false and an error is logged. Otherwise it returns true as soon as any server,
	 * then any cluster, in the environment has a domain whose label equals the given one.
	 */
	private boolean doesDomainExistInEnvironment(String domainLabel, Environment env) {
        try {
            Class wlsServerClass = Class.forName("com.torrotro.deployit.plugin.wls.ci.WlsServer");
            Class wlsClusterClass = Class.forName("com.torrotro.deployit.plugin.wls.ci.WlsCluster");
            Set<Serializable> wlsServers = env.getMembersOfType(wlsServerClass);
            Set<Serializable> wlsClusters = env.getMembersOfType(wlsClusterClass);

            for (Serializable eachServer : wlsServers) {
                Object thisDomain = getValueOfMethodInvocation(eachServer, "domain");
                // If the domain could not be read, this call gets null, returns null too, and the
                // member does not match.
                Object thisDomainLabel = getValueOfMethodInvocation(thisDomain, "label");
                if (thisDomainLabel != null && thisDomainLabel.equals(domainLabel)) {
                    return true;
                }
            }
            
            for (Serializable eachCluster : wlsClusters) {
                Object thisDomain = getValueOfMethodInvocation(eachCluster, "domain");
                Object thisDomainLabel = getValueOfMethodInvocation(thisDomain, "label");
                if (thisDomainLabel != null && thisDomainLabel.equals(domainLabel)) {
                    return true;
                }
            }
        } catch (ClassNotFoundException e) {
            logger.error("Class was not found at run-time for WlsServer or WlsCluster");
            return false;
        }
        return false;
    }
	
	/**
	 * Reads a bean property by calling its getter through Commons BeanUtils. Any failure, such as
	 * a null object, a missing property or getter, or an exception from the getter, is caught and
	 * logged as a warning, and null is returned.
	 */
	private Object getValueOfMethodInvocation(Object obj, String property) {
		Object value = null;
		try {
			Method getter = PropertyUtils.getReadMethod(PropertyUtils.getPropertyDescriptor(obj, property));
			value = getter.invoke(obj);
		} catch (Exception e) {
			logger.warn("No getter found for property:" + property + " on object of type:" + (obj == null ? null : obj.getClass()));
		}
		return value;
	}
	
	/**
	 * Drops the time of day by formatting the date as month-day-year and parsing it back, which
	 * gives local midnight of that day. A parse failure would leave the result null.
	 */
	private Date getStartTimeOfDay(Date date) {
		SimpleDateFormat sdf=new SimpleDateFormat("MM-dd-yyyy");
		String dateWithoutTimeStr = sdf.format(date);
		Date startDate = null;
		try {
			startDate = sdf.parse(dateWithoutTimeStr);
		} catch (ParseException e) {
			
		}
		return startDate;
	}
	
	/**
	 * Local midnight plus one day minus one second: 14:20 on the 15th becomes 00:00 on the 15th,
	 * then 00:00 on the 16th, then 23:59:59 on the 15th.
	 */
	private Date getEndTimeOfDay(Date date) {
		SimpleDateFormat sdf=new SimpleDateFormat("MM-dd-yyyy");
		String dateWithoutTimeStr = sdf.format(date);
		Date dateWithoutTime = null;
		try {
			dateWithoutTime = sdf.parse(dateWithoutTimeStr);
		} catch (ParseException e) {
			
		}
		GregorianCalendar calendar = new GregorianCalendar();
	    calendar.setTime(dateWithoutTime);
	    calendar.add(Calendar.DATE, 1);
	    calendar.add(Calendar.SECOND, -1);
		return calendar.getTime();
	}
	
	/**
	 * Static, so it is set up when the class loads, before any method above can log.
	 */
	private static Logger logger = Logger.getLogger(ReportingServiceImpl.class);
	
}
