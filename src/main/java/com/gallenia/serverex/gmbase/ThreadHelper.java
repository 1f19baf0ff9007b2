package com.gallenia.serverex.gmbase;

/**
 * Named thread that the GM servers extend, overriding run().
 */
public class ThreadHelper extends Thread {

    public ThreadHelper(String name) {
        super(name);
    }
}
