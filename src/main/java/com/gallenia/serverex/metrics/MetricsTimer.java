/*
 * Times one interval at a time on a Prometheus Summary: start keeps a timer in a single field,
 * replacing any pending one, and end records its elapsed seconds once, then clears it.
 */
package com.gallenia.serverex.metrics;

import io.prometheus.client.Summary;

import java.util.HashMap;
import java.util.Map;

public class MetricsTimer {
    private Summary summary;
    private Summary.Timer timer;
    private Map<String,Summary.Timer> timers = new HashMap<>();

    public MetricsTimer(Summary summary) {
        this.summary = summary;
    }

    public void start() {
        this.timer = this.summary.startTimer();
    }

    public void end() {
        if (this.timer != null) this.timer.observeDuration();
        this.timer = null;
    }
}
