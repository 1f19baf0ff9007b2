package com.gallenia.serverex.metrics;

import io.prometheus.client.Summary;

import java.util.HashMap;
import java.util.Map;

/**
 * One pending timer per label value; starting again for the same label replaces the unfinished
 * one.
 */
public class MetricsTimerWithLabel {
    private Summary summary;
    private Map<String,Summary.Timer> timers = new HashMap<>();

    public MetricsTimerWithLabel(Summary summary) {
        this.summary = summary;
    }

    public void startWithLabel(String label) {
        this.timers.put(label, this.summary.labels(label).startTimer());
    }

    /**
     * An end with no matching start for that label records nothing.
     */
    public void endWithLabel(String label) {
        Summary.Timer timer = this.timers.get(label);
        if (timer != null) timer.observeDuration();
    }
}
