/*
 * Declares the report queries: deployments per application between two dates, change plans and
 * failed change plans per user in a date range, deployments on a domain or environment at one
 * date, and items of a CI type per application. The application, user and failed-plan queries each
 * come as a grid method and a chart method.
 */
package com.lanvelor.ad.service;

import com.lanvelor.ad.repository.metadata.ChangePlan;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This service provides access to the reporting information from automated deployment
 */
public interface ReportingService {

	List<Map<Serializable, Serializable>> getDeploymentPerApplicationRecordsGridData(Date fromDate, Date toDate, String applicationName);

	List<List<Map<Serializable, Serializable>>> getDeploymentPerApplicationRecordsChartData(Date fromDate, Date toDate, String applicationName);

	/**
	 * The per-user grid queries return ChangePlan entities directly, unlike the map rows returned
	 * by the other grids.
	 */
	List<ChangePlan> getReportGridDataForChangePlanByUser(String username, Date fromDate, Date toDate);

	List<List<Map<Serializable, Serializable>>> getReportChartDataForChangePlanByUser(String username, Date fromDate, Date toDate);

	List<ChangePlan> getReportGridDataForFailedChangePlanByUser(String username, Date fromDate, Date toDate);

	List<List<Map<Serializable, Serializable>>> getReportChartDataForFailedChangePlanByUser(String username, Date fromDate, Date toDate);

	List<Map<Serializable, Serializable>> getReportGridDataForDeploymentsOnDomain(String domainName, Date date);

	List<Map<Serializable, Serializable>> getReportGridDataForDeploymentsOnEnvironment(String environmentName, Date date);

	List<Map<Serializable, Serializable>> getGridDataForCiOfTypePerApplication(String ciType, String application);
}
