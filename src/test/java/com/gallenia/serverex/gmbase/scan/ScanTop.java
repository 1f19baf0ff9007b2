/*
 * A module in the scanned top package, which the scan test expects to find without recursion.
 */
package com.gallenia.serverex.gmbase.scan;

import com.gallenia.serverex.gmbase.annotation.Cmd;
import com.gallenia.serverex.gmbase.annotation.Module;

@Module(name = "scantop")
public class ScanTop {
    @Cmd
    public Object ping() {
        return "top";
    }
}
