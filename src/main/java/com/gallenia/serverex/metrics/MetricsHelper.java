/*
 * Serves Prometheus metrics over HTTP and hands out metric wrappers cached by name. start reads a
 * port from Conf and, when it is non-zero, calls init, which creates the HTTP server once and
 * registers the JVM hotspot collectors. Each of the four getter families keeps its own concurrent
 * map from name to wrapper: the first call for a name builds and registers the gauge or summary in
 * the default registry, and later calls return that wrapper, ignoring their comment and label
 * arguments.
 */
package com.gallenia.serverex.metrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.prometheus.client.Gauge;
import io.prometheus.client.Summary;
import io.prometheus.client.exporter.HTTPServer;
import io.prometheus.client.hotspot.DefaultExports;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.BasicConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcore.db.Trace;

public class MetricsHelper {

    public static class Conf {
        /**
         * Zero means disabled and stays in place when the JSON object has no "port" member.
         */
        private int metricsPort = 0;

        public void parse(JsonObject jo) {
            JsonElement je = jo.get("port");
            if (je != null) {
                metricsPort = je.getAsInt();
            }
        }
    }

    private static final Logger log = LoggerFactory.getLogger(MetricsHelper.class);

    /**
     * Label name used by the one-argument labelled getters, so their series differ only by an "id"
     * value.
     */
    private static final String defaultLabel = "id";

    private static ConcurrentMap<String, MetricsCounter> counterMaps = new ConcurrentHashMap<>();
    private static ConcurrentMap<String, MetricsTimer> timerMaps = new ConcurrentHashMap<>();
    private static ConcurrentMap<String, MetricsCounterWithLabel> counterWithLabelMaps = new ConcurrentHashMap<>();
    private static ConcurrentMap<String, MetricsTimerWithLabel> timerWithLabelMaps = new ConcurrentHashMap<>();

    private static HTTPServer server;

    public static void start(Conf conf) {
        if (conf.metricsPort == 0) {
            Trace.warn("metrics port is 0, metrics not start");
            return;
        }
        init(conf.metricsPort);
    }

    public static void init(int port) {
        try {
            // The null check keeps a repeated init from binding a second server or registering the
            // default exports again.
            if (server == null) {
                server = new HTTPServer(port);
                DefaultExports.initialize();
                log.info("Metrics module init");
            }
        } catch (Exception e) {
            // A failure such as a port already in use is logged and swallowed, leaving server null
            // so a later init can try again.
            Trace.error(e);
        }
    }

    public static MetricsCounter getCounter(String name) {
        return getCounter(name, name);
    }

    public static MetricsCounter getCounter(String name, String comment) {
        // computeIfAbsent creates at most one gauge per name in this map; in the one-argument form
        // the help text is the name itself.
        return counterMaps.computeIfAbsent(name, (n) -> {
            Gauge g = Gauge.build().name(n).help(comment).register();
            return new MetricsCounter(g);
        });
    }

    public static MetricsCounterWithLabel getCounterWithLabel(String name) {
        return getCounterWithLabel(name, name, defaultLabel);
    }

    public static MetricsCounterWithLabel getCounterWithLabel(String name, String comment, String label) {
        return counterWithLabelMaps.computeIfAbsent(name, (n) -> {
            // The label name is fixed when the gauge is first created for this name.
            Gauge g = Gauge.build().name(name).help(comment).labelNames(label).register();
            return new MetricsCounterWithLabel(g);
        });
    }

    public static MetricsTimer getTimer(String name) {
        return getTimer(name, name);
    }

    public static MetricsTimer getTimer(String name, String comment) {
        return timerMaps.computeIfAbsent(name, (n) -> {
            // No quantiles are configured, so the summary exposes only the count and sum of
            // observed durations.
            Summary s = Summary.build().name(name).help(comment).register();
            return new MetricsTimer(s);
        });
    }

    public static MetricsTimerWithLabel getTimerWithLabel(String name) {
        return getTimerWithLabel(name, name, defaultLabel);
    }

    public static MetricsTimerWithLabel getTimerWithLabel(String name, String comment, String label) {
        return timerWithLabelMaps.computeIfAbsent(name, (n) -> {
            Summary s = Summary.build().name(name).help(comment).labelNames(label).register();
            return new MetricsTimerWithLabel(s);
        });
    }

    // just demo
    public static void main(String[] args) {

        // Sets up console logging so the message from init is visible.
        BasicConfigurator.configure();

        init(1234);

        MetricsTimer timer = MetricsHelper.getTimer("gs_procedure_duration");
        timer.start();
        timer.end();
    }

}
