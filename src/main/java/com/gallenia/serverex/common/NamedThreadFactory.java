/*
 * Creates each thread under the given prefix plus a counter shared by every call to newThread.
 */
package com.gallenia.serverex.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads name-1, name-2, ... in creation order.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet makes the first thread end in -1 and keeps numbers unique when threads
        // are created concurrently.
        return new Thread(r, name + "-" + count.incrementAndGet());
    }
}
