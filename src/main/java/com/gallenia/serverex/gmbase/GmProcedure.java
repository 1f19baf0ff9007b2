package com.gallenia.serverex.gmbase;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs one GM command with its converted params and keeps the result.
 */
public class GmProcedure {

    /** Shared by every autoTransaction command: the engine stand-in has no transactions. */
    private static final Object TRANSACTION_LOCK = new Object();

    private final Meta.Cmd cmd;
    private final Object[] params;
    private GmCmdResult result;

    public GmProcedure(Meta.Cmd cmd, Object[] params) {
        this.cmd = cmd;
        this.params = params;
    }

    public void process() {
        try {
            Object ret = cmd.getMethod().invoke(cmd.getObj(), params);
            result = ret instanceof GmCmdResult ? (GmCmdResult) ret : GmCmdResult.success(ret);
        } catch (InvocationTargetException e) {
            result = GmCmdResult.exception(e.getCause());
        } catch (Exception e) {
            result = GmCmdResult.exception(e);
        }
        result.setCmd(cmd);
    }

    public void call() {
        synchronized (TRANSACTION_LOCK) {
            process();
        }
    }

    public GmCmdResult getResult() {
        return result;
    }
}
