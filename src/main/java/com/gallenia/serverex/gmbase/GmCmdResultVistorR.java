/*
 * Visitor that returns a value for each of the five result variants; the formatter uses it to
 * produce text.
 */
package com.gallenia.serverex.gmbase;

public interface GmCmdResultVistorR<R> {
    R visit(GmCmdResult.Ok r);

    R visit(GmCmdResult.Exception r);

    R visit(GmCmdResult.Error r);

    R visit(GmCmdResult.CommonError r);

    R visit(GmCmdResult.Exit r);
}
