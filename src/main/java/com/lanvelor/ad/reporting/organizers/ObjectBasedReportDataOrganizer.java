/*
 * Reads report row properties through Commons BeanUtils getters, which supplies the accessor that
 * the base organizer uses for grouping and counting.
 */
package com.lanvelor.ad.reporting.organizers;

import com.lanvelor.ad.reporting.transformers.ReportDatePropertyTransformer;

import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Organizes report rows that are objects, whose properties are read as bean properties.
 */
public class ObjectBasedReportDataOrganizer extends ReportDataOrganizer {

    public ObjectBasedReportDataOrganizer(List<?> rows, String groupProperty, String seriesProperty, ReportDatePropertyTransformer transformer) {
        super(rows, groupProperty, seriesProperty, transformer);
    }

    @Override
    protected Object getValue(Object row, String property) {
        try {
            return PropertyUtils.getProperty(row, property);
        } catch (Exception exc) {
            // Any reflection failure, such as a missing getter, is rethrown unchecked, so a single
            // bad row aborts the whole grouping.
            throw new IllegalArgumentException("Cannot read property " + property + " of " + row, exc);
        }
    }
}
