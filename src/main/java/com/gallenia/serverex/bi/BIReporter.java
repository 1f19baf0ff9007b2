/*
 * Queues beans for asynchronous BI logging. init builds a fixed pool of named threads. report
 * serializes each non-null bean to JSON with fastjson on a pool thread and writes it as one info
 * line to the logger named "bi". Until init succeeds the executor is null and every report is
 * dropped without notice.
 */
package com.gallenia.serverex.bi;

import com.alibaba.fastjson.JSON;
import com.gallenia.serverex.common.Log;
import com.gallenia.serverex.common.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BIReporter {

    private static final Logger biLog = LoggerFactory.getLogger("bi");

    private static final Logger log = LoggerFactory.getLogger(BIReporter.class);

    /**
     * Null until init succeeds, and it stays null if pool creation threw, e.g. for a threadsNum of
     * zero or less.
     */
    private static ExecutorService reporterExecutor;

    public static void init(int threadsNum) {
        try {
            ThreadFactory tf = new NamedThreadFactory("bi-reporter");
            reporterExecutor = Executors.newFixedThreadPool(threadsNum, tf);
            Log.info("BI reporter start. ");
        } catch (Exception e) {
            Log.warn("bi reporter producer start failed. ", e);
        }
    }

    public static void report(Object bean) {
        if (bean == null) {
            return;
        }

        if (reporterExecutor != null) {
            // Serialization runs on the pool thread, so the bean's fields are read when the task
            // runs, not at the time of the call.
            reporterExecutor.execute(() -> report(JSON.toJSONString(bean)));
        }
    }

    private static void report(String json) {
        if (biLog == null) {
            return;
        }

        biLog.info(json);
    }
}
