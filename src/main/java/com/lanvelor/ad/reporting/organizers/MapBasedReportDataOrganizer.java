/*
 * Reads report row properties by map lookup, which supplies the one accessor that the base
 * organizer uses for grouping and counting.
 */
package com.lanvelor.ad.reporting.organizers;

import com.lanvelor.ad.reporting.transformers.ReportDatePropertyTransformer;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Organizes report rows that are maps keyed by property name.
 */
public class MapBasedReportDataOrganizer extends ReportDataOrganizer {

    public MapBasedReportDataOrganizer(List<Map<Serializable, Serializable>> rows, String groupProperty, String seriesProperty,
            ReportDatePropertyTransformer transformer) {
        super(rows, groupProperty, seriesProperty, transformer);
    }

    @Override
    protected Object getValue(Object row, String property) {
        // A key missing from the row yields null, which the base class then takes as no date or as
        // a null series value.
        return ((Map<?, ?>) row).get(property);
    }
}
