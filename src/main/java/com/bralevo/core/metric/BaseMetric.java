package com.bralevo.core.metric;

/**
 * A metric sampled directly from a counter.
 */
public class BaseMetric extends Metric {

    private final String displayName;
    private final String category;
    private final String description;

    /**
     * @param decimals the decimal places the figure is shown with
     * @param calc     how samples are combined over time
     */
    public BaseMetric(String name, String displayName, String category, String description, int decimals,
            int calc) {
        super(name);
        this.displayName = displayName;
        this.category = category;
        this.description = description;
    }

    public String toString() {
        return category + "/" + displayName + ": " + description;
    }
}
