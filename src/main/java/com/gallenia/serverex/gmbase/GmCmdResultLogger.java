/*
 * Writes each result variant to the log. Errors and exceptions go at error level through Trace,
 * successes go as JSON at info level, and exit goes through Log.
 */
package com.gallenia.serverex.gmbase;

import com.gallenia.serverex.common.Log;

import pcore.db.Trace;

public class GmCmdResultLogger implements GmCmdResultVistor {

    @Override
    public void visit(GmCmdResult.Ok r) {
        // A success is skipped only when it has a command whose annotation turns logging off;
        // results without a command are always logged.
        if(r.cmd != null && !r.cmd.getAnnotation().log()) {
            return;
        }
        Trace.info("GM output. result = " + Util.toJson(r.result, false));
    }

    @Override
    public void visit(GmCmdResult.Exception r) {
        Trace.error("GM output. exception", r.exception);
    }

    @Override
    public void visit(GmCmdResult.Error r) {
        Trace.error("GM output. error: code = " + r.code + ", msg = " + r.msg);
    }

    @Override
    public void visit(GmCmdResult.CommonError r) {
        Trace.error("GM output. error: code = " + r.err.code + ", msg = " + (r.msg != null ? r.msg : r.err.msg));
    }

    @Override
    public void visit(GmCmdResult.Exit r) {
        Log.info("GM output. bye");
    }
}
