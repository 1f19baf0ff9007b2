/*
 * Fixed error codes for GM command results, each with a numeric code and a short default message;
 * UNKNOWN (1) is the code that GmCmdResult.error(msg) uses.
 */
package com.gallenia.serverex.gmbase;

/**
 * GM命令行的错误码定义，命令行要使用此错误码定义
 */
public enum GmCmdCommonError {
    /** 成功 */
    SUCCESS(0, "ok"),
    /** 未知错误 */
    UNKNOWN(1, "unknown err"),
    /** 无效命令 */
    INVALID_CMD(2, "invalid cmd"),
    /** 参数错误 */
    PARAM_ERROR(3, "param err"),
    /** 禁止操作 */
    FORBID(4, "forbid"),
    /** 签名错误 */
    SIGN_ERROR(5, "sign error");

    public final int code;
    public final String msg;

    GmCmdCommonError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
