/*
 * Wraps a Prometheus Gauge with one label dimension; each call selects the series for the given
 * label value, then increments, decrements or sets it.
 */
package com.gallenia.serverex.metrics;

import io.prometheus.client.Gauge;

public class MetricsCounterWithLabel {
    private Gauge gauge;

    public MetricsCounterWithLabel(Gauge gauge) {
        this.gauge = gauge;
    }

    public void incWithLabel(String label) {
        this.gauge.labels(label).inc();
    }

    public void decWithLabel(String label) {
        this.gauge.labels(label).dec();
    }

    public void setWithLabel(double value, String label) {
        this.gauge.labels(label).set(value);
    }
}
