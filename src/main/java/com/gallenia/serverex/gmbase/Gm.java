/*
 * Holds process-wide GM settings as static fields with plain getters and setters: a test-server
 * flag and several script and compile paths.
 */
package com.gallenia.serverex.gmbase;

public class Gm {
    /** 是否是测试服 */
    private static volatile boolean isTest;
    /** 脚本重新加载路径 */
    private static String scriptReloadPath;
    /** 脚本执行路径 */
    private static String scriptRunPath;
    private static String scriptCodePath;
    private static String complileClassPath;

    /**
     * When true, GmCmd.exec skips the permission check for every command; the flag is volatile so
     * other threads see a change, while the path fields are not.
     */
    public static boolean isTest() {
        return isTest;
    }

    public static void setTest(boolean isTest) {
        Gm.isTest = isTest;
    }

    public static String getScriptReloadPath() {
        return scriptReloadPath;
    }

    public static void setScriptReloadPath(String scriptReloadPath) {
        Gm.scriptReloadPath = scriptReloadPath;
    }

    public static String getScriptRunPath() {
        return scriptRunPath;
    }

    public static void setScriptRunPath(String scriptRunPath) {
        Gm.scriptRunPath = scriptRunPath;
    }

    public static String getScriptCodePath() {
        return scriptCodePath;
    }

    public static void setScriptCodePath(String scriptCodePath) {
        Gm.scriptCodePath = scriptCodePath;
    }

    public static String getComplileClassPath() {
        return complileClassPath;
    }

    public static void setComplileClassPath(String complileClassPath) {
        Gm.complileClassPath = complileClassPath;
    }
}
