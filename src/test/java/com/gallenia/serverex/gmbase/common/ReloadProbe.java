package com.gallenia.serverex.gmbase.common;

/** A loaded class whose body the Redefiner test replaces. */
public class ReloadProbe {
    public static String version() {
        return "v1";
    }
}
