/*
 * Rate limiter that lets at most limitNum calls succeed within any span of limitMilliSeconds,
 * keeping a ring of the last limitNum accepted timestamps. countAndCheck inspects the slot after
 * the newest one, which holds the oldest accepted time, and accepts only when that slot is empty
 * or at least the interval old. Rejected calls leave the ring unchanged. main runs three demo
 * limiters on one scheduler.
 */
package com.gallenia.serverex.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 频次控制帮助类
 *
 */
public final class FrequencyControl {
    /**
     * 存储上次调用时间
     * 若未初始化，值为0，此时不可用数据需要过滤，因为System.currentTimeMillis()取值非0.
     */
    private final long[] timeSlots;
    /**
     * 限频间隔
     */
    private final int limitMilliSeconds;
    /**
     * 指向最近存入时间的下标
     */
    private int pointer = 0;

    /**
     * Also the ring size, so it is the number of calls allowed per window.
     */
    private final int limitNum;

    /**
     * @param limitNum          控制频次
     * @param limitMilliSeconds 控制频次间隔
     */
    public FrequencyControl(final int limitNum, final int limitMilliSeconds) {
        if (limitNum <= 0) {
            throw new RuntimeException("limitNum error:" + limitNum);
        }
        if (limitMilliSeconds <= 0) {
            throw new RuntimeException("limitMilliSeconds error:" + limitMilliSeconds);
        }
        this.timeSlots = new long[limitNum];
        this.limitMilliSeconds = limitMilliSeconds;
        this.limitNum = limitNum;
    }

    /**
     * 统计次数和判断频次是否达到限制
     *
     * @return true : 可执行业务代码；false : 不可执行业务代码。
     */
    public synchronized boolean countAndCheck() {
        // 当前时间槽
        int nextPointer = pointer + 1;
        // Wraps the ring, e.g. with limitNum 3, pointer 2 gives nextPointer 0.
        if (nextPointer >= limitNum)
            nextPointer = 0;
        final long now = System.currentTimeMillis();
        boolean ret = false;
        // An empty slot means fewer than limitNum calls have been accepted so far, so the first
        // limitNum calls always pass.
        if (timeSlots[nextPointer] == 0) {
            ret = true;
        } else {
            // With limitNum 2 and 1000 ms, accepts at 100 and 200 fill the ring; a call at 900
            // sees 900-100=800 and fails, while one at 1100 sees 1000 and passes.
            ret = now - timeSlots[nextPointer] >= limitMilliSeconds;
        }
        // Only accepted calls record a time and advance the pointer, so rejected calls do not push
        // back the next allowed moment.
        if (ret) {
            timeSlots[nextPointer] = now;
            pointer = nextPointer;
        }
        return ret;
    }

    public synchronized void dump() {
        for (int i = 0; i < timeSlots.length; i++) {
            System.out.println("index=" + i + "; time=" + timeSlots[i]);
        }
    }

    public static void main(String[] args) {
        // Ten calls per 1 ms while ticks arrive about 100 ms apart, so each demo call is expected
        // to print true.
        FrequencyControl frequencyControl1 = new FrequencyControl(10, 1);
        FrequencyControl frequencyControl2 = new FrequencyControl(10, 1);
        FrequencyControl frequencyControl3 = new FrequencyControl(10, 1);

        // One thread runs all three tasks in turn, and the executor is never shut down, so the
        // demo runs until the process is stopped.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(() -> {
            boolean ret = frequencyControl1.countAndCheck();
            System.out.println("100ret=" + ret);
        }, 100, 100, TimeUnit.MILLISECONDS);
        executor.scheduleAtFixedRate(() -> {
            boolean ret = frequencyControl2.countAndCheck();
            System.out.println("90ret=" + ret);
        }, 90, 90, TimeUnit.MILLISECONDS);
        executor.scheduleAtFixedRate(() -> {
            boolean ret = frequencyControl3.countAndCheck();
            System.out.println("101ret=" + ret);
        }, 101, 110, TimeUnit.MILLISECONDS);
    }
}
