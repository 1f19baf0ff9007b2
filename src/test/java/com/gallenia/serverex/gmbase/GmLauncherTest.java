/*
 * Checks scanning for GM modules. A plain package name registers only the modules in that package,
 * and a trailing .* adds its subpackages. The scanner also reads classes out of a jar.
 */
package com.gallenia.serverex.gmbase;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class GmLauncherTest {

    @Test
    void autoScanGmPackage() throws Exception {
        new GmLauncher().test(true).autoScanGmPackage("com.gallenia.serverex.gmbase.scan").start();
        assertNotNull(Metas.INSTANCE.getModule("scantop"));
        assertNull(Metas.INSTANCE.getModule("scansub"));

        new GmLauncher().test(true).autoScanGmPackage("com.gallenia.serverex.gmbase.scan.*").start();
        assertNotNull(Metas.INSTANCE.getModule("scansub"));

        // the game's modules may come in a jar
        Set<Class<?>> inJar = PackageScanner.scan("org.junit.jupiter.api", false);
        assertTrue(inJar.contains(Test.class));
        // The junit api package is found in a jar, so this exercises the jar branch; Extension
        // sits in a subpackage and must be left out when the scan is not recursive.
        assertFalse(inJar.contains(org.junit.jupiter.api.extension.Extension.class));
    }
}
