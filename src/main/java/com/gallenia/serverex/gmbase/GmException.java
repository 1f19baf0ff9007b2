package com.gallenia.serverex.gmbase;

/**
 * A GM command's own error, carrying the message shown to the GM.
 */
public class GmException extends RuntimeException {

    public GmException(String msg) {
        super(msg);
    }
}
