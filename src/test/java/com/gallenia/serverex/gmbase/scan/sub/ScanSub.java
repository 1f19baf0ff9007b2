/*
 * A module in a subpackage, which is registered only when the scan includes subpackages.
 */
package com.gallenia.serverex.gmbase.scan.sub;

import com.gallenia.serverex.gmbase.annotation.Cmd;
import com.gallenia.serverex.gmbase.annotation.Module;

@Module(name = "scansub")
public class ScanSub {
    @Cmd
    public Object ping() {
        return "sub";
    }
}
