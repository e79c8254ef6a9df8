package com.lanvelor.ad.reporting.transformers;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns a date into the text that report rows are grouped by, e.g. its month with pattern "MM-yyyy".
 */
public class ReportDatePropertyTransformer {

    private final String pattern;

    public ReportDatePropertyTransformer(String pattern) {
        this.pattern = pattern;
    }

    /**
     * @return the formatted date, null for no date
     */
    public String transform(Date date) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
