package com.lanvelor.ad.reporting.organizers;

import com.lanvelor.ad.reporting.transformers.ReportDatePropertyTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Organizes report rows for charts: groups them by their transformed date property and counts the rows of
 * each value of the series property within a group.
 */
public abstract class ReportDataOrganizer {

    private static final String COUNT = "count";

    private final List<?> rows;

    private final String groupProperty;

    private final String seriesProperty;

    private final ReportDatePropertyTransformer transformer;

    protected ReportDataOrganizer(List<?> rows, String groupProperty, String seriesProperty, ReportDatePropertyTransformer transformer) {
        this.rows = rows;
        this.groupProperty = groupProperty;
        this.seriesProperty = seriesProperty;
        this.transformer = transformer;
    }

    /**
     * @return the value of the named property of a row
     */
    protected abstract Object getValue(Object row, String property);

    /**
     * @return one list per group, in the order the groups first occur; each holds a map per series value
     *         with the group, the series value and the count of its rows
     */
    public List<List<Map<Serializable, Serializable>>> getCountedGroupedData() {
        Map<String, Map<Serializable, Integer>> counts = new LinkedHashMap<String, Map<Serializable, Integer>>();
        for (Object row : rows) {
            String group = transformer.transform((Date) getValue(row, groupProperty));
            Serializable series = (Serializable) getValue(row, seriesProperty);
            if (!counts.containsKey(group)) {
                counts.put(group, new LinkedHashMap<Serializable, Integer>());
            }
            Integer count = counts.get(group).get(series);
            counts.get(group).put(series, count == null ? 1 : count + 1);
        }

        List<List<Map<Serializable, Serializable>>> groupedData = new ArrayList<List<Map<Serializable, Serializable>>>();
        for (Map.Entry<String, Map<Serializable, Integer>> group : counts.entrySet()) {
            List<Map<Serializable, Serializable>> groupData = new ArrayList<Map<Serializable, Serializable>>();
            for (Map.Entry<Serializable, Integer> series : group.getValue().entrySet()) {
                Map<Serializable, Serializable> data = new HashMap<Serializable, Serializable>();
                data.put(groupProperty, group.getKey());
                data.put(seriesProperty, series.getKey());
                data.put(COUNT, series.getValue());
                groupData.add(data);
            }
            groupedData.add(groupData);
        }
        return groupedData;
    }
}
