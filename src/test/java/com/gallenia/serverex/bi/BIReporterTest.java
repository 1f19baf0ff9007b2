/*
 * Checks that BIReporter drops an event reported before init. It also checks that, once started,
 * each event is written as JSON through the "bi" log4j logger on one of the reporter's own
 * threads.
 */
package com.gallenia.serverex.bi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class BIReporterTest {

    public static class LoginEvent {
        public long getRoleId() {
            return 1001;
        }

        public String getName() {
            return "login";
        }
    }

    @Test
    void reportWritesJsonToBiLogger() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Logger.getLogger("bi").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                // The thread name is appended so the assertion can tell the line was written on a
                // reporter thread and not on the test thread.
                lines.add(event.getRenderedMessage() + " @" + Thread.currentThread().getName());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });

        BIReporter.report(new LoginEvent());
        // Before init, nothing reaches the logger within 300 ms.
        assertEquals(null, lines.poll(300, TimeUnit.MILLISECONDS));

        BIReporter.init(2);
        BIReporter.report(new LoginEvent());
        String line = lines.poll(5, TimeUnit.SECONDS);
        // The two getters become the keys, expected in alphabetical order with name before roleId,
        // and the writing thread's name must begin with bi-reporter-.
        assertTrue(line.startsWith("{\"name\":\"login\",\"roleId\":1001} @bi-reporter-"), line);
    }
}
