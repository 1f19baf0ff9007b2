/*
 * Times intervals per label value on a labelled Prometheus Summary, holding one pending timer per
 * label in a concurrent map; restarting a label replaces its pending timer, and ending a label
 * with none pending records nothing.
 */
package com.gallenia.serverex.metrics;

import io.prometheus.client.Summary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricsTimerWithLabel {
    private Summary summary;
    private Map<String,Summary.Timer> timers = new ConcurrentHashMap<>();

    public MetricsTimerWithLabel(Summary summary) {
        this.summary = summary;
    }

    public void startWithLabel(String label) {
        this.timers.put(label, this.summary.labels(label).startTimer());
    }

    public void endWithLabel(String label) {
        Summary.Timer timer = this.timers.remove(label);
        if (timer != null) timer.observeDuration();
    }
}
