/*
 * Models the outcome of a GM command as one of five variants, Ok, Exception, Error, CommonError
 * and Exit, built through the static factories. Each variant implements both accept methods by
 * calling the visitor overload for its own type, so loggers and formatters handle every variant
 * without type checks. The shared base stores the command the result belongs to, which the
 * formatter uses to choose a format per module.
 */
package com.gallenia.serverex.gmbase;

public interface GmCmdResult {

    /**
     * Exit carries a null message.
     */
    static GmCmdResult exit() {
        return new Exit(null);
    }

    /**
     * Uses UNKNOWN's code 1; callers that need another code use the two-argument form.
     */
    static GmCmdResult error (String msg) {
        return new Error(GmCmdCommonError.UNKNOWN.code, msg);
    }

    static GmCmdResult error (int code, String msg) {
        return new Error(code, msg);
    }

    static GmCmdResult exception(Throwable exception) {
        // Inside this interface the names Exception and Error refer to the nested classes, not to
        // java.lang's.
        return new Exception(exception);
    }

    static GmCmdResult success(Object result) {
        return new Ok(result);
    }

    Meta.Cmd getCmd();

    void setCmd(Meta.Cmd cmd);

    void accept(GmCmdResultVistor vistor);

    <R> R accept(GmCmdResultVistorR<R> vistor);

    String getHtmlResult();

    abstract class AResult implements GmCmdResult {
        /**
         * Null until setCmd is called; the formatter and logger treat a null command as a plain
         * result.
         */
        protected Meta.Cmd cmd;

        @Override
        public Meta.Cmd getCmd() {
            return cmd;
        }

        @Override
        public void setCmd(Meta.Cmd cmd) {
            this.cmd = cmd;
        }

        @Override
        public String getHtmlResult() {
            // Only Ok overrides this, so every other variant renders as an empty string.
            return "";
        }
    }

    class Ok extends AResult {
        public final Object result;

        public Ok(Object result) {
            this.result = result;
        }

        @Override
        public String getHtmlResult() {
            // A null result renders as the text "null".
            return String.valueOf(result);
        }

        @Override
        public void accept(GmCmdResultVistor vistor) {
            vistor.visit(this);
        }

        @Override
        public <R> R accept(GmCmdResultVistorR<R> vistor) {
            return vistor.visit(this);
        }
    }

    class Exception extends AResult {
        public final Throwable exception;

        public Exception(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public void accept(GmCmdResultVistor vistor) {
            vistor.visit(this);
        }

        @Override
        public <R> R accept(GmCmdResultVistorR<R> vistor) {
            return vistor.visit(this);
        }
    }

    class Error extends AResult {
        public final int code;
        public final String msg;

        public Error(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        @Override
        public void accept(GmCmdResultVistor vistor) {
            vistor.visit(this);
        }

        @Override
        public <R> R accept(GmCmdResultVistorR<R> vistor) {
            return vistor.visit(this);
        }
    }

    class CommonError extends AResult {
        public final GmCmdCommonError err;
        /**
         * May be null, in which case the logger falls back to err.msg.
         */
        public final String msg;

        public CommonError(GmCmdCommonError err) {
            this(err, null);
        }

        public CommonError(GmCmdCommonError err, String msg) {
            this.err = err;
            this.msg = msg;
        }

        @Override
        public void accept(GmCmdResultVistor vistor) {
            vistor.visit(this);
        }

        @Override
        public <R> R accept(GmCmdResultVistorR<R> vistor) {
            return vistor.visit(this);
        }
    }

    class Exit extends AResult {
        public final String msg;

        public Exit(String msg) {
            this.msg = msg;
        }

        @Override
        public void accept(GmCmdResultVistor vistor) {
            vistor.visit(this);
        }

        @Override
        public <R> R accept(GmCmdResultVistorR<R> vistor) {
            return vistor.visit(this);
        }
    }
}
