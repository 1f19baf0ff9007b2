/*
 * Visitor with one void method per result variant, used for side effects such as logging. The
 * andThen methods chain a second visitor, passing each variant to this visitor first and then to
 * the other. The returning form yields the second visitor's value, so a result can be logged and
 * formatted in one accept call.
 */
package com.gallenia.serverex.gmbase;

public interface GmCmdResultVistor {
    /**
     * Shared logger instance, usable as the first step of an andThen chain.
     */
    GmCmdResultVistor LOGGER = new GmCmdResultLogger ();

    void visit(GmCmdResult.Ok r);

    void visit(GmCmdResult.Exception r);

    void visit(GmCmdResult.Error r);

    void visit(GmCmdResult.CommonError r);

    void visit(GmCmdResult.Exit r);

    default GmCmdResultVistor andThen(final GmCmdResultVistor another) {
        // Captured because inside the anonymous class "this" would refer to the new visitor.
        GmCmdResultVistor self = this;
        return new GmCmdResultVistor() {
            @Override
            public void visit(GmCmdResult.Exit r) {
                self.visit(r);
                another.visit(r);
            }

            @Override
            public void visit(GmCmdResult.Error r) {
                self.visit(r);
                another.visit(r);
            }

            @Override
            public void visit(GmCmdResult.CommonError r) {
                self.visit(r);
                another.visit(r);
            }

            @Override
            public void visit(GmCmdResult.Exception r) {
                self.visit(r);
                another.visit(r);
            }

            @Override
            public void visit(GmCmdResult.Ok r) {
                self.visit(r);
                another.visit(r);
            }
        };
    }

    default <R> GmCmdResultVistorR<R> andThen(final GmCmdResultVistorR<R> another) {
        GmCmdResultVistor self = this;
        return new GmCmdResultVistorR<R>() {
            @Override
            public R visit(GmCmdResult.Exit r) {
                self.visit(r);
                // The first visitor's work runs before the value is computed; if it throws, the
                // second visitor is never called.
                return another.visit(r);
            }

            @Override
            public R visit(GmCmdResult.Error r) {
                self.visit(r);
                return another.visit(r);
            }

            @Override
            public R visit(GmCmdResult.CommonError r) {
                self.visit(r);
                return another.visit(r);
            }

            @Override
            public R visit(GmCmdResult.Exception r) {
                self.visit(r);
                return another.visit(r);
            }

            @Override
            public R visit(GmCmdResult.Ok r) {
                self.visit(r);
                return another.visit(r);
            }
        };
    }
}
