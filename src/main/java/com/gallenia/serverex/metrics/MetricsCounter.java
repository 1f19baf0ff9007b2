/*
 * Wraps a Prometheus Gauge so callers can raise, lower or set one unlabelled value directly.
 */
package com.gallenia.serverex.metrics;

import io.prometheus.client.Gauge;

public class MetricsCounter {
    private Gauge gauge;

    public MetricsCounter(Gauge gauge) {
        this.gauge = gauge;
    }

    public void inc() {
        this.gauge.inc();
    }

    public void dec() {
        this.gauge.dec();
    }

    public void set(double value) {
        this.gauge.set(value);
    }

}
