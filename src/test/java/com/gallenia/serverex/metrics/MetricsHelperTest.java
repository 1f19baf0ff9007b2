/*
 * Serves metrics on a free port, updates plain and labelled counters and timers, then scrapes
 * /metrics. It checks each value in the text output, plus a JVM metric.
 */
package com.gallenia.serverex.metrics;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenia.serverex.gmbase.GmTestServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MetricsHelperTest {

    @Test
    void metricsServedOnPort() throws Exception {
        int port = GmTestServer.freePort();
        MetricsHelper.init(port);

        MetricsHelper.getCounter("test_online").inc();
        MetricsHelper.getCounter("test_online").inc();
        MetricsHelper.getCounter("test_online").dec();
        // A second argument to getCounter does not create a new counter; the name alone picks the
        // instance.
        assertSame(MetricsHelper.getCounter("test_online"), MetricsHelper.getCounter("test_online", "other"));
        MetricsHelper.getCounterWithLabel("test_logins").incWithLabel("101");
        MetricsHelper.getCounterWithLabel("test_logins").setWithLabel(5, "102");
        MetricsTimer timer = MetricsHelper.getTimer("test_procedure");
        timer.start();
        timer.end();
        MetricsTimerWithLabel labelled = MetricsHelper.getTimerWithLabel("test_cmd");
        labelled.startWithLabel("addmoney");
        labelled.endWithLabel("addmoney");
        labelled.endWithLabel("never_started");

        String text;
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/metrics").openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The newlines on both sides match whole lines: inc, inc, dec leaves 1.0, and "test_online
        // 11.0" would not match.
        assertTrue(text.contains("\ntest_online 1.0\n"), text);
        assertTrue(text.contains("\ntest_logins{id=\"101\",} 1.0\n"));
        assertTrue(text.contains("\ntest_logins{id=\"102\",} 5.0\n"));
        assertTrue(text.contains("\ntest_procedure_count 1.0\n"));
        assertTrue(text.contains("\ntest_cmd_count{id=\"addmoney\",} 1.0\n"));
        assertTrue(!text.contains("never_started"));
        // Proves that JVM metrics are exported alongside the custom ones.
        assertTrue(text.contains("jvm_threads_current"));
    }
}
